// Stand-in for the app's PHP back end (http://service.example/v2/<table>.php?act=..., see
// HttpConnection), which cannot be had here: a com.sun.net.httpserver server on 127.0.0.1 that keeps
// its state in memory and answers in the shapes the app's callers parse. Cities, virtual-number
// pools, mobile areas and donations are read from seed.txt beside this file. Times go out as Unix
// seconds, the unit of Tools.dateFormat.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub {
	/** The seed file, relative to the project root (the working directory of maven's tests). */
	public static final String SEED = "stubs/server/backend/seed.txt";
	/** Free virtual numbers sent per changenumber reply. */
	private static final int BATCH = 5;
	/** How long an SMS code stays valid. */
	private static final long CODE_LIFE_MILLIS = 10 * 60 * 1000L;
	/** Message kinds by index; 0-2 are calls, 3 system messages. */
	private static final String[] KINDS = { "received", "missed", "block", "sysmsg" };
	/** Operator names by code: 1 移动, 2 联通, 3 电信; 0 for an unknown prefix. */
	private static final String[] OPERATORS = { "未知", "中国移动", "中国联通", "中国电信" };
	private static final String[] PREFIXES = { "",
			" 134 135 136 137 138 139 147 150 151 152 157 158 159 178 182 183 184 187 188 198 ",
			" 130 131 132 145 155 156 166 175 176 185 186 ",
			" 133 149 153 173 177 180 181 189 199 " };

	static class VNum { int vid; String areacode, number; Bound owner; }
	static class Account { int id; String main, password, nickname = "", avatar = ""; int block; }
	/** A real number bound to an account, with its virtual number and the last lottery offer; its id is the pnid. */
	static class Bound { int id, sw = 1, times; Account account; String real, nickname = ""; VNum vnum, offer; }
	static class Code { String phone, code; long millis; }
	static class Black { int id; Account account; String phone; }
	/** A call (kind 0-2: from, bound, end) or a system message (kind 3: title, content). */
	static class Msg { int id, kind; Account account; long time, end; boolean isnew = true; Bound bound; String from, title, content; }

	/** Each {"city", id, areacode, cityname, isavaliable}, as seeded. */
	private final List<String[]> cities = new ArrayList<>();
	private final List<VNum> vnums = new ArrayList<>();
	private final Map<String, String> areas = new HashMap<>();
	private final List<String[]> donations = new ArrayList<>();
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final List<Bound> bounds = new ArrayList<>();
	private final Map<Integer, Code> codes = new HashMap<>();
	private final List<Black> blacks = new ArrayList<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final List<String[]> suggestions = new ArrayList<>();
	private final List<String[]> outbox = new ArrayList<>();
	private final Random random = new Random();
	private int seq = 1000;
	private int latestVcode;
	private String latestVname, latestDescription, latestSize;
	private HttpServer server;

	public BackendStub() throws IOException {
		this(SEED);
	}

	/** Lines: city|id|areacode|cityname|isavaliable, vnum|vid|areacode|number, area|prefix|name, donate|nickname|avatar|content. */
	public BackendStub(String seedFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "city":
				cities.add(f);
				break;
			case "vnum":
				VNum v = new VNum();
				v.vid = Integer.parseInt(f[1]);
				v.areacode = f[2];
				v.number = f[3];
				vnums.add(v);
				break;
			case "area":
				areas.put(f[1], f[2]);
				break;
			case "donate":
				donations.add(new String[] { f[1], f[2], f[3] });
				break;
			}
		}
		vnums.sort(Comparator.comparingInt(v -> v.vid));
	}

	/** Starts on a free port of 127.0.0.1 and returns it. */
	public int start() throws IOException {
		return start(0);
	}

	/** Starts on the given port of 127.0.0.1 (0 for a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return port();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// ---- what tests and the start read and do ----

	/** The 6 digits (code or initial password) of the last SMS to that phone, or null. */
	public synchronized String lastSms(String phone) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i)[0].equals(phone)) {
				Matcher m = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)").matcher(outbox.get(i)[1]);
				return m.find() ? m.group() : null;
			}
		}
		return null;
	}

	/**
	 * Records a call from fromNumber to a virtual number (or to a main account's own bound number):
	 * blocked when the caller is on that account's blacklist while intercept is on, else received
	 * (answered) or missed. Returns the call's id.
	 */
	public synchronized int call(String to, String fromNumber, boolean answered) {
		Bound b = null;
		for (Bound x : bounds) {
			if (x.vnum.number.equals(to) || x.real.equals(to) && x.account.main.equals(to)) {
				b = x;
			}
		}
		if (b == null) {
			throw new IllegalArgumentException("no virtual number or account " + to);
		}
		Msg m = newMsg(b.account);
		m.bound = b;
		m.from = fromNumber;
		m.kind = b.account.block == 1 && black(b.account, fromNumber) != null ? 2 : answered ? 0 : 1;
		// A received call is taken to last a minute.
		m.end = m.kind == 0 ? m.time + 60 : 0;
		System.out.println("[BackendStub] " + KINDS[m.kind] + " call " + fromNumber + " -> " + b.vnum.number);
		return m.id;
	}

	/** Adds an unread system message to the account and returns its id. */
	public synchronized int addSysMsg(String mainAccount, String title, String content) {
		Account a = accounts.get(mainAccount);
		if (a == null) {
			throw new IllegalArgumentException("no account " + mainAccount);
		}
		Msg m = newMsg(a);
		m.kind = 3;
		m.title = title;
		m.content = content;
		return m.id;
	}

	/** The version checkupdate offers when it is above the app's; the url follows from vname. 0 (the start) offers none. */
	public synchronized void setLatestVersion(int vcode, String vname, String description, String size) {
		latestVcode = vcode;
		latestVname = vname;
		latestDescription = description;
		latestSize = size;
	}

	/** Suggestions received, each {mainAccount, content}. */
	public synchronized List<String[]> suggestions() {
		return new ArrayList<>(suggestions);
	}

	/** The seeded donations, each {nickname, avatar, content}. */
	public synchronized List<String[]> donations() {
		return new ArrayList<>(donations);
	}

	// ---- the HTTP side ----

	private void handle(HttpExchange ex) throws IOException {
		Matcher m = Pattern.compile("/v2/(\\w+)\\.php").matcher(ex.getRequestURI().getPath());
		Object reply = null;
		try {
			if (m.matches()) {
				reply = answer(m.group(1), query(ex.getRequestURI().getRawQuery()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		byte[] body = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The app URL-encodes each value. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i);
				String v = i < 0 ? "" : pair.substring(i + 1);
				q.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/** The reply of one request, or null (404) for an unknown table or act. */
	private synchronized Object answer(String table, Map<String, String> q) throws JSONException {
		String act = String.valueOf(q.get("act"));
		switch (table) {
		case "checkupdate":
			if (latestVcode > num(q.get("vcode"))) {
				return status(0).put("data", new JSONObject()
						.put("url", "http://service.example/download/phonenumb-" + latestVname + ".apk")
						.put("description", latestDescription).put("vname", latestVname)
						.put("vcode", latestVcode).put("size", latestSize));
			}
			return status(1);
		case "sendsms":
			Code c = new Code();
			c.phone = q.get("phonenumber");
			c.code = digits();
			c.millis = System.currentTimeMillis();
			codes.put(++seq, c);
			sms(c.phone, "【网购卫兵】您的验证码是" + c.code + ",10分钟内有效。");
			return new JSONObject().put("temporaryid", seq);
		case "user":
			return user(act, q);
		case "lottery":
			return lottery(act, q);
		case "phonenumber":
			return phoneNumber(act, q);
		case "blacklist":
			return blacklist(act, q);
		case "single":
			return single(act, q);
		case "message":
			return message(act, q);
		}
		return null;
	}

	private Object user(String act, Map<String, String> q) throws JSONException {
		Account a = accounts.get(q.get("mainaccount"));
		switch (act) {
		case "login":
			Account l = accounts.get(q.get("phonenumber"));
			return status(l == null ? 2 : l.password.equals(q.get("password")) ? 1 : 0);
		case "register":
			return status(register(q));
		case "getcitylist":
			JSONArray list = new JSONArray();
			for (String[] c : cities) {
				list.put(new JSONObject().put("id", c[1]).put("areacode", c[2]).put("cityname", c[3]).put("isavaliable", c[4]));
			}
			return list;
		case "changenumber":
			return changeNumber(q.get("areacode"), Math.max(num(q.get("maxid")), 0), Math.max(num(q.get("groupid")), 0));
		case "base":
			return a == null ? status(0) : base(a);
		case "editnickname":
			if (a == null)
				return status(0);
			a.nickname = q.get("nickname");
			return status(1);
		case "intercept":
			String s = q.get("status");
			if (a == null || !"1".equals(s) && !"0".equals(s))
				return status(0);
			a.block = num(s);
			return status(1);
		case "lostpassword":
			Code code = code(q, q.get("mainaccount"));
			if (a == null || code == null)
				return status(0);
			codes.values().remove(code);
			a.password = q.get("newpassword");
			return status(1);
		case "editpassword":
			if (a == null || !a.password.equals(q.get("oldpassword")))
				return status(0);
			a.password = q.get("newpassword");
			return status(1);
		}
		return null;
	}

	/** 1 done, 2 number already registered, 3 code expired or unknown, 4 no free vid, 5 code not the number's. */
	private int register(Map<String, String> q) {
		String phone = q.get("phonenumber");
		Code c = codes.get(num(q.get("temporaryid")));
		if (c == null || System.currentTimeMillis() - c.millis > CODE_LIFE_MILLIS)
			return 3;
		if (code(q, phone) == null)
			return 5;
		if (accounts.containsKey(phone) || bound(phone) != null)
			return 2;
		VNum v = null;
		for (VNum x : vnums) {
			if (String.valueOf(x.vid).equals(q.get("vid"))) {
				v = x;
			}
		}
		if (v == null || v.owner != null)
			return 4;
		Account a;
		if (q.containsKey("mainaccount")) {
			a = accounts.get(q.get("mainaccount"));
			if (a == null)
				return 0;
		} else {
			a = new Account();
			a.id = ++seq;
			a.main = phone;
			a.password = digits();
			accounts.put(phone, a);
			sms(phone, "【网购卫兵】您的账号已开通,初始密码为" + a.password + ",请登录后修改。");
		}
		codes.values().remove(c);
		Bound b = new Bound();
		b.id = ++seq;
		b.account = a;
		b.real = phone;
		b.vnum = v;
		v.owner = b;
		bounds.add(b);
		return 1;
	}

	/** The next free numbers of the city after maxid, wrapping around; groupid counts the batches. */
	private JSONObject changeNumber(String areacode, int maxid, int groupid) throws JSONException {
		List<VNum> free = new ArrayList<>();
		for (VNum v : vnums) {
			if (v.areacode.equals(areacode) && v.owner == null) {
				free.add(v);
			}
		}
		int start = 0;
		while (start < free.size() && free.get(start).vid <= maxid) {
			start++;
		}
		JSONArray data = new JSONArray();
		for (int i = 0; i < Math.min(BATCH, free.size()); i++) {
			VNum v = free.get((start + i) % free.size());
			data.put(new JSONObject().put("vid", v.vid).put("virturlnumber", v.number).put("cityname", cityName(v.areacode)));
			maxid = v.vid;
		}
		return new JSONObject().put("header", new JSONObject().put("maxid", "" + maxid).put("groupid", "" + (groupid + 1)))
				.put("data", data);
	}

	private JSONObject base(Account a) throws JSONException {
		int[] unread = new int[4];
		for (Msg m : msgs) {
			if (m.account == a && m.isnew) {
				unread[m.kind]++;
			}
		}
		JSONArray numbers = new JSONArray();
		for (Bound b : bounds) {
			if (b.account == a) {
				numbers.put(new JSONObject().put("vid", "" + b.vnum.vid).put("realphonenumber", b.real)
						.put("virtualnumber", b.vnum.number).put("virtualnumbernickname", b.nickname).put("switch", b.sw));
			}
		}
		return status(1)
				.put("messagecount", new JSONObject().put("receivedcount", unread[0]).put("missedcount", unread[1])
						.put("blockedcount", unread[2]).put("sysmsgcount", unread[3]))
				.put("accountinfo", new JSONObject().put("nickname", a.nickname).put("avatar", a.avatar)
						.put("mainaccount", a.main).put("blockstatus", a.block))
				.put("virtualnumberinfo", numbers);
	}

	private Object lottery(String act, Map<String, String> q) throws JSONException {
		Account a = accounts.get(q.get("mainaccount"));
		switch (act) {
		case "get":
			Bound b = bound(q.get("phonenumber"));
			if (a == null || b == null || b.account != a || !sha1(a.main + b.real).equals(q.get("code")))
				return status(0);
			// The offer is the city's next free number after the current one.
			VNum v = null;
			int i = vnums.indexOf(b.vnum);
			for (int k = 1; k < vnums.size() && v == null; k++) {
				VNum x = vnums.get((i + k) % vnums.size());
				if (x.owner == null && x.areacode.equals(b.vnum.areacode)) {
					v = x;
				}
			}
			if (v == null)
				return status(0);
			b.offer = v;
			return status(1).put("times", ++b.times).put("content", "恭喜您抽中吉祥号码" + v.number + ",是否更换为这个号码?")
					.put("id", "" + v.vid).put("pnid", "" + b.id);
		case "accept":
			Bound p = null;
			for (Bound x : bounds) {
				if (x.account == a && x.id == num(q.get("pnid"))) {
					p = x;
				}
			}
			if (p == null || p.offer == null || p.offer.vid != num(q.get("id")) || p.offer.owner != null)
				return status(0);
			p.vnum.owner = null;
			p.vnum = p.offer;
			p.vnum.owner = p;
			p.offer = null;
			return status(1);
		}
		return null;
	}

	private Object phoneNumber(String act, Map<String, String> q) throws JSONException {
		Account a = accounts.get(q.get("mainaccount"));
		if (a == null)
			return status(0);
		Bound b = null;
		for (Bound x : bounds) {
			if (x.account == a && String.valueOf(x.vnum.vid).equals(q.get("vid"))) {
				b = x;
			}
		}
		switch (act) {
		case "lists":
			JSONArray list = new JSONArray();
			for (Bound x : bounds) {
				if (x.account == a) {
					list.put(new JSONObject().put("phonenumber", x.real).put("operator", operator(x.real)).put("vid", "" + x.vnum.vid));
				}
			}
			return status(1).put("list", list);
		case "del":
			Bound d = bound(q.get("phonenumber"));
			if (d == null || d.account != a)
				return status(0);
			bounds.remove(d);
			d.vnum.owner = null;
			return status(1);
		case "editnickname":
			if (b == null)
				return status(0);
			b.nickname = q.get("nickname");
			return status(1);
		case "open":
		case "close":
			if (b == null)
				return status(0);
			b.sw = act.equals("open") ? 1 : 0;
			return status(1);
		}
		return null;
	}

	private Object blacklist(String act, Map<String, String> q) throws JSONException {
		Account a = accounts.get(q.get("mainaccount"));
		if (a == null)
			return status(0);
		switch (act) {
		case "lists":
			JSONArray list = new JSONArray();
			for (Black k : blacks) {
				if (k.account == a) {
					int op = operator(k.phone);
					list.put(new JSONObject().put("id", "" + k.id).put("phonenumber", k.phone).put("mobilemrea", area(k.phone))
							.put("operatorsname", OPERATORS[op]).put("operator", op));
				}
			}
			return status(1).put("list", list);
		case "add":
			String numbers = q.get("phonenumbers");
			if (numbers == null || numbers.isEmpty())
				return status(0);
			for (String p : numbers.split(",")) {
				if (!p.isEmpty() && black(a, p) == null) {
					Black k = new Black();
					k.id = ++seq;
					k.account = a;
					k.phone = p;
					blacks.add(k);
				}
			}
			return status(1);
		case "del":
			for (Black k : blacks) {
				if (k.account == a && String.valueOf(k.id).equals(q.get("id"))) {
					blacks.remove(k);
					return status(1);
				}
			}
			return status(0);
		}
		return null;
	}

	private Object single(String act, Map<String, String> q) throws JSONException {
		switch (act) {
		case "donatelist":
			JSONArray list = new JSONArray();
			for (String[] d : donations) {
				list.put(new JSONObject().put("content", d[2]).put("nickname", d[0]).put("avatar", d[1]));
			}
			return list;
		case "suggestadd":
			suggestions.add(new String[] { q.get("mainAccount"), q.get("content") });
			System.out.println("[BackendStub] suggestion from " + q.get("mainAccount") + ": " + q.get("content"));
			return status(1);
		}
		return null;
	}

	private Object message(String act, Map<String, String> q) throws JSONException {
		Account a = accounts.get(q.get("mainaccount"));
		if (a == null)
			return status(0);
		int kind = Arrays.asList(KINDS).indexOf(act);
		if (kind >= 0)
			return status(1).put("list", list(a, kind));
		String type = String.valueOf(q.get("type"));
		List<String> ids = Arrays.asList(String.valueOf(q.get("id")).split(","));
		boolean sys = type.equals("sysmsg");
		switch (act) {
		case "list":
			JSONObject lists = new JSONObject();
			for (int k = 0; k < KINDS.length; k++) {
				lists.put(KINDS[k], list(a, k));
			}
			return status(1).put("list", lists);
		case "readed":
			for (Msg m : msgs) {
				if (m.account == a && (m.kind == 3) == sys && ids.contains("" + m.id)) {
					m.isnew = false;
				}
			}
			return status(1);
		case "del":
			boolean removed = false;
			for (Iterator<Msg> it = msgs.iterator(); it.hasNext();) {
				Msg m = it.next();
				if (m.account == a && (m.kind == 3) == sys && ids.contains("" + m.id)) {
					it.remove();
					removed = true;
				}
			}
			return status(removed ? 1 : 0);
		case "delall":
			int only = Arrays.asList(KINDS).indexOf(type);
			if (only < 0 && !type.equals("all") && !type.equals("readed"))
				return status(0);
			for (Iterator<Msg> it = msgs.iterator(); it.hasNext();) {
				Msg m = it.next();
				if (m.account == a && (type.equals("all") || type.equals("readed") && !m.isnew || m.kind == only)) {
					it.remove();
				}
			}
			return status(1);
		}
		return null;
	}

	/** The account's messages of one kind, newest first. */
	private JSONArray list(Account a, int kind) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = msgs.size() - 1; i >= 0; i--) {
			Msg m = msgs.get(i);
			if (m.account != a || m.kind != kind) {
				continue;
			}
			JSONObject o = new JSONObject().put("id", "" + m.id).put("isnew", m.isnew ? "1" : "0");
			if (kind == 3) {
				o.put("maid", "" + a.id).put("title", m.title).put("content", m.content).put("dateline", "" + m.time);
			} else {
				o.put("calltime", "" + m.time).put("fromphonenumber", m.from).put("mobilearea", area(m.from))
						.put("operator", operator(m.from)).put("pnid", "" + m.bound.id);
				if (kind == 0) {
					o.put("endtime", "" + m.end);
				}
			}
			list.put(o);
		}
		return list;
	}

	// ---- helpers ----

	private Msg newMsg(Account a) {
		Msg m = new Msg();
		m.id = ++seq;
		m.account = a;
		m.time = System.currentTimeMillis() / 1000;
		msgs.add(m);
		return m;
	}

	/** The code sent under temporaryid, if still valid and sent to phone with the verifiycode given. */
	private Code code(Map<String, String> q, String phone) {
		Code c = codes.get(num(q.get("temporaryid")));
		if (c == null || System.currentTimeMillis() - c.millis > CODE_LIFE_MILLIS
				|| !c.phone.equals(phone) || !c.code.equals(q.get("verifiycode"))) {
			return null;
		}
		return c;
	}

	private Bound bound(String real) {
		for (Bound b : bounds) {
			if (b.real.equals(real))
				return b;
		}
		return null;
	}

	private Black black(Account a, String phone) {
		for (Black k : blacks) {
			if (k.account == a && k.phone.equals(phone))
				return k;
		}
		return null;
	}

	private String cityName(String areacode) {
		for (String[] c : cities) {
			if (c[2].equals(areacode))
				return c[3];
		}
		return "";
	}

	/** The seeded area of the longest matching prefix, or 未知. */
	private String area(String phone) {
		String best = "";
		for (String prefix : areas.keySet()) {
			if (phone.startsWith(prefix) && prefix.length() > best.length()) {
				best = prefix;
			}
		}
		return best.isEmpty() ? "未知" : areas.get(best);
	}

	/** 1 移动, 2 联通, 3 电信 by the first three digits; 0 otherwise. */
	private static int operator(String phone) {
		for (int i = 1; i < PREFIXES.length; i++) {
			if (phone.length() >= 3 && PREFIXES[i].contains(" " + phone.substring(0, 3) + " "))
				return i;
		}
		return 0;
	}

	/**
	 * No text message goes out here, unlike a real SMS gateway: the text is only added to the
	 * in-memory outbox, where lastSms reads back its last six-digit run, and printed to standard
	 * output.
	 */
	private void sms(String phone, String text) {
		outbox.add(new String[] { phone, text });
		System.out.println("[BackendStub] SMS to " + phone + ": " + text);
	}

	private String digits() {
		return String.format("%06d", random.nextInt(1000000));
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static JSONObject status(int status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
