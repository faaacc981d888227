package org.velriren.ee.agent.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.velriren.ee.commons.Codec;

public class CryptoUtilsTest {

	@Test
	public void encryptedTextDecryptsToTheOriginal() {
		String encrypted = CryptoUtils.encrypt("4111 1111 1111 1111");
		assertNotEquals(CryptoUtils.encrypt("4111 1111 1111 1111"), encrypted);
		assertEquals("4111 1111 1111 1111", new CryptoUtils().decrypt(encrypted));
	}

	@Test(expected = IllegalArgumentException.class)
	public void textNotMadeByEncryptIsRefused() {
		new CryptoUtils().decrypt(Codec.encode(new byte[20]));
	}
}
