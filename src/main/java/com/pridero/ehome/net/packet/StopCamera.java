/*
 * Sends one client id byte under command 69. It uses the short header for the dispatch server's
 * own serial and setHeader2 for any other serial. The reply is not examined.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;

import java.io.DataInputStream;
import java.io.IOException;

public class StopCamera extends Packet {
	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		long devSn = data.getLong("devicesn", dispatchServer.serialNumber);
		int i = data.getInt("clientid");
		
		try {
			// Only the low 8 bits of clientid are sent; for example, 257 goes out as 1.
			byte clientId = (byte)i;
			if(devSn==dispatchServer.serialNumber){
				proto.setHeader(dataOut, (short) 69, 1, handle);
			}else{
				proto.setHeader2(dataOut, (short) 69, 1, handle,0,devSn);
			}
			dataOut.writeByte(clientId);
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
	}
}
