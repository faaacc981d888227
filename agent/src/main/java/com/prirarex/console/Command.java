/*
 * One console operation: it takes the session and the tokenized line and returns the text to
 * print.
 */
package com.prirarex.console;

import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;

public interface Command extends Messages {
	public String execute(Console console, String[] args) throws IOException, UnmodifiableClassException;
}
