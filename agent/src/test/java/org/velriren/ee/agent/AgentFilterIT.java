package org.velriren.ee.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.Test;
import org.velriren.ee.commons.IOUtils;

import com.sun.net.httpserver.HttpServer;

import stubs.licensing.LicensingServer;

/**
 * AgentFilter, declared in a web application that holds the packed agent jar in WEB-INF/lib, without -javaagent: it
 * starts the agent (which stops at the licence gate), creates its delegate from the jar's .loadclass entries in the
 * application's class loader and passes the requests through it.
 */
public class AgentFilterIT {

	static boolean throughDelegate;

	@Test
	public void theFilterCreatesItsDelegateAndPassesARequestThrough() throws Exception {
		HttpServer licensing = LicensingServer.start(0);
		File dir = new File("target/agent-filter-it");
		new File(dir, "config").mkdirs();
		new File(dir, "app/WEB-INF/lib").mkdirs();
		Files.copy(new File("target/hdiv-ee-agent.jar").toPath(), new File(dir, "app/WEB-INF/lib/hdiv-ee-agent.jar")
				.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("hdiv.config.dir", new File(dir, "config").getAbsolutePath());
		System.setProperty("hdiv.licensing.url", "http://127.0.0.1:" + licensing.getAddress().getPort());

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getAbsolutePath());
		tomcat.setPort(0);
		Context context = tomcat.addContext("/example", new File(dir, "app").getAbsolutePath());
		Tomcat.addServlet(context, "echo", new HttpServlet() {

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				for (StackTraceElement frame : new Throwable().getStackTrace()) {
					throughDelegate |= frame.getClassName().equals("org.velriren.enterprise.agent.core.filter.DevtoolFilter");
				}
				response.getWriter().print("hello " + request.getParameter("text"));
			}
		});
		context.addServletMappingDecoded("/echo", "echo");
		FilterDef def = new FilterDef();
		def.setFilterName("agent");
		def.setFilterClass("org.velriren.ee.agent.AgentFilter");
		context.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName("agent");
		map.addURLPattern("/*");
		context.addFilterMap(map);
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
			licensing.stop(0);
		}
		assertTrue(throughDelegate);
	}
}
