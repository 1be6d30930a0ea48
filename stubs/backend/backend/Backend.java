package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Replacement of the app's backend (REST services, CDN and sign-in callbacks), for the tests and
 * the start. An HTTP server on this machine that answers the requests of the app's repositories in
 * the shapes their converters read, computed from the seed catalogue (catalogue.json beside this
 * folder) and from users, ownership and friends held in memory. The app reaches it through the
 * bravelix.server setting.
 */
public class Backend {

	/** One request: the groups of the matched path, the query (names in lower case) and the body. */
	public static class Request {
		public String method;
		public String[] groups;
		public Map<String, String> query = new HashMap<String, String>();
		public String body = "";

		public String q(String name) {
			return query.get(name.toLowerCase());
		}

		public int qInt(String name, int orElse) {
			String v = q(name);
			return v == null || v.isEmpty() ? orElse : Integer.parseInt(v);
		}

		public int group(int i) {
			return Integer.parseInt(groups[i]);
		}

		public JSONObject json() throws Exception {
			return body.isEmpty() ? new JSONObject() : new JSONObject(body);
		}
	}

	/** One answer: its content type and bytes. A string answer is sent in UTF-8. */
	public static class Reply {
		final String type;
		final byte[] bytes;
		final Map<String, String> headers = new HashMap<String, String>();
		int status = 200;

		public Reply(String type, byte[] bytes) {
			this.type = type;
			this.bytes = bytes;
		}

		public static Reply json(Object json) {
			return new Reply("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Reply text(String text) {
			return new Reply("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply redirect(String location) {
			Reply r = new Reply("text/plain", new byte[0]);
			r.status = 302;
			r.headers.put("Location", location);
			return r;
		}
	}

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	private static class Route {
		String method;
		Pattern pattern;
		Handler handler;
	}

	private final List<Route> routes = new ArrayList<Route>();
	private final HttpServer server;
	public final Data data;
	public final CardProcessor cardProcessor = new CardProcessor();

	public Backend(int port) throws IOException {
		data = new Data(this);
		UserApi.register(this);
		CommunityApi.register(this);
		SignInProviders.register(this);
		SocialApi.register(this);
		Cdn.register(this);
		StoreApi.register(this);
		PurchaseApi.register(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Starts a backend on a free port. */
	public static Backend start() throws IOException {
		return new Backend(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The roots of the old and the new services. */
	public static final String OLD = "/Rest\\.svc/", NEW = "/v1/";

	/**
	 * Adds a route. The path is a regular expression of the whole raw path, matched ignoring case;
	 * its groups are handed on percent-decoded.
	 */
	public void on(String method, String path, Handler handler) {
		Route route = new Route();
		route.method = method;
		route.pattern = Pattern.compile(path, Pattern.CASE_INSENSITIVE);
		route.handler = handler;
		routes.add(route);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = dispatch(exchange);
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply("text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
			reply.status = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.getResponseHeaders().putAll(toHeaders(reply.headers));
		exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.bytes);
		out.close();
	}

	private static Map<String, List<String>> toHeaders(Map<String, String> headers) {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for (Map.Entry<String, String> h : headers.entrySet()) {
			result.put(h.getKey(), List.of(h.getValue()));
		}
		return result;
	}

	private Reply dispatch(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getRawPath();
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				request.query.put(name.toLowerCase(), value);
			}
		}
		request.body = readBody(exchange.getRequestBody());
		for (Route route : routes) {
			if (!route.method.equals(request.method)) {
				continue;
			}
			Matcher m = route.pattern.matcher(path);
			if (m.matches()) {
				request.groups = new String[m.groupCount() + 1];
				for (int i = 0; i <= m.groupCount(); i++) {
					String g = m.group(i);
					request.groups[i] = g == null ? null : URLDecoder.decode(g.replace("+", "%2B"), "UTF-8");
				}
				synchronized (data) {
					return route.handler.handle(request);
				}
			}
		}
		Reply notFound = Reply.text("no such service: " + request.method + " " + path);
		notFound.status = 404;
		return notFound;
	}

	/** POST bodies come in ISO-8859-1 (the app's StringEntity), or in UTF-8 from other callers. */
	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) {
			buf.write(b, 0, n);
		}
		byte[] bytes = buf.toByteArray();
		String utf8 = new String(bytes, StandardCharsets.UTF_8);
		return utf8.contains("\uFFFD") ? new String(bytes, StandardCharsets.ISO_8859_1) : utf8;
	}

	/** Runs the backend until the process is stopped: java backend.Backend [port]. */
	public static void main(String[] args) throws IOException {
		Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend at " + backend.url());
	}
}
