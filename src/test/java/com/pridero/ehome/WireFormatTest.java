/*
 * Checks what TcpSendQueue writes and how replies reach a packet's handler. exchange points
 * DispatchServer at a loopback ServerSocket and starts a peer thread that reads headers until one
 * carries the packet's handle, then answers with a V1 header whose body is the given ints;
 * meanwhile the test thread idles the main looper until the handler has a message. The queue is
 * shared between tests, so tearDown stops and clears it and closes the socket. The last test
 * drives CameraProtocol straight over TCP instead.
 */
package com.pridero.ehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pridero.ehome.net.TcpSendQueue;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.CameraProtocol;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.DsProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Packets go out through TcpSendQueue in the DS header (V1 and V2); replies come back to the packet's handler. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {
	/**
	 * Copies of each message the handler received, read once the looper has run.
	 */
	private final List<Message> got = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles msg after handleMessage returns, which would empty its data, so
			// a copy is kept.
			Message m = new Message();
			m.copyFrom(msg);
			got.add(m);
		}
	};
	private ServerSocket server;

	/** Header fields as a reader of the DS header sees them; the body follows. */
	static class Request {
		/**
		 * V1 fields are a version byte, role byte, short cmd, int paramlen and int handle; V2 adds
		 * an int flag and a long sn.
		 */
		int version, role, cmd, paramlen, handle, flag;
		long sn;
		byte[] body;
	}

	private Request exchange(Packet pkt, Bundle data, byte replyRole, short replyCmd, int... replyInts) throws Exception {
		// the app keeps the device-server port in a short, so the peer listens below 32768
		for (int port = 21000; server == null; port++) {
			try {
				server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
			} catch (java.io.IOException busy) {
				// try the next one
			}
		}
		DispatchServer ds = DispatchServer.getInstance();
		ds.serialNumber = 100200300400L;
		ds.devServerIpStr = "127.0.0.1";
		ds.devServerPort = (short) server.getLocalPort();
		TcpSendQueue q = TcpSendQueue.getInstance();
		q.setDispatchServer(ds);
		q.setErrHandler(handler);
		// 0 means the send buffer was built from data.
		assertEquals(0, pkt.makeSendBuffer(data));
		final Request r = new Request();
		final Exception[] fail = new Exception[1];
		Thread peer = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				do { // a packet another test left queued may go out first
					// The first byte gives the version; only version 2 carries the extra 12 bytes
					// of flag and serial.
					r.version = DsProtocol.getInstance().getVersion(in.readByte());
					r.role = in.readByte();
					r.cmd = in.readShort();
					r.paramlen = in.readInt();
					r.handle = in.readInt();
					if (r.version == 2) {
						r.flag = in.readInt();
						r.sn = in.readLong();
					}
					r.body = new byte[r.paramlen];
					in.readFully(r.body);
				} while (r.handle != pkt.getHandle());
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(b);
				// The reply is always a V1 header; paramlen is 4 per int, so replyInts {68, 42}
				// gives 8, and the handle echoes the request's so the reply finds the packet.
				out.writeByte(1);
				out.writeByte(replyRole);
				out.writeShort(replyCmd);
				out.writeInt(replyInts.length * 4);
				out.writeInt(r.handle);
				for (int v : replyInts) out.writeInt(v);
				s.getOutputStream().write(b.toByteArray());
				s.getOutputStream().flush();
				// Keeps the socket open half a second so the app can read the reply before it
				// closes.
				Thread.sleep(500);
			} catch (Exception e) {
				fail[0] = e;
			}
		});
		peer.start();
		assertEquals(true, q.startThread());
		q.add(pkt);
		long end = System.currentTimeMillis() + 10000;
		// For up to 10 s, the main looper is idled every 20 ms so the handler's messages are
		// delivered.
		while (got.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		peer.join(5000);
		// A failure on the peer thread surfaces here.
		if (fail[0] != null) throw fail[0];
		return r;
	}

	@After
	public void tearDown() throws Exception {
		TcpSendQueue.getInstance().stopThread();
		TcpSendQueue.getInstance().clear();
		if (server != null) server.close();
	}

	@Test
	public void v1RequestAndCmdFailReplyReachTheHandlerAsErrno() throws Exception {
		// Handle 41; a reply of role 2, cmd 1 and body 3 must give arg1 41, errno 3 and the
		// ERR_PASSWD_INVALID flag.
		Packet pkt = Packet.clone("SetCameraQuality", 41, handler);
		Bundle data = new Bundle();
		data.putInt("quality", 2);
		Request r = exchange(pkt, data, (byte) 2, (short) 1, 3);
		assertEquals(1, r.version);
		// SetCameraQuality goes out as cmd 68 with a one-byte body holding the quality.
		assertEquals(68, r.cmd);
		assertEquals(41, r.handle);
		assertEquals(1, r.paramlen);
		assertEquals(2, r.body[0]);
		assertEquals(1, got.size());
		assertEquals(41, got.get(0).arg1);
		assertEquals(3, got.get(0).getData().getInt("errno"));
		assertEquals(true, ObjectMap.getInstance().get("ERR_PASSWD_INVALID"));
	}

	@Test
	public void v2RequestCarriesTheTargetSerialAndCmdFailExGivesItsErrno() throws Exception {
		Packet pkt = Packet.clone("SetCameraQuality", 42, handler);
		Bundle data = new Bundle();
		// With devicesn set, the request uses the V2 header carrying serial 555.
		data.putLong("devicesn", 555L);
		data.putInt("quality", 1);
		Request r = exchange(pkt, data, (byte) 5, (short) 142, 68, 42);
		assertEquals(2, r.version);
		assertEquals(68, r.cmd);
		assertEquals(555L, r.sn);
		assertEquals(1, r.paramlen);
		assertNotNull(got.get(0).getData());
		assertEquals(42, got.get(0).getData().getInt("errno"));
	}

	@Test
	public void aReplyFromAnUnknownRoleIsAnError() throws Exception {
		Packet pkt = Packet.clone("SetCameraQuality", 43, handler);
		Bundle data = new Bundle();
		data.putInt("quality", 0);
		// Role 7 with an empty body must give errno 100.
		exchange(pkt, data, (byte) 7, (short) 69);
		assertEquals(100, got.get(0).getData().getInt("errno"));
	}

	/** A camera reached over TCP reports an error; the ack after it still goes out on that TCP link. */
	@Test
	public void cameraOnATcpLinkKeepsSendingThereAfterAnError() throws Exception {
		// Port 0 takes any free port; this test does not go through exchange.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		CameraProtocol camera = new CameraProtocol(false);
		camera.init(100200300400L, "e10adc3949ba59abbe56e057f20f883e", handler);
		camera.clientId = 1;
		camera.setTcpPeerip("127.0.0.1");
		camera.setTcpPeerport(server.getLocalPort());
		camera.startThread();
		try (Socket s = server.accept()) {
			// A read timeout makes the test fail rather than hang when nothing arrives.
			s.setSoTimeout(5000);
			camera.sendError();
			camera.sendAck();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// After this short holding version and role, the next short is the cmd, expected to be
			// 67 for the ack.
			in.readShort(); // version and role
			assertEquals(67, in.readShort());
		} finally {
			camera.stopThread();
		}
	}
}
