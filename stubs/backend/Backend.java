// Stand-in for the app's HTTP backend (the /data/*.php calls), built on the JDK's HTTP server.
// It keeps the records of data.txt beside it in memory and does the real work on them.
// Start it alone: java -cp target/classes backend.Backend [port] [data file]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {
	private final File dir;
	private final List<String[]> rows = new ArrayList<String[]>();
	private HttpServer server;

	public Backend(File data) throws IOException {
		dir = data.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\\|", -1));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Backend backend = new Backend(new File(args.length > 1 ? args[1] : "stubs/backend/data.txt"));
		System.out.println("backend on http://localhost:" + backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
	}

	/** Serves on localhost at the port (0: a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/data/";
		String reply;
		switch (path) {
		case "/data/userinfo.php":
			reply = userinfo(q);
			break;
		case "/data/appimg.php":
			StringBuilder list = new StringBuilder();
			for (String[] b : all("banner")) {
				list.append(list.length() == 0 ? "" : ",").append(obj("description", b[1], "value", host + b[2]));
			}
			reply = obj("update", first("appimg")[1], "list", new StringBuilder("[").append(list).append("]"));
			break;
		case "/data/indexc.php":
			int show = 0, auction = 0;
			for (String[] car : all("car")) {
				if (car[6].equals("0")) show++; else auction++;
			}
			reply = "{\"gstotal\":" + show + ",\"pmhtotal\":" + auction + "}";
			break;
		case "/data/version.php":
			String[] v = first("version");
			reply = obj("version", v[1], "name", v[2], "url", host + v[3]);
			break;
		default:
			File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
			if (!path.startsWith("/data/") || !file.isFile() || file.getName().endsWith(".txt")) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private String userinfo(Map<String, String> q) {
		String[] user = null;
		if ("login".equals(q.get("type"))) {
			for (String[] u : all("user")) {
				if (u[2].equals(q.get("mobile")) && u[3].equals(q.get("password"))) {
					user = u;
					user[5] = Long.toHexString(Double.doubleToLongBits(Math.random()));
				}
			}
			if (user == null) return fail("手机号或密码错误");
		} else {
			user = user(q.get("id"), q.get("token"));
			if (user == null) return fail("登录已过期，请重新登录");
		}
		return obj("data_code", "1", "data_msg", "成功", "user_id", user[1], "user_token", user[5],
				"mobile", user[2], "name", user[4]);
	}

	/** The user whose id and token these are, or null. */
	private String[] user(String id, String token) {
		for (String[] u : all("user")) {
			if (u[1].equals(id) && u[5].equals(token)) return u;
		}
		return null;
	}

	private List<String[]> all(String type) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] row : rows) {
			if (row[0].equals(type)) found.add(row);
		}
		return found;
	}

	private String[] first(String type) {
		return all(type).get(0);
	}

	private static String fail(String msg) {
		return obj("data_code", "0", "data_msg", msg);
	}

	/** A JSON object of the keys and values: strings are quoted, a StringBuilder is JSON already. */
	private static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "\"" : ",\"").append(kv[i]).append("\":");
			if (kv[i + 1] instanceof StringBuilder) {
				sb.append(kv[i + 1]);
			} else {
				sb.append('"').append(String.valueOf(kv[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		return sb.append('}').toString();
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
