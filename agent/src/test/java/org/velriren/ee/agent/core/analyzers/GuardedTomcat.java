package org.velriren.ee.agent.core.analyzers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.velriren.ee.agent.core.events.ServiceEventDispatcher;
import org.velriren.ee.agent.core.management.LongExecDOSGuard;
import org.velriren.ee.agent.core.management.SecurityManagerService;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.FacadeFactory;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.agent.services.EventDispatcher;
import org.velriren.ee.commons.agent.services.LongExecDOSDetector;
import org.velriren.ee.commons.agent.services.SecurityManagerExt;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.SecurityThreats;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.dataflow.asm.aspects.propagation.HashCodeAspect;

import stubs.console.ConsoleServer;

/**
 * Test code only (*IT, agent jar on the boot class path): behind the licence gate, the steps of
 * AgentStarter.start (event dispatcher, security manager service, long-execution guard) and configureAgent against the console
 * stand-in (facades, configuration, instrumentation),
 * then an embedded Tomcat whose servlets the agent's filter wraps. {@link #threats()} takes what the
 * analyzers handed to the threats facade.
 */
final class GuardedTomcat {

	interface Handler {
		String handle(HttpServletRequest request) throws Exception;
	}

	private final Tomcat tomcat = new Tomcat();

	private final Context context;

	GuardedTomcat(String name, String agentConfig) throws Exception {
		File dir = new File("target/" + name);
		File configDir = new File(dir, "config");
		// The agent keeps its settings in the folder of its server name ("local" when none is set).
		new File(configDir, "local").mkdirs();
		if (agentConfig != null) {
			FileOutputStream out = new FileOutputStream(new File(configDir, "local/agent.config"));
			out.write(agentConfig.getBytes("UTF-8"));
			out.close();
		}
		// The application classes come from the system class loader, as in the example on embedded Tomcat.
		System.setProperty("hdiv.single.app", "true");
		ConfigurationService.Config config = BehindTheGate.start(configDir.getAbsolutePath());
		ServiceRegistryFactory.get().registerService(EventDispatcher.class, new ServiceEventDispatcher());
		ServiceRegistryFactory.get().registerService(SecurityManagerExt.class,
				new SecurityManagerService(ConfigProperty.HDIV_SECURITY_MANAGER.isEnabled()));
		ServiceRegistryFactory.get().registerService(LongExecDOSDetector.class, new LongExecDOSGuard());
		HashCodeAspect.longExecDOSDetector = ServiceRegistryFactory.get(LongExecDOSDetector.class);
		AnalyzerManager.initialize();
		FacadeFactory.initFacades("http://127.0.0.1:" + ConsoleServer.start(0).getAddress().getPort()
				+ ConsoleServer.CONTEXT, false);
		AnalyzerManager.applyConfiguration(ByteBuddyAgent.getInstrumentation(), config);
		AnalyzerManager.instrumentAtStartup(ByteBuddyAgent.getInstrumentation(), new StringConsumer() {

			@Override
			public void accept(String serverName) {
			}
		});
		tomcat.setBaseDir(dir.getAbsolutePath());
		tomcat.setPort(0);
		context = tomcat.addContext("/example", dir.getAbsolutePath());
		tomcat.getConnector();
	}

	GuardedTomcat serve(String path, final Handler handler) {
		Tomcat.addServlet(context, path, new HttpServlet() {

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					response.getWriter().print(handler.handle(request));
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
		});
		context.addServletMappingDecoded(path, path);
		return this;
	}

	GuardedTomcat start() throws Exception {
		tomcat.start();
		return this;
	}

	/** The status and body of a GET with the given header names and values. */
	String get(String pathAndQuery, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ tomcat.getConnector().getLocalPort() + "/example" + pathAndQuery).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		int status = connection.getResponseCode();
		return status + " " + (status < 400 ? new String(IOUtils.toByteArray(connection.getInputStream()), "UTF-8") : "");
	}

	/**
	 * Takes the vulnerabilities and attacks of the given types that reached the threats facade, as "TYPE
	 * message" lines, after waiting briefly for deferred reports.
	 */
	List<String> threats(String... types) throws InterruptedException {
		Thread.sleep(300);
		SecurityThreatsFacade facade = ServiceRegistryFactory.get(SecurityThreatsFacade.class);
		List<String> found = new ArrayList<String>();
		for (Application app : new ArrayList<Application>(Applications.getApplications())) {
			SecurityThreats threats = facade.subscribe(app);
			for (SourceCodeVulnerability v : threats.getVulnerabilitiesToSend()) {
				found.add(v.getType() + " " + v.getTaintedValue() + " at " + v.getClassName());
			}
			for (AttackLog a : threats.getAttacksToSend()) {
				found.add(a.getAttackType() + " " + a.getParamValue() + " rule " + a.getValidationRuleName());
			}
		}
		List<String> kept = new ArrayList<String>();
		for (String line : found) {
			for (String type : types) {
				if (line.startsWith(type + " ")) {
					kept.add(line);
				}
			}
		}
		return kept;
	}

	void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}
}
