/*
 * Sends command 114 with an extended header, flag 3, addressed to mastersn. The body is an 8-byte
 * devicesn followed by the 16-byte MD5 of pwd's UTF-8 bytes, which makes paramlen 24. A reply with
 * command 0 counts as success.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyCrypt;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Sets a device password (the login device itself, or a slave of mastersn); it is sent as
 * MD5(pwd), as CmdBind sends it.
 */
public class ChangePassword extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		errNo = 0;
		// With neither key, both serials are the login device's own; giving only devicesn changes
		// a slave through the login device.
		long sn = params.getLong("mastersn", dispatchServer.serialNumber);
		long devSn = params.getLong("devicesn", dispatchServer.serialNumber);
		String pwd = params.getString("pwd");
		try {
			byte[] pwd_digest = MyCrypt.encodeByMd5(pwd.getBytes("UTF-8"), pwd.getBytes("UTF-8").length);
			proto.setHeader2(dataOut, (short) 114, 24, handle, 3, sn);
			dataOut.writeLong(devSn);
			dataOut.write(pwd_digest, 0, 16);
			dataOut.flush();
		} catch (NoSuchAlgorithmException e) {
			// A digest failure is returned as -1 with its own message.
			errNo = -1;
			errMsg = "md5 digest calc error";
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		if (cmd != 0)
			throw new DsProtocolException("response command error.");
		Log.v("PROTO:(ChangePassword) OK");
	}
}
