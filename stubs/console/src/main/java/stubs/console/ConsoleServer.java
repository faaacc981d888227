/*
 * Stand-in for the management console, which can't be had here. It answers the endpoints the
 * agent and its clients call under /hdiv-console-services, keeps what it receives in memory,
 * answers its lists from that, prints each request and refuses the licence check. Start it with
 * java -cp <classpath> stubs.console.ConsoleServer [port] and point the agent at it with
 * -Dhdiv.console.url=http://127.0.0.1:<port>/hdiv-console-services.
 */
package stubs.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ConsoleServer implements HttpHandler {

	public static final String CONTEXT = "/hdiv-console-services";

	private final ObjectMapper mapper = new ObjectMapper();

	private final Set<String> applications = new LinkedHashSet<String>();

	/** Vulnerability rows (code and library) by application, as they were posted. */
	private final Map<String, List<Map<String, Object>>> rows = new LinkedHashMap<String, List<Map<String, Object>>>();

	/** The last body received on every other path, such as a server's info or a config. */
	private final Map<String, String> received = new LinkedHashMap<String, String>();

	/** The health report zips uploaded to /api/health/report, as received. */
	private final List<byte[]> reports = new ArrayList<byte[]>();

	private long nextId = 1;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(CONTEXT, new ConsoleServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
		System.out.println("Console stand-in on http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		String query = exchange.getRequestURI().getQuery();
		byte[] raw = read(exchange.getRequestBody());
		boolean report = path.equals("/api/health/report");
		String body = report ? "" : new String(raw, "UTF-8");
		System.out.println(method + " " + path + (query != null ? "?" + query : "") + " token="
				+ exchange.getRequestHeaders().getFirst("X-hdiv-console-services-token") + (body.isEmpty() ? "" : " " + body)
				+ (report ? " " + exchange.getRequestHeaders().getFirst("Content-Disposition") + " " + raw.length + " bytes" : ""));
		int status = 200;
		Object answer;
		if (path.startsWith("/api/license/")) {
			status = 403;
			answer = "refused";
		} else if (path.equals("/api/threats") && method.equals("POST")) {
			keepThreats(mapper.readValue(body, Map.class));
			answer = new LinkedHashMap<String, Object>();
		} else if (report) {
			reports.add(raw);
			answer = new LinkedHashMap<String, Object>();
		} else if (path.equals("/public/api/applications")) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (String name : applications) {
				list.add(java.util.Collections.singletonMap("name", name));
			}
			answer = list;
		} else if (path.equals("/public/api/vulnerabilities") || path.equals("/public/api/vulnerableLibraries")) {
			answer = listRows(param(query, "application"), path.endsWith("Libraries"));
		} else {
			if (!body.isEmpty()) {
				received.put(path, body);
				if (path.equals("/api/application")) {
					Object name = mapper.readValue(body, Map.class).get("name");
					if (name != null) {
						applications.add(name.toString());
					}
				}
			}
			answer = received.containsKey(path) && method.equals("GET") ? mapper.readValue(received.get(path), Object.class)
					: new LinkedHashMap<String, Object>();
		}
		byte[] bytes = (answer instanceof String ? (String) answer : mapper.writeValueAsString(answer)).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@SuppressWarnings("unchecked")
	private void keepThreats(Map<String, Object> threats) {
		String app = String.valueOf(threats.get("appName"));
		applications.add(app);
		List<Map<String, Object>> list = rows.get(app);
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			rows.put(app, list);
		}
		for (String key : new String[] { "vulnerabilities", "dependencies" }) {
			Object posted = threats.get(key);
			if (posted instanceof List) {
				for (Map<String, Object> row : (List<Map<String, Object>>) posted) {
					Map<String, Object> kept = new LinkedHashMap<String, Object>(row);
					kept.put("id", Long.valueOf(nextId++));
					if (key.equals("dependencies")) {
						// the fields that the clients read from a library row
						kept.put("type", "LIBRARY_WITH_KNOWN_VULNERABILITY");
						kept.put("hash", row.containsKey("hash") ? row.get("hash") : Long.valueOf(row.hashCode()));
						kept.put("dependency", row.containsKey("dependency") ? row.get("dependency")
								: row.get("groupId") + ":" + row.get("artifactId") + ":" + row.get("version"));
						kept.put("score", row.get("cvssScore"));
					}
					list.add(kept);
				}
			}
		}
	}

	private List<Map<String, Object>> listRows(String app, boolean libraries) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, List<Map<String, Object>>> entry : rows.entrySet()) {
			if (app == null || app.equals(entry.getKey())) {
				for (Map<String, Object> row : entry.getValue()) {
					if (libraries == "LIBRARY_WITH_KNOWN_VULNERABILITY".equals(row.get("type"))) {
						list.add(row);
					}
				}
			}
		}
		return list;
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
