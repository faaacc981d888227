/*
 * Base for console commands: it keeps an expert flag and a list of usage lines, and provides text
 * helpers for output and error messages. toString joins the usage lines with newlines, and
 * withUsage appends that text under an error message, so argumentsError and formatError always
 * show the valid formats. The padding and cropping helpers line up columns of text.
 */
package com.prirarex.console;

import java.util.Arrays;

public abstract class AbstractCommand implements Command {
	/**
	 * Returned by isExpert; CommandBuilder.withHandler copies it together with args.
	 */
	boolean expert;
	/**
	 * Usage lines, one per valid format; CommandBuilder reads this field directly and
	 * ConfiguredCommand.setArgs replaces it.
	 */
	String[] args;

	/**
	 * A shared run of 100 blanks that spaceString slices for short widths.
	 */
	private static final char[] spaces = new char[100];
	static {
		Arrays.fill(spaces, ' ');
	}

	public AbstractCommand(String... arguments) {
		this(false, arguments);
	}

	public AbstractCommand(boolean expert, String... arguments) {
		this.expert = expert;
		this.args = arguments;
	}

	public boolean isExpert() {
		return expert;
	}

	@Override
	public String toString() {
		// With no usage lines, the object's default identity string is returned.
		if (args.length == 0) {
			return super.toString();
		} else {
			StringBuilder builder = new StringBuilder();
			for (String arg : args) {
				if (builder.length() != 0) {
					builder.append('\n');
				}
				builder.append(arg);
			}
			return builder.toString();
		}
	}

	protected static void printDot(final Console console) {
		console.print(".");
	}

	protected static Runnable dotRunnable(final Console console) {
		return new Runnable() {
			public void run() {
				printDot(console);
			}
		};
	}

	protected String argumentsError(int numArgs) {
		// For example, two arguments give "Invalid arguments number:2" followed by the usage
		// block.
		return withUsage(ARGUMENTS_ERROR + ":" + numArgs);
	}

	protected String formatError() {
		return withUsage(FORMAT_ERROR);
	}

	protected String withUsage(String message) {
		StringBuilder builder = new StringBuilder();
		builder.append(message);
		builder.append('\n');
		builder.append("Valid formats are:\n");
		builder.append(this.toString());
		return builder.toString();
	}

	protected final String padTo(String command, int length) {
		// Example: padTo("ls", 5) gives a delta of 3 and returns "ls   "; a command already at or
		// over the length comes back unchanged.
		int delta = length - command.length();
		if (delta > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append(spaceString(delta));
			return builder.insert(0, command).toString();
		}
		return command;
	}

	protected final String spaceString(int length) {
		// Lengths up to 100 reuse the shared array; longer lengths fill a new array.
		if (length <= spaces.length) {
			return new String(spaces, 0, length);
		} else {
			char[] result = new char[length];
			Arrays.fill(result, ' ');
			return new String(result);
		}
	}

	public static String padRight(String text, int minWidth) {
		return String.format("%-" + minWidth + "s", text);
	}

	public static String padLeft(String text, int minWidth) {
		return String.format("%" + minWidth + "s", text);
	}

	public static String crop(String text, int max, String ellipsis) {
		// Example: crop("abcdefgh", 5, "..") keeps the first 3 characters and returns "abc..".
		return text.length() <= max ? text : text.substring(0, max - ellipsis.length()) + ellipsis;
	}
}
