/*
 * Sends a video quality request under command 166 through setHeader2, addressed to the given
 * serial or by default to the dispatch server's serial. A reply with the same command counts as
 * success.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class SetCameraQuality2 extends Packet {
	@Override
	public int makeSendBuffer(Bundle bundle) {
		errNo = 0;
		
		long devSn = bundle.getLong("devicesn", dispatchServer.serialNumber);
		byte quality = (byte)bundle.getInt("quality");
		byte action = (byte)bundle.getInt("action");
		byte is_custom = (byte)bundle.getInt("is_custom");
		byte fps = (byte)bundle.getInt("fps");
		// Width and height are narrowed to shorts, so only their low 16 bits reach the wire.
		short width = (short)bundle.getInt("width");
		short height = (short)bundle.getInt("height");
		int errorno = bundle.getInt("errorno");
		
		try {
				// Payload of 12 bytes: four single bytes, two shorts and one int.
				proto.setHeader2(dataOut, (short) 166, 12, handle,1,devSn);
			
			dataOut.writeByte(quality);
			dataOut.writeByte(action);
			dataOut.writeByte(is_custom);
			dataOut.writeByte(fps);
			dataOut.writeShort(width);
			dataOut.writeShort(height);
			dataOut.writeInt(errorno);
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
		// The reply body is never read; success means only that the command matches.
		if(cmd!=166){
			throw new DsProtocolException("response command error.");
		}
		
		Log.v("PROTO:(CMD_VIDEO_QUALITY) OK");
	}
}
