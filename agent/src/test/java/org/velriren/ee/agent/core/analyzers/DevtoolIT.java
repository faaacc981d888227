package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.velriren.ee.agent.core.management.DevToolImpl;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.HdivLogReader;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.function.AutoCloseable;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Behind the licence gate, the devtool of the agent's filter on the example application in embedded Tomcat: the
 * configuration page and its controls, the toolbar injected into an HTML page, the trace view.
 */
public class DevtoolIT {

	private static Tomcat tomcat;

	private static String base;

	@BeforeClass
	public static void startTheExampleBehindTheAgent() throws Exception {
		// A fresh folder: the controls save the configuration there
		File config = new File("target/devtool-it/" + System.currentTimeMillis() + "/config");
		config.mkdirs();
		// The example runs in the root context, which the agent names after the main class (here surefire's, a
		// container's name, so "root", which it leaves out on Tomcat): the name is set
		System.setProperty("hdiv.root.app.name", "example");
		ConfigurationService.Config configuration = BehindTheGate.start(config.getAbsolutePath());
		FileOutputStream trace = new FileOutputStream(ConfigProperty.fileOnConfigDir("hdivAgentLog.hlg"), true);
		trace.write(("2026-12-17 10:00:00 [INFO] example SourceCodeVulnerability [type=SQL_INJECTION, origin=REQUEST, "
				+ "url=/sql, httpParameterName=name, taintedValue=select * from users where name='x', "
				+ "className=example.ExampleApp$SqlServlet, lineNumber=150, score=9.0, hash=4242]\n").getBytes("UTF-8"));
		trace.close();
		ServiceRegistryFactory.get().registerService(DevTool.class, new DevToolImpl());
		AnalyzerManager.initialize();
		AnalyzerManager.applyConfiguration(ByteBuddyAgent.getInstrumentation(), configuration);
		AnalyzerManager.instrumentAtStartup(ByteBuddyAgent.getInstrumentation(), new StringConsumer() {

			@Override
			public void accept(String serverName) {
			}
		});
		tomcat = (Tomcat) Class.forName("example.ExampleApp").getMethod("start", int.class).invoke(null, 0);
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	static String get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = in == null ? "" : new String(IOUtils.toByteArray(in), "UTF-8");
		return status + " " + body;
	}

	@Test
	public void theConfigurationPageShowsAnalyzersInputsAndProperties() throws Exception {
		String page = get("/hdiv-devtool/configuration/");
		assertTrue(page, page.startsWith("200 <!DOCTYPE html>"));
		assertTrue(page, page.contains("data-url=\"../control/analyzers/status/SQL_INJECTION/disable\""));
		assertTrue(page, page.contains("id='protection_SQL_INJECTION'"));
		assertTrue(page, page.contains("data-url=\"../control/inputs/status/PARAMETER/disable\""));
		assertTrue(page, page.contains("<td>hdiv.toolbar.iframe.detection</td>"));
	}

	@Test
	public void theControlsTurnAnAnalyzerOffAndChangeAProperty() throws Exception {
		assertEquals("200 CMD_INJECTION disabled", get("/hdiv-devtool/control/analyzers/status/CMD_INJECTION/disable"));
		String page = get("/hdiv-devtool/configuration/");
		assertTrue(page, page.contains("data-url=\"../control/analyzers/status/CMD_INJECTION/enable\""));

		String answer = get("/hdiv-devtool/control/configuration/hdiv.toolbar.iframe.detection/false");
		assertTrue(answer, answer.startsWith("200 Property hdiv.toolbar.iframe.detection set to false"));
		page = get("/hdiv-devtool/configuration/");
		assertTrue(page, page.contains("<select id=\"hdiv.toolbar.iframe.detection\"><option value=\"true\" >true</option>"
				+ "<option value=\"false\" selected>"));
	}

	@Test
	public void anHtmlPageComesBackWithTheToolbarAndTheRequestsFindings() throws Exception {
		String page = get("/echo?text=%3Cb%3Ebob%3C%2Fb%3E");
		assertTrue(page, page.startsWith("200 echo: <b>bob</b>\n<div id=\"hdiv-toolbar\""));
		assertTrue(page, page.contains("<b class=\"hdiv-toolbar-status-low\">X-Content-Type-Options Header Missing</b>"));
		assertTrue(page, page.contains("GET /echo <b class=\"hdiv-toolbar-status-green\">200</b>"));

		String script = get("/hdiv-devtool/static/toolbar.js");
		assertTrue(script, script.contains("var base = \"" + base + "/hdiv-devtool/\";"));
		Matcher hide = Pattern.compile("data-hdiv-reload=\"(control/analyzers/hide/XCONTENTTYPE_HEADER_MISSING/[-0-9]+)\"")
				.matcher(page);
		assertTrue(page, hide.find());
		String toolbar = get("/hdiv-devtool/" + hide.group(1));
		assertTrue(toolbar, toolbar.startsWith("200 <div id=\"hdiv-toolbar\""));
		assertFalse(toolbar, toolbar.contains("X-Content-Type-Options Header Missing"));
	}

	/**
	 * The trace view answers with its notice while the toolbar handler's logger is not at debug level, which it
	 * never is here (slf4j has no binding in the agent); past that check the view shows the trace log's findings.
	 */
	@Test
	public void theTraceViewShowsTheTraceLogOfTheConfigDir() throws Exception {
		assertEquals("200 Standalone toolbar not available, please activate file trace with -Dhdiv.file.level=FINE",
				get("/hdiv-devtool-trace"));

		DevTool devTool = ServiceRegistryFactory.get(DevTool.class);
		Vulnerabilities log = new HdivLogReader().parse(ConfigProperty.fileOnConfigDir("hdivAgentLog.hlg"));
		String toolbar;
		AutoCloseable transaction = ContextHolder.transaction(Applications.getApplication("example"), null);
		try {
			toolbar = devTool.generateToolbar(DevTool.Configuration.builder().devtoolData(devTool.getDevToolData(log, "example"))
					.contextPath("").fullBar(true));
		} finally {
			transaction.close();
		}
		assertTrue(toolbar, toolbar.contains("<b class=\"hdiv-toolbar-status-high\">SQL Injection</b> (SQL_INJECTION, score 9.0)"));
		assertTrue(toolbar, toolbar.contains("Class: example.ExampleApp$SqlServlet, line 150"));
	}

	@Test
	public void aConfigDirFileOutsideTheConfigDirIsRefused() throws Exception {
		assertEquals("200 KO", get("/hdiv-devtool/control/cmd/configDir/../x"));
	}
}
