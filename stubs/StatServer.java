/*
 * Stand-in for the statistics server, which is not to be had here: a small working replacement,
 * written from the SDK's own calls. Start it with: java stubs/StatServer.java [port] (8080 when none).
 * Each POST is a form; it answers 1 when ak is not empty and one of devices, visits, events or
 * pageviews holds a JSON array, and prints the report; anything else it answers 0, and prints why.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StatServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8).trim() : "");
			}
			String answer = "0";
			String line = "refused: no devices, visits, events or pageviews JSON array";
			if (!"POST".equals(exchange.getRequestMethod())) {
				line = "refused: " + exchange.getRequestMethod() + " is not a POST";
			} else if (params.getOrDefault("ak", "").isEmpty()) {
				line = "refused: no ak";
			} else {
				for (String kind : new String[] { "devices", "visits", "events", "pageviews" }) {
					String json = params.getOrDefault(kind, "");
					if (json.startsWith("[") && json.endsWith("]")) {
						answer = "1";
						line = kind + " ak=" + params.get("ak") + " " + json;
					}
				}
			}
			System.out.println(line);
			exchange.sendResponseHeaders(200, answer.length());
			exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		System.out.println("StatServer on http://127.0.0.1:" + port + "/");
	}
}
