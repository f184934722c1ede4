// Stand-in for the app's whole back end: loads the data file and runs the dispatch, device, HTTP and LAN stand-ins on 127.0.0.1.
package standin;

import java.io.*;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;

/**
 * Holds the state every stand-in reads and changes (lock: the instance). Data file: stubs/standin.properties
 * (system property "standin.data" or the argument of start/main names another).
 */
public final class StandIn {
	static final InetAddress LOOP;
	static {
		try {
			LOOP = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	static final SecureRandom RND = new SecureRandom();
	private static StandIn inst;

	public final Properties cfg = new Properties();
	public final Map<Long, Dev> devices = new TreeMap<>();
	public final Map<String, Account> accounts = new TreeMap<>();
	public int dispatchPort, devicePort, deviceLanPort, httpPort, lanPort, cameraPort;
	Dispatch dispatch;
	DeviceServer device;
	HttpService http;
	LanDevice lan;
	Camera camera;

	public static synchronized StandIn start() {
		return start(System.getProperty("standin.data"));
	}

	/** Starts every stand-in once; later calls return the running instance. */
	public static synchronized StandIn start(String dataFile) {
		if (inst != null)
			return inst;
		StandIn s = new StandIn();
		try {
			s.load(dataFile);
			s.dispatchPort = s.num("port.dispatch", 1180);
			s.devicePort = s.num("port.device", 18000);
			s.deviceLanPort = s.num("port.device_lan", 1181);
			s.httpPort = s.num("port.http", 18080);
			s.lanPort = s.num("port.lan", 8818);
			s.cameraPort = s.num("port.camera", 18001);
			s.camera = new Camera(s);
			s.device = new DeviceServer(s);
			s.dispatch = new Dispatch(s);
			s.http = new HttpService(s);
			s.lan = new LanDevice(s);
		} catch (IOException e) {
			s.close();
			throw new UncheckedIOException(e);
		}
		return inst = s;
	}

	public static synchronized void stop() {
		if (inst != null)
			inst.close();
		inst = null;
	}

	public static synchronized StandIn get() {
		return inst;
	}

	public static void main(String[] a) throws InterruptedException {
		StandIn s = start(a.length > 0 ? a[0] : null);
		System.out.println("dispatch udp " + s.dispatchPort + ", device tcp " + s.devicePort + "/" + s.deviceLanPort
				+ ", http " + s.httpPort + ", lan udp " + s.lanPort + ", camera udp " + s.cameraPort);
		Thread.currentThread().join();
	}

	private void close() {
		for (Closeable c : new Closeable[] { dispatch, device, http, lan, camera })
			try {
				if (c != null)
					c.close();
			} catch (IOException e) {
			}
	}

	// ---- state seen by tests ----

	public synchronized Dev device(long sn) {
		return devices.get(sn);
	}

	public synchronized Account account(String phone) {
		return accounts.get(phone);
	}

	/** The SMS code the HTTP stand-in last issued to phone, or null. */
	public synchronized String smsCode(String phone) {
		return http.codes.containsKey(phone) ? http.codes.get(phone)[0] : null;
	}

	/** Logged-in TCP sessions of sn's family. */
	public synchronized int sessions(long sn) {
		return device.logged(master(devices.get(sn))).size();
	}

	/**
	 * Pushes cmd 146 (newest alarm), 206 (all notices), 209 (notify center list) or 217 (bind applications, to bound phones), handle 0,
	 * header sn = sn, to the logged-in sessions of sn's family; returns how many were reached.
	 */
	public synchronized int push(long sn, int cmd) {
		Dev m = master(devices.get(sn));
		return m == null ? 0 : device.push(m, sn, cmd, device.pushBody(m, cmd));
	}

	/** Cuts the logged-in TCP sessions of sn's family, as a lost network does; returns how many were cut. */
	public synchronized int drop(long sn) {
		List<DeviceServer.Session> l = device.logged(master(devices.get(sn)));
		for (DeviceServer.Session s : l)
			s.close();
		return l.size();
	}

	/** Pushes a raw body as cmd, handle 0, header sn = sn, to the logged-in sessions of sn's family. */
	public synchronized int push(long sn, int cmd, byte[] body) {
		Dev m = master(devices.get(sn));
		return m == null ? 0 : device.push(m, sn, cmd, body);
	}

	/** Video streams of camera sn that the app's hello has started. */
	public synchronized int viewers(long sn) {
		return camera.viewers(devices.get(sn));
	}

	/** Records an alarm (factory id 7 help/siren, 200 visitor) of sensor local_id on sn's gateway and pushes it as 146 with sn. */
	public synchronized Alarm alarm(long sn, int factoryId, int localId, String name, String msg) {
		Dev m = master(devices.get(sn));
		Alarm a = new Alarm();
		a.uuid = m.alarms.size() + 1;
		a.created = a.time = now();
		a.factory = factoryId;
		a.localId = localId;
		a.name = name;
		a.msg = msg;
		m.alarms.add(a);
		push(sn, 146);
		return a;
	}

	/** Records a notice (type 0 urgent, 1 notice, 2 advert; html with title and body) and pushes it as 206. */
	public synchronized Notice notice(long sn, int type, String html) {
		Dev m = master(devices.get(sn));
		Notice n = new Notice();
		n.id = m.notices.size() + 1;
		n.type = type;
		n.time = now();
		n.html = html;
		m.notices.add(n);
		device.push(m, sn, 206, device.notices(Collections.singletonList(n)));
		return n;
	}

	/** A remote key pressed during learning: answers every pending learn (CmdRemoteCode 0/7) of sn's family. */
	public synchronized int learn(long sn, int codeType, byte[] code) {
		return device.learn(master(devices.get(sn)), codeType, code);
	}

	/** Sessions of sn's family with a learn (CmdRemoteCode 0/7) still pending. */
	public synchronized int learning(long sn) {
		return device.learning(master(devices.get(sn)));
	}

	// ---- data ----

	public static final class Dev {
		public final long sn;
		public long master, otherMaster;
		public byte[] md5 = md5("123456");
		public String name = "", nick = "", email = "", vendor = "0", version = "1.0.0", serviceDate = "2099-12-31";
		public String gnet = "green-net\nlast-modify 0\nno enable\n", qrcode = "", lanConfig = "", irName = "", alarmMsg = "";
		public int type = 5, subtype = 1, dfflags = 4, status = 2, serviceType = 1, plug, itv, remain, oneKey, recSwitch;
		public int lan = -1, lastScene, clockOffset, bindErr, quality;
		public long started = System.currentTimeMillis();
		public boolean allowNew;
		public byte[] sonix = new byte[12], picture;
		/**
		 * Camera: video mode (Camera), frames a second and size, pan and tilt steps and the direction it last moved
		 * in, mirrored image, link losing fragments, client id holding the talk channel, what it heard (16-bit PCM),
		 * video links opened.
		 */
		public int encrypt, fps = 5, width = 160, height = 120, pan, tilt, talker, opened;
		public int[] roll = new int[2];
		public boolean flipped, loss;
		public final ByteArrayOutputStream heard = new ByteArrayOutputStream();
		public final List<Module> modules = new ArrayList<>();
		public final TreeMap<Integer, Remote> remotes = new TreeMap<>();
		public final TreeMap<Integer, Area> areas = new TreeMap<>();
		public final TreeMap<Integer, Scene> scenes = new TreeMap<>();
		public final TreeMap<Integer, byte[]> members = new TreeMap<>(), plugTimers = new TreeMap<>(), recTimers = new TreeMap<>();
		public final List<byte[]> links = new ArrayList<>(), measures = new ArrayList<>();
		public final List<Phone> phones = new ArrayList<>(), applies = new ArrayList<>();
		public final Map<String, Phone> handled = new HashMap<>();
		public final List<Alarm> alarms = new ArrayList<>();
		public final List<Notice> notices = new ArrayList<>();
		public final TreeMap<Long, Shared> shared = new TreeMap<>();
		public final List<String> alarmPhones = new ArrayList<>();
		public final Set<Long> tried = new TreeSet<>();

		Dev(long sn) {
			this.sn = sn;
		}

		public Module module(int id) {
			for (Module m : modules)
				if (m.id == id)
					return m;
			return null;
		}

		/** Area id held by module 286 (0 = none). */
		public int area() {
			Module m = module(286);
			return m == null ? 0 : m.flag;
		}

		public Phone phone(String uuid) {
			for (Phone p : phones)
				if (p.uuid.equals(uuid))
					return p;
			return null;
		}
	}

	public static final class Module {
		public int id, flag;
		public String name = "";
	}

	public static final class Remote {
		public int localId, devType, areaId, ability, irId, factoryId, stamp, irAddr, alarmFlag, pulse = 1;
		/** The key the gateway last sent for this appliance (CmdRemoteCtrl). */
		public int lastKey;
		public long bindSn;
		public String name = "", model = "";
		public boolean soundSwitch;
		public int[] soundIds = new int[0];
		public String[] alarmPhones = new String[0];
		public final TreeMap<Integer, Integer> states = new TreeMap<>();
		public final TreeMap<Integer, Key> keys = new TreeMap<>();
		/** Key ids the remote was told to send (CmdRemoteCtrl, or a code tried while learning), oldest first. */
		public final List<Integer> sent = new ArrayList<>();
	}

	public static final class Key {
		public int id, codeType;
		public boolean valid;
		public String name = "";
		public byte[] code;
	}

	public static final class Area {
		public int id, image, created;
		public String name = "";
	}

	public static final class Scene {
		public int id, image, created, items;
		public String name = "";
		public byte[] body = new byte[0];
		public final TreeMap<Integer, byte[]> timers = new TreeMap<>();
	}

	public static final class Phone {
		public String phone = "", model = "", name = "", uuid = "", msg = "", time = "";
	}

	public static final class Alarm {
		public int uuid, created, time, last, type, factory, localId, video;
		public String name = "", msg = "";
	}

	public static final class Notice {
		public int id, type, time;
		public String html = "";
	}

	public static final class Shared {
		public long sn;
		public int count, type, province, town, category;
		public String name = "", desc = "";
	}

	public static final class Account {
		public final String phone;
		public byte[] md5;
		public String key;
		/** Bound devices: serial to the hex MD5 of the device password given at binding, kept in lower case as MoreActivity reads it. */
		public final Map<Long, String> devices = new LinkedHashMap<>();
		/** Reports of PostDeviceInfo by serial: sn, master_name, moduleid, flag, vendorid. */
		public final Map<Long, String[]> infos = new LinkedHashMap<>();

		Account(String phone) {
			this.phone = phone;
		}
	}

	Dev master(Dev d) {
		Dev m = d == null || d.master == 0 ? null : devices.get(d.master);
		return m == null ? d : m;
	}

	Dev dev(String sn) {
		return devices.computeIfAbsent(Long.parseLong(sn.trim()), Dev::new);
	}

	/** A 12-digit serial, or a nickname. */
	Dev lookup(String user) {
		user = user.trim();
		if (user.matches("\\d{1,18}") && devices.containsKey(Long.parseLong(user)))
			return devices.get(Long.parseLong(user));
		for (Dev d : devices.values())
			if (!d.nick.isEmpty() && d.nick.equals(user))
				return d;
		return null;
	}

	String str(String k, String def) {
		return cfg.getProperty(k, def).trim();
	}

	int num(String k, int def) {
		return Integer.parseInt(str(k, "" + def));
	}

	private void load(String file) throws IOException {
		Path p = null;
		for (String f : new String[] { file, "stubs/standin.properties", "standin.properties" })
			if (f != null && Files.exists(Paths.get(f))) {
				p = Paths.get(f);
				break;
			}
		if (p != null)
			try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
				cfg.load(r);
			}
		for (String k : new TreeSet<>(cfg.stringPropertyNames())) {
			String[] a = k.split("\\.", 3), v = str(k, "").split(",", -1);
			String t = a[0];
			if (t.equals("dev") && a.length == 3)
				setDev(dev(a[1]), a[2], str(k, ""));
			else if (t.equals("account")) {
				Account ac = new Account(a[1]);
				ac.md5 = md5(v[0]);
				for (int i = 1; i < v.length; i++)
					ac.devices.put(Long.parseLong(v[i].trim()), null);
				accounts.put(a[1], ac);
			} else if (t.equals("remote")) {
				Remote r = new Remote();
				r.localId = Integer.parseInt(a[2]);
				r.devType = Integer.parseInt(v[0].trim());
				r.areaId = Integer.parseInt(v[1].trim());
				r.name = v[2];
				for (int i = 3; i < v.length; i++) {
					String[] kv = v[i].split(":", 2);
					Key y = new Key();
					y.id = Integer.parseInt(kv[0].trim());
					y.name = kv.length > 1 ? kv[1] : "";
					r.keys.put(y.id, y);
				}
				dev(a[1]).remotes.put(r.localId, r);
			} else if (t.equals("area") || t.equals("scene")) {
				int id = Integer.parseInt(a[2]), img = Integer.parseInt(v[0].trim());
				if (t.equals("area")) {
					Area x = new Area();
					x.id = id;
					x.image = img;
					x.name = v[1];
					dev(a[1]).areas.put(id, x);
				} else {
					Scene x = new Scene();
					x.id = id;
					x.image = img;
					x.name = v[1];
					dev(a[1]).scenes.put(id, x);
				}
			} else if (t.equals("share")) {
				Shared x = new Shared();
				Dev d = dev(a[1]);
				x.sn = d.sn;
				x.type = d.subtype;
				x.province = Integer.parseInt(v[0].trim());
				x.town = Integer.parseInt(v[1].trim());
				x.category = Integer.parseInt(v[2].trim());
				x.name = v.length > 3 ? v[3] : d.name;
				x.desc = v.length > 4 ? v[4] : "";
				master(d).shared.put(x.sn, x);
			} else if (t.equals("phone")) {
				Phone ph = new Phone();
				ph.uuid = a[2];
				ph.phone = v[0];
				ph.model = v.length > 1 ? v[1] : "";
				ph.name = v.length > 2 ? v[2] : "";
				dev(a[1]).phones.add(ph);
			}
		}
		for (Account ac : accounts.values())
			for (Long sn : ac.devices.keySet())
				if (devices.containsKey(sn))
					ac.devices.put(sn, hex(devices.get(sn).md5).toLowerCase());
	}

	private void setDev(Dev d, String f, String v) {
		switch (f) {
		case "password": d.md5 = md5(v); break;
		case "name": d.name = v; break;
		case "nickname": d.nick = v; break;
		case "email": d.email = v; break;
		case "master": d.master = Long.parseLong(v); break;
		case "type": d.type = Integer.parseInt(v); break;
		case "subtype": d.subtype = Integer.parseInt(v); break;
		case "dfflags": d.dfflags = Integer.parseInt(v); break;
		case "status": d.status = Integer.parseInt(v); break;
		case "vendor": d.vendor = v; break;
		case "version": d.version = v; break;
		case "lan": d.lan = Integer.parseInt(v); break;
		case "encrypt": d.encrypt = Integer.parseInt(v); break;
		case "picture":
			try {
				d.picture = Files.readAllBytes(Paths.get(v));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			break;
		case "modules":
			for (String m : v.split(",")) {
				String[] x = m.split(":", 3);
				Module mo = new Module();
				mo.id = Integer.parseInt(x[0].trim());
				mo.flag = x.length > 1 ? Integer.parseInt(x[1].trim()) : 0;
				mo.name = x.length > 2 ? x[2] : "";
				d.modules.add(mo);
			}
			break;
		default: throw new IllegalArgumentException("dev." + d.sn + "." + f);
		}
	}

	// ---- helpers ----

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	static byte[] utf(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] md5(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] p : parts)
				md.update(p);
			return md.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] md5(String s) {
		return md5(utf(s));
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	static byte[] unhex(String h) {
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RND.nextBytes(b);
		return b;
	}

	static int ip(InetAddress a) {
		byte[] b = a.getAddress();
		return b.length != 4 ? 0 : (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
	}

	/** n bytes, text up to the first 0. */
	static String z(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		int i = 0;
		while (i < n && b[i] != 0)
			i++;
		return new String(b, 0, i, StandardCharsets.UTF_8);
	}

	static byte[] read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Big-endian byte builder. */
	static final class W {
		private final ByteArrayOutputStream o = new ByteArrayOutputStream();

		W b(int v) {
			o.write(v);
			return this;
		}

		W s(int v) {
			return b(v >> 8).b(v);
		}

		W i(int v) {
			return s(v >> 16).s(v);
		}

		W l(long v) {
			return i((int) (v >> 32)).i((int) v);
		}

		W raw(byte[] v) {
			o.write(v, 0, v.length);
			return this;
		}

		/** Text in an n-byte field, zero-padded, at most n-1 bytes. */
		W z(String v, int n) {
			byte[] b = utf(v);
			return raw(Arrays.copyOf(b, Math.min(b.length, n - 1))).raw(new byte[n - Math.min(b.length, n - 1)]);
		}

		int size() {
			return o.size();
		}

		byte[] bytes() {
			return o.toByteArray();
		}
	}
}
