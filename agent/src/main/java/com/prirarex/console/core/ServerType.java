package com.prirarex.console.core;

public enum ServerType {

	PIPE, TELNET, CLINE;

	public static ServerType[] all() {
		return ServerType.values().clone();
	}

	public static ServerType fromName(String name) {
		return Enum.valueOf(ServerType.class, name);
	}
}
