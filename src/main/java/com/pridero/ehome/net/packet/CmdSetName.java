/*
 * Sends a new UTF-8 name for a device, or for one of its modules, with command 113. The header is
 * addressed by the master serial number and the body names the target device, so one master can
 * rename another device. The reply carries no payload: the command value 0 alone counts as
 * success.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 设置设备或子模块名称
 */
public class CmdSetName extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		final long masterSn = params.getLong("mastersn", dispatchServer.serialNumber);
		final long devSn = params.getLong("devicesn");
		final int moduleId = params.getInt("module");
		final String name = params.getString("name");
		try {
			// The byte count is used both in the header length and in the length field, so
			// multi-byte characters are counted correctly. For example, "Lamp" gives 4 bytes and a
			// length of 16.
			int nameLen = name.getBytes("UTF-8").length;
			
			// The fixed 12 bytes are the 8-byte device serial, the 2-byte module id, the 1-byte
			// name length and 1 padding byte.
			proto.setHeader2(this.dataOut, (short) 113, 12 + nameLen, this.handle, 3, masterSn);
			this.dataOut.writeLong(devSn);
			this.dataOut.writeShort(moduleId);
			// The length is written as a single byte.
			this.dataOut.writeByte(nameLen);
			this.dataOut.writeByte(0x00);			
			this.dataOut.write(name.getBytes("UTF-8"));
			this.dataOut.flush();
		} catch (UnsupportedEncodingException e) {
			this.errNo = -1;
			this.errMsg = "utf-8 codeing is not supported";
		} catch (IOException e) {
			failIo(e);
		}
		return this.errNo;
	}

	@Override
	protected void processResult(byte group, short cmd, int cmdCheck,
			int paramsLength, int handle, long sc, DataInputStream dataInputStream)
			throws IOException, DsProtocolException {
		// Nothing is read from the reply stream.
		if (cmd != 0)
			throw new DsProtocolException("response command error.");

		Log.v("PROTO:(CMD_SET_NAME) OK");
	}

}
