/*
 * Runs one camera media session: it connects over TCP when a valid TCP peer is set and answers
 * within 3 s, and otherwise falls back to UDP through UdpSocket. A worker thread reads packets and
 * dispatches them by command: hello (65) is answered with a hello ack, video (66) is decoded and
 * then posted to the Handler or passed to a CameraRecieve window, and audio (197) goes to
 * AudioRecieve. Outgoing packets are sent straight over UDP, or on TCP they are queued in sendQ
 * and drained by the TCP thread. HelloThread and EchoThread run alongside the worker and are
 * stopped through the volatile flags stopRun, stopHello and stopEcho. Callers are expected to call
 * init and the peer setters, then startThread, then sendHello.
 */
package com.pridero.ehome.proto;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pridero.ehome.utils.IpTools;
import com.pridero.ehome.utils.MyCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public class CameraProtocol {
	public static final int CLIENT_NUM = 6;

	/**
	 * Pan directions for setVideoRoll; EchoThread turns each non-CENTER value into a step pair,
	 * and CENTER means no roll packet is sent.
	 */
	public static final byte LEFT = 1;
	public static final byte RIGHT = 2;
	public static final byte TOP = 3;
	public static final byte BOTTOM = 4;
	public static final byte CENTER = 5;

	/**
	 * Values of Message.what posted to handler: ERR_INFO by sendError, JPG_DATA by sendJpgMsg,
	 * JPG_FPS by EchoThread, ERR_WAIT by sendWait.
	 */
	public static final int ERR_INFO = 3;
	public static final int JPG_DATA = 1;
	public static final int ERR_NONE = 4;
	public static final int JPG_FPS = 2;
	public static final int ERR_WAIT = 5;
	public static final int INTERVAL = 1000;

	/**
	 * Outgoing packet held in sendQ: realData holds the bytes and size is how many of them
	 * sendData writes; order is stamped by addToSendQ.
	 */
	public class CameraPaacket implements Comparable<CameraPaacket> {
		byte realData[];
		int size;
		long order;

		@Override
		public int compareTo(CameraPaacket another) {
			// Compares instead of subtracting, so a long difference never overflows the int
			// result; because orders come from an increasing counter, the priority queue releases
			// packets first in, first out.
			return order < another.order ? -1 : (order == another.order ? 0 : 1);
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public byte[] getRealData() {
			return realData;
		}

		public void setRealData(byte[] realData) {
			this.realData = realData;
		}

	}

	/**
	 * Written into the hello payload built by HelloThread.
	 */
	public int callback_ip;
	public int callback_port;
	public int callbackId;

	public Handler handler = null;
	public boolean init_H264 = false;
	/**
	 * AES key set by calc_key and used directly by sendAudio.
	 */
	private byte[] key = null;

	/**
	 * Current pan direction; set by setVideoRoll and read on every fast tick of EchoThread.
	 */
	private byte video_roll = CENTER;
	private ByteArrayOutputStream bytesOutRoll = new ByteArrayOutputStream();
	private DataOutputStream dataOutRoll = new DataOutputStream(bytesOutRoll);
	private boolean support_sensit = false;

	/**
	 * Created on the first version-1 video packet, and reset to null by a version-0 frame or when
	 * a worker thread ends.
	 */
	private CameraRecieve winRecv;
	private AudioRecieve AudioRecv;
	public FileOutputStream outFile;

	/**
	 * Hello targets: packets always go to the global address, and also to the local one when it is
	 * set and differs.
	 */
	public int globalIp;
	public int globalPort;
	public int localIp;
	public int localPort;

	/**
	 * Header handle used for hellos without an auth digest and for roll packets.
	 */
	public int handle;

	private String peerip;
	private int peerport;
	private DsProtocol proto;
	private Random random;

	public long deviceSerialNumber;
	private long devSn;
	public String password;
	private byte[] password_digests;

	public byte[] authrand; // syna
	public byte[] keycode; // syna
	/**
	 * Passed as the window or ack period to CameraRecieve and AudioRecieve.
	 */
	public byte ackPeriodOrWin;
	/**
	 * Mode byte that selects the payload layout in getJpgData and getVoiceData and the echo tick
	 * rate.
	 */
	public byte encrypt;
	public byte clientId;

	public int errNo;
	/**
	 * When set, hellos and hello acks carry an MD5 auth digest, and the UDP thread uses the
	 * tighter 20-miss limit.
	 */
	public boolean isSynA;

	/**
	 * Static, so every instance shares it; init sets it to a random value and UdpSocket binds to
	 * it.
	 */
	public static short port = 2000;

	private UdpSocket udpSocket = null;

	private boolean isTcpTimeOut = false;
	private String tcpPeerip;
	private int tcpPeerport;
	/**
	 * Only the TCP path uses this queue; the hello, echo, ack, nack and audio senders add to it
	 * when udpSocket is null.
	 */
	private PriorityBlockingQueue<CameraPaacket> sendQ;
	private long sendOrder = 0;
	/**
	 * Written by the control thread and read by the worker loops, hence volatile.
	 */
	private volatile boolean stopHello;
	private volatile boolean stopEcho;
	private volatile boolean stopRun;
	private Thread tcpThread = null;
	private Thread udpThread = null;
	// send hello thread.
	private volatile HelloThread sendHelloThread = null;
	// send echo thread.
	private EchoThread echoThread = null;

	/**
	 * Reference to this object handed to the receivers so they can call back into it.
	 */
	private CameraProtocol CameraProto = this;
	private volatile boolean mute;;
	
	/**
	 * The previous and current video sequence numbers, which sendAck uses to compute its counts.
	 */
	private int sequence;
	private int last_sequence;
	/**
	 * Version-0 frames received since the last sendAck, which resets it.
	 */
	private short jpgcount;
	/**
	 * Adds paramlen + 12 for each video packet; EchoThread reports the total and resets it.
	 */
	private int jpg_total_len;
	
	/**
	 * 30 KB buffers hold one whole TCP frame, which is a header of up to 24 bytes plus params
	 * capped at 20480.
	 */
	private int buffersize = 1024 * 30;
	private ByteBuffer sendBuffer = ByteBuffer.allocate(buffersize);
	private ByteBuffer receiveBuffer = ByteBuffer.allocate(buffersize);
	private Selector selector = null;
	private SocketChannel socket_channel = null;
	/**
	 * Reassembly state kept between recvData calls: needed_size is the bytes still missing,
	 * param_size is the param length once the header is known, and read_size is the bytes stored
	 * so far.
	 */
	private int needed_size = 0;
	private int param_size = 0;
	private int read_size = 0;
	
	/**
	 * Fields decoded from media headers; timeout starts at 1000 in the UDP thread and is
	 * multiplied by 16 once on the TCP path.
	 */
	private int version;
	private int client_num;
	private int client_id;
	private int cur_client_id;
	private int format;
	private int rate;
	private int channel;
	private int bit;
	private int timeout;
	private int quality;
	
	/**
	 * Becomes true on the first frame posted by sendJpgMsg.
	 */
	private boolean isShowtime;

	public CameraProtocol(boolean support_sensit) {
		this.support_sensit = support_sensit;
		this.proto = DsProtocol.getInstance();
		this.random = new Random();
		bytesOutRoll = new ByteArrayOutputStream();
		dataOutRoll = new DataOutputStream(bytesOutRoll);
		this.video_roll = CENTER;
		this.mute = false;
		this.isSynA = false;
		// 1024 is only the initial capacity; a PriorityBlockingQueue grows as needed.
		this.sendQ = new PriorityBlockingQueue<CameraPaacket>(1024);
		isShowtime = false;
	}

	public void init(long devsn, String pwd, Handler handler)
			throws SocketException, NoSuchAlgorithmException {
		this.deviceSerialNumber = devsn;
		this.password = pwd;
		this.handler = handler;
		// nextInt(3000) gives 0..2999, so the port falls in 2000..4999, which fits a short; the
		// value is stored in the static field.
		this.port = (short) (random.nextInt(3000) + 2000);
		// The password digest feeds calc_key, calc_auth_digest and calc_syna_digest.
		this.password_digests = MyCrypt.hex2byte(pwd);
	}

	/**
	 * Tears down any previous session, chooses TCP or UDP, opens the transport and starts exactly
	 * one worker thread.
	 */
	public void startThread() throws SocketException {
		this.stopThread();

		Log.v("START CAMERA THREAD CMD!");
		isTcpTimeOut = false;
		stopRun = false;

		// TCP is tried only when the peer string is a valid IP and the port is positive; otherwise
		// UDP is used.
		if (this.tcpPeerip != null && this.tcpPeerip.length() > 0
				&& IpTools.getInstance().isIp(this.tcpPeerip)
				&& this.tcpPeerport > 0) {
			// When tcp peer ip and port are available try connecting tcp
			// host.
			isTcpTimeOut = false;
		} else {// When tcp peer ip or port are not available force to use UDP.
			isTcpTimeOut = true;
		}

		// Start tcp connect.
		if ((selector == null || !selector.isOpen()) && !isTcpTimeOut) {
			try {
				// Each client id connects to its own port: clientId 1 uses tcpPeerport and
				// clientId 3 uses tcpPeerport + 2. A failed connect switches the session to UDP.
				connect(tcpPeerip, tcpPeerport + clientId - 1, 3000);
			} catch (IOException timeout) {
				Log.i("Tcp camera connect time out.ip:" + tcpPeerip + ", port:"
						+ (tcpPeerport + clientId - 1));
				isTcpTimeOut = true;
			}
		}

		// Start udp port listener when TCP is not used or failed to connect.
		if (isTcpTimeOut && udpSocket == null) {
			udpSocket = new UdpSocket();
			udpSocket.init(port);
		}

		if (tcpThread == null && !isTcpTimeOut) {
			// Drops packets left over from an earlier session before the new TCP thread starts
			// writing.
			sendQ.clear();
			tcpThread = new TcpCameraThread();
			tcpThread.start();
		}

		if (udpThread == null && isTcpTimeOut) {
			udpThread = new UdpCameraThread();
			udpThread.start();
		}
		Log.v("START CAMERA THREAD CMD OK!");
	}

	public void stopThread() {
		Log.v("STOP CAMERA THREAD CMD!");
		// Both worker loops test stopRun on each pass, so the joins below return once their
		// current wait ends.
		stopRun = true;
		try {
			if (tcpThread != null) {
				tcpThread.join();
				tcpThread = null;
			}

			if (udpThread != null) {
				udpThread.join();
				udpThread = null;
			}
			
			// The TCP thread's finally may already have closed the selector, so isOpen guards
			// against closing it twice.
			if (selector != null && selector.isOpen()) {
				SocketChannel channel;
				Set<SelectionKey> keys = selector.keys();
				Iterator<SelectionKey> it = keys.iterator();
				while (it.hasNext()) {
					try {
						channel = (SocketChannel) it.next().channel();						
						channel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				selector.close();
				
			}
			
			if(udpSocket != null)
			{
				Log.v("Camera udp socket closed.");
				udpSocket.close();
				udpSocket = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.v("STOP CAMERA THREAD CMD OK!");
	}

	/**
	 * Stops the hello sender and waits for it to finish, so a new one can be started cleanly.
	 */
	public void StopHello() {
		if (sendHelloThread != null) {
			stopHello = true;
			try {
				sendHelloThread.join();
				sendHelloThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts a non-blocking connect and polls it with 1 s selects until timeout ms have passed. On
	 * success it switches interest to read and write and returns; otherwise it closes everything
	 * and throws. One select can overrun timeout by up to 1 s.
	 */
	public void connect(String serverIp, int serverPort, int timeout)
			throws IOException {
		if (sendBuffer == null){
			sendBuffer = ByteBuffer.allocate(buffersize);
		}
		if (receiveBuffer == null){
			receiveBuffer = ByteBuffer.allocate(buffersize);
		}
		
		selector = Selector.open();
		socket_channel = SocketChannel.open();
		socket_channel.configureBlocking(false);
		socket_channel.connect(new InetSocketAddress(serverIp, serverPort));
		socket_channel.register(selector, SelectionKey.OP_CONNECT);
		long start_time = System.currentTimeMillis();
		long cur_time = start_time;
		boolean connected = false;
		while (cur_time - start_time < timeout) {
			if (selector.select(1000) < 1) {
				cur_time = System.currentTimeMillis();
				continue;
			}
			Set<SelectionKey> keys = selector.selectedKeys();
			for (SelectionKey key : keys) {
				if (key.isConnectable()) {
					if (socket_channel.finishConnect()) {
						Log.i("Camera tcp finish connect!");
						key.interestOps(SelectionKey.OP_READ
								| SelectionKey.OP_WRITE);
						return;
					}
				}
				keys.remove(key);
			}
			cur_time = System.currentTimeMillis();
		}
		// Success returns from inside the loop, so reaching this point always means time ran out.
		if (!connected) {
			socket_channel.close();
			socket_channel = null;
			selector.close();
			selector = null;
			throw new IOException("Tcp connect time out.");
		}
	}

	/**
	 * The lock makes stamping the order and inserting one step, so orders stay unique and
	 * increasing even when several threads queue packets.
	 */
	public void addToSendQ(CameraPaacket packet) {
		synchronized (sendQ) {
			packet.order = sendOrder++;
			sendQ.add(packet);
		}
	}

	/**
	 * Dispatch for the TCP path. Every exception is logged and reported through sendError and is
	 * not rethrown, so one bad packet does not end the TCP loop.
	 */
	private void recieveHandle(byte roleType, short cmd, int paramlen, int handle, 
			int flag, long sn,DataInputStream dataIn){
		byte[] jpgdata;
		try {
			switch (cmd) {
			case 1: // CMD_FAIL
				Log.e("recv CMD_FAIL: " + cmd);
				// The error number is read only when at least 4 param bytes are present; the throw
				// below goes to the generic catch and ends in sendError.
				if (paramlen >= 4)
					CameraProtocol.this.errNo = dataIn.readInt();

				throw new Exception("device answered failed: "
						+ Integer.toString(CameraProtocol.this.errNo));

			case 65: // CMD_VIDEO_HELLO
				Log.v("recv CMD_VIDEO_HELLO: " + cmd);
				CameraProtocol.this.responseHelloAck(dataIn, paramlen);
				return;

			case 66: // CMD_VIDEO_JPG
				// The first media packet raises timeout from 1000 to 16000, and the equality check
				// keeps that from happening twice.
				if (timeout == 1000) {
					timeout  *= 16;
				}
				CameraProtocol.this.last_sequence = CameraProtocol.this.sequence;
				// Video params begin with a u16 sequence, a pad length and a byte that packs
				// version and quality.
				CameraProtocol.this.sequence = dataIn.readUnsignedShort();
				byte padlen = dataIn.readByte();
				byte ver_qty = dataIn.readByte();
				// The high nibble is the version and the low nibble the quality: 0x15 gives
				// version 1, quality 5. The shift is signed, so 0x85 gives -8 and neither branch
				// runs, though the length is still counted.
				CameraProtocol.this.version = ver_qty >> 4;
				CameraProtocol.this.quality = ver_qty & 0x0f;

				// A version-0 packet carries a whole frame that is posted right away, and any
				// window receiver is dropped.
				if (CameraProtocol.this.version == 0) {
					Log.i("recv CMD_VIDEO_JPG:  version: 0 serial: "
							+ CameraProtocol.this.sequence);
					if (winRecv != null) {
						winRecv = null;
					}
					jpgdata = getJpgData(dataIn, paramlen, padlen, 0);
					sendJpgMsg(CameraProtocol.this.sequence, jpgdata, jpgdata.length);
                    startEcho();
					CameraProtocol.this.jpgcount++;
				} else if (CameraProtocol.this.version == 1) {
					// Version 1 adds 8 more bytes before the payload: total, index, client count,
					// one skipped byte and a timestamp.
					byte total = dataIn.readByte();
					byte index = dataIn.readByte();
					CameraProtocol.this.client_num = dataIn.readUnsignedByte();
					dataIn.skip(1);
					int timestamp = dataIn.readInt();

					jpgdata = getJpgData(dataIn, paramlen, padlen, index);

					// The first version-1 packet tells the UI to wait, creates the window receiver
					// and seeds it with this packet; later packets go to jpegPacket.
					if (winRecv == null) {
						sendWait();
						winRecv = new CameraRecieve(
								CameraProtocol.this.ackPeriodOrWin,CameraProtocol.this.CameraProto);
						if (Log.DEBUG && outFile != null) {
							CameraProtoRecord record = new CameraProtoSaveFile(
									outFile);
							winRecv.setRecord(record);
						}
						winRecv.init(CameraProtocol.this.sequence, timestamp,
								total, CameraProtocol.this.ackPeriodOrWin,
								index, jpgdata);
						startEcho();

						Log.d("Init winRecv object, win: "
								+ CameraProtocol.this.ackPeriodOrWin);
					} else {
						winRecv.jpegPacket(CameraProtocol.this.sequence,
								timestamp, total, index, jpgdata);
					}
				}
				// The extra 12 bytes count the fixed header.
				CameraProtocol.this.jpg_total_len += paramlen + 12;				
				break;
			case 197: // audio data
				if (timeout == 1000) {
					timeout  *= 16;
				}

				// Audio params begin with 16 bytes: sequence 2, pad 1, version and rate 1, total
				// 1, index 1, format 1, client id 1, channel 1, bit 1, reserved 2 and timestamp 4.
				// getVoiceData subtracts the same 16.
				CameraProtocol.this.sequence = dataIn.readUnsignedShort();
				padlen = dataIn.readByte();
				ver_qty = dataIn.readByte();

				CameraProtocol.this.version = ver_qty >> 4;
				CameraProtocol.this.rate = ver_qty & 0x0f;
				byte total = dataIn.readByte();
				byte index = dataIn.readByte();
				CameraProtocol.this.format = dataIn.readUnsignedByte();
				CameraProtocol.this.client_id = dataIn.readUnsignedByte();
				CameraProtocol.this.channel = dataIn.readUnsignedByte();
				CameraProtocol.this.bit = dataIn.readUnsignedByte();
				dataIn.skip(2);
				int timestamp = dataIn.readInt();

				jpgdata = getVoiceData(dataIn, paramlen, padlen, index);

				// The receiver is created once, with the client id and format of the first audio
				// packet; every packet, the first included, is then passed to audioPacket.
				if (AudioRecv == null) {
					CameraProtocol.this.cur_client_id = CameraProtocol.this.client_id;
					AudioRecv = new AudioRecieve(
							CameraProtocol.this.ackPeriodOrWin,
							CameraProtocol.this.CameraProto);
					if (Log.DEBUG && outFile != null) {
						CameraProtoRecord record = new CameraProtoSaveFile(
								outFile);
						AudioRecv.setRecord(record);
					}
					AudioRecv.init(CameraProtocol.this.sequence, timestamp,
							total, CameraProtocol.this.ackPeriodOrWin, index,
							jpgdata, CameraProtocol.this.rate,
							CameraProtocol.this.format,
							CameraProtocol.this.channel,
							CameraProtocol.this.bit);
					Log.d("Init AudioRecv object, win: "
							+ CameraProtocol.this.ackPeriodOrWin);
				}
				AudioRecv.audioPacket(CameraProtocol.this.sequence, timestamp,
						total, index, jpgdata);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			Log.e(e.getMessage());
			e.printStackTrace();
			CameraProtocol.this.sendError();
		} catch (DsProtocolException e) {
			Log.e(e.getMessage());
			e.printStackTrace();
			CameraProtocol.this.sendError();
		} catch (NoSuchAlgorithmException e) {
			Log.e(e.getMessage());
			e.printStackTrace();
			CameraProtocol.this.sendError();
		} catch (Exception e) {
			Log.e(e.getMessage());
			e.printStackTrace();
			CameraProtocol.this.sendError();
		}
	}
	
	/**
	 * Rebuilds TCP frames from partial reads. With needed_size 0 it starts a frame and reads up to
	 * 12 header bytes. With param_size 0 it finishes the header. Otherwise it collects the v2
	 * header extension and params. Each read is sized to needed_size, so it never takes bytes of
	 * the next frame.
	 */
	private void recvData(SocketChannel client, SelectionKey key) throws IOException, DsProtocolException{  
		//Receive from server.
		DataInputStream dataIn = null;
		
		if(needed_size>0){
			ByteBuffer temp_buff = ByteBuffer.allocate(needed_size); 
			int rcv_len = client.read(temp_buff);
			if(rcv_len<=0) {
				throw new IOException("Server disconnected");
			}
			read_size += rcv_len;
			receiveBuffer.put(temp_buff.array(),0,rcv_len);
			// Example: a v1 header with paramlen 100 sets needed_size and param_size to 100; reads
			// of 60 and 40 bring it to 0, and the frame is parsed from the start of receiveBuffer.
			if(param_size>0){
				needed_size -= rcv_len;
				if(needed_size<=0){
					dataIn = new DataInputStream(new ByteArrayInputStream(receiveBuffer.array(),0,read_size));
					byte firstByte = dataIn.readByte();
					int protoVer = DsProtocol.getInstance().getVersion(firstByte);
					if(protoVer < 1 || protoVer > 2){
						throw new DsProtocolException("check recieved version failed:" + firstByte);
					}
					// The header is 12 bytes in v1; v2 adds a flag and a serial, making 24.
					int head_len = 12;
					byte roleType = dataIn.readByte();
					short cmd=dataIn.readShort();
					int paramlen = dataIn.readInt();
					int handle = dataIn.readInt();
					int flag = 0;
					long sn = 0;
					if(protoVer == 2){
						flag = dataIn.readInt();
						sn = dataIn.readLong();
						head_len += 12;
					}
					// Frames whose param length is above 20480 are rejected.
					if(paramlen>20480){
						throw new DsProtocolException("too many memory need:"+paramlen);
					}
					dataIn = new DataInputStream(new ByteArrayInputStream(receiveBuffer.array(),head_len,paramlen));
					this.recieveHandle(roleType, cmd, paramlen, handle, flag, sn, dataIn);
					needed_size = 0;
					param_size = 0;
					read_size=0;
				}
			}
			else{
				// Header still incomplete: the shortfall shrinks until one read supplies exactly
				// what is missing.
				if(rcv_len != needed_size){
					needed_size -= rcv_len;
				}
				else{
					dataIn = new DataInputStream(new ByteArrayInputStream(receiveBuffer.array(),0,read_size));
					byte firstByte = dataIn.readByte();
					int protoVer = DsProtocol.getInstance().getVersion(firstByte);
					if(protoVer < 1 || protoVer > 2){
						throw new DsProtocolException("check recieved version failed:" + firstByte);
					}
					byte roleType = dataIn.readByte();
					short cmd = dataIn.readShort();
					int paramlen = dataIn.readInt();
					int handle = dataIn.readInt();
					int flag = 0;
					long sn = 0;
									
					param_size = 0;
					needed_size = 0;
					if(protoVer == 2){
						// After 12 header bytes a v2 frame still lacks its 12-byte extension; once
						// it arrives read_size is 24 and flag and sn are read.
						if(read_size < 24){
							needed_size = 12;
						}
						else{
							flag = dataIn.readInt();
							sn = dataIn.readLong();								
						}
					}
					if(paramlen>0){
						param_size = paramlen;	
						needed_size += paramlen;
						
					}
					// A zero-param v1 frame is complete here; a v2 frame still waits for its
					// extension.
					if(needed_size == 0){
						this.recieveHandle(roleType, cmd, paramlen, handle, flag, sn, dataIn);
						needed_size = 0;
						param_size = 0;
						read_size=0;
					}
				}
			}
		}
		else{
			// Start of a new frame: the buffer is cleared, and at most 12 bytes are read so only
			// header bytes are taken.
			ByteBuffer temp_buff = ByteBuffer.allocate(12); 
			((Buffer) receiveBuffer).clear();
			int rcv_len = client.read(temp_buff);
			if(rcv_len<=0) {
				throw new IOException("Server disconnected");
			}
			read_size = rcv_len;
			receiveBuffer.put(temp_buff.array(),0,rcv_len);
			if(rcv_len<12){
				needed_size = 12 - rcv_len;
			}
			else{
				dataIn = new DataInputStream(new ByteArrayInputStream(receiveBuffer.array(),0,read_size));
				byte firstByte = dataIn.readByte();
				int protoVer = DsProtocol.getInstance().getVersion(firstByte);
				if(protoVer < 1 || protoVer > 2){
					throw new DsProtocolException("check recieved version failed:" + firstByte);
				}
				byte roleType = dataIn.readByte();
				short cmd = dataIn.readShort();
				int paramlen = dataIn.readInt();
				int handle = dataIn.readInt();
				boolean isComplete = true;
				
				param_size = 0;
				needed_size = 0;
				// A v2 header always needs 12 more bytes, and any params come after them, so the
				// frame cannot be complete yet.
				if(protoVer == 2){
					needed_size = 12;
					isComplete = false;
				}
				if(paramlen>0){
					param_size = paramlen;	
					needed_size += paramlen;
					isComplete = false;
				}
				if(isComplete){
					this.recieveHandle(roleType, cmd, paramlen, handle, 0, 0, dataIn);
					needed_size = 0;
					param_size = 0;
					read_size=0;
				}
					
			}
		}
		// Write interest is kept only while packets are queued, so the selector does not spin on a
		// socket that is always writable.
		if(sendQ.isEmpty())	
			key.interestOps(SelectionKey.OP_READ);
		else
			key.interestOps(SelectionKey.OP_READ|SelectionKey.OP_WRITE);
	};
	  
	/**
	 * Writes one queued packet for each writable event; with Log.DEBUG on it first decodes and
	 * logs the packet header.
	 */
	private void sendData(SocketChannel client, SelectionKey key) throws IOException, DsProtocolException{  
		//Write the next queued packet to the server.
		CameraPaacket pkt = sendQ.poll();
		if(pkt!=null){
			if(Log.DEBUG){
				DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(pkt.getRealData(),0,pkt.getSize()));
				byte firstByte = dataIn.readByte();
				int protoVer = DsProtocol.getInstance().getVersion(firstByte);
				byte roleType = dataIn.readByte();
				short cmd = dataIn.readShort();
				int paramlen = dataIn.readInt();
				int handle = dataIn.readInt();
				Log.i("Send a V" + protoVer + " packet. cmd = " + cmd + ", roleType = " + roleType + ", paramlen = " + paramlen + ", handle = " + handle);
			}
			((Buffer) sendBuffer).clear();
			sendBuffer.put(pkt.getRealData());
			((Buffer) sendBuffer).flip();
			int len = pkt.getSize();
			// After flip, position counts the bytes written; the loop repeats partial writes until
			// all len bytes are sent or the session stops.
			while(sendBuffer.position()<len && !stopRun){
				client.write(sendBuffer);
			}
			if(sendBuffer.position()<len){
				Log.e("send packet error.");
			}
			if(sendQ.isEmpty())	
				key.interestOps(SelectionKey.OP_READ);
			else
				key.interestOps(SelectionKey.OP_READ|SelectionKey.OP_WRITE);
		}
		else
			key.interestOps(SelectionKey.OP_READ);
	};

	/**
	 * Periodic reporter. In the four encrypt modes tested below it ticks every 100 ms, reports
	 * every 50 ticks and sends a roll packet each tick while the roll is not CENTER; in other
	 * modes it ticks every 1000 ms and reports every 5 ticks.
	 */
	private class EchoThread extends Thread {
		private boolean continuation = false;

		public void setContinuation(boolean value) {
			continuation = value;
		}

		@Override
		public void run() {
			Log.i("sendecho thread start...");
			try {
				int count = 0;
				int id = 1;
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(bytesOut);

				while (!stopRun && !stopEcho) {
					int sleep_time;
					int quality_conut;
					if (encrypt != -126 && encrypt != -125
							&& encrypt != -124 && encrypt != -123) {
						sleep_time = 1000;
						quality_conut = 5;
					} else {
						sleep_time = 100;
						quality_conut = 50;

						// send the current video roll direction
						if (video_roll != CENTER) {
							bytesOut.reset();
							// Roll packet: command 115 with a 4-byte param holding an x step, a y
							// step, an id and a zero byte.
							proto.setHeader2(dataOut, (short) 115, 4, handle, 1,
									devSn);

							switch (video_roll) {
							case LEFT:
								dataOut.writeByte(1);
								dataOut.writeByte(0);
								break;
							case RIGHT:
								// 0xff is written as a single byte, which reads back signed as -1,
								// so RIGHT is (-1, 0) and BOTTOM is (0, -1).
								dataOut.writeByte(0xff);
								dataOut.writeByte(0);
								break;
							case TOP:
								dataOut.writeByte(0);
								dataOut.writeByte(1);
								break;
							case BOTTOM:
								dataOut.writeByte(0);
								dataOut.writeByte(0xff);
								break;

							default:
								dataOut.writeShort(0);
								break;
							}

							// In continuation mode the id is 0; otherwise the current id is sent,
							// and it advances at each report, wrapping from 255 back to 1.
							if (continuation) {
								dataOut.writeByte(0);
							} else {
								dataOut.writeByte(id);
							}
							dataOut.writeByte(0);
							dataOut.flush();
							byte[] buffer = bytesOut.toByteArray();
							if (udpSocket != null) {
								udpSocket.send(peerip, peerport, buffer);
							} else {
								CameraPaacket pkt = new CameraPaacket();
								pkt.realData = buffer;
								pkt.size = buffer.length;
								addToSendQ(pkt);
							}
						}
					}

					// Only version 0 gets an explicit ack; the report posts the byte total plus
					// 28, the constant 5 and the current quality, then clears the counters.
					if (count >= quality_conut) {
						if (version == 0)
							sendAck();

						Message msg = new Message();
						msg.what = JPG_FPS;
						msg.arg1 = jpg_total_len + 28;
						msg.arg2 = 5;
						Bundle data = new Bundle();
						data.putInt("quality", quality);
						msg.setData(data);
						handler.sendMessage(msg);
						jpg_total_len = 0;
						count = 0;

						if (!continuation) {
							id++;
							if (id > 255) {
								id = 1;
							}
						}
						Log.d("sendEcho, seq: " + sequence + " totaldata: "
								+ msg.arg1 + " quality: " + quality);
					}

					Thread.sleep(sleep_time);
					count++;
				}
			} catch (Exception e) {
				Log.e(e.getMessage());
			}
			// Clearing the field lets startEcho start a fresh echo thread later.
			echoThread = null;
			Log.i("sendecho thread stoped!!!");
		}
	}

	/**
	 * Builds one hello (command 65, 44 param bytes) and sends it up to 20 times at 1 s intervals,
	 * stopping early on stopRun or stopHello.
	 */
	private class HelloThread extends Thread {
		@Override
		public void run() {
			Log.i("sendhello thread start...");
			try {
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(bytesOut);
				String sGlobalIp = IpTools.getInstance().intToIp(globalIp);
				String sLocalIp = IpTools.getInstance().intToIp(localIp);
				byte[] auth_digest = calc_auth_digest();
				// With an auth digest the header handle is 0; without one the session handle is
				// used.
				if (auth_digest != null) {
					proto.setHeader(dataOut, (short) 65, 44, 0);
				} else {
					proto.setHeader(dataOut, (short) 65, 44,
							handle);
				}

				// Param layout: serial 8, callback id 4, callback ip 4, callback port 2, reserved
				// 2 and 4, then client id at offset 24, SynA flag at 25, a reserved byte at 26 and
				// length 16 at 27, followed by 16 digest bytes: 44 in all.
				dataOut.writeLong(deviceSerialNumber);
				dataOut.writeInt(callbackId);
				dataOut.writeInt(callback_ip);
				dataOut.writeShort(callback_port);
				dataOut.writeShort(0); // reserve
				dataOut.writeInt(0); // reserve
				dataOut.writeByte(clientId);
				dataOut.writeByte(isSynA ? 1 : 0);
				dataOut.writeByte(0); // reserve

				if (auth_digest == null) {
					dataOut.writeByte(16);
					dataOut.writeLong(0);
					dataOut.writeLong(0);
				} else {
					dataOut.writeByte(16);
					// Computes the digest again from the same fields, so it matches the one tested
					// above.
					dataOut.write(calc_auth_digest());
				}

				dataOut.flush();
				byte[] buffer = bytesOut.toByteArray();
				for (int i = 0; i < 20; ++i) {
					if(stopRun || stopHello)
						break;
					
					if (udpSocket != null) {
						Log.d("send udp hello:" + sGlobalIp + " "
								+ globalPort + " handle:" + handle + "isSynA:"
								+ isSynA);
						udpSocket.send(sGlobalIp, globalPort, buffer);
						// The local address is tried too when it is known and differs from the
						// global one.
						if (localIp != 0 && localPort != 0) {
							if (!sGlobalIp.equals(sLocalIp)) {
								udpSocket.send(sLocalIp, localPort, buffer);
							}
						}
					} else {
						CameraPaacket pkt = new CameraPaacket();
						pkt.realData = buffer;
						pkt.size = buffer.length;
						addToSendQ(pkt);
						Log.d("send tcp hello:" + sGlobalIp + " " + globalPort
								+ " handle:" + handle);
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendHelloThread = null;
			Log.i("sendhello thread stoped!!! stopRun=" + stopRun
					+ " stopHello=" + stopHello);
		}
	}

	/**
	 * Select loop with a 1 s timeout. An IOException ends the session; protocol and other errors
	 * are reported and the loop goes on. On exit it stops the helper threads, closes the selector
	 * and resets the reassembly state.
	 */
	private class TcpCameraThread extends Thread {

		public void run() {
			needed_size=0;
			param_size=0;
			read_size=0;
			
			while (!stopRun) {
				try {
					if(selector.select(1000) < 1){
						// addToSendQ neither changes interest ops nor wakes the selector, so a
						// packet queued while only OP_READ is set waits for this idle pass, up to
						// 1 s, to get write interest.
						if(!sendQ.isEmpty()){
							Set<SelectionKey> keys = selector.keys();  
							Iterator<SelectionKey> it = keys.iterator();  
							
							while(it.hasNext()){  
								SelectionKey key = it.next();  
								key.interestOps(SelectionKey.OP_READ|SelectionKey.OP_WRITE);  
							}
						}
						else{
							Set<SelectionKey> keys = selector.keys();  
							Iterator<SelectionKey> it = keys.iterator();  
							
							while(it.hasNext()){  
								SelectionKey key = it.next();  
								key.interestOps(SelectionKey.OP_READ);  
							}
						}
						continue;
					}
					SocketChannel client = null;
					Set<SelectionKey> keys = selector.selectedKeys();  
					Iterator<SelectionKey> it = keys.iterator();  
					
					while(it.hasNext()){  
						SelectionKey key = it.next();  
						if(key.isValid() && key.isReadable()){  
							client = (SocketChannel)key.channel();  
							recvData(client, key);
						}  
						if(key.isValid() && key.isWritable()){  
							client = (SocketChannel)key.channel();  
							sendData(client, key);
						}  
						// Selected keys are not cleared by the selector, so without removal the
						// same key would be handled again on the next pass.
						it.remove();  
					}
				} catch (IOException e) {
					Log.e(e.getMessage());
					e.printStackTrace();
					sendError();
					break;
				} catch (DsProtocolException e) {
					Log.e(e.getMessage());
					e.printStackTrace();
					sendError();
				} catch (Exception e) {
					Log.e(e.getMessage());
					e.printStackTrace();
					sendError();
				}
			}
			// Marking stopRun lets the echo and hello loops see that the session ended even when
			// the loop broke on an error.
			stopRun = true;
			winRecv = null;
			try{
				if (sendHelloThread != null) {
					stopHello = true;
					sendHelloThread.join();
				}

				if (echoThread != null) {
					stopEcho = true;
					echoThread.join();
				}
	
			} catch (Exception eToStopThread) {
				eToStopThread.printStackTrace();
				if (selector != null && selector.isOpen()) {
					try {
						Set<SelectionKey> key_close = selector.keys();
						Iterator<SelectionKey> it_close = key_close.iterator();
						while (it_close.hasNext()) {
							it_close.next().channel().close();
						}
						selector.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}finally{
				if (selector != null && selector.isOpen()) {
					try {
						Set<SelectionKey> key_close = selector.keys();
						Iterator<SelectionKey> it_close = key_close.iterator();
						while (it_close.hasNext()) {
							it_close.next().channel().close();
						}
						selector.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				needed_size=0;
				param_size=0;
				read_size=0;
				Log.i("camera tcp thread stoped!!! " + port);
			}
		}
	}

	/**
	 * UDP worker. It resets the session fields and then handles one datagram per pass; a nonzero
	 * return from recv is treated as nothing received. A CMD_FAIL or any exception ends the
	 * thread, unlike the TCP path.
	 */
	public class UdpCameraThread extends Thread {

		public void run() {
			int timeout_cnt = 0;
			jpgcount = 0;
			jpg_total_len = 0;
			version = 0;
			quality = 0;
			timeout = 1000;
			winRecv = null;
			stopRun = false;
			rate = 0;
			format = 0;
			client_id = 0;
			client_num = 0;
			channel = 0;
			bit = 0;
			int timeout_cnt_v1 = 0;
			DataInputStream dataIn;
			Log.i("start camera udp thread... " + port);
			try {
				while (!stopRun) {
					if (version == 0) {
						if (udpSocket.recv(1000) != 0) {
							if (isSynA) {
								// The check comes before the increment, so with isSynA the thread
								// gives up on the 21st consecutive miss, and otherwise on the
								// 51st.
								if (timeout_cnt >= 20) {
									sendError();
									Log.d("Version 0 timeout. Stop thread!!!");
									break;
								}
							} else {
								if (timeout_cnt >= 50) {
									sendError();
									Log.d("Version 0 timeout. Stop thread!!!");
									break;
								}
							}
							timeout_cnt++;
							Log.v("timeout count: " + timeout_cnt);
							continue;
						} else {
							timeout_cnt = 0;
						}
					} else if (version == 1) {
						// In version 1 misses count only with isSynA: the thread stops at once if
						// the window receiver has not reached showtime, and otherwise after 16
						// consecutive misses.
						if (udpSocket.recv(Math.abs(1000)) != 0) {
							if (isSynA) {
								timeout_cnt_v1++;
								if (!winRecv.isShowtime()) {
									sendError();
									Log.e("Version 1 buffer mode timeout. Stop thread!!!");
									break;
								}
								if (Math.abs(timeout_cnt_v1) >= 16) {
									sendError();
									Log.e("Version 1 buffer mode timeout in Showtime. Stop thread!!!");
									break;
								}
							}
							continue;
						} else {
							timeout_cnt_v1 = 0;
						}
					}
					dataIn = udpSocket.getDataIn();
					// Over UDP only protocol version 1 with its 12-byte header is accepted; other
					// datagrams are skipped.
					int protoVer = proto.getVersion(dataIn.readByte());
					if (protoVer != 1) {
						Log.e("check version failed.");
						continue;
					}
					dataIn.readByte();
					// Replies such as acks, nacks, audio and roll packets go to whichever address
					// sent the latest datagram.
					peerip = udpSocket.getPeerAddr();
					peerport = udpSocket.getPeerPort();
					short cmd = dataIn.readShort();

					int paramlen = dataIn.readInt();
					dataIn.readInt();

					byte[] jpgdata;
					switch (cmd) {
					case 1: // CMD_FAIL
						Log.e("recv CMD_FAIL: " + cmd);
						if (paramlen >= 4)
							errNo = dataIn.readInt();

						// Unlike the TCP path, this throw leaves the receive loop and ends the
						// thread through sendError.
						throw new Exception("device answered failed: "
								+ Integer.toString(errNo));

					case 65: // CMD_VIDEO_HELLO
						Log.v("recv CMD_VIDEO_HELLO: " + cmd);
						responseHelloAck(dataIn, paramlen);
						// A hello ack does not add to the byte total.
						continue;
					case 66: // CMD_VIDEO_JPG

						last_sequence = sequence;
						sequence = dataIn.readUnsignedShort();
						byte padlen = dataIn.readByte();
						byte ver_qty = dataIn.readByte();

						version = ver_qty >> 4;
						quality = ver_qty & 0x0f;

						if (version == 0) {
							Log.i("recv CMD_VIDEO_JPG:  version: 0 "
									+ "serial: " + sequence);
							if (winRecv != null) {
								winRecv = null;
							}
							jpgdata = getJpgData(dataIn, paramlen, padlen, 0);
							sendJpgMsg(sequence, jpgdata, jpgdata.length);
							startEcho();
							jpgcount++;
						} else if (version == 1) {
							byte total = dataIn.readByte();
							byte index = dataIn.readByte();
							client_num = dataIn.readUnsignedByte();
							dataIn.skip(1);
							int timestamp = dataIn.readInt();

							jpgdata = getJpgData(dataIn, paramlen, padlen,
									index);

							if (winRecv == null) {
								sendWait();
								winRecv = new CameraRecieve(ackPeriodOrWin,
										CameraProtocol.this.CameraProto);
								if (Log.DEBUG && outFile != null) {
									CameraProtoRecord record = new CameraProtoSaveFile(
											outFile);
									winRecv.setRecord(record);
								}
								winRecv.init(sequence, timestamp, total,
										ackPeriodOrWin, index, jpgdata);
								startEcho();

								Log.d("Init winRecv object, win: "
										+ ackPeriodOrWin);
							} else {
								winRecv.jpegPacket(sequence, timestamp, total,
										index, jpgdata);
							}
						}
						jpg_total_len += paramlen + 12;
						break;

					case 197: { // audio data
						sequence = dataIn.readUnsignedShort();
						padlen = dataIn.readByte();
						ver_qty = dataIn.readByte();

						version = ver_qty >> 4;
						rate = ver_qty & 0x0f;
						byte total = dataIn.readByte();
						byte index = dataIn.readByte();
						format = dataIn.readUnsignedByte();
						client_id = dataIn.readUnsignedByte();
						channel = dataIn.readUnsignedByte();
						bit = dataIn.readUnsignedByte();
						dataIn.skip(2);
						int timestamp = dataIn.readInt();

						jpgdata = getVoiceData(dataIn, paramlen,
								padlen, index);

						if (AudioRecv == null) {

							cur_client_id = client_id;
							AudioRecv = new AudioRecieve(ackPeriodOrWin,
									CameraProtocol.this.CameraProto);
							if (Log.DEBUG && outFile != null) {
								CameraProtoRecord record = new CameraProtoSaveFile(
										outFile);
								AudioRecv.setRecord(record);
							}
							AudioRecv.init(sequence, timestamp, total,
									ackPeriodOrWin, index, jpgdata, rate,
									format, channel, bit);

							Log.d("Init AudioRecv object, win: "
									+ ackPeriodOrWin);
						}

						AudioRecv.audioPacket(sequence, timestamp, total,
								index, jpgdata);

						break;
					}

					default:
						break;

					}

				}
			} catch (SocketException e) {
				Log.e(e.getMessage());
				e.printStackTrace();
				sendError();
			} catch (IOException e) {
				Log.e(e.getMessage());
				e.printStackTrace();
				sendError();
			} catch (NoSuchAlgorithmException e) {
				Log.e(e.getMessage());
				e.printStackTrace();
				sendError();
			} catch (Exception e) {
				Log.e(e.getMessage());
				e.printStackTrace();
				sendError();
			}

			// The helper threads are stopped here; the udpSocket field itself is cleared only by
			// stopThread.
			stopRun = true;
			winRecv = null;
			try {
				if (sendHelloThread != null) {
					stopHello = true;
					sendHelloThread.join();
				}

				if (echoThread != null) {
					stopEcho = true;
					echoThread.join();
				}
			} catch (Exception eToStopThread) {
				eToStopThread.printStackTrace();
				udpSocket.close();
			}
			udpSocket.close();
			Log.i("camera udp thread stoped!!! " + port);
		}
	}

	/**
	 * Decrypts keycode with the password digest to get the session key, then initialises MyCrypt
	 * with it; keycode and password_digests must both be set first.
	 */
	public void calc_key() throws Exception {
		key = MyCrypt.aes_ecb_decrypt(password_digests, keycode);
		MyCrypt.aes_ecb_init(key);
	}

	public void setTcpPeerip(String tcpPeerip) {
		this.tcpPeerip = tcpPeerip;
	}

	public void setTcpPeerport(int tcpPeerport) {
		this.tcpPeerport = tcpPeerport;
	}

	public void setPeerip(String peerip) {
		this.peerip = peerip;
	}

	public void setPeerport(int peerport) {
		this.peerport = peerport;
	}

	/**
	 * Marks the transport as failed, so isTimeConnect returns false, and posts ERR_INFO; handler
	 * must have been set by init.
	 */
	public void sendError() {
		if (!isTcpTimeOut)
			isTcpTimeOut = true;
		Message msg = new Message();
		msg.what = ERR_INFO;
		handler.sendMessage(msg);
	}

	public void sendWait() {
		Message msg = new Message();
		msg.what = ERR_WAIT;
		handler.sendMessage(msg);
	}

	/**
	 * Replaces any running hello sender with a fresh one.
	 */
	public void sendHello() throws IOException {
		StopHello();
		stopHello = false;
		sendHelloThread = new HelloThread();
		sendHelloThread.setName("sendHelloThread");
		sendHelloThread.start();
	}

	/**
	 * Echoes the device's hello param back, with client id at offset 24, 1 at offset 25 and 16 at
	 * offset 27, the same offsets as in HelloThread. It then appends 16 bytes, the digest when
	 * isSynA and zeros otherwise, so paramlen must be at least 28.
	 */
	private void responseHelloAck(DataInputStream dataIn, int paramlen)
			throws IOException, NoSuchAlgorithmException {
		byte[] buf = new byte[paramlen];
		dataIn.read(buf);
		buf[24] = clientId;
		buf[25] = 1;

		byte[] auth_digest = calc_auth_digest();
		if (auth_digest == null) {
			auth_digest = new byte[16];
		}
		buf[27] = 16;

		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		proto.setHeader(dataOut, (short) 65, paramlen + 16, 0);
		dataOut.write(buf);
		if (isSynA) {
			dataOut.write(auth_digest);
		} else {
			dataOut.writeLong(0);
			dataOut.writeLong(0);
		}
		dataOut.flush();
		byte[] buffer = bytesOut.toByteArray();
		if (udpSocket != null) {
			udpSocket.send(peerip, peerport, buffer);
		} else {
			CameraPaacket pkt = new CameraPaacket();
			pkt.realData = buffer;
			pkt.size = buffer.length;
			addToSendQ(pkt);
		}

		if (auth_digest == null) {
			Log.i("send dev hello ack:" + peerip + " " + peerport
					+ " without auth_md5, clientId:" + clientId);
		} else {
			Log.i("send dev hello ack:" + peerip + " " + peerport
					+ " auth_md5:" + auth_digest.length + " clientId:"
					+ clientId);
		}
	}

	/**
	 * The 4 or 12 subtracted match the fields the caller has already read: 4 always, plus 8 for
	 * version 1. Encrypted modes need that length to be a multiple of 16, and padlen bytes are cut
	 * from the end of the decrypted data. Example: paramlen 1036, mode -125, padlen 7 gives 1024
	 * encrypted bytes and the decrypted buffer minus 7. Unlisted modes return null.
	 */
	public byte[] getJpgData(DataInputStream dataIn, int paramlen, int padlen,
			int index) throws Exception {
		byte[] data = null;
		if (encrypt == 0) {
			data = new byte[paramlen - 4 - padlen];
			dataIn.read(data);
		} else if (encrypt == -128) {
			data = new byte[paramlen - 12 - padlen];
			dataIn.read(data);
		} else if (encrypt == 1) {
			int datalen = paramlen - 4;
			byte[] encdata = new byte[datalen];

			if (datalen % 16 != 0) {
				throw new Exception("paramlen-4:" + datalen);
			}

			if (dataIn.read(encdata) != datalen)
				throw new Exception("read jpg data err");

			byte[] data_decode = MyCrypt.aes_ecb_decrypt(encdata);
			data = new byte[data_decode.length - padlen];
			System.arraycopy(data_decode, 0, data, 0, data.length);
		} else if (encrypt == -127
				|| encrypt == -126) {
			int datalen = paramlen - 12;
			byte[] encdata = new byte[datalen];

			if (datalen % 16 != 0) {
				throw new Exception("paramlen-4:" + datalen);
			}

			if (dataIn.read(encdata) != datalen)
				throw new Exception("read jpg data err");

			byte[] data_decode = MyCrypt.aes_ecb_decrypt(encdata);
			data = new byte[data_decode.length - padlen];
			System.arraycopy(data_decode, 0, data, 0, data.length);
		} else if (encrypt == -125
				|| encrypt == -124
				|| encrypt == -123) {
			int datalen = paramlen - 12;
			byte[] encdata = new byte[datalen];
			if (datalen % 16 != 0) {
				throw new Exception("paramlen-4:" + datalen);
			}
			if (dataIn.read(encdata) != datalen)
				throw new Exception("read jpg data err");
			byte[] data_decode = MyCrypt.aes_ecb_decrypt(encdata);
			data = new byte[data_decode.length - padlen];
			System.arraycopy(data_decode, 0, data, 0, data.length);
		}

		return data;
	}

	/**
	 * Only modes -124 and -123 decode audio, and any other mode returns null. Example: paramlen
	 * 336 and padlen 4 give 320 encrypted bytes, and the decrypted buffer minus 4 is kept.
	 */
	public byte[] getVoiceData(DataInputStream dataIn, int paramlen,
			int padlen, int index) throws Exception {
		byte[] data = null;

		if (encrypt == -124
				|| encrypt == -123) {
			int datalen = paramlen - 16; // In voice.
			byte[] encdata = new byte[datalen];
			if (datalen % 16 != 0) {
				throw new Exception("paramlen-4:" + datalen);
			}
			if (dataIn.read(encdata) != datalen)
				throw new Exception("read jpg data err");
			byte[] data_decode = MyCrypt.aes_ecb_decrypt(encdata);
			data = new byte[data_decode.length - padlen];
			System.arraycopy(data_decode, 0, data, 0, data.length);
		}

		return data;
	}

	public void sendJpgMsg(int sequence, byte[] data, int size) {
		Message msg = new Message();
		msg.what = JPG_DATA;
		msg.arg1 = encrypt;
		msg.arg2 = quality;
		Bundle b = new Bundle();
		b.putByteArray("jpg", data);
		b.putInt("size", size);
		// The high bit marks a client count: 131 gives support_client_num true and client_num 3.
		if (client_num >= 128) {
			b.putBoolean("support_client_num", true);
			b.putInt("client_num", client_num - 128);
		} else {
			b.putBoolean("support_client_num", false);
		}
		msg.setData(b);
		isShowtime = true;
		handler.sendMessage(msg);
	}

	/**
	 * The param is 7 fixed bytes plus index[0] as a byte, index[1] as a short and the rest as
	 * bytes, giving index.length + 8; for 4 entries that is 12. The array needs at least two
	 * entries.
	 */
	public void sendNack(int last_seq, int[] index) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		proto.setHeader(dataOut, (short) 67, index.length + 8,
				0);
		dataOut.writeShort(last_seq);
		dataOut.writeShort(0);
		dataOut.writeShort(0);
		dataOut.writeByte(clientId);
		if (index != null) {
			dataOut.writeByte(index[0]);
			dataOut.writeShort(index[1]);
			for (int i = 2; i < index.length; i++)
				dataOut.writeByte(index[i]);
		}
		dataOut.flush();
		byte[] buffer = bytesOut.toByteArray();
		if (udpSocket != null) {
			udpSocket.send(peerip, peerport, buffer);
			return;
		} else {
			CameraPaacket pkt = new CameraPaacket();
			pkt.realData = buffer;
			pkt.size = buffer.length;
			addToSendQ(pkt);
		}
	}

	/**
	 * Same layout as sendNack, sent as command 198 for audio.
	 */
	public void sendAudioNack(int last_seq, int[] index) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		proto.setHeader(dataOut, (short) 198, index.length + 8,
				0);
		dataOut.writeShort(last_seq);
		dataOut.writeShort(0);
		dataOut.writeShort(0);
		dataOut.writeByte(clientId);
		if (index != null) {
			dataOut.writeByte(index[0]);
			dataOut.writeShort(index[1]);
			for (int i = 2; i < index.length; i++)
				dataOut.writeByte(index[i]);
		}
		dataOut.flush();
		byte[] buffer = bytesOut.toByteArray();
		if (udpSocket != null) {
			udpSocket.send(peerip, peerport, buffer);
			return;
		} else {
			CameraPaacket pkt = new CameraPaacket();
			pkt.realData = buffer;
			pkt.size = buffer.length;
			addToSendQ(pkt);
		}
	}

	/**
	 * With sequence 130, last_sequence 127 and jpgcount 2, totalcount is 3 and dropcount 1. The
	 * short cast handles wraparound: sequence 2 after 65535 gives -65533, which as a short is 3.
	 */
	public void sendAck() throws IOException {
		short totalcount = (short) (sequence - last_sequence);
		if (totalcount < 0)
			totalcount = (short) (0 - totalcount);
		int dropcount = totalcount - jpgcount;

		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		proto.setHeader(dataOut, (short) 67, 7, 0);
		dataOut.writeShort(sequence);
		dataOut.writeShort(jpgcount);
		dataOut.writeShort(dropcount);
		dataOut.writeByte(clientId);
		dataOut.flush();
		byte[] buffer = bytesOut.toByteArray();
		if (udpSocket != null) {
			udpSocket.send(peerip, peerport, buffer);
		} else {
			CameraPaacket pkt = new CameraPaacket();
			pkt.realData = buffer;
			pkt.size = buffer.length;
			addToSendQ(pkt);
		}
		jpgcount = 0;
	}

	/**
	 * Pads the data to a multiple of 16 with random bytes (100 bytes get 12 for a total of 112),
	 * encrypts it with key and sends it with the same 16-byte field block that getVoiceData
	 * strips. Null or empty input sends nothing.
	 */
	public void sendAudio(int seq, byte[] encode_data, int encodeSize)
			throws Exception {
		if (encode_data != null && encodeSize > 0) {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			int pad_len = 16 - encodeSize % 16;
            if(pad_len >= 16) pad_len=0;
            byte[] data = new byte[encodeSize+pad_len];
            if(pad_len != 0){                  
            	byte[] pad = new byte[pad_len];
                random.nextBytes(pad);
                System.arraycopy(encode_data, 0, data, 0, encodeSize);
                System.arraycopy(pad, 0, data, encodeSize, pad.length);
            }
            else
            	System.arraycopy(encode_data, 0, data, 0, encodeSize);
            
            byte[] data_encode = MyCrypt.aes_ecb_encrypt(key, data);
            
			proto.setHeader(dataOut, (short) 197, data_encode.length + 16, 0);
			dataOut.writeShort(seq);
			dataOut.writeByte(pad_len);
			dataOut.writeByte(0);//version and rate
			dataOut.writeByte(1);//total
			dataOut.writeByte(0);//index
			dataOut.writeByte(1);//format
			dataOut.writeByte(clientId);
			dataOut.writeByte(1);//channel
			dataOut.writeByte(16);//bit
			dataOut.writeShort(0);
			// The timestamp is in 10 ms units, truncated to an int.
			dataOut.writeInt((int) (System.currentTimeMillis()/10));
			dataOut.write(data_encode);
			dataOut.flush();
			byte[] buffer = bytesOut.toByteArray();
			if (udpSocket != null) {
				udpSocket.send(peerip, peerport, buffer);
			} else {
				CameraPaacket pkt = new CameraPaacket();
				pkt.realData = buffer;
				pkt.size = buffer.length;
				addToSendQ(pkt);
			}
		}
	}

	/**
	 * Starts an echo thread only when none is running; the thread clears echoThread itself when it
	 * ends.
	 */
	private void startEcho() throws IOException, InterruptedException {
		if (echoThread == null) {
			stopEcho = false;
			echoThread = new EchoThread();
			echoThread.setName("echoThread");
			echoThread.start();
		}
	}

	/**
	 * Returns null unless isSynA; otherwise it returns the MD5 of the client id byte, authrand and
	 * the password digest.
	 */
	private byte[] calc_auth_digest() throws IOException,
			NoSuchAlgorithmException {
		byte[] bs = null;
		if (isSynA) {
			ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
			bufferOut.write(clientId);
			bufferOut.write(this.authrand);
			bufferOut.write(this.password_digests);
			bs = MyCrypt.encodeByMd5(bufferOut.toByteArray(), bufferOut
					.toByteArray().length);
		}
		return bs;
	}

	/**
	 * MD5 over a fixed 16-byte block (local ip, global ip, local port, 2 zero bytes, encrypt,
	 * window, client id, low byte of errNo), followed by keycode, authrand and the password
	 * digest.
	 */
	public byte[] calc_syna_digest(int errNo) throws IOException,
			NoSuchAlgorithmException {
		ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bufferOut);
		dataOut.writeInt(localIp);
		dataOut.writeInt(globalIp);
		dataOut.writeShort((short) localPort);
		dataOut.writeShort(0);;
		dataOut.writeByte(encrypt);
		dataOut.writeByte(ackPeriodOrWin);
		dataOut.writeByte(clientId);
		dataOut.writeByte((byte) errNo);
		dataOut.write(keycode);
		dataOut.write(this.authrand);
		dataOut.write(this.password_digests);
		dataOut.flush();
		return MyCrypt.encodeByMd5(bufferOut.toByteArray(), bufferOut
				.toByteArray().length);
	}

	/**
	 * If no echo thread is running, the continuation flag is not stored anywhere.
	 */
	public synchronized void setVideoRoll(byte video_roll, boolean continuation) {
		this.video_roll = video_roll;

		if (this.echoThread != null)
			this.echoThread.setContinuation(continuation);
	}

	public boolean getSupportSensit() {
		return support_sensit;
	}

	/**
	 * True while TCP is in use and no error has been reported.
	 */
	public boolean isTimeConnect() {
		return !isTcpTimeOut;
	}

	public void SetTcpTimeout(boolean isTcpTimeOut) {
		this.isTcpTimeOut = isTcpTimeOut;
	}

	public boolean getStop() {
		return stopRun;
	}

	public boolean getMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public boolean isShowtime(){
		return isShowtime;
	}
}
