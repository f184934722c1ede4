// Stand-in for a camera, a plain stand-in for a device (no real camera here): the video link of proto/CameraProtocol.java
// (protocol.md §9). GetCamera (62) through the device server gets SYN_A (63); the app's UDP hello starts a stream of
// JPEG frames the stand-in draws itself (a frame counter, the pan and tilt); NACKs get their fragments again; modes
// -124/-123 add the camera's sound (G.711 mu-law, AudioCodec) and take the app's talk while it holds the channel.
package standin;

import static standin.StandIn.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;

import javax.imageio.ImageIO;

import com.ixnezo.ds007.utils.AudioCodec;

/**
 * Modes (Dev.encrypt, used when the app offers it, else 0): 0 plain and 1 AES frames in one datagram (version 0);
 * -128 plain and -127..-123 AES frames in fragments of FRAG bytes (version 1). AES is ECB with the session key the
 * SYN_A keycode carries. A stream ends on StopCamera (69) or after SILENT ms without a packet from the app.
 */
final class Camera implements Closeable {
	static final int WIN = 8, FRAG = 1024, KEEP = 32, SILENT = 10000;
	private static final int[] SEG = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };
	private final StandIn si;
	private final DatagramSocket sock;
	private final List<Stream> streams = new ArrayList<>();

	Camera(StandIn si) throws IOException {
		this.si = si;
		sock = new DatagramSocket(new InetSocketAddress(LOOP, si.cameraPort));
		si.cameraPort = sock.getLocalPort();
		daemon(this::receive);
	}

	public void close() {
		sock.close();
	}

	final class Stream implements Runnable {
		final Dev d;
		final int client, mode;
		final byte[] key = random(16), authrand = random(16);
		InetSocketAddress to;
		long seen = System.currentTimeMillis();
		int seq, aseq, frames, samples, rollId;
		boolean closed;
		final Map<Integer, byte[][]> sent = new LinkedHashMap<Integer, byte[][]>() {
			protected boolean removeEldestEntry(Map.Entry<Integer, byte[][]> e) {
				return size() > KEEP;
			}
		};

		Stream(Dev d, int client, int mode) {
			this.d = d;
			this.client = client;
			this.mode = mode;
		}

		public void run() {
			long nextV = 0, nextA = 0;
			while (true) {
				synchronized (si) {
					long t = System.currentTimeMillis();
					if (!closed && t - seen > SILENT)
						end(this);
					if (closed)
						return;
					try {
						if (d.status == 2 && t >= nextV) {
							frame();
							nextV = t + 1000 / Math.max(1, d.fps);
						}
						if (d.status == 2 && (mode == -124 || mode == -123) && t >= nextA) {
							sound();
							nextA = t + 100;
						}
					} catch (IOException e) {
						end(this);
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		private void frame() throws IOException {
			byte[] jpg = picture(d, ++frames);
			int q = d.quality & 15, ts = (int) (System.currentTimeMillis() / 10);
			seq = (seq + 1) & 0xffff;
			if (mode >= 0) {
				int pad = mode == 1 ? pad16(jpg.length) : 0;
				send(this, 66, new W().s(seq).b(pad).b(q).raw(mode == 1 ? DeviceServer.aes(key, Arrays.copyOf(jpg, jpg.length + pad)) : jpg));
				return;
			}
			int total = (jpg.length + FRAG - 1) / FRAG;
			byte[][] p = new byte[total][];
			for (int i = 0; i < total; i++) {
				byte[] part = Arrays.copyOfRange(jpg, i * FRAG, Math.min(jpg.length, (i + 1) * FRAG));
				int pad = mode == -128 ? 0 : pad16(part.length);
				if (mode != -128)
					part = DeviceServer.aes(key, Arrays.copyOf(part, part.length + pad));
				p[i] = packet(66, new W().s(seq).b(pad).b(0x10 | q).b(total).b(i).b(128 + viewers(d)).b(0).i(ts).raw(part));
			}
			sent.put(seq, p);
			// a lossy link drops the first copy of a frame's last fragment
			for (int i = 0; i < total; i++)
				if (!d.loss || total == 1 || i < total - 1)
					sock.send(new DatagramPacket(p[i], p[i].length, to));
		}

		/** 100 ms of a 440 Hz tone, 8 kHz 16-bit mono, coded with AudioCodec. */
		private void sound() throws IOException {
			byte[] pcm = new byte[1600], mu = new byte[800];
			for (int i = 0; i < 800; i++, samples++) {
				int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * samples / 8000));
				pcm[2 * i] = (byte) v;
				pcm[2 * i + 1] = (byte) (v >> 8);
			}
			AudioCodec.encode(pcm, 0, pcm.length, mu, 0);
			aseq = (aseq + 1) & 0xffff;
			send(this, 197, new W().s(aseq).b(0).b(0x10).b(1).b(0).b(1).b(client).b(1).b(16).s(0)
					.i((int) (System.currentTimeMillis() / 10)).raw(DeviceServer.aes(key, mu)));
		}
	}

	/** GetCamera for camera d: a new stream, and the SYN_A body with the digest of the camera's own password. */
	byte[] open(Dev d, DataInputStream in) throws IOException {
		in.skipBytes(12);
		in.readUnsignedByte();
		Set<Integer> offered = new HashSet<>();
		for (int n = in.readUnsignedByte(); n > 0; n--)
			offered.add((int) in.readByte());
		int id = 1;
		while (stream(d, id) != null)
			id++;
		Stream s = new Stream(d, id, offered.contains(d.encrypt) ? d.encrypt : 0);
		streams.add(s);
		d.opened++;
		W w = new W().i(0).i(ip(LOOP)).s(0).s(sock.getLocalPort()).b(s.mode).b(WIN).b(id).b(0)
				.raw(DeviceServer.aes(d.md5, s.key)).raw(s.authrand);
		byte[] b = w.bytes();
		return w.raw(md5(Arrays.copyOf(b, 10), new byte[2], Arrays.copyOfRange(b, 12, 48), d.md5)).bytes();
	}

	/** StopCamera. */
	void stop(Dev d, int client) {
		Stream s = stream(d, client);
		if (s != null)
			end(s);
	}

	int viewers(Dev d) {
		int n = 0;
		for (Stream s : streams)
			if (s.d == d && s.to != null)
				n++;
		return n;
	}

	/** A pan/tilt command: the direction it moves in (0 stops), one step each. */
	static void roll(Dev d, int lr, int ud) {
		d.roll[0] = lr;
		d.roll[1] = ud;
		d.pan += lr;
		d.tilt += ud;
	}

	private Stream stream(Dev d, int client) {
		for (Stream s : streams)
			if (s.d == d && s.client == client)
				return s;
		return null;
	}

	private void end(Stream s) {
		s.closed = true;
		streams.remove(s);
		if (s.d.talker == s.client)
			s.d.talker = 0;
	}

	private void receive() {
		byte[] buf = new byte[64 * 1024];
		while (!sock.isClosed())
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				sock.receive(p);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength()));
				int ver = in.readByte();
				in.readByte();
				int cmd = in.readUnsignedShort(), len = in.readInt();
				in.readInt();
				if (ver == 2)
					in.skipBytes(12);
				byte[] body = read(in, len);
				synchronized (si) {
					packet(cmd, body, (InetSocketAddress) p.getSocketAddress());
				}
			} catch (IOException | RuntimeException e) {
			}
	}

	private void packet(int cmd, byte[] b, InetSocketAddress from) throws IOException {
		if (cmd == 65) {
			Dev d = si.devices.get(new DataInputStream(new ByteArrayInputStream(b)).readLong());
			Stream s = d == null ? null : stream(d, b[24] & 0xff);
			if (s != null && b[25] == 1 && Arrays.equals(Arrays.copyOfRange(b, 28, 44), md5(new byte[] { b[24] }, s.authrand, d.md5))) {
				s.seen = System.currentTimeMillis();
				if (s.to == null) {
					s.to = from;
					daemon(s);
				}
			}
			return;
		}
		Stream s = null;
		for (Stream x : streams)
			if (from.equals(x.to))
				s = x;
		if (s == null)
			return;
		s.seen = System.currentTimeMillis();
		if (cmd == 67 && b.length >= 10) {
			byte[][] f = s.sent.get((b[8] & 0xff) << 8 | b[9] & 0xff);
			for (int k = 0; f != null && k < (b[7] & 0xff); k++)
				if ((b[10 + k] & 0xff) < f.length)
					sock.send(new DatagramPacket(f[b[10 + k] & 0xff], f[b[10 + k] & 0xff].length, from));
		} else if (cmd == 115 && b.length >= 3) {
			// steering over the link: id 0 moves with every packet, another id once
			if (b[2] == 0 || (b[2] & 0xff) != s.rollId)
				roll(s.d, b[0], b[1]);
			s.rollId = b[2] & 0xff;
		} else if (cmd == 197 && b.length > 16 && s.d.talker == s.client) {
			byte[] mu = DeviceServer.aesDecrypt(s.key, Arrays.copyOfRange(b, 16, b.length));
			byte[] pcm = new byte[2 * mu.length];
			s.d.heard.write(pcm, 0, AudioCodec.decode(mu, 0, mu.length - (b[2] & 0xff), pcm, 0));
		}
	}

	private void send(Stream s, int cmd, W body) throws IOException {
		byte[] p = packet(cmd, body);
		sock.send(new DatagramPacket(p, p.length, s.to));
	}

	private static byte[] packet(int cmd, W body) {
		return new W().b(1).b(5).s(cmd).i(body.size()).i(0).raw(body.bytes()).bytes();
	}

	private static int pad16(int n) {
		return (16 - n % 16) % 16;
	}

	/** The camera's picture: frame number n in segment digits, a mark at the pan and tilt, mirrored when flipped. */
	static byte[] picture(Dev d, int n) throws IOException {
		int w = d.width, h = d.height, u = h / 6;
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(0x203850));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		int x = u / 2;
		for (char c : Integer.toString(n).toCharArray()) {
			int[][] r = { { 1, 0, 5, 1 }, { 5, 1, 1, 5 }, { 5, 6, 1, 5 }, { 1, 10, 5, 1 }, { 0, 6, 1, 5 }, { 0, 1, 1, 5 }, { 1, 5, 5, 1 } };
			for (int k = 0; k < 7; k++)
				if ((SEG[c - '0'] >> k & 1) != 0)
					g.fillRect(x + r[k][0] * u / 5, u / 2 + r[k][1] * u / 5, Math.max(1, r[k][2] * u / 5), Math.max(1, r[k][3] * u / 5));
			x += 8 * u / 5;
		}
		g.setColor(Color.ORANGE);
		g.fillOval(Math.floorMod(w / 2 + d.pan * u / 2, w) - u / 4, Math.floorMod(h * 2 / 3 - d.tilt * u / 2, h) - u / 4, u / 2, u / 2);
		g.dispose();
		if (d.flipped) {
			BufferedImage m = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D f = m.createGraphics();
			f.drawImage(im, w, 0, -w, h, null);
			f.dispose();
			im = m;
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", o);
		return o.toByteArray();
	}
}
