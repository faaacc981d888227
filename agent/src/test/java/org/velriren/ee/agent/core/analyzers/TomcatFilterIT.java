package org.velriren.ee.agent.core.analyzers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;
import org.velriren.ee.agent.core.util.StringConsumer;
import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.agent.services.ConfigurationService;

/**
 * Behind the licence gate, the container hook puts the agent's filter in front of the application in embedded
 * Tomcat 9, started after the agent as with -javaagent.
 */
public class TomcatFilterIT {

	static String requestType;

	static String responseType;

	@Test
	public void theFilterIsInjectedInFrontOfTheServletAndSeesRequestAndResponse() throws Exception {
		File dir = new File("target/tomcat-filter-test");
		new File(dir, "config").mkdirs();
		ConfigurationService.Config config = BehindTheGate.start(new File(dir, "config").getAbsolutePath());
		AnalyzerManager.initialize();
		AnalyzerManager.applyConfiguration(ByteBuddyAgent.getInstrumentation(), config);
		AnalyzerManager.instrumentAtStartup(ByteBuddyAgent.getInstrumentation(), new StringConsumer() {

			@Override
			public void accept(String serverName) {
			}
		});

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getAbsolutePath());
		tomcat.setPort(0);
		Context context = tomcat.addContext("/example", dir.getAbsolutePath());
		Tomcat.addServlet(context, "echo", new HttpServlet() {

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				requestType = request.getClass().getName();
				responseType = response.getClass().getName();
				response.getWriter().print("hello " + request.getParameter("text"));
			}
		});
		context.addServletMappingDecoded("/echo", "echo");
		tomcat.getConnector();
		tomcat.start();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					"http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/example/echo?text=bob").openConnection();
			assertEquals(200, connection.getResponseCode());
			assertEquals("hello bob", new String(IOUtils.toByteArray(connection.getInputStream()), "UTF-8"));
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
		assertEquals("org.velriren.enterprise.agent.core.filter.DevtoolRequestWrapper", requestType);
		assertEquals("org.velriren.enterprise.agent.core.filter.DevtoolFilter$ResponseWrapper", responseType);
	}
}
