// Stand-in for the dispatch server: UDP, command 9 answered with 10 or 1 (proto/DispatchServer.java, protocol.md §4).
package standin;

import java.io.*;
import java.net.*;

import standin.StandIn.Dev;
import standin.StandIn.W;

/** Known name: cmd 10 naming the device stand-in. Unknown name: cmd 1 errNo 2. Client below client.min: cmd 1 errNo 12. */
final class Dispatch implements Closeable, Runnable {
	private final StandIn si;
	private final DatagramSocket sock;

	Dispatch(StandIn si) throws IOException {
		this.si = si;
		// Binds to the loopback address only, so unlike a public dispatch server it answers
		// clients on this machine alone.
		sock = new DatagramSocket(si.dispatchPort, StandIn.LOOP);
		StandIn.daemon(this);
	}

	public void run() {
		byte[] buf = new byte[2048];
		while (!sock.isClosed())
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				sock.receive(p);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, 0, p.getLength()));
				if (in.readByte() != 1)
					continue;
				in.readByte();
				int cmd = in.readUnsignedShort();
				in.readInt();
				int handle = in.readInt();
				if (cmd != 9)
					continue;
				String user = StandIn.z(in, 16);
				int ver = in.readUnsignedByte() << 8 | in.readUnsignedByte();
				String[] min = si.str("client.min", "1.0").split("\\."), cur = si.str("client.version", "1.0").split("\\.");
				W w = new W();
				synchronized (si) {
					Dev d = si.lookup(user);
					if (ver < (Integer.parseInt(min[0]) << 8 | Integer.parseInt(min[1])))
						w.i(12);
					else if (d == null)
						w.i(2);
					else
						w.l(d.sn).i(si.num("server.id", 1)).i(StandIn.ip(StandIn.LOOP)).s(si.devicePort)
								.b(Integer.parseInt(cur[0])).b(Integer.parseInt(cur[1])).s(0);
				}
				byte[] body = w.bytes();
				byte[] out = new W().b(1).b(5).s(body.length == 4 ? 1 : 10).i(body.length).i(handle).raw(body).bytes();
				sock.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (IOException | RuntimeException e) {
				if (sock.isClosed())
					return;
			}
	}

	public void close() {
		sock.close();
	}
}
