package com.prirarex.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prirarex.console.core.ServerType;

public class ConsoleServersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pipeServerAnswersInOutFile() throws Exception {
		File dir = tmp.getRoot();
		PipeServer.POLL_INTERVAL = 50;
		ServerManager.create().startServer(ServerType.PIPE, dir.getPath());
		FileOutputStream in = new FileOutputStream(new File(dir, "in.io"));
		in.write("echo hello\n".getBytes("UTF-8"));
		in.close();
		File out = new File(dir, "out.io");
		String text = "";
		for (int i = 0; i < 100 && !text.contains("hello"); i++) {
			Thread.sleep(50);
			text = out.exists() ? new String(Files.readAllBytes(out.toPath()), "UTF-8") : "";
		}
		assertTrue(text, text.startsWith("hello"));
	}

	@Test
	public void telnetSessionAnswersCommandsAndUnsupported() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		TelnetServer server = new TelnetServer(new CommandDispatcher(), new String[] { String.valueOf(port) });
		server.start();
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		writer.println("pwd");
		writer.println("nosuchcommand");
		String pwd = System.getProperty("user.dir");
		String line;
		boolean sawPwd = false;
		while ((line = reader.readLine()) != null) {
			if (line.endsWith(pwd)) {
				sawPwd = true;
			}
			if (line.contains("Supplied command is not supported")) {
				break;
			}
		}
		assertTrue(sawPwd);
		assertEquals("Goodbye", server.shutdown());
		while (reader.readLine() != null) {
			// the prompt left after the last answer, then the end of the closed session
		}
		socket.close();
	}
}
