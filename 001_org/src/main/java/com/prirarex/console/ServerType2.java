package com.prirarex.console;

public enum ServerType2 {

	PIPE, TELNET, CLINE;

	public static ServerType2[] all() {
		return ServerType2.values().clone();
	}

	public static ServerType2 fromName(String name) {
		return Enum.valueOf(ServerType2.class, name);
	}
}
