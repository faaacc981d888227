package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Harmless mistakes on the agent's command console answer the code's error or unsupported text, and the console
 * keeps running.
 */
public class AgentConsoleMistakeTest {

	@Test
	public void mistakesAnswerErrorTextsAndTheConsoleKeepsRunning() throws Exception {
		File dir = AgentConsole.start("console-mistake-test");
		String out = AgentConsole.run(dir, "cat\nnosuchcommand\nccfg fastResponse\necho still\n");
		assertTrue(out, out.startsWith("Error executing command\njava.lang.ArrayIndexOutOfBoundsException"));
		assertTrue(out, out.contains("> Supplied command is not supported - Enter '?' for list of valid commands\n"));
		assertTrue(out, out.contains("> Invalid arguments number:2\n"));
		assertTrue(out, out.contains("> still\n"));
		assertTrue(AgentConsole.run(dir, "echo again\n").startsWith("again\n"));
	}
}
