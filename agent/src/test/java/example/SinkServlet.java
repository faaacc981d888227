package example;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import com.mongodb.ReadPreference;
import com.mongodb.internal.connection.InternalConnection;
import com.mongodb.internal.validator.NoOpFieldNameValidator;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.FieldNameValidator;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.Decoder;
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
			} else if ("/nosql".equals(path)) {
				// a find command whose filter operator comes from the request, handed to the driver's protocol
				BsonDocument find = new BsonDocument("find", new BsonString("users")).append("filter",
						new BsonDocument("name", new BsonDocument(request.getParameter("op"), new BsonString("bob"))));
				Constructor<?> protocol = Class.forName("com.mongodb.internal.connection.CommandProtocolImpl")
						.getDeclaredConstructor(String.class, BsonDocument.class, FieldNameValidator.class, ReadPreference.class, Decoder.class);
				protocol.setAccessible(true);
				Method execute = protocol.getDeclaringClass().getMethod("execute", InternalConnection.class);
				execute.setAccessible(true);
				try {
					// no server: the call fails once the protocol has begun
					execute.invoke(protocol.newInstance("shop", find, new NoOpFieldNameValidator(), ReadPreference.primary(),
							new BsonDocumentCodec()), (Object) null);
				} catch (InvocationTargetException e) {
					out = "no server";
				}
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
