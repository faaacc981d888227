package org.velriren.ee.commons;

/**
 * The HTML entity for each character that must be escaped in HTML text and attribute values.
 */
public class CharEscapeTable {

	/**
	 * The entity for the character, or null when it is written as it is.
	 */
	public String escape(char c) {
		switch (c) {
		case '&':
			return "&amp;";
		case '<':
			return "&lt;";
		case '>':
			return "&gt;";
		case '"':
			return "&quot;";
		case '\'':
			return "&#39;";
		default:
			return null;
		}
	}
}
