/*
 * ConsoleSession served over one accepted socket and run on its own thread. run registers the
 * session with the TelnetServer, serves the socket's streams, and always deregisters it when
 * serving ends; close also closes the socket.
 */
package com.prirarex.console;

import java.io.IOException;
import java.net.Socket;

public class SocketSession extends ConsoleSession implements Runnable {

	private final String name;
	private final TelnetServer server;
	private final Socket socket;
	private final boolean showWelcome;
	private final boolean echoInput;

	public SocketSession(CommandDispatcher dispatcher, TelnetServer server, Socket socket, String name, boolean showWelcome, boolean echoInput) {
		super(dispatcher);
		this.server = server;
		this.socket = socket;
		this.name = name;
		this.showWelcome = showWelcome;
		this.echoInput = echoInput;
	}

	public void run() {
		try {
			this.server.addSession(this);
			this.serve(this.socket.getInputStream(), this.socket.getOutputStream(), this.showWelcome, this.echoInput);
		} catch (IOException e) {
			// Getting the socket streams failed, so the session and socket are closed here.
			close();
		} finally {
			this.server.removeSession(this);
		}
	}

	public void close() {
		super.close();
		try {
			this.socket.close();
		} catch (IOException e) {
			;
		}
	}

	public String getName() {
		return name;
	}

}
