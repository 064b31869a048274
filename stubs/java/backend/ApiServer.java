/*
 * Stand-in for the app's backend (https://api.example/apimobile), which can't be had: a plain
 * HTTP server on 127.0.0.1 that keeps its data in memory (see Store) and answers each action the
 * app calls from that data. Each new account's activation code is printed here, standing in for
 * the e-mail that carries it.
 *
 * Run: java -cp <classes>:<android-all.jar> backend.ApiServer <port>
 * The app is pointed at it by the setting "apiUrl" (HSettings), set to url().
 */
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ApiServer {
	private final HttpServer http;
	final Store store = new Store();

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in at " + server.url());
	}

	/** Starts a server on 127.0.0.1 at port (0: any free port). */
	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port);
	}

	private ApiServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/apimobile", this::handle);
		http.createContext("/img/", this::image);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public String url() {
		return base() + "/apimobile";
	}

	private String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The code that the activation e-mail of this address would carry. */
	public String activationCode(String email) {
		synchronized (store) {
			Store.User u = store.byEmail(email);
			return u == null ? null : u.code;
		}
	}

	/** Whether the user holds this push registration. */
	public boolean registered(String name, String registrationId) {
		synchronized (store) {
			Store.User u = store.byName(name);
			return u != null && u.devices.containsValue(registrationId);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		parseQuery(ex.getRequestURI().getRawQuery(), p, false);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());
		if (type != null && type.startsWith("multipart/form-data"))
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim(), p, files);
		else if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			parseQuery(new String(body, StandardCharsets.ISO_8859_1), p, true);

		JSONObject reply;
		try {
			synchronized (store) {
				reply = new Api(store, p, files, base()).answer();
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Api.error("ERROR_SERVER", "Server error: " + e);
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** /img/<id>: a stored picture (PNG or JPEG; the app sniffs the type). */
	private void image(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(5);
		Store.Pic pic;
		synchronized (store) {
			pic = name.matches("\\d{1,9}") ? store.pics.get(Integer.valueOf(name)) : null;
		}
		if (pic == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, pic.data.length);
		OutputStream os = ex.getResponseBody();
		os.write(pic.data);
		os.close();
	}

	/**
	 * The app puts values into its query as they are: split on "&" and the first "=", keep "+",
	 * and decode "%" only where it is valid. Form bodies are decoded as forms.
	 */
	static void parseQuery(String query, Map<String, String> into, boolean form) {
		if (query == null) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			String key = pair.substring(0, eq), value = pair.substring(eq + 1);
			try {
				into.put(key, form ? URLDecoder.decode(value, "UTF-8") : lenientDecode(value));
			} catch (Exception e) {
				into.put(key, value);
			}
		}
	}

	private static String lenientDecode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] raw = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
				b.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
				i += 2;
			} else {
				b.write(raw[i]);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte c) {
		return Character.digit((char) c, 16);
	}

	/** The text parts become parameters, the file parts files. */
	static void parseMultipart(byte[] body, String boundary, Map<String, String> into, Map<String, byte[]> files) {
		if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delim = "--" + boundary;
		int pos = all.indexOf(delim);
		while (pos >= 0) {
			int start = pos + delim.length();
			if (all.startsWith("--", start)) break;
			int headEnd = all.indexOf("\r\n\r\n", start);
			int next = all.indexOf("\r\n" + delim, headEnd);
			if (headEnd < 0 || next < 0) break;
			String head = all.substring(start, headEnd);
			String name = attribute(head, "name");
			String content = all.substring(headEnd + 4, next);
			if (name != null && attribute(head, "filename") == null)
				into.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			else if (name != null)
				files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			pos = next + 2;
		}
	}

	private static String attribute(String head, String attr) {
		int i = head.indexOf(" " + attr + "=\"");
		if (i < 0) i = head.indexOf(";" + attr + "=\"");
		if (i < 0) return null;
		int from = i + attr.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
		return b.toByteArray();
	}
}
