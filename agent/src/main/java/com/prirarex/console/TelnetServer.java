package com.prirarex.console;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TelnetServer extends Thread implements Server {

	private static final int DEFAULT_PORT = 2323;

	private final CommandDispatcher dispatcher;
	private final List<SocketSession> sessions = new ArrayList<SocketSession>();
	private final int port;
	private ServerSocket serverSocket;
	volatile boolean running = true;

	/**
	 * @param args
	 *            the port to listen on; 2323 if not specified
	 */
	public TelnetServer(CommandDispatcher dispatcher, String[] args) {
		super("TelnetServer");
		setDaemon(true);
		this.dispatcher = dispatcher;
		this.port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
	}

	@Override
	public synchronized void start() {
		try {
			this.serverSocket = new ServerSocket(this.port);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot listen on port " + this.port, e);
		}
		super.start();
	}

	@Override
	public void run() {
		int count = 0;
		while (running) {
			try {
				Socket socket = this.serverSocket.accept();
				Thread session = new Thread(new SocketSession(dispatcher, this, socket, "telnet-" + (++count), true, true));
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				running = false;
			}
		}
	}

	void addSession(SocketSession session) {
		synchronized (sessions) {
			sessions.add(session);
		}
	}

	void removeSession(SocketSession session) {
		synchronized (sessions) {
			sessions.remove(session);
		}
	}

	public String shutdown() {
		this.running = false;
		try {
			this.serverSocket.close();
		} catch (IOException e) {
			;
		}
		synchronized (sessions) {
			for (SocketSession session : new ArrayList<SocketSession>(sessions)) {
				session.close();
			}
		}
		return "Goodbye";
	}

}
