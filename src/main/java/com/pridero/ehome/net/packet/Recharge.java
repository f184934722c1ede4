/*
 * Sends a recharge card password for a device under command 93 and reads the reply, command 94.
 * The first byte of the reply becomes errNo, and the next 20 bytes give the service date text
 * placed in the bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class Recharge extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		long deviceSerialNumber = data.getLong("devicesn");
		String cardPassword = data.getString("cardpwd");
		try {
			// The declared 24 bytes are the 8-byte serial plus 16; the password bytes are written
			// as they are, so the lengths agree only for a 16-byte UTF-8 password.
			proto.setHeader(dataOut, (short) 93, 24, handle);
			dataOut.writeLong(deviceSerialNumber);
			dataOut.write(cardPassword.getBytes("UTF-8"));
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		// Returns 0 even after failIo sets errNo, so callers must use getErrNo to detect a failed
		// build.
		return 0;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
					throws IOException, DsProtocolException {
		if(cmd!= (short) 94)
		{
			throw new DsProtocolException("response command error.");
		}
		
		// This value reaches the handler as errno, because recieveHandle changes errNo only after
		// an exception.
		errNo = dataIn.readByte();
		byte[] sbuf = new byte[20];
		dataIn.read(sbuf);
		String serviceDate = new String(MyUtils.readNullString(sbuf,sbuf.length));
		data.putString("servicedate", serviceDate);
		Log.v("PROTO:(Recharge) OK");
	}

}
