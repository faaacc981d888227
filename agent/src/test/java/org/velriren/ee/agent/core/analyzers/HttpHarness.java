package org.velriren.ee.agent.core.analyzers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.FacadeFactory;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.agent.core.management.CaptchaService;
import org.velriren.ee.agent.core.management.DevToolImpl;

import com.sun.net.httpserver.HttpServer;

/**
 * Test code only: behind the licence gate (see BehindTheGate), the analyzers and the console facades set up as
 * AgentStarter.start runs them, the console stand-in, and an embedded Tomcat 9 whose servlets the agent's filter
 * fronts.
 */
final class HttpHarness {

	public final Tomcat tomcat = new Tomcat();

	public final Context context;

	private final HttpServer console;

	private final String consoleUrl;

	private final StringBuilder posted = new StringBuilder();

	/** Posts to the console stand-in. */
	private Consumer<String> sent;

	public String status;

	public Map<String, java.util.List<String>> headers;

	/** agentConfig: the lines of agent.config, the program's own settings, or null. */
	public HttpHarness(String name, String agentConfig) throws Exception {
		File dir = new File("target/" + name);
		File config = new File(dir, "config");
		config.mkdirs();
		if (agentConfig != null) {
			// the configuration folder of the server named "local" (the default server name)
			new File(config, "local").mkdirs();
			OutputStream out = new java.io.FileOutputStream(new File(config, "local/agent.config"));
			out.write(agentConfig.getBytes("UTF-8"));
			out.close();
		}
		console = stubs.console.ConsoleServer.start(0);
		consoleUrl = "http://127.0.0.1:" + console.getAddress().getPort() + stubs.console.ConsoleServer.CONTEXT;
		// embedded Tomcat: the application classes come from the system class loader
		System.setProperty("hdiv.single.app", "true");
		ConfigurationService.Config cfg = BehindTheGate.start(config.getAbsolutePath());
		ServiceRegistryFactory.get().registerService(DevTool.class, new DevToolImpl());
		ServiceRegistryFactory.get().registerService(CaptchaService.class, new CaptchaService());
		AnalyzerManager.initialize();
		AnalyzerManager.applyConfiguration(ByteBuddyAgent.getInstrumentation(), cfg);
		AnalyzerManager.instrumentAtStartup(ByteBuddyAgent.getInstrumentation(), new StringConsumer() {

			@Override
			public void accept(String serverName) {
			}
		});
		FacadeFactory.initFacades(consoleUrl, false);
		final Consumer<String> post = ServiceRegistryFactory.get(SecurityThreatsFacade.class).andThen(new Consumer<String>() {

			@Override
			public void accept(String data) {
				posted.append(data).append('\n');
				sent.accept(data);
			}
		});
		sent = post;
		tomcat.setBaseDir(dir.getAbsolutePath());
		tomcat.setPort(0);
		context = tomcat.addContext("/example", dir.getAbsolutePath());
	}

	public void servlet(String path, HttpServlet servlet) {
		Tomcat.addServlet(context, path, servlet);
		context.addServletMappingDecoded(path, path);
	}

	public void start() throws Exception {
		tomcat.getConnector();
		tomcat.start();
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		console.stop(0);
	}

	/** Sends a request; the body of the answer is returned and its status and headers kept. */
	public String request(String method, String path, String body, String... headerPairs) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/example" + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		for (int i = 0; i < headerPairs.length; i += 2) {
			connection.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		status = Integer.toString(connection.getResponseCode());
		headers = connection.getHeaderFields();
		java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : new String(IOUtils.toByteArray(in), "UTF-8");
	}

	/**
	 * What the threats facade submits for the requests made since the last call (vulnerabilities and attacks, as
	 * JSON); it is posted on to the console stand-in.
	 */
	public String reported() throws Exception {
		ServiceRegistryFactory.get(SecurityThreatsFacade.class).report();
		String data = posted.toString();
		posted.setLength(0);
		return data;
	}
}
