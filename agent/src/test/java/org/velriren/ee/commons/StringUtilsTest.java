package org.velriren.ee.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void creditCardNumbersPassTheLuhnCheck() {
		assertTrue(StringUtils.isCreditCardNumber("4111111111111111"));
		assertTrue(StringUtils.isCreditCardNumber("4111-1111 1111-1111"));
		assertFalse(StringUtils.isCreditCardNumber("4111111111111112"));
		assertFalse(StringUtils.isCreditCardNumber("0000"));
		assertFalse(StringUtils.isCreditCardNumber("4111a11111111111"));
	}

	@Test
	public void obfuscateKeepsTheLastCharacters() {
		assertEquals("******1111", StringUtils.obfuscate("secret1111", 4, '*'));
		assertEquals("abc", StringUtils.obfuscate("abc", 4, '*'));
	}
}
