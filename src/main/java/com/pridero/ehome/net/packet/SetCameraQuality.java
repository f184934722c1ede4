/*
 * Sends one quality byte under command 68. The short header is used when the target is the
 * dispatch server's own serial, which is also the default when devicesn is absent; setHeader2
 * addresses any other serial. processResult accepts any reply without reading it.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;

import java.io.DataInputStream;
import java.io.IOException;

public class SetCameraQuality extends Packet {
	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		long devSn = data.getLong("devicesn", dispatchServer.serialNumber);
		// Only the low 8 bits of the int are sent.
		byte quality = (byte)data.getInt("quality");
		
		try {
			if(devSn==dispatchServer.serialNumber){
				proto.setHeader(dataOut, (short) 68, 1, handle);
			}else{
				proto.setHeader2(dataOut, (short) 68, 1, handle,0,devSn);
			}
			dataOut.writeByte(quality);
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
