package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.velriren.ee.agent.core.messaging.EventQueue;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.FacadeFactory;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;

import com.sun.net.httpserver.HttpServer;

import example.SinkServlet;
import stubs.console.ConsoleServer;

/**
 * Behind the licence gate, tainted request values reach the sinks of the example servlet in embedded Tomcat 9 and
 * are reported to the console stand-in's /api/threats.
 */
public class DataflowSinksIT {

	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private static HttpServer console;

	private static Tomcat tomcat;

	private static SecurityThreatsFacade threats;

	@BeforeClass
	public static void start() throws Exception {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {

			@Override
			public void write(int b) {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		console = ConsoleServer.start(0);
		File dir = new File("target/dataflow-sinks-test");
		new File(dir, "config").mkdirs();
		System.setProperty("hdiv.single.app", "true");
		// XSS checks of what the application writes to the response
		System.setProperty("hdiv.xss.advanced", "true");
		String url = "http://127.0.0.1:" + console.getAddress().getPort() + ConsoleServer.CONTEXT;
		System.setProperty("hdiv.console.url", url);
		ConfigurationService.Config config = BehindTheGate.start(new File(dir, "config").getAbsolutePath());
		AnalyzerManager.initialize();
		// as AgentStarter.configureRemoteConfig
		FacadeFactory.initFacades(url, false);
		threats = ServiceRegistryFactory.get().getService(SecurityThreatsFacade.class);
		EventQueue queue = new EventQueue();
		queue.start(threats.andThen(queue));
		ServiceRegistryFactory.get().registerService(EventQueue.class, queue);
		AnalyzerManager.applyConfiguration(ByteBuddyAgent.getInstrumentation(), config);
		AnalyzerManager.instrumentAtStartup(ByteBuddyAgent.getInstrumentation(), new StringConsumer() {

			@Override
			public void accept(String serverName) {
			}
		});

		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getAbsolutePath());
		tomcat.setPort(0);
		Context context = tomcat.addContext("/example", dir.getAbsolutePath());
		Tomcat.addServlet(context, "sinks", new SinkServlet());
		context.addServletMappingDecoded("/sinks/*", "sinks");
		tomcat.getConnector();
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		console.stop(0);
	}

	private static String get(String path, String name, String value) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort()
				+ "/example/sinks/" + path + "?" + name + "=" + URLEncoder.encode(value, "UTF-8")).openConnection();
		connection.setInstanceFollowRedirects(false);
		return new String(IOUtils.toByteArray(connection.getResponseCode() < 400 ? connection.getInputStream()
				: connection.getErrorStream()), "UTF-8");
	}

	/** The threats posted for the request: the types of the attacks and vulnerabilities it reported. */
	private static String reported(String path, String name, String value) throws Exception {
		int mark;
		synchronized (printed) {
			mark = printed.size();
		}
		System.err.println(path + ": " + get(path, name, value));
		threats.report();
		// the queue posts one body per finding: wait until the stand-in has printed them all
		String all = "";
		for (int i = 0, quiet = 0; i < 100 && quiet < 5; i++) {
			Thread.sleep(100);
			String now;
			synchronized (printed) {
				now = new String(printed.toByteArray(), mark, printed.size() - mark, "UTF-8");
			}
			quiet = now.contains("POST /api/threats") && now.equals(all) ? quiet + 1 : 0;
			all = now;
		}
		StringBuilder types = new StringBuilder();
		Matcher m = Pattern.compile("\"(attackType|type)\":\"([A-Z_]+)\"").matcher(all);
		while (m.find()) {
			types.append(m.group(1).equals("type") ? "" : "attack:").append(m.group(2)).append(' ');
		}
		System.err.println("REPORTED " + path + "?" + name + "=" + value + ": " + types);
		return types.toString();
	}

	@Test
	public void sqlInjection() throws Exception {
		assertFalse(reported("sql", "id", "1").contains("attack:SQL_INJECTION"));
		assertTrue(reported("sql", "id", "1' OR '1'='1").contains("attack:SQL_INJECTION"));
	}

	@Test
	public void xss() throws Exception {
		assertFalse(reported("xss", "q", "plain text").contains("attack:XSS"));
		assertTrue(reported("xss", "q", "<script>alert(1)</script>").contains("attack:XSS"));
	}

	@Test
	public void pathTraversal() throws Exception {
		assertTrue(reported("file", "file", "../../etc/passwd").contains("PATH_TRAVERSAL"));
	}

	@Test
	public void reflectionFormatXPathNoSqlSessionRedirect() throws Exception {
		String reflection = reported("class", "name", "ArrayList");
		String format = reported("format", "fmt", "%s%n");
		String xpath = reported("xpath", "name", "bob' or '1'='1");
		String nosql = reported("nosql", "op", "$ne");
		String session = reported("session", "user", "bob");
		String redirect = reported("redirect", "url", "http://elsewhere.example/");
		assertTrue(reflection, reflection.contains("REFLECTION_INJECTION"));
		assertTrue(format, format.contains("FORMAT_STRING"));
		assertTrue(xpath, xpath.contains("XPATH_INJECTION"));
		assertTrue(nosql, nosql.contains("NO_SQL_INJECTION"));
		assertTrue(session, session.contains("TRUST_BOUNDARY"));
		assertTrue(redirect, redirect.contains("REDIRECT"));
	}
}
