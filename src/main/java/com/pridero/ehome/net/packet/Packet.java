/*
 * Base for every request/response message. A subclass writes its request into bytesOut in
 * makeSendBuffer, and the caller takes the bytes with getSendBuffer. When a reply arrives,
 * recieveHandle checks the sender role and the two failure commands before handing the body to
 * processResult. Results collect in the data bundle, which recieveHandle recreates per reply. It
 * then adds errno, errmsg and devicesn, posts the bundle to the handler as a Message, and clears
 * it. errNo and errMsg are shared by the send and receive paths, and instances are built by class
 * name through clone.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pridero.ehome.ObjectMap;
import com.pridero.ehome.proto.DispatchServer;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public abstract class Packet implements Comparable<Packet> {
	public static final int ERR_INTERNAL = -1;
	protected int handle;
	protected int errNo = 0;
	protected String errMsg = null;
	protected Handler handler;
	public Handler ReconnectHandler;
	protected Bundle data = null;
	protected byte[] recvbuffer = null;
	/**
	 * Up to five linked command codes; -100 marks a free slot, so addAssociate drops a sixth code
	 * without notice.
	 */
	protected int[] associateCmds = new int[5]; // associated command
	protected boolean refresh = false;
	/**
	 * Holds milliseconds when set through the refreshing clone overload.
	 */
	protected int refresh_time;
	private int send_count = 0; // send count
	protected DispatchServer dispatchServer;
	protected long start_time;
	protected HashMap<String, Object> objects;
	
	protected String peerip;
	protected int peerport;

	/**
	 * Each makeSendBuffer call appends to this stream; getSendBuffer returns everything written so
	 * far.
	 */
	protected ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
	protected DataOutputStream dataOut = new DataOutputStream(bytesOut);
	protected DsProtocol proto = DsProtocol.getInstance();
	
	public void setRecvbuffer(byte[] recvbuffer) {
		this.recvbuffer = recvbuffer;
	}

	public Packet() {
		data = new Bundle();
		for (int i = 0; i < associateCmds.length; i++) {
			associateCmds[i] = -100; // -100 marks an empty slot
		}
		dispatchServer = DispatchServer.getInstance();
		start_time = 0;
	}

	/** Given as the packet is queued, so packets leave a send queue in the order they were added. */
	public long order;

	/**
	 * Compares order values directly instead of subtracting them, so large long values cannot
	 * overflow the result.
	 */
	public int compareTo(Packet packet) {
		return order < packet.order ? -1 : (order == packet.order ? 0 : 1);
	}

	/**
	 * Instantiates a class by its simple name within this package, for example "KeepAlive". On any
	 * reflection failure it prints the trace and returns null.
	 */
	public static Packet clone(String clsName, int handle, Handler handler) {
		Packet pkt = null;
		String pkg = Packet.class.getPackage().getName();
		try {
			pkt = (Packet) Class.forName(pkg + "." + clsName).newInstance();
			pkt.setHandle(handle);
			pkt.setHandler(handler);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}


		return pkt;
	}
	public static Packet clone(String clsName, int handle, Handler handler,boolean refresh,int refresh_time) {
		Packet pkt = clone(clsName, handle, handler);
		pkt.refresh = refresh;
		// Converts seconds to milliseconds: 5 becomes 5000.
		pkt.refresh_time = refresh_time * 1000;
		return pkt;
	}


	public abstract int makeSendBuffer(Bundle data);

	public byte[] getSendBuffer() {
		return bytesOut.toByteArray();
	}


	protected abstract void processResult(byte roleType,
			short cmd, int flag, int paramlen,  int handle,
					long serverSerial, DataInputStream data_in)
							throws IOException, DsProtocolException;

	/**
	 * Parameter order differs from processResult: paramlen comes before handle, and flag after it.
	 */
	public void recieveHandle(byte roleType, short cmd, int paramlen,
			int handle, int flag, long serverSerial, DataInputStream data_in) throws IOException
	{
		errNo = 0;
		errMsg = "";
		data = new Bundle();
		
		// A zero serial in the reply falls back to the dispatch server's serial, which the handler
		// then receives as devicesn.
		if (serverSerial == 0)
			serverSerial = dispatchServer.serialNumber;
		
		// Only role types 2 and 5 are accepted; any other role gives errno 100 without the body
		// being read.
		if (roleType != (byte)2 && roleType != (byte)5) {
			errNo = 100;
			errMsg = "server role error:" + roleType;
		} else if (cmd == (short) 1) {  //CMD_FAIL 1
			// server answered 'CMD_FAIL'
			if (paramlen >= 4) {
				// CMD_FAIL carries the error number as its first int; when paramlen is below 4,
				// errNo stays 0.
				try {
					errNo = data_in.readInt();
					// Error 3 also sets the shared ERR_PASSWD_INVALID flag in ObjectMap.
					if (errNo == 3) {
						ObjectMap.getInstance().put("ERR_PASSWD_INVALID", true);
					}
					errMsg = "server answered (CMD_FAIL), errNo: " + errNo;
				}

				catch (IOException ex) {
					errNo = 100;
					fail(ex);
					// Throwing here skips the handler notification below, so the handler never
					// sees this reply.
					throw new IOException(
							ex.getClass().getName() + ": "+ ex.getMessage());
				}
			}
		} else if (cmd == (short) 142) {//CMD_FAIL_EX 142
			// server answered 'CMD_FAIL_EX'
			if (paramlen >= 4) {
				try {
					// CMD_FAIL_EX carries the failed command followed by the error number; the
					// failed command appears only in errMsg.
					int fail_cmd = data_in.readInt();
					errNo = data_in.readInt();
					errMsg = "server answered (CMD_FAIL_EX), errNo: " + errNo
							+ ", cmd = " + fail_cmd;
				} catch (IOException ex) {
					errNo = 100;
					fail(ex);
					throw new IOException(
							ex.getClass().getName() + ": "+ ex.getMessage());
				}
			}
		} else {
			// server answered SUCCESS..
			try {
				processResult(roleType, cmd, flag, paramlen, handle,
						serverSerial, data_in);
			} catch (IOException ex) {
				errNo = 100;
				fail(ex);
				throw new IOException(
						ex.getClass().getName() + ": "+ ex.getMessage());
			} catch (DsProtocolException ex) {
				// Status 3 maps to errno 3. Otherwise an errNo already set by the subclass is
				// kept, and only 0 is turned into 100.
				if(ex.getStatus()==3)
				{
					errNo = 3;  //error password
				}
				else if(errNo==0)
				{
					errNo = 100;
				}
				fail(ex);
			}
		}

		// msg.what carries the reply command, so handlers switch on it. The keys added here
		// overwrite any same-named keys put by processResult.
		if (handler != null) {
			Message msg = new Message();
			msg.what = cmd;
			msg.arg1 = handle;
			msg.arg2 = roleType;
			data.putInt("errno", errNo);
			data.putString("errmsg", errMsg);
			data.putLong("devicesn", serverSerial);
			msg.setData(data);
			handler.sendMessage(msg);
		}
		// Cleared after posting; the Message keeps its own reference to the bundle.
		data = null;
	}

	protected void fail(Exception e) {
		errMsg = e.getClass().getName() + ": " + e.getMessage();
		e.printStackTrace();
	}

	/**
	 * 100 is the general failure code, the same one recieveHandle uses.
	 */
	protected void failIo(Exception e) {
		errNo = 100;
		fail(e);
	}

	public int getHandle() {
		return handle;
	}


	public int getErrNo() {
		return errNo;
	}

	public String getErrMsg() {
		return errMsg;
	}
	
	public boolean getRefresh()
	{
		return refresh;
	}
	public int getRefreshTime()
	{
		return refresh_time;
	}
	public void setRefreshTime(int time)
	{
		refresh_time = time;
	}
	public long getStartTime()
	{
		return start_time;
	}
	public void setStartTime(long start_time)
	{
		this.start_time=start_time;
	}
	public void setHandle(int handle) {
		this.handle = handle;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setObject(String key, Object obj) {
		if (objects == null) {
			objects = new HashMap<String, Object>();
		}
		objects.put(key, obj);
	}

	public Object getObject(String key) {
		return objects == null ? null : objects.get(key);
	}

	/**
	 * Linear scan of all five slots; passing -100 returns true while any slot is still free.
	 */
	public boolean isAssociate(int cmd) {
		boolean hit = false;
		for (int c : associateCmds) {
			if (c == cmd) {
				hit = true;
				break;
			}
		}
		return hit;
	}

	public void addAssociate(int cmd) {
		for (int i = 0; i < associateCmds.length; i++) {
			if (associateCmds[i] == -100) {
				associateCmds[i] = cmd;
				break;
			}
		}
	}
	public int getSendCount() {
		return send_count;
	}

	public void setSendCount(int cnt) {
		send_count = cnt;
	}

	public void setPeerip(String peerip) {
		this.peerip = peerip;
	}
	public String getPeerip() {
		return peerip;
	}

	public void setPeerport(int peerport) {
		this.peerport = peerport;
	}	
	
	public int getPeerport() {
		return peerport;
	}
}
