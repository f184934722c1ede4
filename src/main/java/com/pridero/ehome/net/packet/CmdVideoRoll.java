/*
 * Sends a single pan or tilt step to a video device with command 115. The 4-byte body carries a
 * left/right byte, an up/down byte and two padding bytes. Nothing is checked or read from the
 * reply.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 控制视频,左右转与上下转
 */
public class CmdVideoRoll extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		final long devSn = params.getLong("devicesn", dispatchServer.serialNumber);
		// Bundle.getByte returns 0 when the key is absent, so a direction that is not given is
		// sent as 0.
		byte left_right = params.getByte("left_right");
		byte up_down    = params.getByte("up_down");
		try {
			proto.setHeader2(this.dataOut, (short) 115, 4, this.handle, 1, devSn);
			this.dataOut.writeByte(left_right);
			this.dataOut.writeByte(up_down);

			this.dataOut.writeShort(0);
			this.dataOut.flush();
			
			// The log line is written only after the flush succeeds.
			Log.i("video roll, left_right:" + left_right + " up_down:" + up_down);
		} catch (IOException e) {
			failIo(e);
		}
		return this.errNo;
	}

	/**
	 * Left empty: the reply's command is not checked and no result is put into data.
	 */
	@Override
	protected void processResult(byte group, short cmd, int cmdCheck,
			int paramsLength, int handle, long sc, DataInputStream dataInputStream)
			throws IOException, DsProtocolException {

	}
}
