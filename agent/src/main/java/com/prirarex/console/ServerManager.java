/*
 * Entry point that owns one CommandDispatcher shared by all servers and keeps one server per
 * ServerType in a map. startServer builds the server for a type, starts it and stores it,
 * replacing any earlier entry without shutting that server down. The registered "service" command
 * stops the existing server of that type before starting a new one, and it can also just stop one.
 */
package com.prirarex.console;

import com.prirarex.console.core.ServerType;
import com.prirarex.console.parser.ArgumentSplitter;

import java.util.HashMap;
import java.util.Map;

public class ServerManager {

	CommandDispatcher dispatcher;
	Map<ServerType, Server> servers;

	private ServerManager() {
		dispatcher = new CommandDispatcher();
		servers = new HashMap<ServerType, Server>();
		// Registered here so that sessions of every server can start and stop servers.
		dispatcher.register("service", new ServiceCommand());
	}

	public static ServerManager create() {
		return new ServerManager();
	}

	public ServerManager startServer(ServerType type, String... args) {
		servers.put(type, createServer(type, args));
		return this;
	}

	public ServerManager setTokenizer(ArgumentSplitter tokenizer) {
		dispatcher.tokenizer = tokenizer;
		return this;
	}

	private Server createServer(ServerType type, String... args) {
		Server server = null;
		switch (type) {
			case TELNET:
				server = new TelnetServer(dispatcher, args);
				break;
			case CLINE:
				server = new CommandLineServer(dispatcher, args);
				break;
			// Any type other than TELNET and CLINE gets a pipe server.
			default:
				server = new PipeServer(dispatcher, args);
		}
		server.start();
		return server;
	}

	// Shuts down the server of this type, if any, and returns its farewell message (null if none)
	private String serverStatus(ServerType type) {
		Server server = servers.remove(type);
		return (server != null) ? server.shutdown() : null;
	}

	public CommandRegistry getDispatcher() {
		return dispatcher;
	}

	class ServiceCommand implements Command {

		public String execute(Console console, String[] args) {
			try {
				// Expects tokens such as "service start telnet 2323"; the tokens after the third
				// are passed to the new server.
				if (args.length < 3) {
					return "Incorrect syntax check help";
				}
				// Any word other than "start" is treated as stop.
				boolean starting = "start".equals(args[1]);
				ServerType type = ServerType.fromName(args[2].toUpperCase());
				if (starting) {
					// Stops any running server of this type first, so the map never holds two
					// servers for the same type.
					serverStatus(type);
					startServer(type, dispatcher.skipArgs(args, 3));
					return "server type:" + type + " started";
				} else {
					String status = serverStatus(type);
					if (status == null) {
						return "server type:" + type + " is not started";
					} else {
						return "server type:" + type + " said:" + status;
					}
				}
			} catch (Exception e) {
				// Any exception while parsing or starting produces the same syntax message.
				return "Incorrect syntax check help";
			}
		}

		@Override
		public String toString() {
			return "<start/stop> telnet [port]- Start/Stop telnet server in a port\n"
					+ "<start/stop> pipe [directory]- Start/Stop pipe server in a folder\n";
		}
	}

}
