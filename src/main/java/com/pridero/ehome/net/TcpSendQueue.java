/*
 * Keeps one TCP channel and one UDP socket open to a dispatch server and moves protocol packets
 * between them and packet objects, through a single shared instance. Callers queue Packet or
 * CameraDetection objects with add and addUdp; a socket thread writes queued TCP packets when the
 * selector reports the channel writable, and a UDP thread sends one queued detection and then
 * waits up to a second for a datagram. Each sent packet is kept in a receive list, so a reply is
 * routed to the packet whose handle matches or whose isAssociate accepts the command.
 * setDispatchServer and setErrHandler must come before startThread, and stopThread joins both
 * threads and closes the sockets.
 */
package com.pridero.ehome.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pridero.ehome.net.packet.CameraDetection;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.proto.UdpSocket;
import com.pridero.ehome.utils.IpTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public class TcpSendQueue {

	private String serverIp;
	private int serverPort;
	private int localPort;
	private DispatchServer dispatchServer;
	/**
	 * 1536 * 1024 = 1,572,864 bytes per buffer, which fits the largest TCP frame recvData accepts:
	 * a 1,570,000-byte payload plus a 24-byte header.
	 */
	private int buffersize = 1536 * 1024;
	private ByteBuffer sendBuffer = ByteBuffer.allocate(buffersize);
	private ByteBuffer receiveBuffer = ByteBuffer.allocate(buffersize);
	private Selector selector = null;
	private SocketChannel channel = null;
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static TcpSendQueue _instance = null;
	/**
	 * Read by both worker threads; setting it true ends their loops after the current iteration.
	 */
	private volatile boolean stop;
	private boolean socketError  = false;
	private Thread socketThread;
	private Handler errHandler;
	private Handler ReconnectHandler;
	private long alive_start;
	/**
	 * Keep-alive period in milliseconds.
	 */
	private int alive_fefresh = 30*1000;
	/**
	 * needed_size, param_size and read_size hold the TCP framing state between recvData calls:
	 * bytes still expected, payload length once a header has been parsed (0 while the header is
	 * incomplete), and bytes gathered so far in receiveBuffer.
	 */
	private int needed_size = 0;
	private int param_size = 0;
	private int read_size = 0;
	private PriorityBlockingQueue<Packet> sendQ = new PriorityBlockingQueue<Packet>(1024);
	/**
	 * One counter stamps the order of packets in both send queues.
	 */
	private long sendOrder;
	private PriorityBlockingQueue<CameraDetection> UdpSendQ = new PriorityBlockingQueue<CameraDetection>(1024);
	/**
	 * Packets already sent and waiting for replies; entries stay until remove, clear or
	 * resetRcvList drops them, and RefreshData resends those marked for refresh.
	 */
	private LinkedList<Packet> recvList = new LinkedList<Packet>();
	private LinkedList<CameraDetection> UdpRecvList = new LinkedList<CameraDetection>();
	/**
	 * Handles that resetRcvList must keep in the receive list.
	 */
	private LinkedList<Integer> DetectionList = new LinkedList<Integer>();
	/**
	 * Default resend period, applied only to packets whose own refresh time is unset.
	 */
	private int RefreshTime = 15; // seconds
	private volatile int count;
	private long dev_sn;
	/**
	 * Time of the last valid TCP header; RefreshData gives up after 60 s without one.
	 */
	private long last_recv;
	private UdpSocket udpSocket;
	private Thread udpThread;
	private String localIp;
	public byte[] h264data = new byte[4194304];

	public static TcpSendQueue getInstance() {
		if (_instance == null) {
			_instance = new TcpSendQueue();
		}

		return _instance;
	}
	/**
	 * Polls the non-blocking connect in one-second select slices until finishConnect succeeds or
	 * timeout milliseconds pass, then throws IOException. The timeout is checked only between
	 * selects, so the wait can run up to about a second past it. On success, interest becomes read
	 * and write and the local address is recorded, because sendData puts localIp into cmd 11
	 * packets.
	 */
	public void connect(String serverIp, short serverPort, int timeout) throws IOException {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		stop = false;
		if (null == sendBuffer) {
			sendBuffer = ByteBuffer.allocate(buffersize);
		}
		if (null == receiveBuffer) {
			receiveBuffer = ByteBuffer.allocate(buffersize);
		}

		selector = Selector.open();
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		channel.connect(new InetSocketAddress(this.serverIp, this.serverPort));
		channel.register(selector, SelectionKey.OP_CONNECT);

		long start_time=System.currentTimeMillis();
		long cur_time=start_time;
		boolean connected = false;
		while (cur_time - start_time < timeout) {
			if (selector.select(1000) < 1) {
				cur_time = System.currentTimeMillis();
				continue;
			}
			Set<SelectionKey> keys = selector.selectedKeys();
			for (SelectionKey key1 : keys) {
				if (key1.isConnectable() && channel.finishConnect()) {
					Log.i("tcp finish connect!");
					connected = true;
					key1.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					break;
				}
				keys.remove(key1);
			}
			if (connected){
				break;
			}
			cur_time = System.currentTimeMillis();
		}
		if (!connected){
			throw new IOException("Tcp connect time out.");
		}
		localIp = channel.socket().getLocalAddress().getHostAddress();
		localPort = channel.socket().getLocalPort();
	}



	/**
	 * The new period reaches only packets whose refresh time is still unset; RefreshData converts
	 * it to milliseconds.
	 */
	public void setFreshTime(int time) {
		count = 0;
		RefreshTime = time;
	}

	/**
	 * The lock keeps the order stamp and the insertion together, so packets added through this
	 * method get increasing, distinct order values.
	 */
	public void add(Packet packet) {
		synchronized (sendQ) {
			packet.order = sendOrder++;
			sendQ.add(packet);
		}
	}

	public void addUdp(CameraDetection packet) {
		synchronized (UdpSendQ) {
			packet.order = sendOrder++;
			UdpSendQ.add(packet);
		}
	}

	
	public void addDetection(int handle) {
		synchronized (DetectionList) {
			DetectionList.add(handle);
		}
	}

	/**
	 * Drops every pending packet with this handle, so later replies to it are no longer routed and
	 * it is no longer resent.
	 */
	public void remove(int handle) {
		synchronized (recvList) {
			for (ListIterator<Packet> itr = recvList.listIterator(0); itr.hasNext();) {
				Packet pkt = itr.next();
				if(handle == pkt.getHandle()){
					itr.remove();
				}
			}
		}

	}

	public void removeUdp(int handle) {
		synchronized (UdpRecvList) {
			for (ListIterator<CameraDetection> itr = UdpRecvList.listIterator(0); itr.hasNext();) {
				CameraDetection pkt = itr.next();
				if(handle == pkt.getHandle()){
					itr.remove();
				}
			}
		}

	}

	public void clear() {
		Log.v("clear recieve list.");
		synchronized (recvList) {
			recvList.clear();
		}
	}

	public void clearUdpList() {
		Log.i("clear udp recieve list.");
		synchronized (UdpRecvList) {
			UdpRecvList.clear();
		}
	}
	/**
	 * Scans the whole list and reports whether the handle appears at least once.
	 */
	private boolean isInDetectionList(int handle){
		synchronized (DetectionList) {
			boolean isFound =  false;
			for (ListIterator<Integer> itr = DetectionList.listIterator(0); itr.hasNext();) {
				int dh = itr.next();
				if(handle == dh){
					isFound =  true;
				}
			}
			return isFound;
		}
	}

	/**
	 * Keeps only packets whose handle was registered by addDetection or is 291. DetectionList is
	 * locked while recvList is already held.
	 */
	public void resetRcvList() {
		Log.i("Reset recieve list.");
		synchronized (recvList) {
			for (ListIterator<Packet> itr = recvList.listIterator(0); itr.hasNext();) {
				Packet pkt = itr.next();
				if((!isInDetectionList(pkt.getHandle()))&&(pkt.getHandle()!=291)){
					itr.remove();
				}
			}
		}

	}

	public boolean getSocketError() {
		return socketError;
	}

	public void setSn(long sn) {
		this.dev_sn = sn;
	}

	public long getSn() {
		return dev_sn;
	}

	/**
	 * Returns false, starting nothing, if the dispatch server or error handler is missing. It
	 * connects only when selector is null, which is true on first start and after stopThread. A
	 * UDP init failure is only printed and the UDP thread still starts. Threads are created only
	 * when their field is null, so a second call does not start duplicates. last_recv is reset so
	 * the 60 s timeout counts from now.
	 */
	public boolean startThread() {
		Log.i("START RS THREAD CMD!");
		if (dispatchServer == null){
			return false;
		}
		if (errHandler == null){
			return false;
		}
		stop = false;
		socketError = false;
		dev_sn = 0;
		last_recv = System.currentTimeMillis();

		if(selector == null){
			try {
				connect(this.dispatchServer.devServerIpStr, this.dispatchServer.devServerPort, 10000);
			} catch (Exception e) {
				e.printStackTrace();
				socketError = true;
				Log.e(sendIoError(e).getString("errmsg"));
				return false;
			} 
		}
		if (udpSocket == null) {
			try {
				udpSocket = new UdpSocket();
				udpSocket.init( -1);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		if (null == socketThread) {
			socketThread = new SocketThread();
			socketThread.start();
		}

		if (null == udpThread) {
			udpThread = new UdpThread();
			udpThread.start();
		}

		return true;

	}

	/**
	 * Joining works because both loops check stop at least every 50 ms (selector) or 1000 ms (UDP
	 * receive) plus handling time. Fields are nulled afterwards so the next startThread opens a
	 * fresh connection.
	 */
	public void stopThread() {
		Log.i("STOP RS THREAD CMD!");
		stop = true;
		dev_sn = 0;
		try {
			if (socketThread != null) {
				socketThread.join();
			}
			
			if (udpThread != null) {
				udpThread.join();
			}

			if ((null != selector) && selector.isOpen()) {
				Set<SelectionKey> keys = selector.keys();
				for (SelectionKey key : keys) {
					try {
						key.channel().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				selector.close();
			}
			if (null != udpSocket) {
				Log.v("Camera udp socket closed.");
				udpSocket.close();
			}

			channel = null;
			selector = null;
			socketThread = null;
			udpSocket = null;
			udpThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public DispatchServer getDispatchServer() {
		return dispatchServer;
	}

	public void setDispatchServer(DispatchServer dispatchServer) {
		this.dispatchServer = dispatchServer;
	}

	public Handler getErrHandler() {
		return errHandler;
	}
	public String getLocalIp() {
		return localIp;
	}

	public void setErrHandler(Handler errHandler) {
		this.errHandler = errHandler;
	}
	public void setReconnectHandler(Handler reconnectHandler) {
		this.ReconnectHandler = reconnectHandler;
	}

	/**
	 * Sends a bare message with what = -1 and no data.
	 */
	public void sendReconnect(){
		Message msg = new Message();
		msg.what = -1;	
		if (ReconnectHandler != null) {
			ReconnectHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds an error bundle with errno 101 when socketError is set and 0 otherwise, and posts
	 * messages only for a nonzero errno. With a reconnect handler present, the original message
	 * goes there and a copy with the same data goes to errHandler, because one Message can be
	 * queued only once. Protocol errors, reported with socketError false, therefore only reach the
	 * caller's log through the returned bundle.
	 */
	private Bundle sendIoError(Exception e) {
		Message msg = new Message();
		msg.what = -1;	
		Bundle data = new Bundle();
		if(socketError){
			data.putInt("errno", 101);
		}else{
			data.putInt("errno", 0);
		}
		
		data.putString("errmsg", e.getClass().getName() + ": " + e.getMessage());
		msg.setData(data);
		if (errHandler != null) {
			if(data.getInt("errno")!=0){
				if (ReconnectHandler != null) {
					ReconnectHandler.sendMessage(msg);
					
					//show error
					Message msg_err = new Message();
					msg_err.what = msg.what;
					msg_err.setData(msg.getData());//copy data
					errHandler.sendMessage(msg_err);
				}else{
					errHandler.sendMessage(msg);
				}
			}
		}
		return data;
	}

	/**
	 * The detection is recorded before it is sent, so a reply can find it; one with the same
	 * handle already listed is not added twice.
	 */
	private void SendUdpPacket(CameraDetection pkt) throws IOException {

		// save sended packet
		synchronized (UdpRecvList) {
			boolean hasFound = false;
			for (ListIterator<CameraDetection> itr = UdpRecvList.listIterator(0); itr.hasNext();) {
				CameraDetection tmp = itr.next();
				if (pkt.getHandle() == tmp.getHandle()) {
					Log.w("send packet AREADY IN recieve list");
					hasFound = true;
					break;
				}
			}
			if (!hasFound) {
				Log.v("send packet ADD to recieve list");
				UdpRecvList.add(pkt);
			}
		}

		// send packet
		udpSocket.send(pkt.getPeerip(), pkt.getPeerport(),pkt.getSendBuffer());
		Log.i("Send a udp camera detectio to " + pkt.getPeerip() + ":"+ pkt.getPeerport());
	}

	/**
	 * The header is a version byte, role byte, short cmd, int paramlen and int handle, 12 bytes;
	 * version 2 adds an int flag and a long sn for 24 bytes. Payloads over 20 * 1024 = 20,480
	 * bytes are rejected, and datagrams with paramlen 0 are read but not dispatched.
	 */
	private void recvUdpPacket(DataInputStream dataIn) throws IOException, DsProtocolException {
		int head_len = 12;
		int protoVer;

		byte firstByte = dataIn.readByte();
		protoVer = DsProtocol.getInstance().getVersion(firstByte);
		if ((protoVer >= 1) && (protoVer <= 2)) {
			// recieve header
		} else {
			throw new DsProtocolException("check recieved version failed:" + firstByte);
		}

		byte roleType = dataIn.readByte();
		short cmd = dataIn.readShort();
		int paramlen = dataIn.readInt();
		int handle = dataIn.readInt();
		int flag = 0;
		long sn = 0;

		if (protoVer == 2) {
			flag = dataIn.readInt();
			sn = dataIn.readLong();
			head_len += 8 + 4;
		}

		if (paramlen > 0) {
			if (paramlen > 20 * 1024) {
				throw new DsProtocolException("too many memory need:" + paramlen);
			}
			Log.i("Recieve a udp V" + protoVer + " packet. cmd = " + cmd + ", roleType = " + roleType + ", paramlen = "
					+ paramlen + ", handle = " + handle);
			recieveUdpHandle(roleType, cmd, paramlen, handle, flag, sn, dataIn);
		}
	}

	/**
	 * The first list entry that matches by handle or accepts the command wins, so earlier sent
	 * detections take precedence. The UDP socket's receive buffer is handed over before the packet
	 * parses its payload.
	 */
	private void recieveUdpHandle(byte roleType, short cmd, int paramlen, int handle, int flag, long sn,
			DataInputStream dataIn) {
		CameraDetection pkt = null;
		synchronized (UdpRecvList) {
			for (ListIterator<CameraDetection> itr = UdpRecvList.listIterator(0); itr.hasNext();) {
				CameraDetection tmppkt = itr.next();
				if (handle == tmppkt.getHandle()) {
					pkt = tmppkt;
					break;
				}
				if (tmppkt.isAssociate(cmd)) {
					pkt = tmppkt;
					break;
				}
			}
		}

		if (pkt != null) {
			pkt.setRecvbuffer(udpSocket.getRecvBuffer());
			pkt.recieveHandle(roleType, cmd, paramlen, handle, flag, sn, dataIn);
		}
	}

	/**
	 * Unsolicited frames with handle 0 and cmd 146, 206, 209 or 217 get a fresh packet from
	 * Packet.clone, replacing any packet found in the list. Each delivered packet gets the
	 * reconnect handler and the receiveBuffer array, which at this point holds the current frame
	 * from index 0.
	 */
	private void recieveHandle(byte roleType, short cmd, int paramlen, int handle, int flag, long sn,
			DataInputStream dataIn) {
		Packet pkt = null;
		synchronized (recvList) {
			for (ListIterator<Packet> itr = recvList.listIterator(0); itr.hasNext();) {
				Packet tmppkt = itr.next();
				if (handle == tmppkt.getHandle()) {
					pkt = tmppkt;
					break;
				}
				if (tmppkt.isAssociate(cmd)) {
					pkt = tmppkt;
					break;
				}
			}
		}
		if ((pkt != null) || (((handle == 0) && (146 == cmd)))
				|| (((handle == 0) && (206 == cmd)))
				|| (((handle == 0) && (209 == cmd)))
				|| (((handle == 0) && (217 == cmd)))) {
			if ((handle == 0) && (146 == cmd)) {
				pkt = Packet.clone("CmdAlarmLog", handle, errHandler);
			} else if ((handle == 0) && (206 == cmd)) {
				pkt = Packet.clone("CmdNotifyLog", handle, errHandler);
			} else if ((handle == 0) && (209 == cmd)) {
				pkt = Packet.clone("CmdNotifyCenterList", handle, errHandler);
			}   else if ((handle == 0) && (217 == cmd)) {
				pkt = Packet.clone("CmdBindApplyList", handle, errHandler);
			}
			pkt.ReconnectHandler = this.ReconnectHandler;
			pkt.setRecvbuffer(receiveBuffer.array());
			try {
				pkt.recieveHandle(roleType, cmd, paramlen, handle, flag, sn, dataIn);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads one frame in steps across calls. Example for a version 2 header with paramlen 100: the
	 * first call reads 12 bytes, sets needed_size = 12 + 100 = 112 and param_size = 100; later
	 * calls read at most the remaining bytes and append them until needed_size reaches 0; then the
	 * frame is parsed again from receiveBuffer and the payload stream starts at offset 24. A short
	 * first read of 5 bytes instead sets needed_size = 7 with param_size 0, and the header branch
	 * below completes it.
	 */
	private void recvData(SocketChannel client, SelectionKey key) throws IOException, DsProtocolException {
		if(needed_size > 0){
			// Sized to the bytes still expected, so a read never takes bytes belonging to the next
			// frame.
			ByteBuffer temp_buff = ByteBuffer.allocate(needed_size);
			int rcv_len = client.read(temp_buff);
			// A read of 0 or -1 counts as a disconnect; the IOException makes the socket thread
			// stop.
			if (rcv_len <= 0) {
				socketError = true;
				throw new IOException("Server disconnected");
			}
			read_size += rcv_len;
			receiveBuffer.put(temp_buff.array(), 0, rcv_len);
			if(param_size > 0){
				needed_size = needed_size - rcv_len;
				if(needed_size <= 0){
					//read complete, dispatch packet.
					DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(receiveBuffer.array(), 0,read_size));
					int protoVer;
					int head_len = 12;
					byte firstByte = dataIn.readByte();
					protoVer = DsProtocol.getInstance().getVersion(firstByte);
					if ((protoVer >= 1) && (protoVer <= 2)) {
						// recieve header
					} else {
						throw new DsProtocolException("check recieved version failed:" + firstByte);
					}

					byte roleType = dataIn.readByte();
					short cmd = dataIn.readShort();
					int paramlen = dataIn.readInt();
					int handle = dataIn.readInt();
					int flag  = 0;
					long sn = 0;

					if (protoVer == 2) {
						flag = dataIn.readInt();
						sn= dataIn.readLong();
						head_len += 8+4;
					}

					if(paramlen>1570* 1000){
						throw new DsProtocolException("too many memory need:" + paramlen);
					}
					// The payload stream is a window of paramlen bytes just after the 12- or
					// 24-byte header.
					DataInputStream dataIn1 = new DataInputStream(new ByteArrayInputStream(receiveBuffer.array(), head_len,paramlen));
					Log.i("Recieve a V" + protoVer + " packet. cmd = " + cmd + ", roleType = " + roleType + ", paramlen = " + paramlen + ", handle = " + handle );
					recieveHandle(roleType,cmd,paramlen,handle,flag,sn,dataIn1);
					
					//reset
					needed_size = 0;
					param_size = 0;
					read_size = 0;
				}
			}else{
				// This branch handles a header still incomplete after the first read; the header
				// is parsed once its remaining bytes arrive in a single read.
				if(rcv_len != needed_size){
					needed_size = needed_size - rcv_len;
				}else{
					//read complete, dispatch packet.
					DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(receiveBuffer.array(), 0,read_size));
					int protoVer;
					byte firstByte = dataIn.readByte();
					protoVer = DsProtocol.getInstance().getVersion(firstByte);
					if ((protoVer >= 1) && (protoVer <= 2)) {
						// recieve header
					} else {
						throw new DsProtocolException("check recieved version failed:" + firstByte);
					}

					byte roleType = dataIn.readByte();
					short cmd = dataIn.readShort();
					int paramlen = dataIn.readInt();
					int handle = dataIn.readInt();
					int flag  = 0;
					long sn = 0;
					param_size = 0;
					needed_size = 0;
					if (protoVer == 2) {
						// The version 2 extension is present only once 24 bytes have been
						// gathered; otherwise 12 more are requested first.
						if(read_size<12+12){
							needed_size = 12;
						}else{
							flag = dataIn.readInt();
							sn= dataIn.readLong();
						}
					}

					if (paramlen > 1570 * 1000) {
						needed_size = 0;
						param_size = 0;
						throw new DsProtocolException("too many memory need:" + paramlen);
					}
					if (paramlen > 0) {
						param_size = paramlen;
						needed_size += paramlen;
						Log.i("Recieve a V" + protoVer + " head. cmd = " + cmd + ", roleType = " + roleType + ", paramlen = " + paramlen + ", handle = " + handle);
					}

					// Dispatches here only when nothing more is expected, a frame without payload.
					if (needed_size == 0){
						recieveHandle(roleType,cmd,paramlen,handle,flag,sn,dataIn);
					}
				}
			}
		}else{
			ByteBuffer temp_buff = ByteBuffer.allocate(12);			
			//reset
			receiveBuffer.clear();
			int rcv_len = client.read(temp_buff);
			if (rcv_len <= 0) {
				socketError = true;
				throw new IOException("Server disconnected");
			}
			read_size = rcv_len;
			receiveBuffer.put(temp_buff.array(), 0, rcv_len);
			if(rcv_len < 12){
				needed_size = 12 - rcv_len;
			}else{
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(receiveBuffer.array(), 0,read_size));			
				int protoVer;
				byte firstByte = dataIn.readByte();
				protoVer = DsProtocol.getInstance().getVersion(firstByte);
				if ((protoVer >= 1) && (protoVer <= 2)) {
					// last_recv is updated only here, when a new frame's header passes the version
					// check.
					last_recv = System.currentTimeMillis();
					// recieve header
				} else {
					throw new DsProtocolException("check recieved version failed:" + firstByte);
				}

				byte roleType = dataIn.readByte();
				short cmd = dataIn.readShort();
				int paramlen = dataIn.readInt();
				int handle = dataIn.readInt();
				boolean isComplete = true;
				param_size = 0;	//need param size
				needed_size = 0;

				if (paramlen > 1570 * 1000) {
					throw new DsProtocolException("too many memory need:" + paramlen);
				}

				// A version 2 frame always needs its 12 extension bytes, so even one without
				// payload is not dispatched here.
				if (protoVer == 2) {
					needed_size = 12;
					isComplete = false;
				}

				if (paramlen > 0) {
					param_size = paramlen;
					needed_size += paramlen;
					isComplete = false;
					Log.i("Recieve a V" + protoVer + " head. cmd = " + cmd + ", roleType = " + roleType
							+ ", paramlen = " + paramlen + ", handle = " + handle);
				}

				// Only a version 1 frame without payload completes in one read; flag and sn are
				// passed as 0.
				if (isComplete){
					recieveHandle(roleType,cmd,paramlen,handle,0,0,dataIn);
				}
			}
		}
	}

	/**
	 * Runs once per socket loop under the recvList lock. A 60,000 ms silence throws, which the
	 * socket thread treats as fatal. Every 30 s a keep-alive is queued. Packets marked for refresh
	 * get a start time on their first pass and are requeued once the elapsed time reaches their
	 * refresh time; with RefreshTime 15 that is 15,000 ms.
	 */
	private void RefreshData()throws IOException{
		synchronized (recvList) {
			long cur_time = System.currentTimeMillis();
			ListIterator<Packet> itr = recvList.listIterator(0);

			//Timeout
			if (cur_time - last_recv >= 60*1000) {
				Log.e("Socket Timeout");
				throw new IOException("Socket Timeout");
			}

			//Keep alive
			if (cur_time - alive_start >= alive_fefresh) {
				Log.i("send a keep alive packet.");
				alive_start = cur_time;
				// sendData adds a packet to the receive list only if its handle is new, so this
				// fixed handle keeps a single keep-alive entry there.
				Packet pkt = Packet.clone("KeepAlive", 123456, null);
				pkt.makeSendBuffer(null);
				add(pkt);
				//clean unusing memory
				System.gc();
			}

			while (itr.hasNext()) {
				Packet pkt = itr.next();
				if (pkt.getRefresh()) {
					if (pkt.getRefreshTime() <= 0) {
						pkt.setRefreshTime(RefreshTime*1000);
					}
					if (pkt.getStartTime() > 0) {
						if (cur_time - pkt.getStartTime() >= pkt.getRefreshTime()) {
							Log.i("Resend packet, handle:" + pkt.getHandle()+", recvList size:"+recvList.size());
							pkt.setStartTime(cur_time);
							add(pkt);
						}
					} else {
						pkt.setStartTime(cur_time);
					}
				}
			}
		}
	}

	/**
	 * Sends at most one packet per writable event. The packet enters the receive list before it is
	 * written, so a reply read next can be matched; resends with a handle already listed are not
	 * added again. The header is parsed here only for logging and for the cmd 11 check.
	 */
	private void sendData(SocketChannel client, SelectionKey key) throws IOException, DsProtocolException {
		int protoVer;
		Packet pkt = sendQ.poll();
		if (pkt != null) {
			// save sended packet
			synchronized (recvList) {
				boolean hasFound = false;
				for (ListIterator<Packet> itr = recvList.listIterator(0); itr.hasNext();) {
					Packet tmp = itr.next();
					if (pkt.getHandle() == tmp.getHandle()) {
						Log.w("send packet AREADY IN recieve list");
						hasFound = true;
						break;
					}
				}
				if (!hasFound) {
					Log.v("send packet ADD to recieve list");
					recvList.add(pkt);
				}
			}
			// send packet
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(pkt.getSendBuffer(), 0,pkt.getSendBuffer().length));
			byte firstByte = dataIn.readByte();
			protoVer = DsProtocol.getInstance().getVersion(firstByte);
			byte roleType = dataIn.readByte();
			short cmd = dataIn.readShort();
			int paramlen = dataIn.readInt();
			int handle = dataIn.readInt();
			Log.i("Send a V" + protoVer + " packet. cmd = " + cmd + ", roleType = " + roleType + ", paramlen = " + paramlen + ", handle = " + handle);

			byte[] sen_buff = pkt.getSendBuffer();
			// cmd 11 carries the local IP, rebuilt here from the connected socket
			if(cmd==11){
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(bytesOut);				
				DsProtocol.getInstance().setHeader(dataOut, (short)11, 4, pkt.getHandle() );
				// The payload is the 4-byte integer form of the local address recorded by connect.
				dataOut.writeInt(IpTools.getInstance().ipToInt(localIp));
				dataOut.flush();
				sen_buff = bytesOut.toByteArray();
			}

			//real send packet
			sendBuffer.clear();
			sendBuffer.put(sen_buff);
			sendBuffer.flip();
			int len = sen_buff.length;
			// Writes until the whole packet is out or the thread stops; anything left then is only
			// logged.
			while (sendBuffer.position() < len && !stop) {
				client.write(sendBuffer);
			}

			if (sendBuffer.position() < len) {
				Log.e("send packet error.");
			}
		}
	}

	/**
	 * Drives both directions of the TCP channel from one selector loop.
	 */
	private class SocketThread extends Thread {

		@Override
		public void run() {
			// Starting the keep-alive clock here puts the first keep-alive 30 s after start.
			alive_start = System.currentTimeMillis();
			needed_size = 0;
			param_size = 0;
			read_size = 0;
			while (!stop) {

				try {
					RefreshData();

					Set<SelectionKey> keys;
					// Write interest is set only while packets wait, since a connected socket is
					// nearly always writable and would otherwise wake select every time.
					if(sendQ.isEmpty()){
						keys = selector.keys();
						for (SelectionKey key : keys) {
							key.interestOps(SelectionKey.OP_READ);
						}
					}else{
						// send Q is NOT empty
						Set<SelectionKey> keys1 = selector.keys();
						for (SelectionKey key : keys1) {
							key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
						}
					}
					if (selector.select(50) < 1) {
						continue;
					}
					keys = selector.selectedKeys();
					// Each key is read from before it is written to, and it is removed from the
					// selected set so the next select reports it only if it is ready again.
					for (final SelectionKey key : keys) {
						if (key.isValid() && key.isReadable()) {
							SocketChannel client = (SocketChannel) key.channel();
							recvData(client,key);
						}
						if (key.isValid() && key.isWritable()) {
							SocketChannel client = (SocketChannel) key.channel();
							sendData(client,key);
						}
						keys.remove(key);
					}
				}catch (DsProtocolException e) {
					socketError = false;
					Log.e(sendIoError(e).getString("errmsg"));
				}
				catch (Exception e) {
					socketError = true;
					Log.e(sendIoError(e).getString("errmsg"));
					stop = true;
				}
			}
			// Clearing the framing state lets the next start begin at a frame header.
			needed_size = 0;
			param_size = 0;
			read_size = 0;
			Log.i("SocketThread stop.");
		}

	}

	/**
	 * Alternates between sending one queued detection and waiting up to 1000 ms for a datagram,
	 * treating a recv result of 0 as one received. Errors are logged and the loop continues; only
	 * the stop flag ends it. I/O errors set socketError, so the handlers get errno 101.
	 */
	public class UdpThread extends Thread {

		@Override
		public void run() {

			while (!stop) {
				try {
					CameraDetection pkt = UdpSendQ.poll();
					if (pkt != null) {
						SendUdpPacket(pkt);
					}

					int r = udpSocket.recv(1000);
					if (r == 0) {
						DataInputStream dataIn = udpSocket.getDataIn();
						recvUdpPacket(dataIn);
					}
				} catch (IOException e) {
					socketError = true;
					Log.e(TcpSendQueue.this.sendIoError(e).getString("errmsg"));
				} catch (DsProtocolException e) {
					socketError = false;
					Log.e(TcpSendQueue.this.sendIoError(e).getString("errmsg"));
				}

			}
		}

	}

}
