/*
 * Sends command 36 with a plain header: the device serial, one length byte each for the UTF-8
 * nickname and email, then both strings. A reply whose command field is 0 counts as success.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sets the nickname and email that GetNickname (34) reads back.
 */
public class ChangeNickName extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		errNo = 0;
		long deviceSerialNumber = params.getLong("devicesn");
		String nickname = params.getString("nickname");
		String email = params.getString("email");
		// A null email is sent as an empty field of length 0.
		if (email == null)
			email = "";
		try {
			byte[] nick = nickname.getBytes("UTF-8");
			byte[] mail = email.getBytes("UTF-8");
			// paramlen 10 covers the 8-byte serial plus the two length bytes; for example,
			// nickname "Tom" and email "a@b" give 16.
			proto.setHeader(dataOut, (short) 36, 10 + nick.length + mail.length, handle);
			dataOut.writeLong(deviceSerialNumber);
			dataOut.writeByte(nick.length);
			dataOut.writeByte(mail.length);
			dataOut.write(nick);
			dataOut.write(mail);
			dataOut.flush();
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
		Log.v("PROTO:(ChangeNickName) OK");
	}
}
