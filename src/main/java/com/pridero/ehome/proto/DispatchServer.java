/*
 * Asks a dispatch server over UDP which device server to use, and stores its reply in the public
 * fields. init chooses the addresses to try. An IP literal is used as is. Otherwise the list
 * cached under the preferences key "dns" is used while a background thread resolves the name again
 * and saves the result; with no cache, init waits for that thread. connect sends the user name and
 * version to every address and retries on timeouts. When built with the no-argument constructor,
 * setServerName and setPref must be set before connecting.
 */
package com.pridero.ehome.proto;

import android.content.SharedPreferences;

import com.pridero.ehome.utils.IpTools;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class DispatchServer extends UdpSocket 
{
	protected static final short serverPort = 1180;		//登陆服务器UDP监听端口
	public static final short DevserverPort = 1181;		//连接设备UDP端口
	protected String serverName = null;
	DsProtocol proto=null;
	
	private SharedPreferences ihomePref;
	public int errNo=0;
	private String[] dispatchAddrs=null;
	/**
	 * Filled only by the resolver thread, under this object's monitor; it stays null if resolution
	 * fails.
	 */
	private String[] NewDispatchAddrs=null;
	
	private String user;
	private byte majorVer;
	private byte minorVer;
	
	public long serialNumber;
	public int devServerId;
	public int devServerIp;
	public String devServerIpStr;
	public short devServerPort;
	public byte clientMajorVer;
	public byte clientMinorVer;
	public String localIp;
	
	private static DispatchServer _instance=null;
	
	public static DispatchServer getInstance()
	{
		if(_instance==null) {
			_instance = new DispatchServer();
		}
		return _instance;
	}
	
	public DispatchServer()
	{
		proto = DsProtocol.getInstance();
	}
	
	public DispatchServer(String srv,SharedPreferences phpref)
	{
		serverName = srv;
		proto = DsProtocol.getInstance();
		ihomePref=phpref;
	}

	public void setServerName(String srv)
	{
		serverName = srv;
	}
	
	public void setPref(SharedPreferences phpref)
	{
		ihomePref=phpref;
	}
	public void init() throws SocketException,UnknownHostException
	{
		super.init(-1);
		if(IpTools.getInstance().isIp(serverName)) {
			dispatchAddrs=new String[1];
			dispatchAddrs[0] = serverName;
		}
		//查询域名对应的IP地址
		if(dispatchAddrs==null)
		{
			
			String addrs=new String();
			addrs = ihomePref.getString("dns", "");
			//异步更新DNS记录
			Thread dns_analytic=new Thread(new Runnable(){
				public void run(){
					try {
						InetAddress[] address = InetAddress.getAllByName(serverName);
						String addrs=new String();
						if(address.length>0) {
							synchronized(DispatchServer.this) {
								NewDispatchAddrs = new String[address.length];						
								for(int i=0;i<address.length;i++) {
									NewDispatchAddrs[i] = address[i].getHostAddress();
									addrs = addrs + address[i].getHostAddress() + "|";
								}
							}
							ihomePref.edit().putString("dns", addrs).commit();
						}
					} catch (Exception e2) {
						Log.v(e2.getMessage());
					}	}	});
			dns_analytic.start();
			// A cache hit returns at once; the fresh list is used only if connect later times out
			// three times.
			if(!addrs.equals("")) {
				dispatchAddrs = addrs.split("\\|");
			}
			else {
				try {
					// With nothing cached, block until resolution ends; if it failed,
					// dispatchAddrs stays null and connect gives up.
					dns_analytic.join();
					dispatchAddrs = NewDispatchAddrs;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public boolean connect(String user,byte majorVer,byte minorVer)
	{
		this.user=user;
		this.majorVer=majorVer;
		this.minorVer=minorVer;	
		// Clearing the list makes init resolve the server again for this connection.
		dispatchAddrs = null;
		return connect();
	}

	/**
	 * Reuses the user and versions from the last connect(user,...) call, and any address list
	 * still held, which skips resolution.
	 */
	public boolean connect()
	{
		try {
			errNo=0;
			init();
			int i;
			// The name field is always 16 bytes of UTF-8, cut off or zero-padded, so "ab" becomes
			// 'a','b' and 14 zeros; the four bytes after it make the payload length 20.
			byte[] userName = new byte[16];
			byte[] u = user.getBytes("UTF-8");
			for(i=0;i<16;i++) {
				if(i<u.length)
					userName[i]=u[i];
				else
					userName[i]=0;
			}
			
			int send_count=0;
			if(dispatchAddrs == null)
				throw new Exception("dispatchAddrs is null.");
			// Each round sends to every address, then waits 5 s. On -2 the count rises: the third
			// miss swaps in the freshly resolved list, or fails at once if that list is the same.
			// The sixth miss fails. 0 ends the loop by forcing the count to 6.
			while(send_count<6){
				for(i=0;i<dispatchAddrs.length;i++){
					proto.setHeader(dataOut, (short)9, userName.length+4,0);
					dataOut.write(userName);
					dataOut.writeByte(majorVer);
					dataOut.writeByte(minorVer);
					dataOut.writeByte(1);
					dataOut.writeByte(0);
					dataOut.flush();
					Log.v("Lookup dispatchServer: "+dispatchAddrs[i]+" port:"+serverPort+
							" total server:"+dispatchAddrs.length+" current:"+i);
					send(dispatchAddrs[i],serverPort);
				}
				switch(recv(5000)){
					case 0: send_count=6; break;
					case -2: if(++send_count == 3){
						if(Arrays.equals(dispatchAddrs, NewDispatchAddrs))
							throw new Exception("time out.");
						synchronized(this) {
							dispatchAddrs = NewDispatchAddrs;
						}
					}else if(send_count>=6)
						throw new Exception("time out.");
				}
			}
			byte version=getDataIn().readByte();
			if(proto.getVersion(version)!=1) throw new Exception("check recieved version failed.");
			byte roleType=getDataIn().readByte();
			if(roleType!=1&&roleType!=5) throw new Exception("server role error.");
			short cmd=getDataIn().readShort();
			if(cmd==1) {
				int paramlen=getDataIn().readInt();
				getDataIn().readInt();
				if(paramlen>0) errNo=getDataIn().readInt();
				throw new Exception("server answered, told command fail.errNo = "+errNo);
			}
			else if(cmd==10) {
				int paramlen=getDataIn().readInt();
				getDataIn().readInt();
				// 22 = serial 8 + server id 4 + address 4 + port 2 + two version bytes + 2 skipped
				// bytes.
				if(paramlen!=22) throw new Exception("wrong response length.");
				
				serialNumber=getDataIn().readLong();
				devServerId=getDataIn().readInt();
				devServerIp=getDataIn().readInt();
				devServerPort=getDataIn().readShort();
				clientMajorVer=getDataIn().readByte();
				clientMinorVer=getDataIn().readByte();
				getDataIn().skip(2);
				devServerIpStr=IpTools.getInstance().intToIp(devServerIp);
				localIp=socket.getLocalAddress().getHostAddress();
				Log.v("dispatch server connected. ip:"+devServerIpStr);

			}
			else
				throw new Exception("response command error.");

		}
		catch(Exception e)
		{
			Log.v(e.getMessage());
			close();
			// Failures without a code from the server report 100.
			if(errNo==0) errNo=100;
			return false;
		}
		close();
		return true;
	}
}
