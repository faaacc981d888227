/*
 * Scans the arguments of logger calls for text that matches a card-number pattern and passes
 * StringUtils.isCreditCardNumber, then reports a masked form of the first such number. A find is
 * signalled by an IllegalArgumentException thrown from throwIfCardNumber and caught in
 * checkForCardNumbers. That method reports on the context loader and hands the argument list back
 * unchanged.
 */
package org.velriren.ee.agent.core.analyzers.logging;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Inspect log/exception messages for credit card numbers
 *
 *
 */
public class CreditCardLogAnalyzer extends AbstractLogAnalyzer {

	public static final int MASK_LENGTH = 4;

	/**
	 * A regex can protect against analyzing values that are not credit cards. However,
	 * credit cards can be either 13/15/16 digits, so we have that range.
	 */
	private static final Pattern CREDIT_CARD_PATTERN = Pattern.compile("\\b(?:\\d[ -]*?){13,16}\\b");

	public CreditCardLogAnalyzer() {
		super(VulnerabilityType.PCI_LOGGING_VIOLATION);
	}

	public List<Object> checkForCardNumbers(List<Object> value) {
		try {
			// The first argument holding a card number ends the loop, so later arguments are not
			// checked.
			for (Object o : value) {
				check(o);
			}
		} catch (IllegalArgumentException ex) { //NOSONAR
			runOnContextLoader(new Runnable() {
				@Override
				public void run() {
					reporter.report(
							"Credit card tracing occurred:" + ex.getMessage(),
							getContextSupplier());
				}
			});
		} catch (Exception ignored) {
		}
		// The same list is returned whether or not anything was found, so the logging call keeps
		// its original arguments.
		return value;
	}

	public static void check(final Object o) {
		if (o != null) {
			if (o instanceof String) {
				throwIfCardNumber((String) o);

			} else if (o instanceof Throwable) {

				// Each Throwable yielded by ThrowableUtils.iterable has its own message checked,
				// and a null message is passed over by findCardNumber.
				for (Throwable t : ThrowableUtils.iterable((Throwable) o))
					throwIfCardNumber(t.getMessage());

			} else if (!isSlf4jClass(o.getClass().getName())) {
				// Other objects are checked through String.valueOf, except those whose class name
				// starts with org.slf4.
				throwIfCardNumber(String.valueOf(o));
			}
		}
	}

	private static void throwIfCardNumber(String s) {
		String candidate = findCardNumber(s);
		if (candidate != null) {

			long now = System.currentTimeMillis();
			try {
				// A candidate that parses as a long within 600000 ms of the current time in
				// milliseconds is taken as a timestamp and skipped. Candidates containing spaces
				// or dashes fail parseLong and go on to the report.
				if (Math.abs(now - Long.parseLong(candidate)) < 600000) { // less than
					// 10
					// minutes
					return;
				}
			} catch (Exception ignored) {
			}

			// The exception message carries only the masked number, and checkForCardNumbers puts
			// it into the report.
			throw new IllegalArgumentException(CreditCardLogAnalyzer.maskCardNumber(candidate));

		}
	}

	public static String maskCardNumber(String cardNumber) {
		// Replaces the last four characters with asterisks: 4444444444444448 becomes
		// 444444444444****, and the 19-character 4444 4444 4444 4448 keeps its first 15
		// characters.
		return cardNumber.substring(0, cardNumber.length() - MASK_LENGTH) + "****";
	}

	static String findCardNumber(String message) {
		if (message != null) {
			Matcher m = CREDIT_CARD_PATTERN.matcher(message);
			// The pattern accepts 13 to 16 digits, each optionally followed by spaces or dashes. A
			// match that fails the number check is skipped and the next match is tried.
			while (m.find()) {
				if (StringUtils.isCreditCardNumber(m.group())) {
					return m.group();
				}
			}
		}
		return null;
	}

	private static boolean isSlf4jClass(String n) {
		return n.startsWith("org.slf4");
	}

	/**
	 * Runs sample messages through the checker: a plain number, a space-separated number, a number
	 * inside an exception's cause message, and a bare number.
	 */
	public static void runSamples(String[] args) {
		new CreditCardLogAnalyzer().checkForCardNumbers(Arrays
				.<Object>asList("my visa 4444444444444448 number 4444444434444448"));
		new CreditCardLogAnalyzer()
				.checkForCardNumbers(Arrays.<Object>asList("my visa 4444 4444 4444 4448 number 4444444434444448"));
		String spaces = "number=5521%200508%207181%201232&_HDIV_STATE_=CC9397F6-23-7-11DD3B22DB788B02E67E9AA19933E378"
				.replaceAll("%20", " ");
		Exception ex = new Exception("Another message", new Exception(spaces));
		new CreditCardLogAnalyzer().checkForCardNumbers(Arrays.<Object>asList(ex));

		new CreditCardLogAnalyzer().checkForCardNumbers(Arrays.<Object>asList("4444444444444448"));
	}

	@Override
	public List<Object> apply(List<Object> value) {
		return checkForCardNumbers(value);
	}
}
