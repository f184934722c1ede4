/*
 * Builds the video hello request for a camera session and handles the two replies that drive its
 * handshake. makeSendBuffer fetches the shared CameraProtocol object and writes a 22-byte request,
 * addressed either to the dispatcher or to another device serial. It keeps that object and the
 * serial in fields. processResult fills the camera object from a CMD_VIDEO_HELLO_REQ or
 * CMD_VIDEO_SYN_A reply, and the SYN_A branch verifies a digest before setting isSynA. Once isSynA
 * is set, the camera thread is started through StartCameraThread, which first picks a TCP peer
 * from the CameraIpList held in ObjectMap.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.ObjectMap;
import com.pridero.ehome.proto.CameraProtocol;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.IpTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetCamera extends Packet {

	/**
	 * Set in makeSendBuffer; processResult and StartCameraThread rely on it, so a reply is handled
	 * against the camera object fetched for the last request built.
	 */
	private CameraProtocol camera;
	/**
	 * Target device serial; StartCameraThread matches CameraIpList entries against it.
	 */
	private long devSn;
	private boolean isSyna;
	
	public GetCamera()
	{
		
		super();
		// processResult's first branch handles CMD_VIDEO_HELLO_REQ replies.
		addAssociate(DsProtocol.CMD_VIDEO_HELLO_REQ);

	}
	@Override
	public int makeSendBuffer(Bundle params) {
		errNo = 0;
		    // Without a devicesn the request goes to the dispatcher's own serial, which selects
		    // the plain setHeader below.
		    devSn = params.getLong("devicesn",dispatchServer.serialNumber);
			String LocalIp = params.getString("localip");
			int localIp = IpTools.getInstance().ipToInt(LocalIp);
			int global_ip = params.getInt("global_ip");
			int agent = params.getInt("agent");
			
			camera = (CameraProtocol) getObject("cameraObject");
			// Returns -1 before anything is written to dataOut.
			if (camera == null) {
				errNo = -1;
				errMsg = "camera object is null";
				return errNo;
			}
			
			try {
				// The body is 22 bytes: two 4-byte IPs, two shorts, four single bytes and six
				// trailing bytes (4+4+2+2+4+6), matching the length passed to the header.
				if (devSn == dispatchServer.serialNumber)
					proto.setHeader(dataOut, (short) 62, 22, handle);
				else
					proto.setHeader2(dataOut, (short) 62, 22, handle,0, devSn);

				dataOut.writeInt(localIp);
				dataOut.writeInt(global_ip);
				dataOut.writeShort(CameraProtocol.port);

				dataOut.writeShort(0);

				dataOut.writeByte((byte) agent);
				dataOut.writeByte(0x08);
				dataOut.writeByte(1);
				dataOut.writeByte(0);
				dataOut.writeByte(128);
				dataOut.writeByte(129);
				dataOut.writeByte(130);
				dataOut.writeByte(131);
				dataOut.writeByte(132);
				dataOut.writeByte(133);

				dataOut.flush();
			} catch (java.net.SocketException e) {
				// SocketException is a subclass of IOException, so this catch must precede the
				// IOException one; it sets a camera-specific message instead of calling failIo.
				errNo = -1;
				errMsg = "camera udp socket exception";
			} catch (IOException e) {
				failIo(e);
			}
			return errNo;
		}
	
	
	private void StartCameraThread()throws SocketException{
		
		if(ObjectMap.getInstance().get("CameraIpList")!=null)
		{
			// Each entry pairs a device serial with its candidate addresses; only the first entry
			// whose serial matches devSn is used.
			List<DsProtocol.CameraIpList> CameraIpList1 = (ArrayList<DsProtocol.CameraIpList>)ObjectMap.getInstance().get("CameraIpList");
			
			for(int i = 0;i<CameraIpList1.size();i++)
			{
				if(CameraIpList1.get(i).devSn == devSn)
				{
					for(int j = 0;j<CameraIpList1.get(i).IpList.size();j++)
					{
						// The first address with a positive rate becomes the TCP peer; if none has
						// one, no peer is set here.
						if(CameraIpList1.get(i).IpList.get(j).rate>0)
						{
							camera.setTcpPeerip(CameraIpList1.get(i).IpList.get(j).ip);
							camera.setTcpPeerport(CameraIpList1.get(i).IpList.get(j).port);
							break;
						}
					}
					// Stops after the matching device whether or not an address was chosen.
					break;
				}
			}
		}

		// The thread is started even when there is no list or no matching entry.
		camera.startThread();
	}
	
	
	@Override
	protected void processResult(byte roleType, short cmd, int flag,
			int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		
		if (cmd == DsProtocol.CMD_VIDEO_HELLO_REQ)
		{
			// The reply layout after the header is callbackId, global IP, global port, callback
			// port, callback IP, then 4 bytes that are read and dropped.
			camera.handle = handle;
			
			camera.callbackId = dataIn.readInt();
			
			camera.globalIp = dataIn.readInt();
			camera.globalPort = dataIn.readUnsignedShort();

			camera.callback_port = dataIn.readUnsignedShort();
			camera.callback_ip = dataIn.readInt();

			dataIn.readInt();

			Log.i("PROTO:(GetCamera) CMD_VIDEO_HELLO_REQ, " + "globalip:"
					+ IpTools.getInstance().intToIp(camera.globalIp) + " globalport:" + camera.globalPort);
		
			
			// If a SYN_A reply was already accepted, the thread starts with a peer looked up from
			// CameraIpList. Otherwise hello is stopped, a TCP timeout is enabled, and the thread
			// and hello are restarted.
			if(camera.isSynA)
			{
				StartCameraThread();	
         	}
			else
			{
				camera.StopHello();
				camera.SetTcpTimeout(true);
				camera.startThread();
				camera.sendHello();
			}
		}
		else if (cmd == DsProtocol.CMD_VIDEO_SYN_A)
		{
			camera.StopHello();
			camera.localIp = dataIn.readInt();
			camera.globalIp = dataIn.readInt();

			camera.localPort = dataIn.readUnsignedShort();
			camera.globalPort = dataIn.readUnsignedShort();

			camera.encrypt = dataIn.readByte();
			camera.ackPeriodOrWin = dataIn.readByte();

			camera.clientId = dataIn.readByte();
			// The device's status byte becomes this packet's errNo and also feeds the digest
			// computed below.
			errNo = dataIn.readByte();

			// Three 16-byte blocks follow: key code, auth random and the digest to check.
			camera.keycode = new byte[16];
			dataIn.read(camera.keycode);

			camera.authrand = new byte[16];
			dataIn.read(camera.authrand);

			byte[] md5 = new byte[16];
			dataIn.read(md5);

			Log.i("PROTO:(GetCamera) OK, CMD_VIDEO_SYN_A, " + "globalip:" + IpTools.getInstance().intToIp(camera.globalIp)
					+ " globalport:" + camera.globalPort + " localIp:" + IpTools.getInstance().intToIp(camera.localIp)
					+ " localPort:" + camera.localPort + " errNo: " + errNo);

			byte[] bs;
			try {
				// Any failure while deriving the key or digest stops the camera thread and is
				// rethrown wrapped in DsProtocolException.
				camera.calc_key();
				bs = camera.calc_syna_digest(errNo);
			} catch (Exception e) {
				camera.stopThread();
				throw new DsProtocolException(e);
			}
			// A digest mismatch is reported with status 3. It is checked before the device status,
			// so a wrong password is reported even when the device also signals an error.
			if (!(Arrays.equals(bs, md5))) {
				camera.stopThread();
				DsProtocolException e = new DsProtocolException("wrong passwd.");
				e.setStatus(3);
				throw e;
			}

			if (errNo != 0) {
				camera.stopThread();
				throw new DsProtocolException("Device error.");
			}
		
			// Set before starting, so later HELLO_REQ replies also go through StartCameraThread.
			camera.isSynA = true;
			StartCameraThread();	
			camera.sendHello();
		}
	}

}
