/*
 * Sends command 2 with an empty payload and accepts only command 3 in reply. Any other command
 * throws DsProtocolException, which Packet.recieveHandle records as an error before notifying the
 * handler.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class KeepAlive extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		try {
			proto.setHeader(dataOut, (short) 2, 0, handle);//setHeader来选择命令2
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if(cmd!=(short) 3){
			throw new DsProtocolException("response command error.");
		}
		Log.v("PROTO:(KeepAlive) OK");
	}

}
