/*
 * Stands in for the app's backend servers: every host named by the URL constants of
 * cn.obrotec.sa.remote.service.* (served here by path), the upload host the Qiniu stand-in posts files
 * to (/qiniu/upload) and the host the kept files are fetched from (/files/<key>). One in-memory store,
 * seeded from stubs/backend/seed.json (read relative to the working directory, the project root).
 * Start: Backend.start(port) (0 = a free port) or main(new String[] {"8080"}).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend implements HttpHandler {
	static final long DAY = 24 * 3600 * 1000L, YEAR = 365 * DAY;
	static final String SEED = "stubs/backend/seed.json", NOT_FOUND = "customer not found";
	static final String[] FIXED_STATES = {"到期", "意向成交", "已续保", "已战败"};

	final long today = dayStart(System.currentTimeMillis());
	final Map<String, JsonObject> users = new LinkedHashMap<>(), customers = new LinkedHashMap<>(),
			histories = new LinkedHashMap<>(), insurances = new LinkedHashMap<>(), retouchTasks = new LinkedHashMap<>(),
			arriveTasks = new LinkedHashMap<>(), feedback = new LinkedHashMap<>(), sms = new LinkedHashMap<>();
	final Map<String, String> tokens = new HashMap<>();          // login token -> user id
	final Map<String, JsonObject> uploads = new HashMap<>();     // upload token -> {key, kind, target, duration}
	final Map<String, byte[]> files = new HashMap<>();
	final JsonObject config, serials;
	final JsonArray brands, insurers;
	int seq = 1000;
	// of the request being handled (requests are handled one at a time)
	String base;
	JsonObject me;
	final List<String> args = new ArrayList<>();

	public static HttpServer start(int port) throws IOException {
		return serve(port, seeded());
	}

	/** A backend holding the seed. */
	public static Backend seeded() throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
		return new Backend(JsonParser.parseString(text).getAsJsonObject());
	}

	/** Serves the backend on the port; served again after its server stopped, it still holds its store. */
	public static HttpServer serve(int port, Backend backend) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", backend);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend replacement on http://127.0.0.1:" + server.getAddress().getPort());
	}

	Backend(JsonObject seed) {
		for (JsonElement e : seed.getAsJsonArray("users")) {
			users.put(str(e, "id"), e.getAsJsonObject());
		}
		config = seed.getAsJsonObject("config");
		serials = seed.getAsJsonObject("serials");
		brands = seed.getAsJsonArray("brands");
		insurers = seed.getAsJsonArray("insurers");
		for (JsonElement e : seed.getAsJsonArray("customers")) {
			JsonObject s = dates(e.getAsJsonObject().deepCopy()), c = new JsonObject();
			String id = str(s, "id");
			copy(s, c, "id", "consultantId", "name", "age", "phone", "sex", "job", "status", "createdOn");
			c.add("modifiedOn", c.get("createdOn"));
			customers.put(id, c);
			JsonObject car = s.getAsJsonObject("car");
			if (car != null) {
				long pre = monthDay(car.get("expireMonth").getAsInt(), car.get("expireDate").getAsInt());
				long latest = car.has("renewed") ? pre + YEAR : pre;
				JsonObject own = new JsonObject();
				copy(car, own, "carNo", "carType", "vinNumber", "policyNo", "buyPrice");
				own.addProperty("preExpireOn", pre);
				own.addProperty("latestExpireOn", latest);
				own.add("latestBuyFrom", car.get("buyFrom"));
				c.add("car", own);
				insurance(id, own, pre, car.get("buyFrom"), car.get("buyPrice"), pre - YEAR);
				if (latest != pre) {
					insurance(id, own, latest, car.get("buyFrom"), car.get("buyPrice"), today - 7 * DAY);
				}
			}
			for (JsonElement he : list(s, "histories")) {
				JsonObject h = he.getAsJsonObject();
				h.addProperty("id", "h" + ++seq);
				h.addProperty("customerId", id);
				h.addProperty("userId", h.has("user") ? str(h, "user") : str(c, "consultantId"));
				JsonObject voice = h.getAsJsonObject("voice");
				if (voice != null) {
					h.add("voiceName", voice.get("name"));
					h.add("duration", voice.get("duration"));
					if (voice.has("uploaded")) {
						files.put(str(voice, "name"), wav(voice.get("duration").getAsInt()));
					}
				}
				if (h.has("isDeal") && car != null) {
					h.add("dealCarNo", car.get("carNo"));
					h.add("expireOn", c.getAsJsonObject("car").get("latestExpireOn"));
				}
				histories.put(str(h, "id"), h);
			}
			tasks(s, "retouchTasks", retouchTasks, "r", c);
			tasks(s, "arriveTasks", arriveTasks, "a", c);
		}
		for (JsonElement e : seed.getAsJsonArray("feedback")) {
			JsonObject f = dates(e.getAsJsonObject().deepCopy());
			f.addProperty("id", "f" + ++seq);
			f.add("userId", f.remove("user"));
			feedback.put(str(f, "id"), f);
		}
	}

	void tasks(JsonObject s, String name, Map<String, JsonObject> into, String prefix, JsonObject c) {
		for (JsonElement e : list(s, name)) {
			JsonObject t = e.getAsJsonObject();
			t.addProperty("id", prefix + ++seq);
			t.add("customerId", c.get("id"));
			t.add("userId", c.get("consultantId"));
			if (!t.has("status")) {
				t.addProperty("status", "待回访");
			}
			into.put(str(t, "id"), t);
		}
	}

	JsonObject insurance(String customerId, JsonObject car, long expireOn, JsonElement buyFrom, JsonElement buyPrice, long createdOn) {
		JsonObject i = new JsonObject();
		i.addProperty("id", "i" + ++seq);
		i.addProperty("customerId", customerId);
		copy(car, i, "carNo", "vinNumber", "policyNo");
		i.addProperty("expireOn", expireOn);
		i.add("buyFrom", buyFrom);
		i.add("buyPrice", buyPrice);
		i.addProperty("createdOn", createdOn);
		insurances.put(str(i, "id"), i);
		return i;
	}

	/** Seed keys ending in Day are day offsets from the start day: xDay becomes xOn (scheduleDay scheduleDate), at 10:00. */
	JsonObject dates(JsonObject o) {
		for (String k : new ArrayList<>(o.keySet())) {
			JsonElement v = o.get(k);
			if (k.endsWith("Day")) {
				o.remove(k);
				o.addProperty(k.equals("scheduleDay") ? "scheduleDate" : k.substring(0, k.length() - 3) + "On",
						today + v.getAsLong() * DAY + 10 * 3600 * 1000L);
			} else if (v.isJsonObject()) {
				dates(v.getAsJsonObject());
			} else if (v.isJsonArray()) {
				for (JsonElement x : v.getAsJsonArray()) {
					if (x.isJsonObject()) {
						dates(x.getAsJsonObject());
					}
				}
			}
		}
		return o;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Object reply;
			synchronized (this) {
				reply = route(ex);
			}
			if (reply instanceof byte[]) {
				out = (byte[]) reply;
				String p = ex.getRequestURI().getPath();
				type = p.endsWith(".wav") ? "audio/wav" : p.endsWith(".amr") ? "audio/amr" : "application/octet-stream";
			} else {
				out = reply.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Fail f) {
			status = f.status;
			out = f.body.getBytes(StandardCharsets.UTF_8);
			if (!f.body.startsWith("{")) {
				type = "text/plain; charset=utf-8";
			}
		} catch (RuntimeException e) {
			status = 400;
			out = error(400, "请求有误: " + e).body.getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	Object route(HttpExchange ex) throws IOException {
		String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] raw = readAll(ex.getRequestBody());
		base = "http://" + ex.getRequestHeaders().getFirst("Host");
		if (is(m, p, "GET /files/:key")) {
			byte[] file = files.get(args.get(0));
			if (file == null) {
				throw error(404, "文件不存在");
			}
			return file;
		}
		if (is(m, p, "POST /qiniu/upload")) {
			return upload(q.get("key"), q.get("token"), raw);
		}
		JsonObject b = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
		if (is(m, p, "POST /ass/login")) {
			for (JsonObject u : users.values()) {
				if (str(u, "email").equals(str(b, "email")) && str(u, "password").equals(str(b, "password"))) {
					String token = UUID.randomUUID().toString();
					tokens.put(token, str(u, "id"));
					u.add("deviceToken", b.get("deviceToken"));
					return obj("token", token);
				}
			}
			throw error(401, "用户名或密码错误");
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		me = auth != null && auth.startsWith("Bearer ") ? users.get(tokens.get(auth.substring(7))) : null;
		if (me == null) {
			throw error(401, "认证已失效，请重新登陆");
		}
		String uid = str(me, "id");
		// user
		if (is(m, p, "GET /ass/authuser")) {
			return userDTO(me);
		}
		if (is(m, p, "POST /ass/authuser/updatepwd")) {
			if (str(b, "password") == null || str(b, "password").length() < 6) {
				throw error(400, "密码至少6位");
			}
			me.addProperty("password", str(b, "password"));
			return new JsonObject();
		}
		if (is(m, p, "POST /mobile/notice/token")) {
			me.add("device", b);
			return new JsonObject();
		}
		// customers
		if (is(m, p, "GET /ass/customer/queryAll")) {
			return customerPage(q);
		}
		if (is(m, p, "GET /ass/customer/trackstatus")) {
			JsonArray data = new JsonArray();
			for (String s : FIXED_STATES) {
				data.add(s);
			}
			for (JsonElement s : config.getAsJsonArray("6")) {
				if (!data.contains(s)) {
					data.add(s);
				}
			}
			return obj("data", data);
		}
		if (is(m, p, "GET /ass/customer/querybyid/:id")) {
			return customerDTO(customer(args.get(0)));
		}
		if (is(m, p, "GET /ass/acard/query/:phone")) {
			return customerDTO(customer(byPhone(args.get(0))));
		}
		if (is(m, p, "POST /ass/acard/add")) {
			return idReply(addCustomer(b));
		}
		if (is(m, p, "POST /ass/acard/addall")) {
			JsonObject c = addCustomer(b), reply = idReply(c), h = new JsonObject();
			copy(b, h, "contactOn", "userPhone", "duration", "description", "reason", "retouchOn", "shopVisitOn");
			h.add("customerId", c.get("id"));
			h.add("customerPhone", c.get("phone"));
			if (b.has("voiceRecord")) {
				h.add("voiceName", b.get("voiceRecord"));
			}
			reply.add("historyId", saveHistory(new JsonObject(), h).get("id"));
			return reply;
		}
		if (is(m, p, "POST /ass/customer/update/:id")) {
			JsonObject c = customer(args.get(0));
			String other = b.has("phone") ? byPhone(str(b, "phone")) : null;
			if (other != null && !other.equals(str(c, "id"))) {
				throw error(400, "103000", "该号码已存在");
			}
			copy(b, c, "name", "phone", "sex", "job");
			c.addProperty("modifiedOn", System.currentTimeMillis());
			return idReply(c);
		}
		// histories
		if (is(m, p, "GET /ass/history/query/:customerId")) {
			String cid = str(customer(args.get(0)), "id");
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject h : histories.values()) {
				if (cid.equals(str(h, "customerId"))) {
					list.add(h);
				}
			}
			List<JsonElement> out = new ArrayList<>();
			for (JsonObject h : sorted(list, "contactOn", true)) {
				out.add(historyDTO(h));
			}
			return page(out, q);
		}
		if (is(m, p, "POST /ass/history/add")) {
			return obj("id", str(saveHistory(new JsonObject(), b), "id"));
		}
		if (is(m, p, "POST /ass/history/edit/:id")) {
			JsonObject h = histories.get(args.get(0));
			if (h == null) {
				throw error(404, "记录不存在");
			}
			return obj("id", str(saveHistory(h, b), "id"));
		}
		// insurance records
		if (is(m, p, "GET /ass/assurance/query/:customerId")) {
			JsonObject c = customer(args.get(0));
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject i : insurances.values()) {
				if (str(c, "id").equals(str(i, "customerId"))) {
					list.add(i);
				}
			}
			List<JsonElement> out = new ArrayList<>();
			for (JsonObject i : sorted(list, "expireOn", true)) {
				JsonObject o = new JsonObject();
				copy(i, o, "id", "carNo", "vinNumber", "policyNo", "buyFrom", "expireOn", "createdOn");
				copy(c, o, "name", "phone");
				o.add("consultant_id", c.get("consultantId"));
				o.add("consultant", users.get(str(c, "consultantId")).get("name"));
				JsonObject car = c.getAsJsonObject("car");
				if (car != null) {
					o.add("carType", car.get("carType"));
				}
				o.addProperty("buyPrice", (int) dbl(i, "buyPrice"));
				out.add(o);
			}
			return page(out, q);
		}
		if (is(m, p, "POST /ass/assurance/add")) {
			JsonObject c = customer(str(b, "customerId")), car = c.getAsJsonObject("car");
			long expireOn = num(b, "expireOn");
			JsonElement price = b.has("buyPrice") ? new JsonPrimitive(Double.parseDouble(str(b, "buyPrice"))) : null;
			JsonObject i = insurance(str(c, "id"), car == null ? new JsonObject() : car, expireOn, b.get("buyFrom"), price, System.currentTimeMillis());
			i.add("carNo", b.get("carNo"));
			if (car != null && expireOn > num(car, "latestExpireOn")) {
				car.addProperty("latestExpireOn", expireOn);
				car.add("latestBuyFrom", b.get("buyFrom"));
				car.add("buyPrice", price);
			}
			return obj("id", str(i, "id"));
		}
		// tasks
		if (is(m, p, "GET /ass/retouchtasks")) {
			return taskPage(retouchTasks, q);
		}
		if (is(m, p, "GET /ass/arrivetasks")) {
			return taskPage(arriveTasks, q);
		}
		if (is(m, p, "POST /ass/retouchtask/cancel/:id")) {
			JsonObject t = retouchTasks.get(args.get(0));
			if (t == null || !uid.equals(str(t, "userId"))) {
				throw error(404, "任务不存在");
			}
			t.addProperty("status", "审核中");
			t.add("cancelReason", b.get("cancelReason"));
			return new JsonObject();
		}
		if (is(m, p, "POST /sms/add")) {
			b.addProperty("id", "s" + ++seq);
			b.addProperty("userId", uid);
			sms.put(str(b, "id"), b);
			return obj("id", str(b, "id"));
		}
		// comments, score, stats
		if (is(m, p, "GET /mobilev1/comments")) {
			int bravo = 0, comments = 0;
			List<JsonElement> out = new ArrayList<>();
			for (JsonObject h : sorted(histories, "contactOn", true)) {
				if (uid.equals(str(h, "userId")) && (h.has("comments") || h.has("bravo"))) {
					JsonObject c = customers.get(str(h, "customerId")), o = new JsonObject();
					o.add("customerName", c.get("name"));
					o.add("customerPhone", c.get("phone"));
					copy(h, o, "description", "contactOn", "bravo");
					JsonArray list = new JsonArray();
					for (JsonElement e : list(h, "comments")) {
						JsonObject x = new JsonObject();
						copy(e.getAsJsonObject(), x, "comment", "createdOn", "icon");
						list.add(x);
					}
					o.add("comment", list);
					bravo += list(h, "bravo").size();
					comments += list.size();
					out.add(o);
				}
			}
			JsonObject reply = page(out, q);
			reply.addProperty("bravoTotal", bravo);
			reply.addProperty("commentTotal", comments);
			return reply;
		}
		if (is(m, p, "GET /mobile/score/querybyid/:id")) {
			JsonObject u = users.get(args.get(0));
			if (u == null || !company(u).equals(company(me))) {
				throw error(404, "用户不存在");
			}
			JsonObject o = obj("id", str(u, "id"));
			o.addProperty("score", count(histories, "userId", str(u, "id"), "contactOn", monthStart()));
			return o;
		}
		if (is(m, p, "GET /mobile/stat/:kind")) {
			return stat(args.get(0));
		}
		// feedback
		if (is(m, p, "GET /ass/message/queryall")) {
			List<JsonElement> out = new ArrayList<>();
			for (JsonObject f : sorted(feedback, "createdOn", true)) {
				if (uid.equals(str(f, "userId"))) {
					JsonObject o = new JsonObject();
					copy(f, o, "type", "content", "createdOn", "isOpinion");
					o.add("_id", f.get("id"));
					o.add("id", f.get("id"));
					if (f.has("imageKey")) {
						o.addProperty("icon", fileUrl(str(f, "imageKey")));
						o.addProperty("image", fileUrl(str(f, "imageKey")));
					}
					out.add(o);
				}
			}
			return page(out, q);
		}
		if (is(m, p, "POST /ass/message/add")) {
			JsonObject f = new JsonObject();
			f.addProperty("id", "f" + ++seq);
			f.addProperty("userId", uid);
			copy(b, f, "type", "content");
			f.addProperty("isOpinion", true);
			f.addProperty("createdOn", System.currentTimeMillis());
			feedback.put(str(f, "id"), f);
			return obj("_id", str(f, "id"));
		}
		// dictionaries
		if (is(m, p, "GET /mobile/config/:n") || is(m, p, "GET /ass/config/:n")) {
			JsonArray names = config.getAsJsonArray(args.get(0));
			if (names == null) {
				throw error(404, "配置不存在");
			}
			JsonArray out = new JsonArray();
			for (int i = 0; i < names.size(); i++) {
				out.add(named(args.get(0) + "-" + i, names.get(i)));
			}
			return out;
		}
		if (is(m, p, "GET /mobile/brands")) {
			List<JsonElement> out = new ArrayList<>();
			for (int i = 0; i < brands.size(); i++) {
				out.add(named("b" + i, brands.get(i)));
			}
			return page(out, q);
		}
		if (is(m, p, "GET /mobile/serials")) {
			List<JsonElement> out = new ArrayList<>();
			String brand = q.get("brandName");
			for (String name : serials.keySet()) {
				if (brand == null || brand.isEmpty() || brand.equals(name)) {
					for (JsonElement s : serials.getAsJsonArray(name)) {
						JsonObject o = named(name + "-" + s.getAsString(), s);
						o.addProperty("brandName", name);
						out.add(o);
					}
				}
			}
			return page(out, q);
		}
		if (is(m, p, "GET /ass/insurerList")) {
			List<JsonElement> out = new ArrayList<>();
			for (int i = 0; i < insurers.size(); i++) {
				JsonObject s = insurers.get(i).getAsJsonObject();
				if (q.get("scope") == null || q.get("scope").equals(str(s, "scope"))) {
					JsonObject o = named("ins" + i, s.get("name"));
					o.add("scope", s.get("scope"));
					out.add(o);
				}
			}
			return page(out, q);
		}
		// upload tokens
		if (is(m, p, "GET /ass/qiniu/imageupload/:fileName")) {
			return obj("uploadToken", uploadToken(args.get(0), "avatar", uid, null));
		}
		if (is(m, p, "GET /ass/qiniu/upload/:fileName")) {
			return obj("data", uploadToken(args.get(0), "voice", uid, q.get("duration")));
		}
		if (is(m, p, "GET /ass/message/qiniu/imageupload/:fileName/:feedbackId")) {
			JsonObject f = feedback.get(args.get(1));
			if (f == null || !uid.equals(str(f, "userId"))) {
				throw error(404, "反馈不存在");
			}
			return obj("uploadToken", uploadToken(args.get(0), "feedback", args.get(1), null));
		}
		throw error(404, "no such service: " + m + " " + p);
	}

	// ---- customers ----

	String company(JsonObject user) {
		return user.getAsJsonObject("company").get("_id").getAsString();
	}

	/** A customer of the caller's company, else 404 with the plain text the app compares. */
	JsonObject customer(String id) {
		JsonObject c = id == null ? null : customers.get(id);
		if (c == null || !company(users.get(str(c, "consultantId"))).equals(company(me))) {
			throw new Fail(404, NOT_FOUND);
		}
		return c;
	}

	String byPhone(String phone) {
		for (JsonObject c : customers.values()) {
			if (phone.equals(str(c, "phone")) && company(users.get(str(c, "consultantId"))).equals(company(me))) {
				return str(c, "id");
			}
		}
		return null;
	}

	JsonObject addCustomer(JsonObject b) {
		if (str(b, "phone") == null || str(b, "phone").isEmpty()) {
			throw error(400, "请填写电话号码");
		}
		if (byPhone(str(b, "phone")) != null) {
			throw error(400, "103000", "该号码已存在");
		}
		JsonObject c = new JsonObject();
		c.addProperty("id", "c" + ++seq);
		c.add("consultantId", me.get("id"));
		copy(b, c, "name", "age", "phone", "sex", "job");
		c.add("status", config.getAsJsonArray("6").get(0));
		c.addProperty("createdOn", System.currentTimeMillis());
		c.addProperty("modifiedOn", System.currentTimeMillis());
		if (b.has("purchasedOn")) {
			// the policy bought with the car runs a year at a time: it next expires on the coming anniversary
			long expire = num(b, "purchasedOn");
			while (expire < today) {
				expire += YEAR;
			}
			JsonObject car = new JsonObject();
			car.addProperty("preExpireOn", expire);
			car.addProperty("latestExpireOn", expire);
			c.add("car", car);
		}
		customers.put(str(c, "id"), c);
		return c;
	}

	/** queryAll: the caller's customers; month 1..3 = the policy (preExpireOn) expires this month or one of the next two; status 全部 or none = any. */
	JsonObject customerPage(Map<String, String> q) {
		String status = q.get("status");
		int month = q.containsKey("month") ? Integer.parseInt(q.get("month")) : 0;
		Calendar from = Calendar.getInstance();
		from.setTimeInMillis(monthStart());
		from.add(Calendar.MONTH, month - 1);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.MONTH, 1);
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject c : customers.values()) {
			JsonObject car = c.getAsJsonObject("car");
			if (!str(me, "id").equals(str(c, "consultantId"))
					|| status != null && !status.equals("全部") && !status.equals(str(c, "status"))
					|| month > 0 && (car == null || num(car, "preExpireOn") < from.getTimeInMillis() || num(car, "preExpireOn") >= to.getTimeInMillis())) {
				continue;
			}
			list.add(c);
		}
		List<JsonElement> out = new ArrayList<>();
		for (JsonObject c : sorted(list, "createdOn", true)) {
			out.add(customerDTO(c));
		}
		return page(out, q);
	}

	JsonObject customerDTO(JsonObject c) {
		JsonObject o = new JsonObject();
		copy(c, o, "name", "age", "phone", "sex", "job", "status", "createdOn", "modifiedOn");
		o.add("_id", c.get("id"));
		o.add("id", c.get("id"));
		o.add("consultant_id", c.get("consultantId"));
		o.add("consultant", users.get(str(c, "consultantId")).get("name"));
		int count = 0;
		long latest = 0;
		for (JsonObject h : histories.values()) {
			if (str(c, "id").equals(str(h, "customerId"))) {
				count++;
				latest = Math.max(latest, num(h, "contactOn"));
			}
		}
		o.addProperty("historyCount", count);
		if (latest > 0) {
			o.addProperty("latestContactOn", latest);
		}
		if (c.has("car")) {
			JsonArray cars = new JsonArray();
			cars.add(c.get("car"));
			o.add("ownCars", cars);
		}
		return o;
	}

	JsonObject idReply(JsonObject c) {
		JsonObject o = obj("_id", str(c, "id"));
		o.add("id", c.get("id"));
		return o;
	}

	// ---- histories and tasks ----

	/**
	 * Stores a new (empty h) or edited history from the app's body and applies it: the customer takes
	 * the track status; a deal renews the car's policy and adds an insurance record; the tasks it names,
	 * the customer's phone tasks due by that day (and, for a shop visit, the visit tasks) are done; a
	 * next call or visit date opens a phone or visit task.
	 */
	JsonObject saveHistory(JsonObject h, JsonObject b) {
		JsonObject c = customer(str(b, "customerId"));
		JsonObject old = h.deepCopy();
		for (String k : b.keySet()) {
			h.add(k, b.get(k));
		}
		if (!h.has("id")) {
			h.addProperty("id", "h" + ++seq);
			h.add("userId", me.get("id"));
		}
		if (!h.has("contactOn")) {
			h.addProperty("contactOn", System.currentTimeMillis());
		}
		histories.put(str(h, "id"), h);
		String uid = str(h, "userId");
		c.addProperty("modifiedOn", System.currentTimeMillis());
		if (h.has("trackStatus")) {
			c.add("status", h.get("trackStatus"));
		}
		JsonObject car = c.getAsJsonObject("car");
		if (isTrue(b, "isDeal") && !isTrue(old, "isDeal")) {
			insurance(str(c, "id"), car == null ? new JsonObject() : car, num(h, "expireOn"), h.get("dealType"), h.get("dealPrice"),
					System.currentTimeMillis()).add("carNo", h.get("dealCarNo"));
			if (car != null) {
				car.add("latestExpireOn", h.get("expireOn"));
				car.add("latestBuyFrom", h.get("dealType"));
				car.add("buyPrice", h.get("dealPrice"));
			}
		}
		long dayEnd = dayStart(num(h, "contactOn")) + DAY;
		for (JsonObject t : retouchTasks.values()) {
			if (str(t, "id").equals(str(h, "retouchTaskId"))
					|| uid.equals(str(t, "userId")) && str(c, "id").equals(str(t, "customerId")) && num(t, "scheduleDate") < dayEnd) {
				t.addProperty("done", true);
			}
		}
		for (JsonObject t : arriveTasks.values()) {
			if (str(t, "id").equals(str(h, "arriveTaskId")) || "到店".equals(str(h, "reason"))
					&& uid.equals(str(t, "userId")) && str(c, "id").equals(str(t, "customerId")) && num(t, "scheduleDate") < dayEnd) {
				t.addProperty("done", true);
			}
		}
		if (h.has("retouchOn") && num(h, "retouchOn") != num(old, "retouchOn")) {
			newTask(retouchTasks, "r", c, uid, num(h, "retouchOn"), "assuranceCustomerHistory", "预约回访");
		}
		if (h.has("shopVisitOn") && num(h, "shopVisitOn") != num(old, "shopVisitOn")) {
			newTask(arriveTasks, "a", c, uid, num(h, "shopVisitOn"), "contactHistory", "预约到店");
		}
		return h;
	}

	void newTask(Map<String, JsonObject> into, String prefix, JsonObject c, String uid, long date, String source, String reason) {
		JsonObject t = new JsonObject();
		t.addProperty("id", prefix + ++seq);
		t.add("customerId", c.get("id"));
		t.addProperty("userId", uid);
		t.addProperty("scheduleDate", date);
		t.addProperty("source", source);
		t.addProperty("reason", reason);
		t.addProperty("status", "待回访");
		into.put(str(t, "id"), t);
	}

	JsonObject historyDTO(JsonObject h) {
		JsonObject o = new JsonObject(), c = customers.get(str(h, "customerId"));
		copy(h, o, "id", "description", "reason", "retouchOn", "shopVisitOn", "contactOn", "retouchTaskId");
		if (h.has("arriveTaskId")) {
			o.add("shopVisitTaskId", h.get("arriveTaskId"));
		}
		JsonObject customer = obj("_id", str(c, "id"));
		copy(c, customer, "id", "name", "phone");
		o.add("customer", customer);
		o.add("user", userDTO(users.get(str(h, "userId"))));
		o.add("consultant", users.get(str(c, "consultantId")).get("name"));
		o.add("trackState", h.get("trackStatus"));
		if (h.has("voiceName")) {
			JsonObject v = obj("name", str(h, "voiceName"));
			v.add("duration", h.get("duration"));
			v.addProperty("isUploaded", files.containsKey(str(h, "voiceName")));
			if (files.containsKey(str(h, "voiceName"))) {
				v.addProperty("playurl", fileUrl(str(h, "voiceName")));
			}
			o.add("voiceRecord", v);
		}
		JsonObject changes = new JsonObject();
		if (isTrue(h, "isLost")) {
			copy(h, changes, "isLost", "loseReason", "loseRemark");
		}
		if (isTrue(h, "isDeal")) {
			copy(h, changes, "isDeal", "dealType", "expireOn");
			changes.addProperty("dealPrice", String.valueOf((int) dbl(h, "dealPrice")));
		}
		if (isTrue(h, "isWillingDeal")) {
			copy(h, changes, "isWillingDeal");
		}
		copy(h, changes, "trackStatus");
		o.add("changes", changes);
		return o;
	}

	/** The caller's open tasks (not done by a history), by schedule date, paged. */
	JsonObject taskPage(Map<String, JsonObject> tasks, Map<String, String> q) {
		List<JsonElement> out = new ArrayList<>();
		for (JsonObject t : sorted(tasks, "scheduleDate", false)) {
			if (str(me, "id").equals(str(t, "userId")) && !isTrue(t, "done")) {
				JsonObject o = new JsonObject(), c = customerDTO(customers.get(str(t, "customerId")));
				copy(t, o, "id", "scheduleDate", "reason", "status", "source", "taskIndex", "taskConfig");
				o.add("customer", c);
				o.add("historyCount", c.get("historyCount"));
				out.add(o);
			}
		}
		return page(out, q);
	}

	// ---- stats ----

	/**
	 * customer: customers created; history: customers talked to; both this month and today, for the
	 * caller and as the average over the consultants of the caller's shop. retouch: the caller's phone
	 * tasks due this month up to today, and how many of them are still open.
	 */
	JsonObject stat(String kind) {
		long month = monthStart(), day = dayStart(System.currentTimeMillis());
		JsonObject o = new JsonObject();
		if (kind.equals("retouch")) {
			int plan = 0, open = 0;
			for (JsonObject t : retouchTasks.values()) {
				if (str(me, "id").equals(str(t, "userId")) && num(t, "scheduleDate") >= month && num(t, "scheduleDate") < day + DAY) {
					plan++;
					open += isTrue(t, "done") ? 0 : 1;
				}
			}
			o.addProperty("retouchPlanCount", plan);
			o.addProperty("retouchNotCount", open);
			o.addProperty("retouchNotRate", plan == 0 ? 0f : (float) open / plan);
			return o;
		}
		if (!kind.equals("customer") && !kind.equals("history")) {
			throw error(404, "no such stat: " + kind);
		}
		int consultants = 0;
		int[] mine = new int[2], shop = new int[2];
		for (JsonObject u : users.values()) {
			if (!company(u).equals(company(me))) {
				continue;
			}
			consultants++;
			long[] from = {month, day};
			for (int i = 0; i < 2; i++) {
				int n = kind.equals("customer") ? count(customers, "consultantId", str(u, "id"), "createdOn", from[i])
						: talkedTo(str(u, "id"), from[i]);
				shop[i] += n;
				if (u == me) {
					mine[i] = n;
				}
			}
		}
		o.addProperty("consultant_month", mine[0]);
		o.addProperty("consultant_today", mine[1]);
		o.addProperty("shop_average_month", (float) shop[0] / consultants);
		o.addProperty("shop_average_today", (float) shop[1] / consultants);
		return o;
	}

	int count(Map<String, JsonObject> items, String key, String value, String dateKey, long from) {
		int n = 0;
		for (JsonObject x : items.values()) {
			if (value.equals(str(x, key)) && num(x, dateKey) >= from) {
				n++;
			}
		}
		return n;
	}

	int talkedTo(String uid, long from) {
		Set<String> set = new HashSet<>();
		for (JsonObject h : histories.values()) {
			if (uid.equals(str(h, "userId")) && num(h, "contactOn") >= from) {
				set.add(str(h, "customerId"));
			}
		}
		return set.size();
	}

	// ---- users and files ----

	JsonObject userDTO(JsonObject u) {
		JsonObject o = new JsonObject(), profile = new JsonObject();
		copy(u, o, "name", "phone", "company", "roles", "monitorLevel");
		o.add("_id", u.get("id"));
		o.add("id", u.get("id"));
		copy(u, profile, "name", "phone");
		if (u.has("avatar")) {
			profile.addProperty("image", fileUrl(str(u, "avatar")));
		}
		o.add("profile", profile);
		o.addProperty("lastActionOn", System.currentTimeMillis());
		return o;
	}

	String uploadToken(String key, String kind, String target, String duration) {
		String token = "up-" + UUID.randomUUID();
		JsonObject u = obj("key", key);
		u.addProperty("kind", kind);
		u.addProperty("target", target);
		u.addProperty("duration", duration);
		uploads.put(token, u);
		return token;
	}

	/** A file sent by the Qiniu stand-in: kept when the token was issued for its key, then it becomes the avatar, the voice or the feedback image. */
	JsonObject upload(String key, String token, byte[] data) {
		JsonObject u = token == null ? null : uploads.get(token);
		if (u == null || !str(u, "key").equals(key)) {
			throw error(401, "上传凭证无效");
		}
		files.put(key, data);
		String kind = str(u, "kind");
		if (kind.equals("avatar")) {
			users.get(str(u, "target")).addProperty("avatar", key);
		} else if (kind.equals("feedback")) {
			feedback.get(str(u, "target")).addProperty("imageKey", key);
		} else {
			for (JsonObject h : histories.values()) {
				if (key.equals(str(h, "voiceName")) && !h.has("duration") && u.has("duration")) {
					h.addProperty("duration", Integer.parseInt(str(u, "duration")));
				}
			}
		}
		JsonObject o = obj("key", key);
		o.addProperty("url", fileUrl(key));
		return o;
	}

	String fileUrl(String key) {
		return base + "/files/" + key;
	}

	/** A playable tone (8 kHz, 8 bit, mono WAV) as long as a seeded call recording. */
	static byte[] wav(int seconds) {
		int n = 8000 * Math.max(1, seconds);
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		return b.array();
	}

	// ---- plumbing ----

	static class Fail extends RuntimeException {
		final int status;
		final String body;

		Fail(int status, String body) {
			super(body, null, false, false);
			this.status = status;
			this.body = body;
		}
	}

	static Fail error(int status, String message) {
		return error(status, String.valueOf(status), message);
	}

	static Fail error(int status, String code, String message) {
		JsonObject o = obj("message", message);
		o.addProperty("status", code);
		return new Fail(status, o.toString());
	}

	/** Matches "METHOD /path/:arg"; the :args go to args. */
	boolean is(String method, String path, String pattern) {
		String[] want = pattern.split(" ");
		String[] a = want[1].substring(1).split("/"), b = path.substring(1).split("/", -1);
		if (!method.equals(want[0]) || a.length != b.length) {
			return false;
		}
		List<String> found = new ArrayList<>();
		for (int i = 0; i < a.length; i++) {
			if (a[i].startsWith(":") && !b[i].isEmpty()) {
				found.add(b[i]);
			} else if (!a[i].equals(b[i])) {
				return false;
			}
		}
		args.clear();
		args.addAll(found);
		return true;
	}

	/** start is the page number (from 1), limit the page size; no limit is one page of all. */
	static JsonObject page(List<JsonElement> all, Map<String, String> q) {
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 0;
		int start = q.containsKey("start") ? Math.max(1, Integer.parseInt(q.get("start"))) : 1;
		if (limit <= 0) {
			limit = Math.max(1, all.size());
		}
		JsonArray data = new JsonArray();
		for (int i = (start - 1) * limit; i < Math.min(all.size(), start * limit); i++) {
			data.add(all.get(i));
		}
		JsonObject o = obj("data", data);
		o.addProperty("totalCount", all.size());
		return o;
	}

	static List<JsonObject> sorted(Map<String, JsonObject> items, String key, boolean newestFirst) {
		return sorted(new ArrayList<>(items.values()), key, newestFirst);
	}

	static List<JsonObject> sorted(List<JsonObject> list, final String key, final boolean newestFirst) {
		list.sort(new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return newestFirst ? Long.compare(num(b, key), num(a, key)) : Long.compare(num(a, key), num(b, key));
			}
		});
		return list;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static JsonObject obj(String key, Object value) {
		JsonObject o = new JsonObject();
		if (value instanceof JsonElement) {
			o.add(key, (JsonElement) value);
		} else {
			o.addProperty(key, (String) value);
		}
		return o;
	}

	static JsonObject named(String id, JsonElement name) {
		JsonObject o = obj("_id", id);
		o.addProperty("id", id);
		o.add("name", name);
		return o;
	}

	static void copy(JsonObject from, JsonObject to, String... keys) {
		for (String k : keys) {
			if (from.has(k) && !from.get(k).isJsonNull()) {
				to.add(k, from.get(k));
			}
		}
	}

	static String str(JsonElement o, String key) {
		JsonElement v = o.getAsJsonObject().get(key);
		return v == null || v.isJsonNull() ? null : v.getAsString();
	}

	static long num(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null || v.isJsonNull() ? 0 : v.getAsLong();
	}

	static double dbl(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null || v.isJsonNull() ? 0 : v.getAsDouble();
	}

	static boolean isTrue(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v != null && !v.isJsonNull() && v.getAsBoolean();
	}

	static JsonArray list(JsonObject o, String key) {
		JsonElement v = o.get(key);
		return v == null || !v.isJsonArray() ? new JsonArray() : v.getAsJsonArray();
	}

	static long dayStart(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static long monthStart() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dayStart(System.currentTimeMillis()));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** 10:00 on day date (at most the month's last) of the month months from the current one. */
	static long monthDay(int months, int date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(monthStart());
		c.add(Calendar.MONTH, months);
		c.set(Calendar.DAY_OF_MONTH, Math.min(date, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		c.set(Calendar.HOUR_OF_DAY, 10);
		return c.getTimeInMillis();
	}
}
