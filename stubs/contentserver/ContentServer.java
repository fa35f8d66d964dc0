// Stand-in for the brand's content server (not to be had here): a small HTTP server on loopback
// that serves the sample brand in stubs/brand and takes the POSTs the app makes.
// - GET /a/b serves stubs/brand/a/b; where a file is named by the query as a further path step it
//   is served instead, so /search?ImageId=7 serves stubs/brand/search/ImageId=7. In text files $HOST$ becomes the host the request was sent to.
//   A folder holding a file ".auth" (user:password) asks for that HTTP Basic login.
// - POST keeps every form field and every uploaded file (multipart/form-data, saved under
//   target/received) and answers "OK:" followed by the names it kept.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class ContentServer {

	private final HttpServer server;
	private final File root;
	private final File received = new File("target/received");
	/** Every request served, in order, as "METHOD /path?query", with " Cookie: ..." when it had any. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The form fields posted, by name. */
	public final Map<String, String> fields = new ConcurrentHashMap<String, String>();
	/** The files uploaded, as saved. */
	public final List<File> uploads = new CopyOnWriteArrayList<File>();

	public ContentServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** host:port of this server, for the login's Hostname field. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String path = exchange.getRequestURI().getPath();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
				+ (cookie == null ? "" : " Cookie: " + cookie));
		try {
			if (exchange.getRequestMethod().equals("POST"))
				answer(exchange, 200, ("OK:" + String.join(",", receive(exchange))).getBytes(StandardCharsets.UTF_8));
			else {
				File named = new File(root, path + "/" + URLDecoder.decode(String.valueOf(query), "UTF-8"));
				serve(exchange, query != null && named.isFile() ? named : new File(root, path));
			}
		} finally {
			exchange.close();
		}
	}

	private void serve(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile() || file.getName().equals(".auth")) {
			answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File auth = new File(file.getParentFile(), ".auth");
		if (auth.isFile()) {
			String expected = "Basic " + Base64.getEncoder().encodeToString(Files.readAllBytes(auth.toPath()));
			if (!expected.trim().equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"brand\"");
				answer(exchange, 401, "Unauthorized".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (new String(body, StandardCharsets.ISO_8859_1).indexOf(0) < 0)
			body = new String(body, StandardCharsets.UTF_8)
						.replace("$HOST$", exchange.getRequestHeaders().getFirst("Host"))
						.getBytes(StandardCharsets.UTF_8);
		answer(exchange, 200, body);
	}

	private List<String> receive(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		List<String> kept = new ArrayList<String>();
		if (contentType.startsWith("multipart/form-data")) {
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				if (split < 0)
					continue;
				String headers = part.substring(0, split);
				String content = part.substring(split + 4, part.length() - 2);
				String name = attribute(headers, "name");
				String fileName = attribute(headers, "filename");
				if (fileName != null) {
					received.mkdirs();
					File saved = new File(received, new File(fileName).getName());
					Files.write(saved.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
					uploads.add(saved);
					kept.add(saved.getName());
				} else if (name != null) {
					fields.put(name, content);
					kept.add(name);
				}
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					String name = URLDecoder.decode(kv[0], "UTF-8");
					fields.put(name, URLDecoder.decode(kv[1], "UTF-8"));
					kept.add(name);
				}
			}
		}
		return kept;
	}

	private static String attribute(String headers, String name) {
		int at = headers.indexOf("; " + name + "=\"");
		if (at < 0)
			return null;
		int start = at + name.length() + 4;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
