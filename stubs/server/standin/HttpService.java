// Stand-in for the cloud HTTP service behind the cgi-bin URLs (net/http/*, protocol.md §10); reached directly or as the JVM's HTTP proxy.
package standin;

import static standin.StandIn.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

/**
 * Dispatches by path (any host, origin- or absolute-form request line). Replies are JSON with "result" (0 ok;
 * 2 unknown user / wrong code / already registered / key expired, 3 wrong password / code expired / not registered,
 * 4 too frequent, 5 unknown device) and "errordesc".
 */
final class HttpService implements Closeable {
	private final StandIn si;
	private final HttpServer srv;
	/** Phone to {code, issue time s}. */
	final Map<String, String[]> codes = new HashMap<>();

	HttpService(StandIn si) throws IOException {
		this.si = si;
		srv = HttpServer.create(new InetSocketAddress(LOOP, si.httpPort), 0);
		srv.createContext("/", this::handle);
		srv.start();
		si.httpPort = srv.getAddress().getPort();
	}

	public void close() {
		srv.stop(0);
	}

	private void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<>();
		form(x.getRequestURI().getRawQuery(), q);
		form(new String(x.getRequestBody().readAllBytes(), "UTF-8"), q);
		String out, apk;
		synchronized (si) {
			out = answer(x.getRequestURI().getPath(), q);
			apk = x.getRequestURI().getPath().equals("/download/ehome_" + si.str("latest.version", "1.0") + ".apk")
					? si.str("latest.apk", "") : "";
		}
		if (!apk.isEmpty()) {
			// The newest app package (UpdateService), from the file the data names.
			byte[] b = Files.readAllBytes(Paths.get(apk));
			x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
			return;
		}
		if (x.getRequestURI().getPath().equals("/cgi-bin/logo")) {
			// The vendor logo (vendor.company_log_url): a small PNG.
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			// The logo is always a blank 32 by 32 image, not any vendor's actual picture.
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", o);
			x.getResponseHeaders().set("Content-Type", "image/png");
			x.sendResponseHeaders(200, o.size());
			x.getResponseBody().write(o.toByteArray());
			x.close();
			return;
		}
		byte[] b = utf(out == null ? "not found" : out);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(out == null ? 404 : 200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private static void form(String s, Map<String, String> q) throws UnsupportedEncodingException {
		if (s != null && !s.isEmpty())
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
	}

	private String answer(String path, Map<String, String> q) {
		String phone = q.getOrDefault("phone", "");
		Account a = null;
		for (Account y : si.accounts.values())
			if (y.key != null && y.key.equals(q.get("key")))
				a = y;
		switch (path) {
		case "/cgi-bin/login": {
			Account y = si.accounts.get(phone);
			if (y == null)
				return err(2, "unknown user");
			if (!hex(y.md5).equalsIgnoreCase(q.getOrDefault("password", "")))
				return err(3, "wrong password");
			y.key = hex(random(16));
			return obj("result", 0, "key", y.key);
		}
		case "/cgi-bin/idcode": {
			boolean reg = yes(q.get("isRegister"));
			String[] c = codes.get(phone);
			if (reg == si.accounts.containsKey(phone))
				return err(reg ? 2 : 3, reg ? "already registered" : "not registered");
			if (c != null && now() - Integer.parseInt(c[1]) < si.num("sms.interval", 30))
				return err(4, "too frequent");
			// The code is only stored in codes and never delivered by SMS, so a test has to read
			// it from that map.
			codes.put(phone, new String[] { String.format("%06d", RND.nextInt(1000000)), "" + now() });
			return obj("result", 0);
		}
		case "/cgi-bin/register": {
			String[] c = codes.get(phone);
			if (c == null || !c[0].equals(q.get("random")))
				return err(2, "wrong code");
			if (now() - Integer.parseInt(c[1]) > si.num("sms.ttl", 600))
				return err(3, "code expired");
			codes.remove(phone);
			si.accounts.computeIfAbsent(phone, Account::new).md5 = unhex(q.getOrDefault("password", ""));
			return obj("result", 0);
		}
		case "/cgi-bin/vendor": {
			List<Object> kv = new ArrayList<>(Arrays.asList("result", 0));
			for (String k : new TreeSet<>(si.cfg.stringPropertyNames()))
				if (k.startsWith("vendor.") && !k.equals("vendor.url"))
					Collections.addAll(kv, k.substring(7), si.str(k, ""));
			return obj(kv.toArray());
		}
		case "/cgi-bin/province":
		case "/cgi-bin/town":
		case "/cgi-bin/category": {
			boolean town = path.endsWith("town"), prov = path.endsWith("province");
			if (town && si.str("province." + q.get("pid"), "").isEmpty())
				return err(2, "unknown province");
			String pre = prov ? "province." : town ? "town." + q.get("pid") + "." : "category." + q.getOrDefault("scid", "0") + ".";
			List<String> l = new ArrayList<>();
			for (String k : new TreeSet<>(si.cfg.stringPropertyNames()))
				if (k.startsWith(pre) && k.indexOf('.', pre.length()) < 0) {
					int id = Integer.parseInt(k.substring(pre.length()));
					l.add(obj("id", id, prov ? "province" : town ? "town" : "category", si.str(k, ""), "onlines",
							shared(prov ? id : -1, town ? id : -1, !prov && !town ? id : -1, null).size()));
				}
			String list = "[" + String.join(",", l) + "]";
			if (town)
				return obj("result", 0, "pid", Integer.parseInt(q.get("pid")), "province", si.str("province." + q.get("pid"), ""),
						"townlist", list);
			return obj("result", 0, prov ? "pvclist" : "catlist", list);
		}
		case "/cgi-bin/shardev": {
			List<String> l = new ArrayList<>(), sns = Arrays.asList(q.getOrDefault("sn", "").split(","));
			for (Object[] e : shared(num(q.get("pid")), num(q.get("tid")), num(q.get("cid")), q.containsKey("sn") ? sns : null)) {
				Shared x = (Shared) e[1];
				Dev m = (Dev) e[0];
				l.add(obj("sn", x.sn, "devtype", "" + x.type, "mastersn", m.sn, "name", x.name, "desc", x.desc, "password",
						hex(m.md5), "sharedcnt", x.count, "category", name(x.category), "province",
						si.str("province." + x.province, ""), "town", si.str("town." + x.province + "." + x.town, "")));
			}
			byte[] plain = utf(obj("result", 0, "shardev", "[" + String.join(",", l) + "]"));
			plain = Arrays.copyOf(plain, (plain.length + 15) / 16 * 16);
			for (int i = plain.length - 1; i >= 0 && plain[i] == 0; i--)
				plain[i] = ' ';
			try {
				return hex(DeviceServer.aes(md5(unhex(q.getOrDefault("id", ""))), plain));
			} catch (IOException e) {
				return null;
			}
		}
		case "/cgi-bin/ircode":
			return ircode(q.get("class_id"), q.get("brand_id"));
		}
		if (a == null)
			return path.matches("/cgi-bin/(chgpwd|binddev|userdev|devinfo)") ? err(2, "key expired") : null;
		switch (path) {
		case "/cgi-bin/chgpwd":
			a.md5 = unhex(q.getOrDefault("password", ""));
			return obj("result", 0);
		case "/cgi-bin/binddev": {
			long sn = Long.parseLong(q.getOrDefault("sn", "0"));
			if (!yes(q.get("bind")))
				a.devices.remove(sn);
			else if (!si.devices.containsKey(sn))
				return err(5, "unknown device");
			else
				a.devices.put(sn, q.getOrDefault("password", "").toLowerCase());
			return obj("result", 0);
		}
		case "/cgi-bin/userdev": {
			List<String> l = new ArrayList<>();
			for (Map.Entry<Long, String> e : a.devices.entrySet()) {
				Dev d = si.devices.get(e.getKey());
				if (d != null)
					l.add(obj("sn", d.sn, "devtype", "" + d.subtype, "mastersn", d.master != 0 ? d.master : d.sn, "online",
							d.status == 2 ? "1" : "0", "pwd", e.getValue() != null ? e.getValue() : hex(d.md5).toLowerCase()));
			}
			return obj("result", 0, "devlist", "[" + String.join(",", l) + "]");
		}
		case "/cgi-bin/devinfo": {
			if (q.containsKey("sn"))
				a.infos.put(Long.parseLong(q.get("sn")), new String[] { q.get("sn"), q.getOrDefault("master_name", ""),
						q.getOrDefault("master_moduleid", "0"), q.getOrDefault("master_flag", "0"), q.getOrDefault("vendorid", "") });
			List<String> l = new ArrayList<>();
			for (Long sn : a.devices.keySet()) {
				Dev d = si.devices.get(sn);
				String[] v = a.infos.getOrDefault(sn, d == null ? null
						: new String[] { String.format("%012d", sn), d.name, "0", "0", d.vendor });
				if (v != null)
					l.add(obj("sn", v[0], "master_name", v[1], "moduleid", v[2], "flag", v[3], "vendorid", v[4]));
			}
			return obj("result", 0, "devinfo", "[" + String.join(",", l) + "]");
		}
		}
		return null;
	}

	/** {master, Shared} of online shared devices matching the ids (-1 or 0 = any) and serials (null = any). */
	private List<Object[]> shared(int prov, int town, int cat, List<String> sns) {
		List<Object[]> l = new ArrayList<>();
		for (Dev m : si.devices.values())
			for (Shared x : m.shared.values()) {
				Dev d = si.devices.get(x.sn);
				if ((d == null || d.status == 2) && (prov <= 0 || x.province == prov) && (town <= 0 || x.town == town)
						&& (cat <= 0 || x.category == cat) && (sns == null || sns.contains(String.format("%012d", x.sn))))
					l.add(new Object[] { m, x });
			}
		return l;
	}

	/** Brand list (no class_id), or the models of class_id/brand_id; data keys ircode.CLASS[.BRAND[.CODE]]. */
	private String ircode(String cls, String brand) {
		List<String> out = new ArrayList<>();
		for (String k : new TreeSet<>(si.cfg.stringPropertyNames())) {
			String[] p = k.split("\\."), v = si.str(k, "").split(",", 2);
			if (!p[0].equals("ircode") || p.length != 2 || cls != null && !p[1].equals(cls))
				continue;
			List<String> brands = new ArrayList<>();
			for (String b : new TreeSet<>(si.cfg.stringPropertyNames())) {
				String[] pb = b.split("\\."), vb = si.str(b, "").split(",", 2);
				if (pb.length != 3 || !b.startsWith(k + ".") || brand != null && !pb[2].equals(brand))
					continue;
				List<String> models = new ArrayList<>();
				for (String c : new TreeSet<>(si.cfg.stringPropertyNames()))
					if (c.startsWith(b + ".") && c.split("\\.").length == 4)
						models.add(obj("name", si.str(c, ""), "code", Integer.parseInt(c.split("\\.")[3])));
				brands.add(cls == null ? obj("id", Integer.parseInt(pb[2]), "cn", vb[0], "en", vb.length > 1 ? vb[1] : vb[0])
						: obj("model", "[" + String.join(",", models) + "]"));
			}
			String bl = "[" + String.join(",", brands) + "]";
			out.add(cls == null ? obj("class_id", Integer.parseInt(p[1]), "cn", v[0], "en", v.length > 1 ? v[1] : v[0], "brand_list", bl)
					: obj("brand_list", bl));
		}
		return "[" + String.join(",", out) + "]";
	}

	private String name(int category) {
		for (String k : si.cfg.stringPropertyNames())
			if (k.startsWith("category.") && k.endsWith("." + category))
				return si.str(k, "");
		return "";
	}

	private static int num(String s) {
		return s == null || s.isEmpty() ? -1 : Integer.parseInt(s);
	}

	private static boolean yes(String s) {
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static String err(int result, String desc) {
		return obj("result", result, "errordesc", desc);
	}

	/** JSON object of name/value pairs; strings are quoted, other values written as they are. */
	static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i > 0 ? "," : "").append(quote("" + kv[i])).append(':');
			b.append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : kv[i + 1]);
		}
		return b.append('}').toString();
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
		return b.append('"').toString();
	}
}
