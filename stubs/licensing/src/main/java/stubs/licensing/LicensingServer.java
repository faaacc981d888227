/*
 * Stand-in for the licensing server, which can't be had here. It answers every request, whatever
 * its path, with 403 and a refusal, and never with a licence. Start it with
 * java -cp stubs/licensing/target/classes stubs.licensing.LicensingServer [port]
 * and point the agent at it with -Dhdiv.licensing.url=http://127.0.0.1:<port>.
 */
package stubs.licensing;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicensingServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
				byte[] body = "{\"error\":\"refused\"}".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(403, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("Licensing stand-in refusing every check on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
