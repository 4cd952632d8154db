// Stand-in for the game's score server and the Games Club billing server, which can't be had
// here. Plain HTTP on 127.0.0.1, port given as the argument; the program reaches it through the
// JVM's HTTP proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), and it answers by
// path. Scores are kept in memory. Billing always answers unpaid.
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	private static final List<Object[]> submissions = new ArrayList<Object[]>();

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body = "";
		if (path.endsWith("/globalhighscore.asp")) {
			body = topScores(Integer.parseInt(query.getOrDefault("top", "10")));
		} else if (path.endsWith("/scoresubmission.asp")) {
			try {
				int score = Integer.parseInt(query.get("score"));
				synchronized (submissions) {
					submissions.add(new Object[] { query.get("name"), score });
				}
			} catch (NumberFormatException e) {
				status = 400;
			}
		} else if (path.endsWith("/check.aspx")) {
			body = query.containsKey("pid") ? "NOK|No subscription on this test server" : "NOK";
		} else {
			status = 404;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String topScores(int top) {
		List<Object[]> sorted;
		synchronized (submissions) {
			sorted = new ArrayList<Object[]>(submissions);
		}
		Collections.sort(sorted, (a, b) -> (Integer) b[1] - (Integer) a[1]);
		StringBuilder reply = new StringBuilder();
		for (int i = 0; i < top; i++) {
			if (i > 0) {
				reply.append("~~");
			}
			if (i < sorted.size()) {
				reply.append(sorted.get(i)[0]).append("~~").append(sorted.get(i)[1]);
			} else {
				reply.append("null~~0");
			}
		}
		return reply.toString();
	}

	private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}
}
