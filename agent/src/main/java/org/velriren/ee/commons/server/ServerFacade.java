package org.velriren.ee.commons.server;

/**
 * Registers this server with the console and keeps its details up to date.
 */
public interface ServerFacade {

	String subscribe();

	String update(ServerInfo serverInfo);
}
