/*
 * Sends a client debug record under command 127 and treats any reply with cmd 0 as success. The
 * body is the client id, the major and minor version and one pad byte, followed by the info bytes
 * prefixed by their int length.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdClientDebug extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		byte client_id = args.getByte("client_id");
		byte majorVer = args.getByte("majorVer");
		byte minorVer = args.getByte("minorVer");
		byte[] info = args.getByteArray("info");
		try {
			// The 8 counts the four single bytes plus the 4-byte length field, so 10 info bytes
			// give a payload length of 18.
			proto.setHeader(dataOut, (short) 127, 8 + info.length, handle);
			dataOut.writeByte(client_id);
			dataOut.writeByte(majorVer);
			dataOut.writeByte(minorVer);
			dataOut.writeByte(0);
			dataOut.writeInt(info.length);
			dataOut.write(info);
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
		// Nothing is read from the reply body.
		if (cmd != 0) 
			throw new DsProtocolException("response command error.");
		Log.v("PROTO:(CMD_CLIENT_DEBUG) OK");
	}
}
