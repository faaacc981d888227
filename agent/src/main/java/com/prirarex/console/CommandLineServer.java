/*
 * Daemon thread that reads lines from standard input and runs each one through a ConsoleSession
 * that writes to the saved original standard output. It registers lock and unlock commands. Lock
 * redirects System.out and System.err into in-memory buffers, and unlock restores the streams and
 * prints what was buffered. The loop stops on shutdown or on the first exception from reading or
 * handling a line.
 */
package com.prirarex.console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

public class CommandLineServer extends Thread implements Server {

	ConsoleSession console;
	volatile boolean running = true;
	/**
	 * Captured when the class loads, before any lock, so the console and unlock write to the
	 * streams that were in place before redirection.
	 */
	static PrintStream originalOut = System.out;
	static PrintStream originalErr = System.err;
	static ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
	static PrintStream blockedOut = new PrintStream(outBuffer);
	static ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
	static PrintStream blockedErr = new PrintStream(errBuffer);

	public CommandLineServer(CommandDispatcher dispatcher, String[] args) {
		super("CommandLineServer");
		dispatcher.register("lock", new LockCommand());
		dispatcher.register("unlock", new UnlockCommand());
		setDaemon(true);
		this.console = new ConsoleSession(dispatcher, originalOut);
	}

	@Override
	public void run() {
		Scanner scanner = new Scanner(System.in);
		// running is checked only between lines, so shutdown takes effect only after the blocking
		// nextLine returns.
		while (running) {
			try {
				String line = scanner.nextLine();
				this.console.handleLine(line, true);
			} catch (Exception e) {
				// Also reached when standard input ends, because Scanner.nextLine then throws.
				originalOut.println("Stopping cmd console, an exception occurred:" + e.getMessage());
				running = false;
			}
		}
	}

	class UnlockCommand implements Command {

		public String execute(Console console, String[] args) {
			System.setOut(originalOut);
			// Prints the captured output to the restored stream and clears the buffer so it is not
			// printed twice.
			System.out.println(new String(outBuffer.toByteArray()));
			outBuffer.reset();
			System.setErr(originalErr);
			System.err.println(new String(errBuffer.toByteArray()));
			errBuffer.reset();

			return "System.out unblocked";
		}

		@Override
		public String toString() {
			return "- Unlocks system.out output.";
		}

	}

	class LockCommand implements Command {

		public String execute(Console console, String[] args) {
			System.setOut(blockedOut);
			System.setErr(blockedErr);
			return "System.out blocked";
		}

		@Override
		public String toString() {
			return "- Locks system.out output.";
		}

	}

	public String shutdown() {
		this.running = false;
		return "Goodbye";
	}

}
