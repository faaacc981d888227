/*
 * Contract for a server that can be started, and whose shutdown returns a text result.
 */
package com.prirarex.console;

public interface Server {

	void start();

	String shutdown();

}
