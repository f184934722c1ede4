/*
 * Sends the device an error code and a UTC time in seconds with command 148, and accepts a reply
 * that echoes the same command. The values sent are kept in fields on the instance. The reply
 * carries nothing that is read: the command check alone decides success.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdTimeSync extends Packet {
	private long sn;
	private int err;
	private int second;
	
	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		// There is no default, so a missing "devicesn" makes the serial 0.
		sn  = params.getLong("devicesn");
		err = params.getInt("err");
		second = params.getInt("utc");
		try {
			// The 8-byte body is the 4-byte err value followed by the 4-byte seconds value.
			proto.setHeader2(this.dataOut, (short) 148, 8, this.handle, 0, sn);
			this.dataOut.writeInt(err);
			this.dataOut.writeInt(second);
			this.dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return this.errNo;
	}

	@Override
	protected void processResult(byte group, short cmd, int cmdCheck,
			int paramsLength, int handle, long sc, DataInputStream dataInputStream)
			throws IOException, DsProtocolException {
		if (cmd != 148)
			throw new DsProtocolException("response command error.");
		Log.v("PROTO:(CMD_TIME_SYNC) OK");
	}
}
