package example;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The example application: each path feeds a request parameter to one kind of sink.
 */
public class SinkServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo();
		String out = "ok";
		try {
			if ("/sql".equals(path)) {
				Connection connection = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
				Statement statement = connection.createStatement();
				statement.execute("CREATE TABLE IF NOT EXISTS users (id VARCHAR(10), name VARCHAR(20))");
				ResultSet rs = statement.executeQuery("SELECT name FROM users WHERE id = '" + request.getParameter("id") + "'");
				out = "rows:" + rs.next();
				connection.close();
			} else if ("/xss".equals(path)) {
				out = "hello " + request.getParameter("q");
			} else if ("/file".equals(path)) {
				try {
					new FileInputStream("/tmp/" + request.getParameter("file")).close();
				} catch (IOException e) {
					out = "missing";
				}
			} else if ("/class".equals(path)) {
				out = Class.forName("java.util." + request.getParameter("name")).getName();
			} else if ("/format".equals(path)) {
				out = String.format(request.getParameter("fmt"), "bob");
			} else if ("/xpath".equals(path)) {
				Document users = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
						new InputSource(new StringReader("<users><user name='bob'>1</user></users>")));
				out = XPathFactory.newInstance().newXPath().evaluate("/users/user[@name='" + request.getParameter("name") + "']", users);
			} else if ("/session".equals(path)) {
				request.getSession().setAttribute("user", request.getParameter("user"));
			} else if ("/redirect".equals(path)) {
				response.sendRedirect(request.getParameter("url"));
				return;
			}
		} catch (Exception e) {
			out = e.toString();
		}
		response.getWriter().write(out);
	}
}
