/*
 * Builds a discovery probe with its own addressing head and decodes each answering device's reply
 * into the data bundle. The probe is the source serial and a zero destination, then a word 1 and
 * zeros for length, req_id and port. Replies come in two layouts told apart by paramlen: below 28
 * is the layout without a system mode, and otherwise the layout adds a mode word and a pad word
 * before the peer IP.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.IpTools;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdDeviceScan extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		long src_sn = args.getLong("src_sn");
		try {
			dataOut.writeLong(src_sn);
			// A zero destination serial means the probe names no particular target.
			dataOut.writeLong(0);
			dataOut.writeShort(1);
			dataOut.writeShort(0);
			dataOut.writeShort(0);	// req_id
			dataOut.writeShort(0);	// port
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte subType, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		// A wrong command or fewer than 8 parameter bytes is logged and dropped without filling
		// the bundle.
		if (cmd != 2 || paramlen < 8) {
			Log.e("Device scan response error. cmd = " + cmd + ", paramlen = " + paramlen);
			return;
		}
		byte dev_type;
		int sub_type;
		int sys_mode = 0;
		int req_id_or_sys_mode; 	//when sys_mode no support it is req_id
		int peer_ip_int;
		String peer_ip;	// peer ip address
		// The short layout is type, subtype, a req_id word, 16 auth bytes and a 4-byte IP, 24
		// bytes in all. The long layout inserts 4 more bytes, for 28.
		if(paramlen < 28) {			
			dev_type = dataIn.readByte();
			sub_type = dataIn.readUnsignedByte();		
			req_id_or_sys_mode = dataIn.readUnsignedShort();
			byte auth[] = new byte[16];
			dataIn.read(auth);
			peer_ip_int = dataIn.readInt();
			peer_ip = IpTools.getInstance().intToIp(peer_ip_int);
			data.putLong("sn", sn);
			data.putInt("sub_type", sub_type);
			data.putString("ip", peer_ip);
			data.putByteArray("auth", auth);
			// Short replies report mode 0.
			data.putInt("mode", sys_mode);//no support
			data.putInt("flag", flag);
		}else {
			dev_type = dataIn.readByte();
			sub_type = dataIn.readUnsignedByte();
			req_id_or_sys_mode = dataIn.readUnsignedShort();
			byte auth[] = new byte[16];
			dataIn.read(auth);
			sys_mode = dataIn.readUnsignedShort();
			long reserved = dataIn.skip(2);			
		    peer_ip_int = dataIn.readInt();
		    peer_ip = IpTools.getInstance().intToIp(peer_ip_int);
			// Both branches fill the same keys, so callers need not know which layout arrived.
			data.putLong("sn", sn);
			data.putInt("sub_type", sub_type);
			data.putString("ip", peer_ip);
			data.putByteArray("auth", auth);
			data.putInt("mode",sys_mode);
			data.putInt("flag", flag);
		}
		Log.v("PROTO:(CFGPT_DISCOVERY) OK");
	}
}
