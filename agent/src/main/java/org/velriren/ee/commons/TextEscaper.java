/*
 * Escapes text one character at a time: a non-null token from CHAR_ESCAPE_TABLE replaces the
 * character, and otherwise the character is copied unchanged. Null input returns null.
 */
package org.velriren.ee.commons;

public abstract class TextEscaper {

	private static final CharEscapeTable CHAR_ESCAPE_TABLE=new CharEscapeTable();
	  
	public static String escape(final String text){
		if ( text == null ) {
			return null;
		}
		else {
			final char[] chars = text.toCharArray();
			final StringBuilder res = new StringBuilder(chars.length*2);
			for (int i = 0; i < chars.length; i++){
				final char c = chars[i];
				final String token = CHAR_ESCAPE_TABLE.escape(c);
				if (token != null){
					res.append(token);
				}
				else{
					res.append(c);
				}
			}
			return res.toString();
		}
	}
  

}
