/*
 * Runs a UDP request/reply exchange for device scanning, with one send thread and one receive
 * thread sharing a UdpSocket initialised with 8819 and sending to port 8818. Callers queue Packets
 * with add. The send thread keeps each sent packet in recvList, keyed by handle, and re-queues it
 * each time its refresh time passes. The receive thread drops datagrams not addressed to src_sn,
 * appends the sender's address to the payload and passes it to the waiting packet whose handle is
 * src_sn plus the command. Errors go to errHandler as what -1 messages.
 */
package com.pridero.ehome.proto;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.utils.IpTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ScanProtocol
{
	// The scan goes to the LAN broadcast address; the system property "ehome.scan.address" points it elsewhere (e.g. 127.0.0.1).
	private static String ip=System.getProperty("ehome.scan.address", "255.255.255.255");
	private static short port=8818;
	private volatile boolean stop;
	private Thread sendThread=null;
	private Thread recvThread=null;
	private Handler errHandler;
	private boolean socketError=false;
	private UdpSocket udpSocket=null;
	private PriorityBlockingQueue<Packet> sendQ = null;
	/**
	 * Stamped onto each packet as it is queued, so a re-queued packet gets a newer value.
	 */
	private long sendOrder;
	private LinkedList<Packet> recvList;
	
	public int errNo;
	public Handler handler=null;
	/**
	 * Set by the receive thread to src_sn + cmd for each datagram, e.g. src_sn 1000 and cmd 5 give
	 * 1005; a reply is delivered only to a waiting packet with that handle.
	 */
	public int handle;						//UDP发送包索引
	/**
	 * Incoming datagrams are accepted only when their destination serial equals this value.
	 */
	private long src_sn;
	private static ScanProtocol _instance;
	private DsProtocol proto;
	
	public static ScanProtocol getInstance()
	{
		if(_instance==null) {
			_instance = new ScanProtocol();
		}
		return _instance;
	}
	
	/**
	 * The order stamp and the enqueue happen under one lock, so stamps rise in insertion order;
	 * RefreshData also calls this to resend.
	 */
	public void add(Packet pkt)
	{
		synchronized(sendQ) {
			pkt.order = sendOrder++;
			sendQ.add(pkt);
		}
	}
	
	/**
	 * Empties both the pending sends and the packets awaiting replies, so replies arriving later
	 * are ignored.
	 */
	public void clear()
	{
		Log.i(  "clear recieve list.");
		synchronized(recvList) {
			recvList.clear();
		}
		synchronized(sendQ) {
			sendQ.clear();
		}
	}
	
	public ScanProtocol(){
		sendQ = new PriorityBlockingQueue<Packet>(1024);
		recvList = new LinkedList<Packet>();
		proto = DsProtocol.getInstance();
		
	}
	
	public void setSrcSn(long SrcSn)
	{
		this.src_sn = SrcSn;
	}
	
	public long getSrcSN()
	{
		return this.src_sn;
	}
	
	public String getLocalAddr(){
		return udpSocket == null? "0.0.0.0" : udpSocket.getLocalAddr();
	}
	
	/**
	 * Keeps any socket or thread already present, so a repeated call only resets stop; it returns
	 * false only when the socket cannot be opened.
	 */
	public boolean startThread()
	{
		Log.v("START RS THREAD CMD!");
		stop = false;
		if(udpSocket == null) {
			try {
				udpSocket = new UdpSocket();
				udpSocket.init(8819);
			} catch (SocketException e) {
				e.printStackTrace();
				if(udpSocket != null)
					udpSocket.close();
				udpSocket = null;
				return false;
			}
		}
		if(sendThread == null) {
			sendThread  = new SendThread();
			sendThread.start();
		}
		if(recvThread == null) {
			recvThread = new RecvThread();
			recvThread.start();
		}
		return true;
	}

	/**
	 * Both loops recheck stop at least once a second, so the joins return soon after; the socket
	 * is closed only once both threads have ended. If a join is interrupted, the fields keep their
	 * values.
	 */
	public void stopThread()
	{
		Log.v("STOP RS THREAD CMD!");
		stop=true;
		try {
			if(sendThread != null)
				sendThread.join();
			if(recvThread != null)
				recvThread.join();
			if(udpSocket != null) {
				Log.v("Camera udp socket closed.");
				udpSocket.close();
			}
			sendThread = null;
			recvThread = null;
			udpSocket = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public Handler getErrHandler() {
		return errHandler;
	}

	public void setErrHandler(Handler errHandler) {
		this.errHandler = errHandler;
	}
	
	 /**
	  * errno is 100 while running, 101 during shutdown after any socket error, and 0 otherwise. A
	  * message is posted only for a nonzero errno, but the bundle is always returned for logging.
	  */
	 private Bundle sendIoError(Exception e) {
			Message msg = new Message();
			msg.what = -1;
			Bundle data = new Bundle();
			if(!stop) {
				data.putInt("errno", 100);
			}
			else {
				if(socketError)
					data.putInt("errno", 101);
				else
					data.putInt("errno", 0);
			}
			data.putString("errmsg", e.getClass().getName()+": "+e.getMessage());
			msg.setData(data);
			if(errHandler!=null&&data.getInt("errno")!=0)
				errHandler.sendMessage(msg);
			return data;
		}

	/**
	 * Only packets with refresh on are resent. The first pass just stamps a start time; a later
	 * pass re-queues and restamps once refreshTime ms have passed, e.g. start 1000 and refresh
	 * 3000 resend at 4000 or later. add takes the sendQ lock while recvList is held.
	 */
	private void RefreshData()
	{
		synchronized(recvList)
		{
			
			long cur_time = System.currentTimeMillis();
			ListIterator<Packet> itr = recvList.listIterator(0);
			while(itr.hasNext()) {
				Packet pkt = itr.next();
				if(pkt.getRefresh()){
					if(pkt.getStartTime() > 0){
						if((cur_time - pkt.getStartTime()) >= pkt.getRefreshTime()) {//超时重发
							Log.i("Resend UDP packet, handle:"+pkt.getHandle()+", recvList size:"+recvList.size());
							pkt.setStartTime(cur_time);
							add(pkt);
						}
					}
					else
						pkt.setStartTime(cur_time);
				}
			}
		}
	}
	private class SendThread extends Thread
	{
		@Override
		public void run()
		{
			this.setName("sendThread");
			Log.i( "start sendThread.");
			
			while(!stop)
			{
				try
				{
					RefreshData();
					// Waiting at most one second keeps the loop rechecking stop and resend times.
					Packet pkt = sendQ.poll(1, TimeUnit.SECONDS);
					if(pkt != null)
					{
						// A packet is kept in recvList once per handle so its reply and later
						// resends can find it.
						synchronized(recvList) {
							ListIterator<Packet> itr = recvList.listIterator(0);
							boolean hasFound = false;
							while(itr.hasNext()) {
								Packet tmppkt = itr.next();
								if(pkt.getHandle() == tmppkt.getHandle())
								{
									Log.w("send packet AREADY IN recieve list");
									hasFound = true;	
									break;
								}
							}
							if(!hasFound)
							{
								Log.v("send packet ADD to recieve list");	
								recvList.add(pkt);
							}
						}
					
						udpSocket.send(ip, port, pkt.getSendBuffer());
						// Only for logging: rereads the first 18 bytes of the outgoing buffer as
						// source serial, destination serial and command.
						if(Log.DEBUG) {
							DataInputStream dataIn =new DataInputStream(new ByteArrayInputStream(pkt.getSendBuffer(), 0, pkt.getSendBuffer().length));
							long sn = dataIn.readLong();
							long dest_sn  = dataIn.readLong();
							short cmd = dataIn.readShort();
							Log.i( "send packe to "+ip+":"+port+". cmd:"+cmd+", src_sn: "+sn+", dest_sn: "+dest_sn);
						}
				  }
				} 
				catch (IOException e) 
				{
					socketError = true;
					Bundle data=sendIoError(e);
					Log.e(data.getString("errmsg"));
				}
				catch(InterruptedException e)
				{
					Bundle data = sendIoError(e);
					Log.e(data.getString("errmsg") + " "+e.getClass().getName() + ": "+ e.getMessage());
				}
			}
			Log.i( "stop sendThread.");
		}
	}
	private class RecvThread extends Thread
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		
		@Override
		public void run()
		{
			this.setName("recvThread");
			Log.i( "start recvThread.");
			
			DataInputStream data = null;	
			while(!stop)
			{
				try{
					 // 0 means a datagram is ready; the one-second wait lets the loop notice stop.
					 if(udpSocket.recv(1000) == 0)
					 {
						if(stop || stop) 
							break;
						int flag;
						long sn,dest_sn;
						short cmd;
						int paramlen=0,req_id;
						byte roleType=0;
						try {
							DataInputStream dataIn = udpSocket.getDataIn();
							
							// Every scan reply is passed on with role 5.
							roleType=5;
							sn=dataIn.readLong();
							dest_sn=dataIn.readLong();
							cmd=dataIn.readShort();
							paramlen=dataIn.readUnsignedShort();
							req_id=dataIn.readUnsignedShort();
							flag = dataIn.readUnsignedShort();
							handle = (int) (src_sn + cmd);
							// The header read above is 24 bytes: two 8-byte serials and four
							// 2-byte fields.
							if(dest_sn != src_sn)
							{
								//非发给我的数据包
								dataIn.skip(paramlen);
								continue;
							}
							
							Log.e( "recieve device scan header. dest_sn = "+dest_sn+", src_sn = "+ sn +", cmd = "+cmd+", paramlen = "+paramlen+", req_id = "+req_id+", flag = "+flag);
							
							// A reply without a payload gets an empty stream, without the sender
							// address.
							data = new DataInputStream(new ByteArrayInputStream(new byte[0]));
							if(paramlen>0)
							{
								// Payloads over 10240 bytes are rejected before allocation and
								// reported through sendIoError.
								if(paramlen > 10240)
									throw new DsProtocolException("too many memory need:"+paramlen);
								byte[] data_buff = new byte[paramlen];								
								dataIn.read(data_buff);
								bytesOut.reset();
								dataOut.write(data_buff);
								// The sender's IPv4 address follows the payload as a 4-byte int,
								// so a 30-byte payload is delivered as 34 bytes.
								dataOut.writeInt(IpTools.getInstance().ipToInt(udpSocket.getPeerAddr()));
								paramlen +=4 ;//增加4字节为来源设备IP地址
								data = new DataInputStream(new ByteArrayInputStream(bytesOut.toByteArray()));
								if(stop)
									break;
							}
							// A reply whose handle matches no waiting packet is dropped.
							Packet pkt = null;
							synchronized(recvList)
							{
								ListIterator<Packet> itr = recvList.listIterator(0);
								while(itr.hasNext()) 
								{
									Packet tmppkt = itr.next();
									if(handle == tmppkt.getHandle())
									{
										pkt = tmppkt;
										break;
									}
								}
							}
							if(pkt != null) {
								pkt.setRecvbuffer(udpSocket.getRecvBuffer());
								pkt.recieveHandle(roleType, cmd, paramlen, handle, flag, sn, data);
							}
						} catch (IOException e) {
							socketError=true;
							Bundle data_err=sendIoError(e);
							Log.e(data_err.getString("errmsg"));
						} catch(DsProtocolException e)
						{
							Bundle data_err = sendIoError(e);
							Log.e(data_err.getString("errmsg"));
						}
					 }
				}
				catch(IOException e)
				{
					socketError = true;
					Bundle data_err = sendIoError(e);
					Log.e(data_err.getString("errmsg"));
				}
			}
			Log.i( "stop recvThread.");
		}
	}
}
