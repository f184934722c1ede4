/*
 * Asks a device to reboot with command 188, addressing it by serial number with header flag 3; the
 * serial defaults to the dispatch server's own. The 4-byte body is version and flag, each followed
 * by a zero byte. A reply succeeds when it echoes cmd 188.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdDevReboot extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		long sn = args.getLong("sn",dispatchServer.serialNumber);
		int version = args.getInt("version");
		int flag = args.getInt("flag");
		try {
			// The length 4 matches the four single bytes written below.
			proto.setHeader2(dataOut, (short) 188, 4, handle, 3, sn);
			dataOut.writeByte(version);
			dataOut.writeByte(0);
			dataOut.writeByte(flag);
			dataOut.writeByte(0);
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
		if (cmd != 188) 
			throw new DsProtocolException("response command error.");
		Log.v("PROTO:(CMD_DEV_REBOOT) OK");
	}
}
