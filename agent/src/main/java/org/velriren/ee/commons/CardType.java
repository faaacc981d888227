/*
 * Classifies card numbers by first applying the Luhn checksum, then returning the first constant,
 * in declaration order, whose pattern matches the whole string. It returns null when the checksum
 * fails, including on any non-digit character. It returns UNKNOWN, which has no pattern, when the
 * checksum passes but nothing matches, so an empty string yields UNKNOWN.
 */
package org.velriren.ee.commons;

import java.util.regex.Pattern;

public enum CardType {
	UNKNOWN,
	VISA("^4[0-9]{12}(?:[0-9]{3}){0,2}$"),
	MASTERCARD("^(5[1-5][0-9]{14})|(2[2-7][0-9]{14})$"),
	AMERICAN_EXPRESS("^3[47][0-9]{13}$"),
	DINERS_CLUB("^3(?:0[0-5]|[68][0-9])[0-9]{11}$"),
	DISCOVER("^6(?:011|5[0-9]{2})[0-9]{12,15}$"),
	JCB("^(?:2131|1800|35\\d{3})\\d{11,14}$"),
	MAESTRO("^(5018|5020|5038|6304|6759|6761|6762|6763|0604)[0-9]{8,15}$"),
	INSTA_PAYMENT("^63[7-9][0-9]{13}$");

	private Pattern pattern = null;
	
	public static CardType[] copyValues(){
		return values().clone();
	}
	
	public static CardType fromName( String name ){
		return CardType.valueOf(CardType.class, name);
	}
	
	private CardType(){
	}
	
	private CardType(final String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	public static CardType detect(final String cardNumber) {		
		if (passesLuhnCheck(cardNumber)) {
			for (CardType cardType : CardType.copyValues()) {
				if ((null != cardType.pattern) && (cardType.pattern.matcher(cardNumber).matches())) {
					return cardType;
				}
			}
			return UNKNOWN;
		}
		return null;
	}

	/**
	 * Walks the digits from the right, doubling every second one and folding two-digit results (16
	 * becomes 7). For "79927398713" the undoubled digits sum to 42 and the doubled ones to 28, a
	 * total of 70, so the number passes.
	 */
	private static boolean passesLuhnCheck(final String cardNumber) {

		int digitSum = 0;
		boolean isSecondDigit = false;

		for (int i = cardNumber.length() - 1; i >= 0; i--) {
			int digit = Character.digit(cardNumber.charAt(i), 10);

			if (digit == -1) {
				return false;
			}

			if (isSecondDigit) {
				digit *= 2;
				if (digit > 9) {
					digit = digit % 10 + 1;
				}
			}

			digitSum += digit;
			isSecondDigit = !isSecondDigit;
		}

		return digitSum % 10 == 0;
	}

}
