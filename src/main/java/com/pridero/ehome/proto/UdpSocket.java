package com.pridero.ehome.proto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * A UDP socket holding the last received datagram. Subclasses write a request into dataOut and
 * send it with send(host, port).
 */
public class UdpSocket {
	protected DatagramSocket socket = null;
	protected ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
	protected DataOutputStream dataOut = new DataOutputStream(bytesOut);

	private final byte[] recvBuffer = new byte[64 * 1024];
	private final DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);
	private DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recvBuffer, 0, 0));

	/**
	 * A port below 1 binds any free port.
	 */
	public void init(int port) throws SocketException {
		socket = port > 0 ? new DatagramSocket(port) : new DatagramSocket();
		socket.setBroadcast(true);
	}

	public void send(String host, int port, byte[] buf) throws IOException {
		socket.send(new DatagramPacket(buf, buf.length, InetAddress.getByName(host), port));
	}

	/**
	 * Sends what was written into dataOut since the last send, then empties it.
	 */
	public void send(String host, int port) throws IOException {
		try {
			dataOut.flush();
			send(host, port, bytesOut.toByteArray());
		} finally {
			bytesOut.reset();
		}
	}

	/**
	 * Returns 0 when a datagram arrived and -2 on timeout.
	 */
	public int recv(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
		recvPacket.setLength(recvBuffer.length);
		try {
			socket.receive(recvPacket);
		} catch (SocketTimeoutException e) {
			return -2;
		}
		dataIn = new DataInputStream(new ByteArrayInputStream(recvBuffer, 0, recvPacket.getLength()));
		return 0;
	}

	/**
	 * The same stream for every call until the next datagram arrives.
	 */
	public DataInputStream getDataIn() {
		return dataIn;
	}

	public byte[] getRecvBuffer() {
		return recvBuffer;
	}

	public String getPeerAddr() {
		InetAddress addr = recvPacket.getAddress();
		return addr == null ? null : addr.getHostAddress();
	}

	public int getPeerPort() {
		return recvPacket.getPort();
	}

	public String getLocalAddr() {
		return socket.getLocalAddress().getHostAddress();
	}

	public void close() {
		if (socket != null)
			socket.close();
	}
}
