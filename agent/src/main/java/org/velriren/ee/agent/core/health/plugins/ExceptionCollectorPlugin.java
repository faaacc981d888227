package org.velriren.ee.agent.core.health.plugins;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes the stack trace of the last exception handed to the reporting manager, then forgets it.
 * Writes nothing when there is none.
 */
public class ExceptionCollectorPlugin extends AbstractOutputPlugin {

	/**
	 * Set by ReportingManager.initializeException; the last one set wins.
	 */
	public static volatile Throwable pendingException;

	@Override
	public boolean run() {
		if (pendingException == null) {
			return true;
		}
		return super.run();
	}

	@Override
	public boolean execute(OutputStream out) {
		Throwable t = pendingException;
		pendingException = null;
		if (t == null) {
			return true;
		}
		PrintStream print = new PrintStream(out);
		t.printStackTrace(print);
		print.flush();
		return !print.checkError();
	}
}
