package org.velriren.ee.agent.core.health.plugins;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Report writing a list of currently running threads.
 */
public class ThreadDumpReport extends AbstractOutputPlugin {

	@Override
	public boolean execute(OutputStream out) {
		boolean ret = false;
		Thread thread = Thread.currentThread();
		ThreadGroup threadGroup = thread.getThreadGroup();

		// Walk up to the root thread group
		while (threadGroup.getParent() != null) {
			threadGroup = threadGroup.getParent();
		}

		final StringBuilder buffer = new StringBuilder();
		final Thread[] threads = new Thread[threadGroup.activeCount() + 50];
		final int threadCount = threadGroup.enumerate(threads);

		// Dump active thread names with priority
		buffer.append("Running threads: " + threadCount + '\n');

		int priority;
		// Index uses three digits and priority uses two, e.g. 7 becomes "007 " and 5 becomes "05
		// ".
		final DecimalFormat nf = new DecimalFormat("000 ");
		final DecimalFormat pf = new DecimalFormat("00 ");
		String name;
		for (int i = 0; i < threadCount; i++) {
			buffer.append(nf.format(i) + ": ");
			// Names over 30 characters become 27 characters plus "...". They are then padded to 31
			// so the columns line up.
			name = truncate(threads[i].getName(), 30, "...");
			buffer.append(" Name: " + padRight(name, 31));
			priority = threads[i].getPriority();
			buffer.append(" Priority: " + pf.format(priority) + " ");
			// Blank alternatives match the flag widths (7 and 8 characters) to keep the columns
			// aligned.
			if (threads[i].isAlive()) {
				buffer.append(" Alive ");
			}
			else {
				buffer.append("       ");
			}
			if (threads[i].isDaemon()) {
				buffer.append(" Daemon ");
			}
			else {
				buffer.append("        ");
			}
			if (threads[i].isInterrupted()) {
				buffer.append(" Interrupted ");
				buffer.append('\n');
			}
			else {
				buffer.append('\n');
			}

		}
		try {
			// Encoded with the platform default charset.
			out.write(buffer.toString().getBytes());
			ret = true;
		}
		catch (IOException e) {
			context.logError(e);
		}
		return ret;
	}

	/**
	 * size must be at least replace.length(), or substring throws. source must not be null.
	 */
	String truncate(String source, int size, String replace) {
		if (source.length() <= size) {
			return source;
		}
		return source.substring(0, size - replace.length()) + replace;
	}

	/**
	 * Shared source for padding. new String copies the range, so this array is never changed.
	 */
	private static final char[] spaces = new char[100];
	static {
		Arrays.fill(spaces, ' ');
	}

	/**
	 * @param source the String to be padded out with spaces on the right.
	 * @param extra the desired minimum length.
	 * @return string padded right with spaces to at least <code>extra</code> characters.
	 */
	static final String padRight(String source, int extra) {
		// A source already at least extra long is returned unchanged. "main" padded to 31 gets 27
		// spaces.
		int left = extra - source.length();
		if (left > 0) {
			final StringBuilder buffer = new StringBuilder();
			buffer.append(repeatSpaces(left));
			buffer.insert(0, source);
			return buffer.toString();
		}
		return source;
	}

	private static final String repeatSpaces(int count) {
		if (count <= spaces.length) {
			return new String(spaces, 0, count);
		}

		char[] data = new char[count];
		Arrays.fill(data, ' ');
		return new String(data);
	}

}
