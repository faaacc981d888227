package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The agent's command console: `service start telnet <port>` opens a telnet console that runs commands, and
 * `service stop telnet` closes it.
 */
public class AgentConsoleTelnetTest {

	@Test
	public void serviceStartsATelnetConsoleThatRunsPwdAndStopsIt() throws Exception {
		File dir = AgentConsole.start("console-telnet-test");
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		String started = AgentConsole.run(dir, "service start telnet " + port + "\n");
		assertTrue(started, started.startsWith("server type:TELNET started\n"));

		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		socket.getOutputStream().write("pwd\n".getBytes("UTF-8"));
		String pwd = System.getProperty("user.dir");
		String line;
		do {
			line = reader.readLine();
		} while (line != null && !line.equals(pwd + "> " + pwd));
		assertNotNull(line);

		String stopped = AgentConsole.run(dir, "service stop telnet\n");
		assertTrue(stopped, stopped.startsWith("server type:TELNET said:Goodbye\n"));
		while (reader.readLine() != null) {
			// the prompt left after the answer, then the end of the closed session
		}
		socket.close();
		String again = AgentConsole.run(dir, "service stop telnet\n");
		assertTrue(again, again.startsWith("server type:TELNET is not started\n"));
	}
}
