/*
 * Sends command 212 with an 8-byte body: a zero error field, bundle_action (default 1), a pad byte
 * and a 16-bit dev_local_id (default 0). A reply is accepted only if its command code is also 212,
 * and nothing is read from its body.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * CMD_RF_SEARCH 上报RF设备
 */
public class CmdRFSearch extends Packet {

	@Override
	public int makeSendBuffer(Bundle info) {
		errNo = 0;
		int bundle_action = info.getInt("bundle_action", 1);
		int dev_local_id = info.getInt("dev_local_id", 0);

		try {
			// The declared length of 8 matches the bytes written below: 4 + 1 + 1 + 2.
			proto.setHeader2(dataOut, (short) 212, 8, handle, 1, dispatchServer.serialNumber);
			dataOut.writeInt(errNo);
			dataOut.writeByte(bundle_action);
			dataOut.writeByte(0);
			dataOut.writeShort(dev_local_id);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		if (cmd != 212)
			throw new DsProtocolException("response command error.");

		Log.v("PROTO:(CMD_RF_SEARCH) OK");
	}

}
