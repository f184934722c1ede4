/*
 * Requests a device's shared count with command 162, placing the serial number both in the header
 * and as the first body field. Only the echoed command is checked, and the reply body is not read.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdDevSharedCount extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		long devSn = args.getLong("devSn",dispatchServer.serialNumber);
		int type = args.getInt("type", 0);
	
		try {
			// The 16 bytes are the 8-byte serial, type, a pad byte, and a short and an int of
			// reserved space.
			proto.setHeader2(dataOut, (short) 162, 16, handle, 0, devSn);
		
			dataOut.writeLong(devSn);		// device sn
			dataOut.writeByte(type);		// type
			dataOut.writeByte(0);		// reserved
			dataOut.writeShort(0);		// reserved
			dataOut.writeInt(0);			// reserved
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte sub_type, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if (cmd != 162) 
			throw new DsProtocolException("response command error.");
		Log.v("PROTO:(CMD_DEV_SHARED_COUNT) OK");
	}
}
