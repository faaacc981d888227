package org.velriren.ee.commons.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.velriren.ee.commons.app.model.RequestCheckerStatus;

public class WindowTimeBasedEventCheckerTest {

	private final WindowTimeBasedEventChecker<String> checker = new WindowTimeBasedEventChecker<String>(new RequestCheckerStatus() {

		public int getMaxRequestNumber() {
			return 3;
		}

		public int getWindowDurationSeconds() {
			return 60;
		}

		public int getMaxRequestMapSize() {
			return 100;
		}

		public int getBatchSizeToRemove() {
			return 10;
		}
	});

	@Test
	public void aKeyGoesOverItsAllowanceAndOthersDoNot() {
		checker.startCheck();
		assertFalse(checker.check("10.0.0.1"));
		assertFalse(checker.check("10.0.0.1"));
		assertFalse(checker.check("10.0.0.2"));
		assertEquals(Integer.valueOf(2), checker.getRequests().get("10.0.0.1"));
		assertFalse(checker.check("10.0.0.1"));
		assertTrue(checker.check("10.0.0.1"));
		assertFalse(checker.check("10.0.0.2"));
	}
}
