// Stand-in for the device server: the TCP service the dispatch reply names (net/packet/*, net/TcpSendQueue.java, protocol.md §2-§7).
package standin;

import static standin.StandIn.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * One thread per connection. Replies carry the request's handle, role 5, and the request's V2 flag and sn. Errors:
 * 2 unknown device or object, 3 wrong password (or not logged in), 16 busy (a camera's talk channel), 22 malformed
 * request, 42 (in 142) unsupported.
 */
final class DeviceServer implements Closeable {
	static final int NOT_FOUND = 2, BAD_PASSWORD = 3, BUSY = 16, BAD_PARAM = 22, UNSUPPORTED = 42;
	private final StandIn si;
	private final List<ServerSocket> servers = new ArrayList<>();
	private final List<Session> sessions = new ArrayList<>();
	private final Set<String> usedCards = new HashSet<>();

	DeviceServer(StandIn si) throws IOException {
		this.si = si;
		int[] ports = { si.devicePort, si.deviceLanPort };
		try {
			for (int i = 0; i < 2; i++)
				if (ports[i] >= 0) {
					ServerSocket ss = new ServerSocket(ports[i], 50, LOOP);
					servers.add(ss);
					if (i == 0)
						si.devicePort = ss.getLocalPort();
					daemon(() -> accept(ss));
				}
		} catch (IOException e) {
			// the port bound first is freed when the second can't be had
			close();
			throw e;
		}
	}

	private void accept(ServerSocket ss) {
		while (!ss.isClosed())
			try {
				Session s = new Session(ss.accept());
				synchronized (si) {
					sessions.add(s);
				}
				daemon(s);
			} catch (IOException e) {
			}
	}

	public void close() throws IOException {
		for (ServerSocket ss : servers)
			ss.close();
		synchronized (si) {
			for (Session s : new ArrayList<>(sessions))
				s.close();
		}
	}

	final class Session implements Runnable {
		final Socket sock;
		final OutputStream out;
		Dev dev;
		boolean authed;
		byte[] random, learned;
		String uuid = "", applyUuid;
		int[] learn;
		long learnSn;
		int learnedType, applyHandle;

		Session(Socket s) throws IOException {
			sock = s;
			out = s.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
				while (true) {
					int ver = in.readByte(), flag = 0;
					in.readByte();
					int cmd = in.readUnsignedShort(), len = in.readInt(), handle = in.readInt();
					long sn = 0;
					if (ver == 2) {
						flag = in.readInt();
						sn = in.readLong();
					}
					if (ver != 1 && ver != 2 || len < 0 || len > 1570000)
						break;
					byte[] body = read(in, cmd == 135 && len >= 16 ? 16 : len);
					// CmdRemoteCode action 10 declares code_len bytes but writes one
					if (cmd == 135 && len >= 16)
						body = new W().raw(body).raw(read(in, body[4] == 10 && (body[14] | body[15]) != 0 ? 1 : len - 16)).bytes();
					Req r = new Req(this, cmd, handle, ver, flag, sn, body);
					synchronized (si) {
						try {
							handle(r);
						} catch (EOFException | RuntimeException e) {
							r.failEx(BAD_PARAM);
						}
					}
				}
			} catch (IOException e) {
			} finally {
				close();
			}
		}

		void send(int cmd, int handle, int ver, int flag, long sn, byte[] body) {
			W h = new W().b(ver).b(5).s(cmd).i(body.length).i(handle);
			if (ver == 2)
				h.i(flag).l(sn);
			try {
				synchronized (out) {
					out.write(h.raw(body).bytes());
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				sock.close();
			} catch (IOException e) {
			}
			synchronized (si) {
				sessions.remove(this);
			}
		}
	}

	static final class Req {
		final Session s;
		final int cmd, handle, ver, flag, len;
		final long sn;
		final byte[] body;
		final DataInputStream in;

		Req(Session s, int cmd, int handle, int ver, int flag, long sn, byte[] body) {
			this.s = s;
			this.cmd = cmd;
			this.handle = handle;
			this.ver = ver;
			this.flag = flag;
			this.sn = sn;
			this.body = body;
			len = body.length;
			in = new DataInputStream(new ByteArrayInputStream(body));
		}

		void reply(int rc, W w) {
			s.send(rc, handle, ver, flag, sn, w == null ? new byte[0] : w.bytes());
		}

		void fail(int err) {
			reply(1, new W().i(err));
		}

		void failEx(int err) {
			reply(142, new W().i(cmd).i(err));
		}

		int u8() throws IOException {
			return in.readUnsignedByte();
		}

		int u16() throws IOException {
			return in.readUnsignedShort();
		}
	}

	List<Session> logged(Dev m) {
		List<Session> l = new ArrayList<>();
		for (Session s : sessions)
			if (s.authed && si.master(s.dev) == m)
				l.add(s);
		return l;
	}

	/** To the logged-in sessions of m's family (bind applications 217 to its bound phones only), handle 0, V2 with sn (the center for 206). */
	int push(Dev m, long sn, int cmd, byte[] body) {
		int n = 0;
		for (Session s : logged(m))
			if (cmd != 217 || m.phone(s.uuid) != null) {
				s.send(cmd, 0, 2, 0, cmd == 206 ? center() : sn, body);
				n++;
			}
		return n;
	}

	byte[] pushBody(Dev m, int cmd) {
		switch (cmd) {
		case 146: return alarms(0, m.alarms.subList(Math.max(0, m.alarms.size() - 1), m.alarms.size())).bytes();
		case 206: return notices(m.notices);
		case 209: return new W().b(1).b(16).s(0).l(center()).i(ip(LOOP)).s(si.devicePort).s(0).bytes();
		case 217: return phones(m.applies, 0).bytes();
		default: throw new IllegalArgumentException("push " + cmd);
		}
	}

	int learning(Dev m) {
		int n = 0;
		for (Session s : logged(m))
			if (s.learn != null)
				n++;
		return n;
	}

	int learn(Dev m, int codeType, byte[] code) {
		int n = 0;
		for (Session s : logged(m))
			if (s.learn != null) {
				int[] l = s.learn;
				s.learn = null;
				s.learned = code;
				s.learnedType = codeType;
				s.send(135, l[0], 2, l[4], s.learnSn,
						new W().i(0).b(l[1] == 0 ? 5 : 7).b(0).s(l[2]).i(l[3]).s(codeType).s(code.length).raw(code).bytes());
				n++;
			}
		return n;
	}

	private long center() {
		return Long.parseLong(si.str("center.sn", "1"));
	}

	private List<Dev> family(Dev m) {
		List<Dev> l = new ArrayList<>();
		for (Dev x : si.devices.values())
			if (x == m || x.master == m.sn)
				l.add(x);
		return l;
	}

	private Dev fam(long sn, Dev m) {
		Dev x = si.devices.get(sn);
		return x != null && si.master(x) == m ? x : null;
	}

	private static int free(Set<Integer> used, int from) {
		while (used.contains(from))
			from++;
		return from;
	}

	private static W zs(String s) {
		return new W().raw(utf(s)).b(0);
	}

	private void handle(Req r) throws IOException {
		Session s = r.s;
		DataInputStream in = r.in;
		W w = new W();
		if (r.cmd == 2) {
			r.reply(3, null);
			return;
		}
		if (r.cmd == 11) {
			s.random = random(32);
			r.reply(12, w.raw(s.random).i(ip(s.sock.getInetAddress())));
			return;
		}
		if (r.cmd == 13) {
			auth(r);
			return;
		}
		if (!s.authed && r.cmd != 215) {
			r.fail(BAD_PASSWORD);
			return;
		}
		Dev d = r.cmd == 215 && r.len >= 8 ? si.devices.get(ByteBuffer.wrap(r.body).getLong()) : r.sn != 0 ? si.devices.get(r.sn) : s.dev;
		if (d == null || s.authed && si.master(d) != si.master(s.dev)) {
			r.fail(NOT_FOUND);
			return;
		}
		Dev m = si.master(d);
		switch (r.cmd) {
		case 148:
			in.readInt();
			d.clockOffset = in.readInt() - now();
			r.reply(148, null);
			return;
		case 34: {
			Dev x = fam(in.readLong(), m);
			if (x == null)
				break;
			byte[] n = utf(x.nick), e = utf(x.email);
			r.reply(35, w.l(x.sn).b(n.length).b(e.length).raw(n).raw(e));
			return;
		}
		case 36: {
			Dev x = fam(in.readLong(), m);
			int a = r.u8(), b = r.u8();
			String nick = new String(read(in, a), "UTF-8"), mail = new String(read(in, b), "UTF-8");
			Dev y = si.lookup(nick);
			if (x == null)
				break;
			if (y != null && y != x) {
				r.fail(BAD_PARAM);
				return;
			}
			x.nick = nick;
			x.email = mail;
			r.reply(0, null);
			return;
		}
		case 114: {
			Dev x = fam(in.readLong(), m);
			if (x == null)
				break;
			x.md5 = read(in, 16);
			r.reply(0, null);
			return;
		}
		case 45: {
			Dev x = fam(in.readLong(), m);
			if (x == null)
				break;
			r.reply(46, w.l(x.sn).b(x.serviceType).z(x.serviceDate, 20));
			return;
		}
		case 93: {
			Dev x = fam(in.readLong(), m);
			String card = new String(read(in, r.len - 8), "UTF-8").trim(), days = si.cfg.getProperty("card." + card);
			if (x == null)
				break;
			int st = 1;
			if (days != null && usedCards.add(card)) {
				LocalDate t = LocalDate.parse(x.serviceDate);
				x.serviceDate = (t.isBefore(LocalDate.now()) ? LocalDate.now() : t).plusDays(Integer.parseInt(days.trim())).toString();
				st = 0;
			}
			r.reply(94, w.b(st).z(x.serviceDate, 20));
			return;
		}
		case 22: {
			Dev x = fam(in.readLong(), m);
			if (x == null)
				break;
			r.reply(23, w.l(x.sn).s(16).i(minutes(x)).i(0).b(1).b(1).b(1).b(0).s(x.remain).s(16));
			return;
		}
		case 39: {
			long sn = in.readLong();
			in.readInt();
			int kind = r.u8(), op = r.u8();
			String t = new String(read(in, r.u16()), "UTF-8");
			if (kind == 3) {
				String[] p = t.trim().split("[ ,]+");
				d.remain = p.length > 1 ? Integer.parseInt(p[1]) : 0;
			} else if (op == 1) {
				byte[] g = utf(d.gnet);
				r.reply(39, w.l(sn).i(0).b(kind).b(op).s(g.length).raw(g));
				return;
			} else
				d.gnet = t;
			r.reply(0, null);
			return;
		}
		case 73:
			for (int i = r.len / 2; i > 0; i--) {
				int t = r.u16();
				W v = misc(d, t);
				w.s(t).s(v.size()).raw(v.bytes());
			}
			r.reply(74, w);
			return;
		case 112: {
			long sn = in.readLong();
			byte[] p = read(in, 16);
			Dev x = si.devices.get(sn);
			if (x == null || x == m)
				break;
			m.tried.add(sn);
			if (Arrays.equals(p, new byte[16])) {
				if (x.master == m.sn)
					x.master = 0;
			} else if (!Arrays.equals(p, x.md5))
				x.bindErr = 1;
			else if (x.master != 0 && x.master != m.sn) {
				x.bindErr = 2;
				x.otherMaster = x.master;
			} else {
				x.master = m.sn;
				x.bindErr = 0;
				// a device bound with its password is bound and online
				if (x.status < 2)
					x.status = 2;
			}
			r.reply(0, null);
			return;
		}
		case 186: {
			in.readInt();
			long sn = in.readLong();
			W l = new W();
			int n = 0;
			for (Dev x : si.devices.values())
				if (x != m && (x.master == m.sn || m.tried.contains(x.sn)) && (sn == m.sn || x.sn == sn)) {
					boolean mine = x.master == m.sn;
					l.l(x.sn).i(x.status == 2 ? ip(LOOP) : 0).raw(new byte[6]).b(x.subtype).b(x.type).b(mine ? 0 : x.bindErr)
							.b(mine ? x.status : 0).s(0).l(mine ? 0 : x.otherMaster);
					n++;
				}
			r.reply(186, w.b(0).b(n).raw(new byte[10]).raw(l.bytes()));
			return;
		}
		case 113: {
			Dev x = fam(in.readLong(), m);
			int mod = r.u16(), n = r.u8();
			r.u8();
			String name = new String(read(in, n), "UTF-8");
			StandIn.Module mo = x == null ? null : x.module(mod);
			if (x == null || mod != 0 && mo == null)
				break;
			if (mod == 0)
				x.name = name;
			else
				mo.name = name;
			r.reply(0, null);
			return;
		}
		case 116: {
			byte[] rec = read(in, 32);
			if (!apply(m.members, rec[10], Collections.singletonList(rec), 9))
				break;
			if (rec[10] != 3 && rec[11] != 0)
				for (byte[] x : m.members.values())
					x[11] = (byte) (x == rec ? 1 : 0);
			r.reply(117, w.raw(rec));
			return;
		}
		case 118:
			for (byte[] x : m.members.values())
				w.raw(x);
			r.reply(119, w);
			return;
		case 121: {
			int b = in.readInt(), e = in.readInt(), fm = r.u8(), k = 0;
			r.u8();
			int cnt = r.u8();
			for (byte[] x : d.measures) {
				int t = ByteBuffer.wrap(x).getInt();
				if (t >= b && (e == 0 || t <= e) && (fm == 0 || (x[4] & 0xff) == fm) && (cnt == 0 || k++ < cnt))
					w.raw(x);
			}
			r.reply(122, w);
			return;
		}
		case 123: {
			int t = in.readInt(), fm = in.readByte(), md = in.readByte();
			d.measures.removeIf(x -> ByteBuffer.wrap(x).getInt() == t && x[4] == fm && x[5] == md);
			r.reply(0, null);
			return;
		}
		case 125:
		case 157: {
			boolean plug = r.cmd == 125;
			int act = r.u8(), n = r.u8(), sw = r.u8();
			read(in, plug ? 5 : 9);
			TreeMap<Integer, byte[]> t = plug ? d.plugTimers : d.recTimers;
			List<byte[]> recs = new ArrayList<>();
			for (int i = 0; i < n; i++)
				recs.add(read(in, 76));
			if (!apply(t, act, recs, 0))
				break;
			if (!plug && act != 0)
				d.recSwitch = sw;
			w.b(act).b(t.size());
			if (plug)
				w.s(next(t.values()));
			else
				w.b(d.recSwitch).b(t.isEmpty() ? 0 : t.lastKey()).i(0);
			w.i(0);
			for (byte[] x : t.values())
				w.raw(x);
			r.reply(plug ? 126 : 158, w);
			return;
		}
		case 127:
			r.reply(0, null);
			return;
		case 131: {
			byte[] u = utf(si.str("ir.url", "http://www.service-host.example/cgi-bin/ircode"));
			r.reply(131, w.i(0).i(si.num("ir.version", 1)).i(u.length).raw(u));
			return;
		}
		case 132:
			in.readLong();
			d.irName = in.readInt() + ":" + z(in, 128);
			r.reply(132, w.i(0));
			return;
		case 133: {
			in.readInt();
			int act = r.u8(), ver = r.u8();
			r.u16();
			List<Remote> out = new ArrayList<>(m.remotes.values());
			if (act != 0) {
				Remote x = readRemote(in, ver), old = m.remotes.get(x.localId);
				out.clear();
				if (act == 1) {
					if (x.localId == 0 || old != null)
						x.localId = free(m.remotes.keySet(), 1);
					m.remotes.put(x.localId, old = x);
				} else if (old == null) {
					r.reply(133, w.i(NOT_FOUND).b(act).b(ver).s(0));
					return;
				} else if (act == 3)
					m.remotes.remove(old.localId);
				else {
					old.devType = x.devType;
					old.areaId = x.areaId;
					old.ability = x.ability;
					old.irId = x.irId;
					old.factoryId = x.factoryId;
					old.stamp = x.stamp;
					old.name = x.name;
					old.irAddr = x.irAddr;
					old.alarmFlag = x.alarmFlag;
					old.states.putAll(x.states);
					if (ver == 1) {
						old.bindSn = x.bindSn;
						old.model = x.model;
					}
				}
				out.add(old);
			}
			w.i(0).b(act).b(ver).s(out.size());
			for (Remote x : out)
				writeRemote(w, x, ver, ver != 1 || act != 1);
			r.reply(133, w);
			return;
		}
		case 134: {
			in.readInt();
			int act = r.u8();
			r.u8();
			int lid = r.u16();
			Remote x = m.remotes.get(lid);
			if (x == null) {
				r.reply(134, w.i(NOT_FOUND).b(act).b(0).s(lid));
				return;
			}
			List<Key> out = new ArrayList<>(x.keys.values());
			if (act != 0) {
				int kid = in.readInt();
				boolean valid = r.u8() != 0;
				read(in, 3);
				String name = z(in, 64);
				Key k = x.keys.get(kid);
				if (act == 1) {
					if (k == null) {
						k = new Key();
						k.id = kid == 0 ? free(x.keys.keySet(), 257) : kid;
						x.keys.put(k.id, k);
					}
					k.valid = valid || k.code != null;
					k.name = name;
				} else if (k == null) {
					r.reply(134, w.i(NOT_FOUND).b(act).b(0).s(lid));
					return;
				} else if (act == 3)
					x.keys.remove(kid);
				else {
					k.name = name;
					k.valid = valid;
				}
				out = Collections.singletonList(k);
			}
			w.i(0).b(act).b(out.size()).s(lid);
			for (Key k : out)
				w.i(k.id).b(k.valid ? 1 : 0).b(0).s(0).z(k.name, 64);
			r.reply(134, w);
			return;
		}
		case 135: {
			in.readInt();
			int act = r.u8(), to = r.u8(), lid = r.u16(), kid = in.readInt(), ct = r.u16(), cl = r.u16(), err = 0;
			byte[] code = act == 10 ? new byte[0] : read(in, Math.min(cl, in.available()));
			Remote x = m.remotes.get(lid);
			Key k = x == null ? null : x.keys.get(kid);
			switch (act) {
			case 0:
			case 7:
				s.learn = new int[] { r.handle, act, lid, kid, r.flag };
				s.learnSn = r.sn;
				autoLearn(m);
				if (act == 7)
					return;
				break;
			case 6:
				s.learn = null;
				break;
			case 1:
			case 3:
				if (k == null) {
					err = NOT_FOUND;
					break;
				}
				for (Remote y : m.remotes.values())
					for (Key q : y.keys.values())
						if (q != k && q.code != null && Arrays.equals(q.code, code)) {
							err = 84;
							lid = y.localId;
							kid = q.id;
						}
				if (err == 0) {
					k.code = code;
					k.codeType = ct;
					k.valid = true;
				}
				break;
			case 4:
				if (code.length == 0 && k != null && k.code != null) {
					code = k.code;
					ct = k.codeType;
				}
				err = code.length == 0 ? NOT_FOUND : 0;
				if (x != null && err == 0)
					x.sent.add(kid);
				break;
			case 8:
				to = 10;
				if (s.learned != null || k != null && k.code != null) {
					code = s.learned != null ? s.learned : k.code;
					ct = s.learned != null ? s.learnedType : k.codeType;
				}
				break;
			case 10:
				if (to == 0) {
					ct = 4;
					code = new byte[x == null ? 1 : x.pulse];
				} else if (x != null)
					x.pulse = cl;
				break;
			}
			r.reply(135, w.i(err).b(act).b(to).s(lid).i(kid).s(ct).s(code.length).raw(code));
			return;
		}
		case 136: {
			in.readInt();
			int kid = in.readInt(), lid = r.u16(), rep = r.u8(), n = r.u8();
			Remote x = m.remotes.get(lid);
			w.i(x == null ? NOT_FOUND : 0).i(kid).s(lid).b(rep).b(n);
			if (x != null)
				x.sent.add(kid);
			Map<Integer, Integer> sent = new HashMap<>();
			for (int i = 0; i < n; i++) {
				int id = r.u16(), v = r.u16();
				w.s(id).s(v);
				sent.put(id, v);
			}
			if (x != null) {
				x.states.putAll(sent);
				x.lastKey = kid;
				// What the appliance does: an RF curtain runs to open (key 1) or closed (key 2); a way
				// switched by state 11 (keys 1.. or 51..) turns its bit of the lamp states (12) on or off.
				if (x.devType == 152 && (kid == 1 || kid == 2))
					x.states.put(12, kid == 1 ? 100 : 0);
				int bit = kid >= 51 ? kid - 51 : kid - 1;
				if (sent.containsKey(11) && bit >= 0 && bit < 16) {
					int lamps = x.states.getOrDefault(12, 0);
					x.states.put(12, sent.get(11) != 0 ? lamps | 1 << bit : lamps & ~(1 << bit));
				}
			}
			r.reply(136, w);
			return;
		}
		case 137: {
			in.readInt();
			int act = r.u8(), n = r.u8(), lid = r.u16();
			Remote x = m.remotes.get(lid);
			if (x == null) {
				r.reply(137, w.i(NOT_FOUND).b(act).b(0).s(lid));
				return;
			}
			for (int i = 0; i < n; i++)
				x.states.put(r.u16(), r.u16());
			w.i(0).b(act).b(x.states.size()).s(lid);
			for (Map.Entry<Integer, Integer> e : x.states.entrySet())
				w.s(e.getKey()).s(e.getValue());
			r.reply(137, w);
			return;
		}
		case 213: {
			in.readInt();
			int act = r.u8(), sw = r.u8(), n = r.u8();
			r.u8();
			int lid = r.u16();
			r.u16();
			int[] ids = new int[n];
			for (int i = 0; i < n; i++) {
				ids[i] = r.u16();
				r.u16();
			}
			Remote x = m.remotes.get(lid);
			if (x == null) {
				r.reply(213, w.i(NOT_FOUND));
				return;
			}
			// 1 sets the switch and links the ids given, 3 sets the switch and unlinks them
			if (act != 0) {
				x.soundSwitch = sw != 0;
				Set<Integer> linked = new LinkedHashSet<>();
				for (int id : x.soundIds)
					linked.add(id);
				for (int id : ids)
					if (act == 3)
						linked.remove(id);
					else
						linked.add(id);
				x.soundIds = linked.stream().mapToInt(Integer::intValue).toArray();
			}
			w.i(0).b(act).b(x.soundSwitch ? 1 : 0).b(x.soundIds.length).b(0).s(lid).s(0);
			for (int id : x.soundIds)
				w.s(id).s(0);
			r.reply(213, w);
			return;
		}
		case 211: {
			in.readInt();
			int act = r.u8(), n = r.u8(), lid = r.u16();
			String[] ph = new String[n];
			for (int i = 0; i < n; i++)
				ph[i] = z(in, 16);
			Remote x = m.remotes.get(lid);
			if (x == null) {
				r.reply(211, w.i(NOT_FOUND).b(act).b(0).s(lid));
				return;
			}
			if (act != 0)
				x.alarmPhones = ph;
			w.i(0).b(act).b(x.alarmPhones.length).s(lid);
			for (String p : x.alarmPhones)
				w.z(p, 16);
			r.reply(211, w);
			return;
		}
		case 162: {
			Shared x = m.shared.get(in.readLong());
			if (x != null)
				x.count++;
			r.reply(162, w.raw(r.body));
			return;
		}
		case 212: {
			// RF search: action 3 makes the remote local_id a repeater (state 17 = 1), 4 clears it.
			in.readInt();
			int act = r.u8();
			r.u8();
			Remote x = m.remotes.get(r.u16());
			if (x != null && (act == 3 || act == 4))
				x.states.put(17, act == 3 ? 1 : 0);
			r.reply(r.cmd, w.raw(r.body));
			return;
		}
		case 188:
			d.started = System.currentTimeMillis();
			r.reply(r.cmd, w.raw(r.body));
			return;
		case 214: {
			in.readInt();
			int words = r.u8();
			read(in, 3);
			d.qrcode = z(in, words * 4);
			r.reply(214, w.i(0));
			return;
		}
		case 146: {
			int act = r.u8();
			r.u8();
			int n = r.u16(), st = in.readInt(), idx = in.readInt(), want = r.u16();
			r.u16();
			Set<Integer> ids = new HashSet<>();
			for (int i = 0; i < n; i++)
				ids.add(in.readInt());
			List<Alarm> l = new ArrayList<>(m.alarms), sel = new ArrayList<>();
			Collections.reverse(l);
			if (act == 8) {
				w.b(8).b(0).s(l.size()).i(0);
				for (Alarm a : l)
					w.i(a.uuid);
				r.reply(146, w);
				return;
			}
			for (Alarm a : l)
				if (act == 0 ? a.time >= st : ids.isEmpty() || ids.contains(a.uuid))
					sel.add(a);
			if (act == 0)
				sel = sel.subList(Math.min(idx, sel.size()), want == 0 ? sel.size() : Math.min(sel.size(), idx + want));
			r.reply(146, alarms(act, sel));
			return;
		}
		case 156: {
			// type 1: a set flips the image; type 2: the motion detection settings (bytes 3-11)
			byte[] b = read(in, 12);
			if (b[0] == 0 && b[1] == 1 && b[2] != 0)
				d.flipped = !d.flipped;
			else if (b[0] == 0 && b[1] == 2)
				System.arraycopy(b, 3, d.sonix, 3, 9);
			w.b(b[0]).b(b[1]).b(d.flipped ? 1 : 0).raw(Arrays.copyOfRange(d.sonix, 3, 12));
			r.reply(156, w);
			return;
		}
		case 166: {
			int q = r.u8(), act = r.u8(), custom = r.u8(), fps = r.u8(), wd = r.u16(), ht = r.u16();
			if (act == 1) {
				d.quality = q;
				d.fps = fps;
				d.width = wd;
				d.height = ht;
			}
			r.reply(166, w.b(d.quality).b(act).b(custom).b(d.fps).s(d.width).s(d.height).i(0));
			return;
		}
		case 68:
			d.quality = r.u8();
			return;
		case 62:
			r.reply(63, w.raw(si.camera.open(d, in)));
			return;
		case 69:
			si.camera.stop(d, r.u8());
			return;
		case 115:
			Camera.roll(d, in.readByte(), in.readByte());
			return;
		case 199: {
			// one client at a time holds the talk channel
			int id = r.u8(), op = r.u8(), err = op == 1 && d.talker != 0 && d.talker != id ? BUSY : 0;
			if (err == 0 && (op == 1 || d.talker == id))
				d.talker = op == 1 ? id : 0;
			r.reply(200, w.i(err).b(op).b(60).s(0));
			return;
		}
		case 229: {
			byte[] jpg = d.picture != null ? d.picture : jpeg(d);
			int pad = (16 - (4 + jpg.length) % 16) % 16;
			byte[] plain = new W().i(0x11223344).raw(jpg).raw(new byte[pad]).bytes();
			r.reply(191, w.s(0).s(0).b(pad).b(0).raw(new byte[6]).raw(aes(s.dev.md5, plain)));
			return;
		}
		case 159: {
			int act = r.u8(), n = r.u8();
			r.u16();
			String msg = z(in, 64);
			if (act != 0) {
				d.alarmMsg = msg;
				d.alarmPhones.clear();
				for (int i = 0; i < n; i++)
					d.alarmPhones.add(z(in, 16));
			}
			w.b(act).b(d.alarmPhones.size()).s(0).z(d.alarmMsg, 64);
			for (String p : d.alarmPhones)
				w.z(p, 16);
			r.reply(159, w);
			return;
		}
		case 164: {
			int act = r.u8(), v = r.u8();
			if (act != 0)
				d.oneKey = v;
			r.reply(164, w.b(act).b(d.oneKey).s(0));
			return;
		}
		case 167: {
			int ver = r.u8(), act = r.u8();
			read(in, 14);
			r.reply(167, w.b(ver).b(act).s(0).i(0).i(0).i(0).i(in.readInt()));
			return;
		}
		case 161: {
			int act = r.u8();
			r.u8();
			int n = r.u8();
			read(in, 13);
			for (int i = 0; i < n; i++) {
				Shared x = new Shared();
				x.count = in.readInt();
				int len = r.u16() - 24;
				x.type = r.u8();
				r.u8();
				x.sn = in.readLong();
				x.province = r.u16();
				x.town = r.u16();
				x.category = r.u16();
				r.u16();
				for (int t, l; len > 0; len -= 4 + l) {
					t = r.u16();
					String v = z(in, l = r.u16());
					if (t == 1)
						x.name = v;
					else if (t == 2)
						x.desc = v;
				}
				if (act == 1)
					m.shared.put(x.sn, x);
				else if (act == 2)
					m.shared.remove(x.sn);
			}
			w.b(act).b(1).b(act == 0 ? m.shared.size() : 0).b(0).i(0).l(m.sn);
			if (act == 0)
				for (Shared x : m.shared.values()) {
					byte[] nm = pad4(x.name), ds = pad4(x.desc);
					w.i(x.count).s(32 + nm.length + ds.length).b(x.type).b(0).l(x.sn).s(x.province).s(x.town).s(x.category).s(0)
							.s(1).s(nm.length).raw(nm).s(2).s(ds.length).raw(ds);
				}
			r.reply(161, w);
			return;
		}
		case 168: {
			r.u8();
			int act = r.u8(), id = r.u8(), n = r.u8();
			in.readInt();
			Scene sc = m.scenes.get(id);
			if (act == 0) {
				w.b(0).b(0).b(0).b(m.scenes.size()).i(0);
				for (Scene x : m.scenes.values())
					w.b(x.id).b(x.image).b((x.items > 0 ? 4 : 0) | (x.id == m.lastScene ? 1 : 0)).b(0).i(x.created).z(x.name, 64);
				r.reply(168, w);
				return;
			}
			if (act == 1) {
				Scene old = sc;
				sc = new Scene();
				r.u8();
				sc.image = r.u8();
				r.u16();
				sc.created = in.readInt();
				sc.name = z(in, 64);
				W items = new W();
				for (int i = 0; i < n; i++) {
					byte[] h = read(in, 72);
					items.raw(h).raw(read(in, (h[70] & 0xff) << 8 | h[71] & 0xff));
				}
				sc.id = id == 0 ? free(m.scenes.keySet(), 5) : id;
				sc.items = n;
				sc.body = items.bytes();
				if (old != null)
					sc.timers.putAll(old.timers);
				m.scenes.put(sc.id, sc);
			}
			if (sc == null) {
				r.reply(168, w.b(0).b(act).b(id).b(0).i(NOT_FOUND));
				return;
			}
			int sid = sc.id;
			if (act == 2) {
				m.scenes.remove(sid);
				m.links.removeIf(k -> (k[0] & 0xff) == sid);
			} else if (act == 9) {
				m.lastScene = sid;
				DataInputStream b = new DataInputStream(new ByteArrayInputStream(sc.body));
				for (int i = 0; i < sc.items; i++) {
					b.skipBytes(68);
					int t = b.readUnsignedShort();
					byte[] o = read(b, b.readUnsignedShort());
					Dev x = t == 1 && o.length >= 12 ? fam(ByteBuffer.wrap(o).getLong(), m) : null;
					if (x != null)
						x.plug = o[11] == 0 ? 1 : 0;
				}
			} else if (act != 1 && act != 3) {
				r.failEx(UNSUPPORTED);
				return;
			}
			// Scenes 3 (arm) and 4 (disarm) list every alarm sensor: key 0 arms, 1 disarms; a saved one is a member.
			W body = new W();
			int items = sc.items;
			if (sid == 3 || sid == 4) {
				items = 0;
				for (Remote y : m.remotes.values())
					if (y.devType == 134 || y.devType == 153) {
						boolean on = member(sc, y.localId);
						items++;
						body.s(y.localId).s(0).z(y.name, 64).s(2).s(8).s(y.localId).b(1).b(0).i(on == (sid == 3) ? 0 : 1);
					}
			} else
				body.raw(sc.body);
			w.b(0).b(act).b(sid).b(act == 2 ? 0 : items).i(0);
			if (act == 1 || act == 3)
				w.b(sid).b(sc.image).s(0).i(sc.created).z(sc.name, 64).raw(body.bytes());
			r.reply(168, w);
			return;
		}
		case 189: {
			r.u8();
			int act = r.u8(), id = r.u8(), n = r.u8();
			in.readInt();
			Area a = m.areas.get(id);
			if (act == 0) {
				w.b(0).b(0).b(0).b(m.areas.size()).i(0);
				for (Area x : m.areas.values())
					w.b(x.id).b(x.image).b(0).b(0).i(x.created).z(x.name, 64);
				r.reply(189, w);
				return;
			}
			if (act == 1) {
				a = new Area();
				r.u8();
				a.image = r.u8();
				r.u16();
				a.created = in.readInt();
				a.name = z(in, 64);
				a.id = id = id == 0 ? free(m.areas.keySet(), 1) : id;
				m.areas.put(id, a);
				// The saved members are the whole set: the others leave the area.
				for (Remote y : m.remotes.values())
					if (y.areaId == id)
						y.areaId = 0;
				for (Dev x : family(m))
					if (x.area() == id)
						setArea(x, 0);
			}
			if (a == null && !(act == 4 && id == 0)) {
				r.reply(189, w.b(0).b(act).b(id).b(0).i(NOT_FOUND));
				return;
			}
			if (act == 1 || act == 4)
				for (int i = 0; i < n; i++) {
					int t = r.u8();
					r.u8();
					ByteBuffer o = ByteBuffer.wrap(read(in, r.u16()));
					Dev x = t == 1 ? fam(o.getLong(), m) : null;
					Remote y = t == 2 ? m.remotes.get(o.getShort() & 0xffff) : null;
					if (x != null)
						setArea(x, id);
					if (y != null)
						y.areaId = id;
				}
			else if (act == 2) {
				m.areas.remove(id);
				for (Remote y : m.remotes.values())
					if (y.areaId == id)
						y.areaId = 0;
				for (Dev x : family(m))
					if (x.area() == id)
						setArea(x, 0);
			} else if (act != 3) {
				r.failEx(UNSUPPORTED);
				return;
			}
			w.b(0).b(act).b(id);
			if (act == 1 || act == 3) {
				W ev = new W();
				int k = 0;
				for (Dev x : family(m))
					if (x.area() == id && ++k > 0)
						ev.b(1).b(0).s(8).l(x.sn);
				for (Remote y : m.remotes.values())
					if (y.areaId == id && ++k > 0)
						ev.b(2).b(0).s(4).s(y.localId).s(0);
				w.b(k).i(0).b(id).b(a.image).b(0).b(0).i(a.created).z(a.name, 64).raw(ev.bytes());
			} else
				w.b(act == 4 ? n : 0).i(0);
			r.reply(189, w);
			return;
		}
		case 225: {
			in.readInt();
			int ver = r.u8(), act = r.u8(), id = r.u16(), n = r.u8();
			read(in, 3);
			Scene sc = m.scenes.get(id);
			TreeMap<Integer, byte[]> t = sc != null ? sc.timers : new TreeMap<>();
			List<byte[]> recs = new ArrayList<>();
			for (int i = 0; i < n; i++)
				recs.add(read(in, 72));
			boolean ok = (sc != null || act == 0) && apply(t, act, recs, 0);
			w.i(ok ? 0 : NOT_FOUND).b(ver).b(act).s(id);
			if (ok) {
				// A query or a whole-set write answers with the list, a change with the timers it changed.
				Collection<byte[]> out = act == 0 || act == 4 ? t.values() : recs;
				w.b(out.size()).b(0).s(next(t.values()));
				for (byte[] x : out)
					w.raw(x);
			}
			r.reply(226, w);
			return;
		}
		case 227: {
			in.readInt();
			int act = r.u8(), n = r.u8(), qt = r.u8();
			r.u8();
			List<byte[]> ks = new ArrayList<>();
			int err = 0;
			// 0x51: no such scene, 0x52: no such alarm sensor; nothing is changed then.
			for (int i = 0; act != 0 && qt == 1 && i < n; i++) {
				byte[] k = read(in, 8);
				ks.add(k);
				if (err == 0 && act == 2 && !m.scenes.containsKey(k[0] & 0xff))
					err = 0x51;
				if (err == 0 && act == 2 && !m.remotes.containsKey((k[4] & 0xff) << 8 | k[5] & 0xff))
					err = 0x52;
			}
			for (byte[] k : err == 0 ? ks : new ArrayList<byte[]>()) {
				m.links.removeIf(x -> x[0] == k[0] && x[4] == k[4] && x[5] == k[5]);
				if (act == 2)
					m.links.add(k);
			}
			if (err != 0) {
				r.reply(227, w.i(err).b(act).b(0).b(qt).b(0));
				return;
			}
			w.i(0).b(act).b(qt == 1 ? m.links.size() : 0).b(qt).b(0);
			if (qt == 1)
				for (byte[] k : m.links)
					w.raw(k);
			r.reply(227, w);
			return;
		}
		case 208: {
			r.reply(208, null);
			if (r.len < 12)
				return;
			in.readLong();
			int e = in.readInt();
			List<Notice> l = new ArrayList<>();
			for (Notice x : m.notices)
				if (x.id >= e)
					l.add(x);
			if (!l.isEmpty())
				s.send(206, 0, 2, 0, center(), notices(l));
			return;
		}
		case 215: {
			in.readLong();
			Phone p = new Phone();
			p.phone = z(in, 16);
			p.model = z(in, 32);
			p.name = z(in, 16);
			p.uuid = z(in, 40);
			p.msg = z(in, 40);
			p.time = z(in, 20);
			// with no phone bound yet the first one is bound at once: the bind result 0
			if (m.phones.isEmpty()) {
				m.phones.add(p);
				r.reply(219, w.i(0));
				return;
			}
			int res = 0;
			if (m.phone(p.uuid) == null) {
				m.applies.removeIf(x -> x.uuid.equals(p.uuid));
				if (m.phones.size() >= si.num("phones.max", 5))
					res = 77;
				else {
					m.applies.add(p);
					s.applyHandle = r.handle;
					s.applyUuid = p.uuid;
					push(m, m.sn, 217, pushBody(m, 217));
				}
			}
			r.reply(219, w.i(res));
			return;
		}
		case 216:
			r.reply(217, phones(m.applies, 0));
			return;
		case 218: {
			int act = r.u8();
			read(in, 3);
			String ru = z(in, 40), ou = z(in, 40);
			Phone ap = null, shown;
			for (Phone x : m.applies)
				if (x.uuid.equals(ru))
					ap = x;
			int res = 0;
			if (ap == null) {
				shown = m.handled.get(ru);
				res = shown == null ? NOT_FOUND : 78;
			} else if (act == 1 && m.phones.size() >= si.num("phones.max", 5)) {
				shown = ap;
				res = 77;
			} else {
				shown = ap;
				m.applies.remove(ap);
				m.handled.put(ru, m.phone(ou) != null ? m.phone(ou) : new Phone());
				if (act == 1) {
					m.phones.add(ap);
					for (Session x : sessions)
						if (ru.equals(x.applyUuid))
							x.send(219, x.applyHandle, 1, 0, 0, new byte[216]);
				}
			}
			if (shown == null)
				shown = new Phone();
			r.reply(219, w.i(res).b(act).raw(new byte[75]).z(shown.model, 16).z(shown.name, 16).raw(new byte[104]));
			return;
		}
		case 221:
		case 222:
			m.allowNew = r.cmd == 221;
			r.reply(0, null);
			return;
		case 223:
			r.reply(224, phones(m.phones, m.allowNew ? 1 : 0));
			return;
		default:
			r.failEx(UNSUPPORTED);
			return;
		}
		r.fail(NOT_FOUND);
	}

	private void auth(Req r) throws IOException {
		Session s = r.s;
		long sn = r.in.readLong();
		byte[] a = read(r.in, 16);
		s.uuid = r.len > 24 ? z(r.in, r.len - 24) : "";
		s.authed = false;
		Dev d = si.devices.get(sn);
		if (d == null) {
			r.fail(NOT_FOUND);
			return;
		}
		s.dev = d;
		if (s.random == null || !Arrays.equals(a, md5(d.md5, s.random))) {
			r.fail(BAD_PASSWORD);
			return;
		}
		Dev m = si.master(d);
		boolean bound = m.phone(s.uuid) != null;
		if (!s.uuid.isEmpty() && !bound && !m.phones.isEmpty() && !m.allowNew) {
			r.fail(m.phones.size() >= si.num("phones.max", 5) ? 77 : 76);
			return;
		}
		s.authed = true;
		W w = new W().b(d.type).b(d.subtype).b(d.dfflags).b(0);
		String[][] tlv = { { "3", si.str("latest.version", "1.0") }, { "6", si.str("notes.en", "") }, { "7", si.str("notes.zh", "") } };
		for (String[] t : tlv) {
			byte[] v = utf(t[1]);
			if (v.length > 0)
				w.s(Integer.parseInt(t[0])).s(v.length).raw(v);
		}
		r.reply(0, w.s(8).s(1).b(m.phones.isEmpty() ? 1 : bound ? 2 : 3).s(9).s(1).b(1));
	}

	private W misc(Dev d, int t) {
		W w = new W();
		switch (t) {
		case 1: return zs(si.str("ad.url", ""));
		case 2: return w.i(d.status == 2 ? minutes(d) : 0);
		case 3: case 20: case 21: case 22: case 31: return w.i(0);
		case 5: case 9: case 18: case 19: return w.s(0);
		case 7: return w.b(1).b(1).b(1);
		case 8: return w.s(d.remain);
		case 10: return zs(si.str("dev.url", ""));
		case 11: return w.b(0);
		case 12: return w.b(220);
		case 13: return w.b(25);
		case 14: return w.b(d.plug);
		case 15: case 16:
			d.plug = t == 15 ? 1 : 0;
			return w.b(0);
		case 17:
			for (Dev x : family(si.master(d))) {
				byte[] n = utf(x.name);
				w.l(x.sn).b(x.type).b(x.subtype).b(x.status).b(x.modules.size()).s(n.length).b(0).b(0).raw(n);
				for (StandIn.Module mo : x.modules) {
					byte[] mn = utf(mo.name);
					w.s(mo.id).b(mn.length).b(mo.flag).raw(mn);
				}
			}
			return w;
		case 23: case 24:
			d.itv = t == 23 ? 1 : 0;
			return w.b(0);
		case 25: return zs(d.vendor);
		case 26: return zs(si.str("vendor.url", "http://vendor-info.example/cgi-bin/vendor"));
		case 27: {
			String[] v = (d.version + ".0.0").split("\\.");
			for (int k = 0; k < 8; k++)
				w.b(k % 4 == 3 ? 0 : Integer.parseInt(v[k % 4]));
			return w;
		}
		case 28: case 29: case 30: return w.i((int) ((System.currentTimeMillis() - d.started) / 1000));
		default: return w;
		}
	}

	private static int minutes(Dev d) {
		return (int) ((System.currentTimeMillis() - d.started) / 60000) + 1;
	}

	/** Whether a saved scene body holds a code item of remote localId. */
	private static boolean member(Scene sc, int localId) throws IOException {
		DataInputStream b = new DataInputStream(new ByteArrayInputStream(sc.body));
		for (int i = 0; i < sc.items; i++) {
			b.skipBytes(68);
			int t = b.readUnsignedShort();
			byte[] o = read(b, b.readUnsignedShort());
			if (t == 2 && o.length >= 2 && ((o[0] & 0xff) << 8 | o[1] & 0xff) == localId)
				return true;
		}
		return false;
	}

	private static void setArea(Dev x, int id) {
		StandIn.Module mo = x.module(286);
		if (mo == null && id != 0) {
			mo = new StandIn.Module();
			mo.id = 286;
			x.modules.add(mo);
		}
		if (mo != null)
			mo.flag = id;
	}

	/** act 1 adds (id 0 or a taken id gets a free one), 2 replaces, 3 deletes, 4 replaces the whole set; id at byte idOff. */
	private static boolean apply(TreeMap<Integer, byte[]> t, int act, List<byte[]> recs, int idOff) {
		if (act == 4)
			t.clear();
		for (byte[] x : recs) {
			int id = x[idOff] & 0xff;
			if (act == 1 || act == 4) {
				if (id == 0 || t.containsKey(id))
					x[idOff] = (byte) (id = free(t.keySet(), 1));
				t.put(id, x);
			} else if (act == 0)
				continue;
			else if (!t.containsKey(id) || act != 2 && act != 3)
				return false;
			else if (act == 3)
				t.remove(id);
			else
				t.put(id, x);
		}
		return true;
	}

	/** Minutes to the next run of an enabled timer (u8 id, hours, minute, week bits Sunday=0, enable). */
	private static int next(Collection<byte[]> ts) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_WEEK) - 1, now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE), best = 0;
		for (byte[] t : ts)
			for (int k = 0; t[4] != 0 && k < 8; k++) {
				int at = k * 1440 + t[1] * 60 + t[2] - now;
				if (at > 0 && (t[3] == 0 || (t[3] >> (day + k) % 7 & 1) != 0)) {
					best = best == 0 ? at : Math.min(best, at);
					break;
				}
			}
		return best;
	}

	private static Remote readRemote(DataInputStream in, int ver) throws IOException {
		Remote x = new Remote();
		x.localId = in.readUnsignedShort();
		x.devType = in.readUnsignedByte();
		x.areaId = in.readUnsignedByte();
		x.ability = in.readInt();
		x.irId = in.readInt();
		x.factoryId = in.readInt();
		x.stamp = in.readInt();
		x.name = z(in, 64);
		x.irAddr = in.readUnsignedByte();
		x.alarmFlag = in.readUnsignedByte();
		in.readByte();
		int n = in.readUnsignedByte();
		if (ver == 1) {
			x.bindSn = in.readLong();
			x.model = z(in, 32);
		}
		for (int i = 0; i < n; i++)
			x.states.put(in.readUnsignedShort(), in.readUnsignedShort());
		return x;
	}

	private static void writeRemote(W w, Remote x, int ver, boolean states) {
		w.s(x.localId).b(x.devType).b(x.areaId).i(x.ability).i(x.irId).i(x.factoryId).i(x.stamp).z(x.name, 64).b(x.irAddr)
				.b(x.alarmFlag).b(0).b(states ? x.states.size() : 0);
		if (ver == 1)
			w.l(x.bindSn).z(x.model, 32);
		if (states)
			for (Map.Entry<Integer, Integer> e : x.states.entrySet())
				w.s(e.getKey()).s(e.getValue());
	}

	private static W alarms(int act, List<Alarm> l) {
		W w = new W().b(act).b(0).s(l.size()).i(0);
		for (Alarm a : l) {
			byte[] n = utf(a.name), g = utf(a.msg);
			w.i(a.uuid).i(a.created).i(a.time).s(a.last).s(a.type).s(a.factory).s(a.localId).b(a.video).b(n.length).b(g.length).b(0)
					.raw(n).raw(g);
		}
		return w;
	}

	byte[] notices(List<Notice> l) {
		W w = new W().i(l.isEmpty() ? 1 : l.get(0).id).b(l.size()).b(0).s(0);
		for (Notice n : l) {
			byte[] h = utf(n.html);
			w.s(n.type).i(0).i(n.time).i(h.length).raw(h);
		}
		return w.bytes();
	}

	private static W phones(List<Phone> l, int second) {
		W w = new W().b(l.size()).b(second).s(0);
		for (Phone p : l)
			w.z(p.phone, 16).z(p.model, 32).z(p.name, 16).z(p.uuid, 40).z(p.msg, 40).z(p.time, 20);
		return w;
	}

	private static byte[] pad4(String s) {
		byte[] b = utf(s);
		return Arrays.copyOf(b, (b.length + 3) / 4 * 4);
	}

	private void autoLearn(Dev m) {
		String c = si.cfg.getProperty("learn.code");
		if (c != null)
			daemon(() -> {
				try {
					Thread.sleep(si.num("learn.delay", 2000));
				} catch (InterruptedException e) {
				}
				synchronized (si) {
					learn(m, si.num("learn.type", 1), unhex(c.trim()));
				}
			});
	}

	/**
	 * The snapshot is drawn here rather than taken by a camera: a flat 160x120 JPEG filled with
	 * the colour from the low 24 bits of the serial number. Case 229 sends it only when the device
	 * holds no stored picture.
	 */
	private static byte[] jpeg(Dev d) throws IOException {
		BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics g = im.getGraphics();
		g.setColor(new Color((int) d.sn & 0xffffff));
		g.fillRect(0, 0, 160, 120);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", o);
		return o.toByteArray();
	}

	static byte[] aes(byte[] key, byte[] data) throws IOException {
		return aes(Cipher.ENCRYPT_MODE, key, data);
	}

	static byte[] aesDecrypt(byte[] key, byte[] data) throws IOException {
		return aes(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws IOException {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
