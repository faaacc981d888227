/*
 * Shared error texts for console commands with a wrong argument count or malformed format.
 */
package com.prirarex.console;

public interface Messages {

	public static final String ARGUMENTS_ERROR = "Invalid arguments number";
	public static final String FORMAT_ERROR = "Invalid command format";

}
