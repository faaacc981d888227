package org.velriren.ee.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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
 * AgentFilter, declared in the application instead of -javaagent: it starts the agent (which stops at the licence
 * gate), creates its delegate and passes the requests through.
 */
public class AgentFilterTest {

	@Test
	public void theFilterCreatesItsDelegateAndPassesARequestThrough() throws Exception {
		HttpServer licensing = LicensingServer.start(0);
		File dir = new File("target/agent-filter-test");
		new File(dir, "config").mkdirs();
		System.setProperty("hdiv.config.dir", new File(dir, "config").getAbsolutePath());
		System.setProperty("hdiv.licensing.url", "http://127.0.0.1:" + licensing.getAddress().getPort());

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getAbsolutePath());
		tomcat.setPort(0);
		Context context = tomcat.addContext("/example", dir.getAbsolutePath());
		Tomcat.addServlet(context, "echo", new HttpServlet() {

			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().print("hello " + request.getParameter("text"));
			}
		});
		context.addServletMappingDecoded("/echo", "echo");
		AgentFilter filter = new AgentFilter();
		FilterDef def = new FilterDef();
		def.setFilterName("agent");
		def.setFilter(filter);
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
		assertEquals("org.velriren.enterprise.agent.core.filter.DevtoolFilter", filter.delegate.getClass().getName());
	}
}
