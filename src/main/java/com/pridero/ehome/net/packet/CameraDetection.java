package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.ObjectMap;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.IpTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * UDP probe of one camera address from the MT_VIDEO_IP_LIST. A reply that is not a failure marks
 * the address reachable (CameraIp.rate > 0 in gcfg "CameraIpList"), so GetCamera connects to it
 * directly.
 */
public class CameraDetection extends Packet {
	// The callers do not show the probe command; this number is not used by any other request.
	public static final short CMD_CAMERA_DETECTION = 230;
	private long devSn;

	/**
	 * V2 header with flag 0 and sn = devicesn; the body repeats the list entry: u32 ip, u16 port,
	 * u8 type, u8 priority.
	 */
	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		devSn = params.getLong("devicesn");
		try {
			proto.setHeader2(this.dataOut, CMD_CAMERA_DETECTION, 8, this.handle, 0, devSn);
			this.dataOut.writeInt(IpTools.getInstance().ipToInt(params.getString("ip")));
			this.dataOut.writeShort(params.getInt("port"));
			this.dataOut.writeByte(params.getInt("type"));
			this.dataOut.writeByte(params.getInt("priority"));
			this.dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return this.errNo;
	}

	/**
	 * The UDP receive loop handles no IOException, so a read failure only sets errNo here.
	 */
	@Override
	public void recieveHandle(byte roleType, short cmd, int paramlen, int handle, int flag, long serverSerial,
			DataInputStream data_in) {
		try {
			super.recieveHandle(roleType, cmd, paramlen, handle, flag, serverSerial, data_in);
		} catch (IOException e) {
			failIo(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long serverSerial,
			DataInputStream data_in) throws IOException, DsProtocolException {
		List<DsProtocol.CameraIpList> lists = (List<DsProtocol.CameraIpList>) ObjectMap.getInstance().get("CameraIpList");
		for (int i = 0; lists != null && i < lists.size(); i++) {
			if (lists.get(i).devSn != devSn)
				continue;
			List<DsProtocol.CameraIp> ips = lists.get(i).IpList;
			for (int j = 0; j < ips.size(); j++) {
				if (ips.get(j).ip.equals(peerip) && ips.get(j).port == peerport)
					ips.get(j).rate++;
			}
		}
		Log.i("PROTO:(CameraDetection) OK, " + peerip + ":" + peerport + " reachable");
	}
}
