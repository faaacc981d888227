package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Behind the licence gate: a socket the application opens to a host off the whitelist reaches the threats
 * facade through the agent's security manager; one to a local address does not.
 */
public class SocketConnectionIT {

	@Test
	public void connectionOffTheWhitelistReachesTheThreatsFacade() throws Exception {
		GuardedTomcat app = new GuardedTomcat("socket-it", null).serve("/connect", new GuardedTomcat.Handler() {

			@Override
			public String handle(HttpServletRequest request) throws Exception {
				String host = request.getParameter("host");
				Socket socket = new Socket();
				try {
					// an unresolved name is checked before the connection fails, so nothing leaves the machine
					socket.connect(host != null ? InetSocketAddress.createUnresolved(host, 8080)
							: new InetSocketAddress("127.0.0.1", request.getLocalPort()), 1000);
					return "connected";
				} catch (Exception e) {
					return e.getClass().getSimpleName();
				} finally {
					socket.close();
				}
			}
		}).start();
		try {
			assertEquals("200 connected", app.get("/connect"));
			assertEquals(Arrays.asList(), app.threats("ARBITRARY_SOCKET_CONNECTION"));
			assertEquals("200 UnknownHostException", app.get("/connect?host=backend.invalid"));
			assertEquals(Arrays.asList("ARBITRARY_SOCKET_CONNECTION <backend.invalid:8080 rule Invalid socket connection:<backend.invalid:8080"),
					app.threats("ARBITRARY_SOCKET_CONNECTION"));
		} finally {
			app.stop();
		}
	}
}
