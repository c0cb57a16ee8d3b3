/*
 * Stand-in for the public URL shortener (is.gd's simple API), which this machine can't reach.
 * A small working shortener on 127.0.0.1: start it with `java stubs/Shortener.java PORT` and set
 * the app's "shortener" setting to http://127.0.0.1:PORT/create.php?format=simple&url=
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Shortener {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Shortener on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Starts a shortener on the port (0 for any free one) and returns its server.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A link's code is its index in the list, in base 36.
		List<String> links = new ArrayList<>();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			if (!exchange.getRequestMethod().equals("GET")) {
				reply(exchange, 405, "Only GET");
			} else if (path.equals("/create.php")) {
				String link = null;
				for (String pair : query == null ? new String[0] : query.split("&")) {
					if (pair.startsWith("url=")) {
						link = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
					}
				}
				if (link == null || link.isEmpty()) {
					reply(exchange, 400, "No url given");
					return;
				}
				String code;
				synchronized (links) {
					links.add(link);
					code = Integer.toString(links.size() - 1, 36);
				}
				// Short links point at this loopback port rather than at is.gd's own domain.
				reply(exchange, 200, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + code);
			} else {
				String link = null;
				try {
					int index = Integer.parseInt(path.substring(1), 36);
					synchronized (links) {
						link = links.get(index);
					}
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					// not a kept link
				}
				if (link == null) {
					reply(exchange, 404, "No such link");
				} else {
					exchange.getResponseHeaders().set("Location", link);
					reply(exchange, 301, link);
				}
			}
		});
		server.start();
		return server;
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
