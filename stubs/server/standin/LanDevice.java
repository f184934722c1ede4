// Stand-in for the LAN devices that answer ScanProtocol's scan, auth and configuration (UDP, proto/ScanProtocol.java, protocol.md §8).
package standin;

import static standin.StandIn.*;

import java.io.*;
import java.net.*;
import java.util.*;

/**
 * Devices with dev.SN.lan (0 = not configured, flag 0x20; 1 = configured) answer scan 1 with 2, and auth 3 / config 5
 * with 0 (result 0 ok, 1 refused). A configuration needs a passed auth from the same client serial; it is kept in lanConfig.
 */
final class LanDevice implements Closeable, Runnable {
	private final StandIn si;
	private final DatagramSocket sock;
	private final Map<Long, byte[]> auth = new HashMap<>();
	private final Set<String> passed = new HashSet<>();

	LanDevice(StandIn si) throws IOException {
		this.si = si;
		sock = new DatagramSocket(si.lanPort, LOOP);
		si.lanPort = sock.getLocalPort();
		daemon(this);
	}

	public void run() {
		byte[] buf = new byte[12000];
		while (!sock.isClosed())
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				sock.receive(p);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength()));
				long src = in.readLong(), dest = in.readLong();
				int cmd = in.readUnsignedShort(), len = in.readUnsignedShort(), req = in.readUnsignedShort();
				in.readShort();
				byte[] data = read(in, Math.min(len, in.available()));
				synchronized (si) {
					for (Dev d : si.devices.values()) {
						if (d.lan < 0 || (dest == 0 ? cmd != 1 : dest != d.sn))
							continue;
						String key = d.sn + "/" + src;
						W w = new W();
						if (cmd == 1)
							w.b(d.type).b(d.subtype).s(req).raw(auth.computeIfAbsent(d.sn, k -> random(16))).s(0).s(0);
						else if (cmd == 3) {
							boolean ok = auth.containsKey(d.sn) && Arrays.equals(data, md5(auth.get(d.sn), d.md5));
							if (ok)
								passed.add(key);
							w.s(req).s(ok ? 0 : 1);
						} else if (cmd == 5) {
							boolean ok = passed.contains(key) && data.length >= 20;
							if (ok) {
								d.lanConfig = new String(data, 20, data.length - 20, "UTF-8");
								d.lan = 1;
							}
							w.s(req).s(ok ? 0 : 1);
						} else
							continue;
						byte[] b = w.bytes();
						byte[] out = new W().l(d.sn).l(src).s(cmd == 1 ? 2 : 0).s(b.length).s(req).s(cmd == 1 && d.lan == 0 ? 0x20 : 0).raw(b).bytes();
						sock.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
					}
				}
			} catch (IOException | RuntimeException e) {
				if (sock.isClosed())
					return;
			}
	}

	public void close() {
		sock.close();
	}
}
