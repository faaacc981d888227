package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import lib.org.slf4j.LoggerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.velriren.ee.agent.core.health.ReportFileInfo;
import org.velriren.ee.agent.core.health.ReportingManager;
import org.velriren.ee.commons.app.Logger;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Behind the licence gate, AgentStarter.start's own pieces in its order: the collector of early Logger errors, then
 * the reporting manager it registers. The start's global parameters and the early error end up in one report.
 */
public class StartReportingManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anErrorCollectedBeforeTheManagerIsReportedWithTheStartsParameters() throws Exception {
		System.setProperty("health.reports.offline", "true");
		BehindTheGate.start(tmp.getRoot().getPath());
		List<Throwable> early = new ArrayList<Throwable>();
		Logger.setUncaughExceptionHandler((Thread.UncaughtExceptionHandler) startPiece(Thread.UncaughtExceptionHandler.class, early));
		IllegalStateException error = new IllegalStateException("early start error");
		// As thrown under premain.
		error.setStackTrace(new StackTraceElement[] { new StackTraceElement("org.velriren.ee.agent.HdivAgent", "premain", "HdivAgent.java", 1) });
		Logger.getLogger("start").log(Level.SEVERE, "start failed", error);

		ReportingManager manager = (ReportingManager) startPiece(ReportingManager.class, LoggerFactory.getLogger("HealthReportingManager"), early);
		ReportFileInfo[] reports = new ReportFileInfo[0];
		for (int i = 0; i < 100 && reports.length == 0; i++) {
			Thread.sleep(100);
			reports = manager.getReportFilesInfo();
		}
		assertEquals(1, reports.length);
		Map<String, String> info = reports[0].getInfo();
		assertEquals("UncaughtException", info.get("DESC"));
		assertEquals("early start error", info.get("EX_MESSAGE"));
		assertEquals("DA", info.get("APP"));
		assertEquals(ConfigProperty.HDIV_CONFIG_DIR.getValue(), info.get("hdiv.log.dir"));
		assertEquals("test", info.get("LICENSE"));
	}

	/** The anonymous class of AgentStarter.start of this type, built with the values start hands it. */
	private static Object startPiece(Class<?> type, Object... captured) throws Exception {
		for (int i = 1;; i++) {
			Class<?> piece = Class.forName(AgentStarter.class.getName() + "$" + i);
			Constructor<?>[] constructors = piece.getDeclaredConstructors();
			if (type.isAssignableFrom(piece) && constructors[0].getParameterTypes().length == captured.length) {
				constructors[0].setAccessible(true);
				return constructors[0].newInstance(captured);
			}
		}
	}
}
