/*
 * Stand-in for the app's backend (the server at CommonUtil.url): answers the app's `Home/...` form posts
 * with JSON {"a":code,"b":data} and serves `up/<name>` files, from an in-memory store of members, friends,
 * head images and uploaded sleep reports. The SMS gateway is replaced by keeping (and printing) the last
 * code sent to each number. Fixed texts (blood types, help, version, share) come from /backend.json.
 */
package com.lorrato.magiclamp.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

	/** Calls that take a Token: a token this server did not issue gets a -1. */
	private static final List<String> WITH_TOKEN = Arrays.asList("dengxing", "huiyuantx", "wodehao", "haoyouxq",
			"tianjiah", "degnlurq", "baogaoxq", "banbenx", "fengxiang", "gerenxx", "haoyoupm", "shangchuanbg");

	private static BackendServer running;

	private final HttpServer server;
	private final String base;
	private final JSONObject data;
	private final SecureRandom random = new SecureRandom();
	private final List<Member> members = new ArrayList<Member>();
	private final Map<String, Member> byPhone = new HashMap<String, Member>();
	private final Map<String, Member> byUid = new HashMap<String, Member>();
	private final Map<String, Member> byToken = new HashMap<String, Member>();
	/** number -> {code, time sent in ms} */
	private final Map<String, String[]> codes = new HashMap<String, String[]>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private int lastReportId;

	private static class Member {
		int id;
		String phone = "", password = "", name = "", sex = "女", birthday = "", bloodType = "", medicalhistory = "",
				region = "", headImage = "", age = "";
		int height, weight;
		/** friend's member id -> remark, in the order they were added */
		final Map<Integer, String> friends = new LinkedHashMap<Integer, String>();
		final List<JSONObject> reports = new ArrayList<JSONObject>();
	}

	private BackendServer(int port) throws IOException, JSONException {
		InputStream in = BackendServer.class.getResourceAsStream("/backend.json");
		if (in == null) throw new IOException("/backend.json is not on the class path");
		data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on 127.0.0.1:port, or returns the one already running. */
	public static synchronized BackendServer start(int port) {
		if (running == null) {
			try {
				running = new BackendServer(port);
			} catch (IOException | JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return running;
	}

	public void stop() {
		server.stop(0);
		synchronized (BackendServer.class) {
			if (running == this) running = null;
		}
	}

	/** The last verification code sent to this number, or null. */
	public static String lastCode(String phone) {
		BackendServer s = running;
		if (s == null) return null;
		synchronized (s) {
			String[] c = s.codes.get(phone);
			return c == null ? null : c[0];
		}
	}

	/** Runs alone: java ... -Dmagiclamp.url=http://127.0.0.1:50010/ com.lorrato.magiclamp.host.BackendServer */
	public static void main(String[] args) {
		int port = URI.create(System.getProperty("magiclamp.url", "http://127.0.0.1:50010/")).getPort();
		start(port < 0 ? 50010 : port);
		System.out.println("Backend stand-in at " + running.base);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/Home/")) {
				JSONObject reply;
				synchronized (this) {
					reply = call(path.substring(6), form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
				}
				if (reply != null) {
					send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			} else if (path.startsWith("/up/")) {
				byte[] file = file(path.substring(4));
				if (file != null) {
					send(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png", file);
					return;
				}
			}
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One backend call; null for a name it does not know. */
	private JSONObject call(String name, Map<String, String> p) throws JSONException {
		Member me = byToken.get(p.get("Token"));
		if (WITH_TOKEN.contains(name) && me == null) return reply(-1, null);
		String phone = get(p, "cellPhone");
		switch (name) {
		case "yonghuyz": // register: a code only for a number not yet registered
			return reply(1, null).put("flag", byPhone.containsKey(phone) || !sendCode(phone) ? -2 : 1);
		case "shoujiyz": // password reset
			return reply(!byPhone.containsKey(phone) ? -3 : !sendCode(phone) ? -2 : 1, null);
		case "zhuce": {
			if (byPhone.containsKey(phone)) return reply(-2, null);
			if (!useCode(phone, get(p, "verification"))) return reply(-1, null);
			Member m = newMember();
			m.phone = phone;
			m.password = get(p, "password");
			byPhone.put(phone, m);
			return reply(1, newToken(m));
		}
		case "yonghuxg": {
			Member m = byPhone.get(phone);
			if (m == null || !useCode(phone, get(p, "verification"))) return reply(-1, null);
			m.password = get(p, "password");
			return reply(1, newToken(m));
		}
		case "denglu": {
			Member m = byPhone.get(phone);
			if (m == null) return reply(-2, null);
			if (!m.password.equals(get(p, "password"))) return reply(-3, null);
			return reply(1, newToken(m));
		}
		case "disanzhuce": {
			Member m = byUid.get(get(p, "uid"));
			int known = m == null ? 0 : 1;
			if (m == null) {
				m = newMember();
				byUid.put(get(p, "uid"), m);
			}
			return reply(1, newToken(m)).put("c", known);
		}
		case "dengxing":
			try {
				me.height = (int) Double.parseDouble(get(p, "humanHeight"));
				me.weight = Integer.parseInt(get(p, "weight"));
			} catch (NumberFormatException e) {
				return reply(0, null);
			}
			me.name = get(p, "name");
			me.sex = get(p, "gender");
			me.birthday = get(p, "birthday");
			me.bloodType = get(p, "bloodType");
			me.medicalhistory = get(p, "medicalhistory");
			me.region = get(p, "region");
			me.age = get(p, "age");
			return reply(1, null);
		case "huiyuantx": {
			byte[] png;
			try {
				png = Base64.getMimeDecoder().decode(get(p, "image"));
			} catch (IllegalArgumentException e) {
				return reply(0, null);
			}
			me.headImage = "head" + me.id + "_" + UUID.randomUUID().toString().substring(0, 8) + ".png";
			images.put(me.headImage, png);
			return reply(1, me.headImage);
		}
		case "gerenxx":
			return reply(1, new JSONObject().put("name", me.name).put("cellPhone", me.phone).put("sex", me.sex)
					.put("birth", me.birthday.length() >= 7 ? me.birthday.substring(0, 7) : me.birthday)
					.put("height", me.height).put("weight", me.weight).put("bloodType", me.bloodType)
					.put("medicalhistory", me.medicalhistory).put("region", me.region).put("headImage", me.headImage)
					.put("age", me.age).put("experience", experience(me)).put("totalScore", totalScore(me)).put("rankInWorld", rank(me)));
		case "tianjiah": {
			Member f = byPhone.get(phone);
			if (f == null) return reply(-2, null);
			if (f != me) me.friends.put(f.id, get(p, "remarks"));
			return reply(1, null);
		}
		case "wodehao": {
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, String> e : me.friends.entrySet()) {
				Member f = members.get(e.getKey());
				list.put(new JSONObject().put("Name", f.name).put("friend", f.id).put("headPortrait", f.headImage)
						.put("remarks", e.getValue()).put("region", f.region).put("cellPhone", f.phone));
			}
			return reply(1, list);
		}
		case "haoyouxq": {
			Integer id = number(get(p, "friend"));
			if (id == null || !me.friends.containsKey(id)) return reply(0, null);
			Member f = members.get(id);
			String latest = f.reports.isEmpty() ? "0" : String.valueOf(f.reports.get(f.reports.size() - 1).getInt("score"));
			return reply(1, new JSONArray().put(new JSONObject().put("Name", f.name).put("headPortrait", f.headImage)
					.put("sex", f.sex).put("totalpoints", totalScore(f)).put("todaypoint", latest).put("friend", f.id)));
		}
		case "haoyoupm": {
			List<Member> all = new ArrayList<Member>();
			all.add(me);
			for (Integer id : me.friends.keySet()) all.add(members.get(id));
			List<Member> byTime = new ArrayList<Member>(all);
			all.sort((x, y) -> totalScore(y) - totalScore(x));
			byTime.sort((x, y) -> minutes(y) - minutes(x));
			return reply(1, new JSONObject().put("score", ranking(all)).put("time", ranking(byTime)));
		}
		case "shangchuanbg": {
			Integer score = number(get(p, "score"));
			if (score == null) return reply(0, null);
			JSONObject r = new JSONObject().put("reportID", ++lastReportId).put("uploaddate", get(p, "uploaddate"))
					.put("wakeuptime", get(p, "wakeuptime")).put("starttimfae", get(p, "starttime"))
					.put("endtime", get(p, "endtime")).put("sleepimprovement", get(p, "sleepimprovement"))
					.put("Dreammanipulation", get(p, "Dreammanipulation")).put("Sleepreport", get(p, "Sleepreport"))
					.put("score", score);
			me.reports.add(r);
			return reply(1, lastReportId);
		}
		case "degnlurq": {
			JSONArray list = new JSONArray();
			for (JSONObject r : me.reports) {
				if (r.getString("uploaddate").startsWith(get(p, "uploaddate") + "-")) {
					list.put(new JSONObject().put("reportID", r.getInt("reportID")).put("uploaddate", r.getString("uploaddate")));
				}
			}
			return reply(1, list);
		}
		case "baogaoxq":
			for (JSONObject r : me.reports) {
				if (String.valueOf(r.getInt("reportID")).equals(get(p, "reportID"))) {
					JSONObject b = new JSONObject(r.toString());
					b.remove("reportID");
					return reply(1, b);
				}
			}
			return reply(0, null);
		case "quansheng": { // a as text, as PersonalActivity reads it
			JSONArray list = new JSONArray();
			JSONArray types = data.getJSONArray("quansheng");
			for (int i = 0; i < types.length(); i++) list.put(new JSONObject().put("bloodType", types.getString(i)));
			return new JSONObject().put("a", "1").put("b", list);
		}
		case "yonghubangz":
			return reply(1, data.getJSONObject("yonghubangz"));
		case "banbenx": {
			JSONObject v = data.getJSONObject("banbenx");
			return reply(1, new JSONObject().put("versionNumber", v.getString("versionNumber"))
					.put("downloadLink", base + "up/" + v.getString("file")));
		}
		case "fengxiang":
			return reply(1, data.getJSONObject("fengxiang"));
		default:
			return null;
		}
	}

	private JSONArray ranking(List<Member> list) throws JSONException {
		JSONArray a = new JSONArray();
		for (Member m : list) {
			int exp = experience(m);
			int grade = exp < 300 ? 1 : exp < 800 ? 2 : exp < 1500 ? 3 : exp < 3000 ? 4 : exp < 5000 ? 5 : 6;
			a.put(new JSONObject().put("Name", m.name).put("headPortrait", m.headImage)
					.put("score", String.valueOf(totalScore(m))).put("grade", grade).put("time", minutes(m)));
		}
		return a;
	}

	/** Sum of the scores of the member's nights. */
	private static int experience(Member m) {
		int sum = 0;
		for (JSONObject r : m.reports) sum += r.optInt("score");
		return sum;
	}

	/** Average score of the member's nights, rounded; 0 without any. */
	private static int totalScore(Member m) {
		return m.reports.isEmpty() ? 0 : Math.round((float) experience(m) / m.reports.size());
	}

	/** Sleep minutes of all nights: every stage (1..5) is a 30 s epoch. */
	private static int minutes(Member m) {
		int epochs = 0;
		for (JSONObject r : m.reports) {
			for (String s : r.optString("Sleepreport").split(",")) {
				Integer stage = number(s.trim());
				if (stage != null && stage >= 1 && stage <= 5) epochs++;
			}
		}
		return epochs / 2;
	}

	private int rank(Member m) {
		int higher = 0;
		for (Member o : members) if (totalScore(o) > totalScore(m)) higher++;
		return 1 + higher;
	}

	private Member newMember() {
		Member m = new Member();
		m.id = members.size();
		members.add(m);
		return m;
	}

	private String newToken(Member m) {
		String token = UUID.randomUUID().toString().replace("-", "");
		byToken.put(token, m);
		return token;
	}

	/** Sends a new 6-digit code to the number; false if one went there less than 60 s ago. */
	private boolean sendCode(String phone) {
		String[] last = codes.get(phone);
		if (last != null && System.currentTimeMillis() - Long.parseLong(last[1]) < 60000) return false;
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, new String[] { code, String.valueOf(System.currentTimeMillis()) });
		System.out.println("SMS to " + phone + ": " + code);
		return true;
	}

	/** True (and the code is spent, so the number may get a new one at once) if it is the last code sent to the number. */
	private boolean useCode(String phone, String code) {
		String[] last = codes.get(phone);
		if (last == null || !code.equals(last[0])) return false;
		codes.put(phone, new String[] { null, "0" });
		return true;
	}

	/** An uploaded head image, or the apk / share image named in backend.json (a resource beside it). */
	private byte[] file(String name) throws IOException, JSONException {
		synchronized (this) {
			if (images.containsKey(name)) return images.get(name);
		}
		if (!name.equals(data.getJSONObject("banbenx").getString("file"))
				&& !name.equals(data.getJSONObject("fengxiang").getString("image"))) return null;
		InputStream in = BackendServer.class.getResourceAsStream("/" + name);
		return in == null ? null : readAll(in);
	}

	private static JSONObject reply(int a, Object b) throws JSONException {
		JSONObject o = new JSONObject().put("a", a);
		return b == null ? o : o.put("b", b);
	}

	private static String get(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static Integer number(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
		ex.close();
	}
}
