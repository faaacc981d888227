/*
 * Example web application for trying the agent: embedded Tomcat 9 (javax.servlet) on 127.0.0.1, with one
 * servlet for each kind of sink the agent watches. Each passes its request parameter to its sink, and nothing
 * more, and answers 200 with a short text:
 *   /sql?name=..   JDBC query built by string concatenation on an in-memory H2 database
 *   /file?name=..  new File(base, name) under a base folder, and whether it exists
 *   /exec?cmd=..   Runtime.exec of "echo" with the parameter as its argument
 *   /echo?text=..  the parameter written to the response
 *   /xml?doc=..    the parameter parsed with DocumentBuilderFactory
 *   /hash?text=..  MD5 of the parameter
 *   /random        java.util.Random nextInt
 * Start it with
 *   java -jar example/target/example.jar [port]
 * or -Dexample.port=<port> (default 8080). -Dexample.files=<dir> sets the base folder of /file (default: a new
 * temporary folder holding hello.txt).
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ExampleApp {

	static final String DB_URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("example.port", "8080"));
		Tomcat tomcat = start(port);
		tomcat.getServer().await();
	}

	public static Tomcat start(int port) throws Exception {
		initDatabase();
		File files = baseFolder();

		File work = createTempDir("example-tomcat");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(work.getAbsolutePath());
		Connector connector = tomcat.getConnector();
		connector.setPort(port);
		connector.setProperty("address", "127.0.0.1");

		Context ctx = tomcat.addContext("", work.getAbsolutePath());
		add(tomcat, ctx, "/sql", new SqlServlet());
		add(tomcat, ctx, "/file", new FileServlet(files));
		add(tomcat, ctx, "/exec", new ExecServlet());
		add(tomcat, ctx, "/echo", new EchoServlet());
		add(tomcat, ctx, "/xml", new XmlServlet());
		add(tomcat, ctx, "/hash", new HashServlet());
		add(tomcat, ctx, "/random", new RandomServlet());
		// As in a full Tomcat, the default servlet takes the paths no servlet maps (404 for missing files), so that
		// the filters, the agent's too, see those requests
		Tomcat.addServlet(ctx, "default", new DefaultServlet());
		ctx.addServletMappingDecoded("/", "default");

		tomcat.start();
		System.out.println("Example application on http://127.0.0.1:" + connector.getLocalPort() + "/ (files under "
				+ files.getAbsolutePath() + ")");
		return tomcat;
	}

	private static void add(Tomcat tomcat, Context ctx, String path, HttpServlet servlet) {
		String name = path.substring(1);
		Tomcat.addServlet(ctx, name, servlet);
		ctx.addServletMappingDecoded(path, name);
	}

	static void initDatabase() throws SQLException {
		Connection conn = DriverManager.getConnection(DB_URL, "sa", "");
		try {
			Statement st = conn.createStatement();
			try {
				st.execute("CREATE TABLE IF NOT EXISTS users (id INT PRIMARY KEY, name VARCHAR(64))");
				st.execute("MERGE INTO users KEY (id) VALUES (1, 'alice'), (2, 'bob'), (3, 'carol')");
			} finally {
				st.close();
			}
		} finally {
			conn.close();
		}
	}

	static File baseFolder() throws IOException {
		String dir = System.getProperty("example.files");
		if (dir != null) {
			return new File(dir);
		}
		File base = createTempDir("example-files");
		File hello = new File(base, "hello.txt");
		hello.deleteOnExit();
		Writer w = new java.io.OutputStreamWriter(new java.io.FileOutputStream(hello), "UTF-8");
		try {
			w.write("hello\n");
		} finally {
			w.close();
		}
		return base;
	}

	static File createTempDir(String prefix) throws IOException {
		File dir = File.createTempFile(prefix, "");
		if (!dir.delete() || !dir.mkdir()) {
			throw new IOException("cannot create " + dir);
		}
		dir.deleteOnExit();
		return dir;
	}

	static String param(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		return value == null ? "" : value;
	}

	static void answer(HttpServletResponse resp, String text) throws IOException {
		resp.setStatus(200);
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().write(text + "\n");
	}

	/** JDBC query built by string concatenation. */
	static class SqlServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			String name = param(req, "name");
			try {
				Connection conn = DriverManager.getConnection(DB_URL, "sa", "");
				try {
					Statement st = conn.createStatement();
					try {
						ResultSet rs = st.executeQuery("SELECT id, name FROM users WHERE name = '" + name + "'");
						int rows = 0;
						while (rs.next()) {
							rows++;
						}
						answer(resp, "sql rows: " + rows);
					} finally {
						st.close();
					}
				} finally {
					conn.close();
				}
			} catch (SQLException e) {
				answer(resp, "sql error: " + e.getErrorCode());
			}
		}
	}

	/** File under a base folder. */
	static class FileServlet extends HttpServlet {
		private final File base;

		FileServlet(File base) {
			this.base = base;
		}

		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			File file = new File(base, param(req, "name"));
			boolean exists = file.exists();
			if (exists && file.isFile()) {
				InputStream in = new FileInputStream(file);
				in.close();
			}
			answer(resp, "file exists: " + exists);
		}
	}

	/** Runtime.exec of a fixed harmless command, with the parameter as its argument. */
	static class ExecServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			Process p = Runtime.getRuntime().exec(new String[] { "echo", param(req, "cmd") });
			InputStream in = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0 && out.size() < 4096) {
				out.write(buf, 0, n);
			}
			in.close();
			int code;
			try {
				code = p.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				code = -1;
			}
			answer(resp, "exec exit " + code + ": " + out.toString("UTF-8").trim());
		}
	}

	/** The parameter written to the response. */
	static class EchoServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			resp.setStatus(200);
			resp.setContentType("text/html;charset=UTF-8");
			Writer out = resp.getWriter();
			out.write("echo: ");
			out.write(param(req, "text"));
			out.write("\n");
		}
	}

	/** The parameter parsed as XML. */
	static class XmlServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(new StringReader(param(req, "doc"))));
				answer(resp, "xml root: " + doc.getDocumentElement().getNodeName());
			} catch (Exception e) {
				answer(resp, "xml error: " + e.getClass().getSimpleName());
			}
		}
	}

	/** MD5 of the parameter. */
	static class HashServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] digest = md.digest(param(req, "text").getBytes("UTF-8"));
				StringBuilder hex = new StringBuilder();
				for (int i = 0; i < digest.length; i++) {
					hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
				}
				answer(resp, "md5: " + hex);
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new ServletException(e);
			}
		}
	}

	/** java.util.Random. */
	static class RandomServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			answer(resp, "random: " + new Random().nextInt());
		}
	}
}
