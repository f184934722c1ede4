/*
 * Requests a URL with command 131, sending a version, and stores the version and URL from the
 * reply in the data Bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdIrUrl extends Packet {
	@Override
	public int makeSendBuffer(Bundle input) {
		errNo = 0;
		
		long masterSn = input.getLong("mastersn", dispatchServer.serialNumber);
	
		int version = input.getInt("version", 0);

		try {
			// Payload length 12 is three ints: zero, the caller's version, then zero.
			proto.setHeader2(dataOut, (short) 131, 12, handle,0,masterSn);
			
			dataOut.writeInt(0);
			dataOut.writeInt(version);
			dataOut.writeInt(0);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}

		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle,
			long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		byte url_byte[];
		String url;
		int err, version, url_len;
		
		if (cmd != 131) {
			throw new DsProtocolException("response command error.");
		}
		err = dataIn.readInt();
		if (err != 0) {
			// A nonzero status from the reply is kept in errNo before the exception is thrown.
			errNo = err;
			throw new DsProtocolException("response command error.");
		}
		version = dataIn.readInt();
		url_len = dataIn.readInt();
		// The three ints already read take 12 bytes, so the URL may use at most paramlen - 12
		// bytes, for example 28 when paramlen is 40.
		if (url_len < 0 || url_len > paramlen - 12) {
			throw new DsProtocolException("response command error.");
		}
		url_byte = new byte[url_len];
		dataIn.read(url_byte);
		url = new String(url_byte, 0, url_byte.length, "UTF-8");
		data.putInt("version", version);
		data.putString("url", url);
		Log.v("PROTO:(CMD_IR_URL) OK");
	}
}
