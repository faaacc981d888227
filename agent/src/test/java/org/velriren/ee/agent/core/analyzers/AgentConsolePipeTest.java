package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The agent's command console through its pipe files: agent commands, analyzer and licence status, built-ins,
 * pipes and file output.
 */
public class AgentConsolePipeTest {

	@Test
	public void thePipeAnswersTheAgentsCommandsAndTheBuiltIns() throws Exception {
		File dir = AgentConsole.start("console-pipe-test");
		String f = new File(dir, "f").getAbsolutePath();
		String out = AgentConsole.run(dir, "property hdiv.config.dir\nanalyzer\nthread\necho a | echo b\necho x > " + f
				+ "\ncat " + f + "\nlicense\n");
		assertTrue(out, out.startsWith("Property:hdiv.config.dir is set to:" + dir.getPath() + "\n"));
		assertTrue(out, out.contains("\nSQL_INJECTION "));
		assertTrue(out, out.contains("Name: PipeServer "));
		assertTrue(out, out.contains("Name: Reference Handler "));
		assertTrue(out, out.contains("> b\n"));
		assertTrue(out, out.contains("> File " + f + " created\n"));
		assertTrue(out, out.contains("> x\n"));
		assertTrue(out, out.contains("> License expired or invalid\n"));
	}
}
