// Stands in for the app's card server, the backend that can't be had: it answers the form POSTs of
// NetInterface (code, time, bkey and each caller's fields) with JSON, keeping accounts, doors,
// phone keys and IC cards in memory, per estate (one account = one estate).
// The SMS gateway is a stand-in too: the code is only logged (System.out) and kept for smsCode().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardServer implements HttpHandler {
	private static final String ALL_GATES = "所有大门";

	private final HttpServer mHttp;
	private final Random mRand = new Random();
	private int mNextId = 1;
	private final Map<String, Account> mAccounts = new HashMap<String, Account>(); // by phone
	private final Map<String, Account> mBKeys = new HashMap<String, Account>(); // latest bkey -> account
	private final Map<String, String> mSms = new HashMap<String, String>(); // phone -> last SMS code

	static class Account {
		int id, loginNum;
		String phone, password, estate, address, ssidPre, passPre, bkey, email = "", clientid = "";
		List<Door> doors = new ArrayList<Door>();
		List<Item> items = new ArrayList<Item>(); // phone keys and IC cards, in the order added
	}

	static class Door {
		int lid, type, sort, pending; // type 1 gate, 6 lock; pending = card changes the door has not fetched
		long firstTime;
		String name, ssidSuf, passphrase;
	}

	static class Item {
		int id, lid; // lid 0 = every gate of the estate
		boolean card; // false = phone key
		String number = "", remark, phone, name = "";
	}

	private CardServer(int port) throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mHttp.createContext("/", this);
		mHttp.start();
	}

	public static CardServer start(int port) {
		try {
			return new CardServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return mHttp.getAddress().getPort();
	}

	/** The last SMS code "sent" to this phone, or null. */
	public synchronized String smsCode(String phone) {
		return mSms.get(phone);
	}

	public static void main(String[] args) {
		CardServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18186);
		System.out.println("CardServer listening on http://127.0.0.1:" + s.port() + "/f/business/");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				reply = answer(form(body)).toString();
			}
		} catch (Exception e) {
			reply = "{\"result\":-1,\"error\":\"" + escape("请求数据有误").replace("\\", "\\\\") + "\"}";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private JSONObject answer(Map<String, String> f) throws Exception {
		int code = Integer.parseInt(f.get("code"));
		switch (code) {
		case 181:
		case 185:
			return sendSms(code, f.get("phone"));
		case 186:
			return register(f);
		case 182:
			return login(f.get("phone"), f.get("captcha"));
		}
		Account a = mBKeys.get(f.get("bkey"));
		if (a == null || (f.containsKey("bid") && !f.get("bid").equals(String.valueOf(a.id))))
			return error("登录已失效，请重新登录");
		Door d;
		Item it;
		switch (code) {
		case 211: // door list
		{
			int type = num(f, "type"), offset = num(f, "offset"), limit = num(f, "limit"), n = 0;
			JSONArray rows = new JSONArray();
			for (Door o : a.doors) {
				if (type != 0 && o.type != type)
					continue;
				if (n++ >= offset && rows.length() < limit)
					rows.put(new JSONObject().put("lid", o.lid).put("type", o.type).put("lock_name", o.name)
							.put("ssid_suf", o.ssidSuf).put("first_time", o.firstTime).put("inactive_card", o.pending));
			}
			return ok().put("infos", rows);
		}
		case 241: // add a gate
		case 246: // add a lock
			return addDoor(a, code == 241 ? 1 : 6, f.get("lock_name"), f.get("ssid_suf"));
		case 251: // rename
			if ((d = door(a, f)) == null)
				return error("门禁不存在");
			if (empty(f.get("lock_name")))
				return error("门禁名称不能为空");
			d.name = f.get("lock_name");
			return ok();
		case 261: // configure: the door's full SSID, passphrase, sort and cards
			if ((d = door(a, f)) == null)
				return error("门禁不存在");
			return ok().put("lid", d.lid).put("ssid", a.ssidPre + d.ssidSuf).put("passphrase", d.passphrase)
					.put("sort", d.sort).put("card_text", cardText(a, d));
		case 282: // passphrase and sort
			if ((d = door(a, f)) == null)
				return error("门禁不存在");
			return ok().put("lid", d.lid).put("passphrase", d.passphrase).put("sort", d.sort);
		case 283: // every card number of a door
			if ((d = door(a, f)) == null)
				return error("门禁不存在");
			return ok().put("lid", d.lid).put("card_text", cardText(a, d));
		case 263: // door event (opened / cards fetched): the door is now up to date
			if ((d = door(a, f)) == null)
				return error("门禁不存在");
			d.pending = 0;
			return ok();
		case 313: // keys and cards mixed, paged
		{
			int offset = num(f, "offset"), limit = num(f, "limit");
			JSONArray rows = new JSONArray();
			for (int i = offset; i < a.items.size() && rows.length() < limit; i++) {
				it = a.items.get(i);
				Door o = door(a, it.lid);
				JSONObject r = new JSONObject().put("lid", it.lid).put("b_remark", it.remark).put("phone", it.phone)
						.put("lock_name", it.lid == 0 ? ALL_GATES : (o == null ? "" : o.name));
				if (it.card)
					r.put("card_id", it.id).put("card_number", it.number).put("name", it.name);
				else
					r.put("key_id", it.id);
				rows.put(r);
			}
			return ok().put("infos", rows);
		}
		case 341: // add a phone key
			return addItem(a, f, false);
		case 342: // add an IC card
			return addItem(a, f, true);
		case 351: // a key's / a card's room
		case 352:
			if ((it = item(a, f, code == 352)) == null)
				return error(code == 352 ? "卡片不存在" : "手机钥匙不存在");
			if (empty(f.get("b_remark")))
				return error("房号不能为空");
			it.remark = f.get("b_remark");
			return ok();
		case 371: // delete a key / a card
		case 372:
			if ((it = item(a, f, code == 372)) == null)
				return error(code == 372 ? "卡片不存在" : "手机钥匙不存在");
			a.items.remove(it);
			touch(a, it);
			return ok();
		case 456: // bind an email
		{
			String email = f.get("email");
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return error("邮箱格式不正确");
			a.email = email;
			return ok().put("email", email);
		}
		case 501: // push device id
			if (empty(f.get("clientid")))
				return error("设备号不能为空");
			a.clientid = f.get("clientid");
			return ok();
		}
		return error("未知的请求");
	}

	// 181 (login) / 185 (register): a 6-digit code to a valid mobile number
	private JSONObject sendSms(int code, String phone) throws Exception {
		if (phone == null || !phone.matches("1\\d{10}"))
			return error("手机号码格式不正确");
		if (code == 185 && mAccounts.containsKey(phone))
			return error("该手机号已注册，请直接登录");
		if (code == 181 && !mAccounts.containsKey(phone))
			return error("该手机号尚未注册");
		String sms = String.format("%06d", mRand.nextInt(1000000));
		mSms.put(phone, sms);
		System.out.println("CardServer SMS to " + phone + ": " + sms);
		return ok();
	}

	// 186: captcha is the plain SMS code, which becomes the password
	private JSONObject register(Map<String, String> f) throws Exception {
		String phone = f.get("phone"), captcha = f.get("captcha");
		if (empty(f.get("estate_name")) || empty(f.get("address")))
			return error("请填写小区名称和地址");
		if (phone == null || !phone.matches("1\\d{10}"))
			return error("手机号码格式不正确");
		if (mAccounts.containsKey(phone))
			return error("该手机号已注册，请直接登录");
		if (captcha == null || !captcha.equals(mSms.get(phone)))
			return error("验证码错误");
		Account a = new Account();
		a.id = mNextId++;
		a.phone = phone;
		a.password = captcha;
		a.estate = f.get("estate_name");
		a.address = f.get("address");
		a.ssidPre = hex(5);
		a.passPre = hex(4);
		mAccounts.put(phone, a);
		return loggedIn(a);
	}

	// 182: captcha is the MD5 of the pending SMS code (which then becomes the password) or of the password
	private JSONObject login(String phone, String captcha) throws Exception {
		Account a = phone == null ? null : mAccounts.get(phone);
		if (a == null)
			return error("该手机号尚未注册");
		String sms = mSms.get(phone);
		if (sms != null && md5(sms).equalsIgnoreCase(captcha))
			a.password = sms;
		else if (!md5(a.password).equalsIgnoreCase(captcha))
			return error("验证码错误");
		return loggedIn(a);
	}

	private JSONObject loggedIn(Account a) throws Exception {
		mBKeys.remove(a.bkey);
		a.bkey = hex(32);
		mBKeys.put(a.bkey, a);
		a.loginNum++;
		int keys = 0, cards = 0;
		for (Item it : a.items) {
			if (it.card)
				cards++;
			else
				keys++;
		}
		JSONObject info = new JSONObject().put("eid", a.id).put("loginnum", a.loginNum)
				.put("gate_num", doors(a, 1)).put("door_num", doors(a, 6))
				.put("b_num", 1) // one business account per estate
				.put("key_num", keys).put("card_num", cards)
				.put("business_name", a.estate).put("estate_name", a.estate).put("address", a.address)
				.put("ssid_pre", a.ssidPre).put("pass_pre", a.passPre).put("email", a.email);
		return ok().put("bid", String.valueOf(a.id)).put("bkey", a.bkey).put("info", info);
	}

	private JSONObject addDoor(Account a, int type, String name, String suf) throws Exception {
		if (empty(name))
			return error("门禁名称不能为空");
		// sort goes to the door as two hex digits: 1..255, unique in the estate
		int sort = 1;
		while (sort <= 255 && sortUsed(a, sort))
			sort++;
		if (sort > 255)
			return error("门禁数量已达上限");
		// the whole SSID (prefix + suffix) is sent by sound after one hex length digit: at most 15 chars
		if (empty(suf) || !suf.matches("[0-9a-fA-F]+") || suf.length() > 15 - a.ssidPre.length() || suffixUsed(a, suf))
			suf = hex(5);
		Door d = new Door();
		d.lid = mNextId++;
		d.type = type;
		d.name = name;
		d.ssidSuf = suf;
		d.sort = sort;
		d.passphrase = hex(8); // with the 2 sort digits it fits one hex length digit (<= 13)
		d.firstTime = System.currentTimeMillis() / 1000;
		a.doors.add(d);
		d.pending = cardNumbers(a, d).size();
		return ok().put("lid", d.lid).put("ssid_suf", d.ssidSuf).put("sort", d.sort);
	}

	private JSONObject addItem(Account a, Map<String, String> f, boolean card) throws Exception {
		Item it = new Item();
		it.card = card;
		it.lid = num(f, "lid");
		it.remark = f.get("b_remark");
		it.phone = f.get("phone") == null ? "" : f.get("phone");
		if (it.lid != 0 && door(a, it.lid) == null)
			return error("门禁不存在");
		if (empty(it.remark))
			return error("房号不能为空");
		if (card) {
			try {
				it.number = String.valueOf(Long.parseLong(f.get("card_number")));
			} catch (NumberFormatException e) {
				return error("卡号格式不正确");
			}
			if (f.get("name") != null)
				it.name = f.get("name");
		} else if (empty(it.phone)) {
			return error("手机号码不能为空");
		}
		for (Item o : a.items) {
			if (o.card == card && o.lid == it.lid && (card ? o.number.equals(it.number) : o.phone.equals(it.phone)))
				return error(card ? "该卡片已添加" : "该手机钥匙已添加");
		}
		it.id = mNextId++;
		a.items.add(it);
		touch(a, it);
		return ok().put(card ? "card_id" : "key_id", it.id);
	}

	// an IC card added or removed: the doors it opens must fetch their cards again
	private void touch(Account a, Item it) {
		if (!it.card)
			return;
		for (Door d : a.doors) {
			if (opens(it, d))
				d.pending++;
		}
	}

	private static boolean opens(Item it, Door d) {
		return it.lid == d.lid || (it.lid == 0 && d.type == 1);
	}

	private static Set<String> cardNumbers(Account a, Door d) {
		Set<String> s = new LinkedHashSet<String>();
		for (Item it : a.items) {
			if (it.card && opens(it, d))
				s.add(it.number);
		}
		return s;
	}

	// the door's IC card numbers (decimal), each followed by a comma
	private static String cardText(Account a, Door d) {
		StringBuilder b = new StringBuilder();
		for (String n : cardNumbers(a, d))
			b.append(n).append(',');
		return b.toString();
	}

	private static Door door(Account a, Map<String, String> f) {
		return door(a, num(f, "lid"));
	}

	private static Door door(Account a, int lid) {
		for (Door d : a.doors) {
			if (d.lid == lid)
				return d;
		}
		return null;
	}

	private static Item item(Account a, Map<String, String> f, boolean card) {
		int id = num(f, card ? "card_id" : "key_id");
		for (Item it : a.items) {
			if (it.card == card && it.id == id)
				return it;
		}
		return null;
	}

	private static int doors(Account a, int type) {
		int n = 0;
		for (Door d : a.doors) {
			if (d.type == type)
				n++;
		}
		return n;
	}

	private static boolean sortUsed(Account a, int sort) {
		for (Door d : a.doors) {
			if (d.sort == sort)
				return true;
		}
		return false;
	}

	private static boolean suffixUsed(Account a, String suf) {
		for (Door d : a.doors) {
			if (d.ssidSuf.equalsIgnoreCase(suf))
				return true;
		}
		return false;
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("result", 1);
	}

	private static JSONObject error(String msg) throws Exception {
		return new JSONObject().put("result", -1).put("error", escape(msg));
	}

	// non-ASCII chars as \\uXXXX text inside the value: the app decodes them itself (ComUtils.unicodeToString)
	private static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 128)
				b.append(c);
			else
				b.append(String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static int num(Map<String, String> f, String name) {
		return Integer.parseInt(f.get(name));
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private String hex(int len) {
		StringBuilder b = new StringBuilder();
		while (b.length() < len)
			b.append(Character.forDigit(mRand.nextInt(16), 16));
		return b.toString();
	}

	private static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			b.append(String.format("%02x", x & 0xff));
		return b.toString();
	}
}
