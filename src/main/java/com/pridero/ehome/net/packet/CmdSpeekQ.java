/*
 * Opens or changes a talk session on a device, using command 199 for the request and 200 for the
 * reply. The request body is 4 bytes: client id, operation, and two padding bytes. The reply
 * starts with a 4-byte error code. When that code is zero, the returned operation and timeout are
 * stored in the data bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 对音视频的处理
 */
public class CmdSpeekQ extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		final int clientId = params.getInt("clientId", 0);
		final int operate = params.getInt("operate", 0);
		// The device serial is read from the "devicesn" key, and the master's serial is the
		// default.
		final long masterSn = params.getLong("devicesn", dispatchServer.serialNumber);	

		try {
			proto.setHeader2(this.dataOut, (short) 199, 4, this.handle, 1, masterSn);			
			this.dataOut.writeByte(clientId);
			this.dataOut.writeByte(operate);
			this.dataOut.writeShort(0);
			this.dataOut.flush();
		} catch (IOException e) {
			failIo(e);
			e.printStackTrace();
		}
		return this.errNo;
	}

	@Override
	protected void processResult(byte group, short cmd, int cmdCheck,
			int paramsLength, int handle, long sc, DataInputStream dataInputStream)
			throws IOException, DsProtocolException {
		if (cmd != 200)
			throw new DsProtocolException("response command error.");
		// The error code is kept in errNo before the check, so it is still there when the
		// exception is thrown.
		this.errNo = dataInputStream.readInt();
		System.out.println("CMD_SPEEK_A: " + this.errNo);
		if (this.errNo != 0)
			throw new DsProtocolException("response an error.errNo = " + this.errNo);
		int operate = dataInputStream.readUnsignedByte();
		int timeout = dataInputStream.readUnsignedByte();
		this.data.putInt("operate", operate);
		this.data.putInt("timeout", timeout);
		
		// Consumes the two trailing padding bytes so that the 8-byte reply is read completely.
		dataInputStream.skip(2);
	}
}
