// Stand-in for the app's HTTP backend (the /data/*.php calls), built on the JDK's HTTP server.
// It keeps the records of data.txt beside it in memory and does the real work on them.
// Replies are JSON with data_code 1, or 0 and a data_msg; a page call whose user id and token
// it refuses answers data_code -1.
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
import java.time.LocalDate;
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
		q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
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
		case "/data/car.php":
			reply = car(q, host);
			break;
		case "/data/auction.php":
			reply = ok("list", arr(all("auction"), null, "id", "name", "time", "state"));
			break;
		case "/data/news.php":
			String[] news = find("news", q.get("article"));
			reply = news != null ? ok("title", news[2], "date", news[3], "content", news[4])
					: ok("list", arr(all("news"), null, "id", "title", "date"));
			break;
		case "/data/list.php":
			reply = ok("list", arr(all(q.get("type")), null, "id", "name"));
			break;
		case "/data/bid.php":
		case "/data/fav.php":
		case "/data/amount.php":
		case "/data/point.php":
		case "/data/price.php":
			String[] user = user(q.get("id"), q.get("token"));
			reply = user == null ? refused("-1") : account(path, user, q);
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
		String type = String.valueOf(q.get("type"));
		String[] user = null;
		String msg = "成功";
		if (type.equals("login")) {
			for (String[] u : all("user")) {
				if (u[2].equals(q.get("mobile")) && u[3].equals(q.get("password"))) {
					user = u;
					user[5] = token();
				}
			}
			if (user == null) return fail("手机号或密码错误");
		} else if (type.equals("register")) {
			if (blank(q.get("mobile")) || blank(q.get("password"))) return fail("请输入手机号和密码");
			if (find("user", 2, q.get("mobile")) != null) return fail("该手机号已注册");
			user = new String[] {"user", String.valueOf(all("user").size() + 1), q.get("mobile"), q.get("password"), "", token(), "", "0"};
			rows.add(user);
			msg = "注册成功";
		} else {
			user = user(q.get("id"), q.get("token"));
			if (user == null) {
				return refused(type.equals("info") ? "0" : "-1");
			} else if (type.equals("complete")) {
				if (blank(q.get("name")) || blank(q.get("idcard"))) return fail("请填写姓名和身份证号");
				user[4] = q.get("name");
				user[6] = q.get("idcard");
				msg = "信息已保存";
			} else if (type.equals("resetpwd")) {
				if (!user[3].equals(q.get("old"))) return fail("原密码错误");
				if (blank(q.get("new"))) return fail("请输入新密码");
				user[3] = q.get("new");
				msg = "密码已修改";
			}
		}
		return obj("data_code", "1", "data_msg", msg, "user_id", user[1], "user_token", user[5],
				"mobile", user[2], "name", user[4], "idcard", user[6], "points", user[7]);
	}

	/** car.php: the cars of an auction (0: on show) by brand, loss and area, the user's followed or won cars, or one car. */
	private String car(Map<String, String> q, String host) {
		String type = String.valueOf(q.get("type"));
		if (type.equals("detail")) {
			String[] car = find("car", q.get("car"));
			if (car == null) return fail("车辆不存在");
			String[] detail = find("cardetail", car[1]);
			StringBuilder pics = new StringBuilder();
			for (String pic : detail[3].split(",")) {
				pics.append(pics.length() == 0 ? "[\"" : ",\"").append(host).append(pic).append('"');
			}
			return ok("id", car[1], "name", car[2], "auction", car[6], "price", car[7], "params", detail[2], "pics", pics.append(']'));
		}
		String[] user = user(q.get("id"), q.get("token"));
		if (user == null && !type.equals("list")) return refused("-1");
		List<String[]> cars = new ArrayList<String[]>();
		for (String[] car : all("car")) {
			String[] last = null;
			for (String[] bid : all("bid")) {
				if (bid[1].equals(car[1])) last = bid;
			}
			if (type.equals("fav") ? followed(user, car[1])
					: type.equals("clinch") ? last != null && last[2].equals(user[1]) && find("auction", car[6])[4].equals("ended")
					: car[6].equals(q.get("auction")) && any(q.get("brand"), car[3]) && any(q.get("loss"), car[4]) && any(q.get("area"), car[5])) {
				cars.add(car);
			}
		}
		return ok("list", arr(cars, null, "id", "name", null, null, null, "auction", "price"));
	}

	/** The calls of a logged-in user: bids, followed cars, deposits, points and price inquiries. */
	private String account(String path, String[] user, Map<String, String> q) {
		long money = num(q.get("money"));
		long balance = 0;
		List<String[]> deposits = new ArrayList<String[]>();
		for (String[] d : all("deposit")) {
			if (d[1].equals(user[1])) {
				deposits.add(d);
				balance += num(d[3]);
			}
		}
		switch (path) {
		case "/data/bid.php":
			String[] car = find("car", q.get("car"));
			String[] auction = car == null ? null : find("auction", car[6]);
			if (auction == null || !auction[4].equals("open")) return fail("该车辆不在拍卖中");
			if (num(q.get("price")) <= num(car[7])) return fail("出价须高于当前价" + car[7] + "元");
			car[7] = String.valueOf(num(q.get("price")));
			rows.add(new String[] {"bid", car[1], user[1], car[7]});
			return ok("data_msg", "出价成功", "price", car[7]);
		case "/data/fav.php":
			if (find("car", q.get("car")) == null) return fail("车辆不存在");
			if (!followed(user, q.get("car"))) {
				rows.add(new String[] {"fav", user[1], q.get("car")});
			}
			return ok("data_msg", "已关注");
		case "/data/point.php":
			List<String[]> points = new ArrayList<String[]>();
			for (String[] p : all("point")) {
				if (p[1].equals(user[1])) points.add(p);
			}
			return ok("points", user[7], "list", arr(points, null, null, "date", "change", "reason"));
		case "/data/price.php":
			if (blank(q.get("brand")) || blank(q.get("city")) || blank(q.get("regdate"))) return fail("请选择品牌、城市和上牌时间");
			rows.add(new String[] {"inquiry", user[1], q.get("brand"), q.get("city"), q.get("regdate")});
			return ok("data_msg", "询价已提交，我们会尽快与您联系");
		default: // amount.php
			String type = String.valueOf(q.get("type"));
			if (!type.equals("list")) {
				if (money <= 0) return fail("请输入金额");
				if (type.equals("pay") && blank(q.get("date"))) return fail("请选择缴纳日期");
				if (type.equals("refund") && money > balance) return fail("可退保证金不足");
				String[] d = {"deposit", user[1], type.equals("pay") ? q.get("date") : LocalDate.now().toString(), String.valueOf(type.equals("pay") ? money : -money)};
				rows.add(d);
				deposits.add(d);
				balance += num(d[3]);
			}
			return ok("data_msg", "成功", "amount", String.valueOf(balance), "list", arr(deposits, null, null, "date", "money"));
		}
	}

	private boolean followed(String[] user, String car) {
		return all("fav").stream().anyMatch(f -> f[1].equals(user[1]) && f[2].equals(car));
	}

	/** The reply when the user's id and token are refused: code 0 for the app's login check, -1 for a page. */
	private static String refused(String code) {
		return obj("data_code", code, "data_msg", "登录已过期，请重新登录");
	}

	private static boolean any(String want, String have) {
		return blank(want) || want.equals("0") || want.equals(have);
	}

	private static boolean blank(String s) {
		return s == null || s.isEmpty();
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String token() {
		return Long.toHexString(Double.doubleToLongBits(Math.random()));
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

	/** The record of that type whose field at the index (1: its id) holds the value, or null. */
	private String[] find(String type, int index, String value) {
		for (String[] row : all(type)) {
			if (row[index].equals(value)) return row;
		}
		return null;
	}

	private String[] find(String type, String id) {
		return find(type, 1, id);
	}

	/** A JSON array of the records, each field under the name at its index (null: left out). */
	private static StringBuilder arr(List<String[]> records, String... names) {
		StringBuilder sb = new StringBuilder("[");
		for (String[] row : records) {
			List<Object> kv = new ArrayList<Object>();
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null) {
					kv.add(names[i]);
					kv.add(row[i]);
				}
			}
			sb.append(sb.length() > 1 ? "," : "").append(obj(kv.toArray()));
		}
		return sb.append(']');
	}

	private static String ok(Object... kv) {
		Object[] all = new Object[kv.length + 2];
		all[0] = "data_code";
		all[1] = "1";
		System.arraycopy(kv, 0, all, 2, kv.length);
		return obj(all);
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
