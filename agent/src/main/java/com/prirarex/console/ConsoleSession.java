/*
 * Runs one client's command loop: it reads lines, splits them with the dispatcher's tokenizer,
 * runs the command the dispatcher finds and prints the result, optionally followed by a prompt
 * showing the working directory. It also holds the session's working directory and resolves
 * relative paths against it for commands. serve takes ownership of the given streams and closes
 * them when input ends, when the session is closed, or when an I/O error occurs. handleLine can
 * also be called directly when output was set in the constructor.
 */
package com.prirarex.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

public class ConsoleSession implements Console {

	private static final String PROMPT = "> ";

	private final CommandDispatcher dispatcher;

	/**
	 * currentDir sets this lazily from the user.dir system property, and changeDir changes it.
	 */
	private String workingDir = null;
	private InputStream input = null;
	private PrintStream output = null;
	/**
	 * serve checks this before each read, so setting it stops the loop after the current line;
	 * PipeServer resets it before reusing the session.
	 */
	private boolean closed = false;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	protected ConsoleSession(CommandDispatcher dispatcher) {
		this(dispatcher, null);
	}

	protected ConsoleSession(CommandDispatcher dispatcher, PrintStream output) {
		super();
		this.dispatcher = dispatcher;
		this.output = output;
	}

	/**
	 * Serves a new client.
	 * Entry point for a new client connection.
	 * Waits the user incoming data (commands), executes them and writes the response.
	 */
	protected void serve(InputStream input, OutputStream outputStream, boolean showWelcome, boolean echoInput) {
		this.input = input;
		this.output = new PrintStream(outputStream);

		try {
			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(this.input));

			if (showWelcome) {
				this.output.println("Welcome to the Console Server, following commands are available...\n");
				// The welcome text lists the commands by running the "?" line through the normal
				// path.
				this.output.println(this.execute("?"));
				if (echoInput) {
					this.output.print(prompt());
				}
				this.output.flush();
			}

			String line = null;
			// The loop ends when the session is closed or input reaches its end.
			while (!this.closed && (line = reader.readLine()) != null) {
				handleLine(line, echoInput);
			}

		} catch (SocketException e) {
			// do nothing
		} catch (IOException e) {
			logger.warn("An error occurred while handling client input", e);
		} finally {
			// Both streams are closed on every exit, including socket errors that are silently
			// ignored.
			close();
		}
	}

	void handleLine(String line, boolean echoInput) {
		this.output.println(this.execute(line));
		if (echoInput) {
			this.output.print(this.prompt());
		}
		this.output.flush();
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void close() {
		this.closed = true;
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				;
			}
		}
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				;
			}
		}
	}

	private String execute(String line) {

		String[] tokens = dispatcher.tokenizer.split(line);

		String result;
		try {
			result = dispatcher.findCommand(tokens).execute(this, tokens);
		} catch (Exception e) {
			// Any exception from lookup or execution yields an empty result, so the loop keeps
			// serving.
			result = "";
		}

		return result;
	}

	protected String prompt() {
		return currentDir() + PROMPT;
	}

	public String currentDir() {
		if (this.workingDir == null) {
			this.workingDir = System.getProperty("user.dir");
		}
		return this.workingDir;
	}

	public String resolvePath(String anyPath) {
		// Only paths starting with "/" count as absolute; other paths are joined to the working
		// directory and canonicalized, so ".." segments collapse, for example "../tmp" from
		// "/home/u" normally gives "/home/tmp".
		File task = anyPath.startsWith("/") ? new File(anyPath) : new File(this.workingDir, anyPath);
		try {
			return task.getCanonicalPath();
		} catch (IOException e) {
			// An empty string signals that the path could not be canonicalized.
			return "";
		}
	}

	public String changeDir(String newDir) {

		String dir = resolvePath(newDir);
		File dirFile = new File(dir);

		if (!dirFile.exists()) {
			// Messages name the path as it was typed; success returns an empty string.
			return newDir + " - does not exist";
		} else if (!dirFile.isDirectory()) {
			return newDir + " - is not a directory";
		} else {
			this.workingDir = dir;
			return "";
		}
	}

	public void print(String str) {
		this.output.print(str);
		this.output.flush();
	}

}
