/*
 * Daemon thread that serves commands through two files in a directory. Every poll interval it
 * checks in.io, and when the file is non-empty and its length differs from the last recorded one,
 * it runs each line through a ConsoleSession and writes the replies with prompts to out.io, which
 * is overwritten each time. After serving, it empties in.io so the next write is picked up.
 * lastLength stops the same content from being served again when truncation fails.
 */
package com.prirarex.console;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class PipeServer extends Thread implements Server {

	ConsoleSession console;
	volatile boolean running = true;
	private static final String IN_FILE = "in.io";
	private static final String OUT_FILE = "out.io";

	String directory = null;
	/**
	 * Length of in.io recorded when it could not be truncated; otherwise 0.
	 */
	long lastLength = 0;
	/**
	 * Sleep time in milliseconds between polls; it is public and static, so all instances share
	 * it.
	 */
	public static int POLL_INTERVAL = 1000;

	/**
	 * @param args
	 *            the folder were the files will be read; current dir if not
	 *            specified
	 */
	public PipeServer(CommandDispatcher dispatcher, String[] args) {
		super("PipeServer");
		setDaemon(true);
		if (args.length > 0) {
			this.directory = args[0];
		}
		this.console = new ConsoleSession(dispatcher);
	}

	@Override
	public void run() {

		while (running) {
			poll();
			try {
				sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				interrupt();
			}
		}
	}

	private File resolve(String name) {
		return this.directory == null ? new File(name) : new File(directory, name);
	}

	private void poll() {
		File inIO = resolve(IN_FILE);
		// File.length returns 0 for a missing file, so a missing in.io counts as empty.
		long length = inIO.length();
		if (length != 0 && length != lastLength) {
			try {
				FileInputStream inputStream = new FileInputStream(prepare(inIO, true));
				FileOutputStream outputStream;
				try {
					outputStream = new FileOutputStream(prepare(resolve(OUT_FILE), false));
				} catch (FileNotFoundException e) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
						;
					}
					throw e;
				}
				// serve closes the session when it finishes, so the flag is reset before each
				// reuse.
				this.console.setClosed(false);
				this.console.serve(inputStream, outputStream, false, true);
				try {
					truncate(inIO);
				} catch (FileNotFoundException e) {
					// When truncation fails, the current length is recorded so the unchanged file
					// is not served again.
					lastLength = inIO.length();
				}
			} catch (FileNotFoundException e) {
				;
			}
		} else if (length == 0 && lastLength != 0) {
			// Once the file is empty again, a later write of the same length will be served.
			lastLength = 0;
		}
	}

	private File prepare(File file, boolean truncate) {
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			if (truncate && !file.exists()) {
				truncate(file);
			}
		} catch (FileNotFoundException e) {
			;
		}
		return file;
	}

	private void truncate(File file) throws FileNotFoundException {
		PrintWriter writer = new PrintWriter(file);
		writer.print("");
		writer.close();
	}

	public String shutdown() {
		this.running = false;
		return "Goodbye";
	}

}
