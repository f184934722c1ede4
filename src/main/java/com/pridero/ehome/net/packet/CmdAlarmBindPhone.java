/*
 * Sends command 211, extended header flag 1, to mastersn: a zero int, action, count, local_id,
 * then count 16-byte phone slots. The reply repeats that layout with an error int in place of the
 * zero one, and it is decoded into action, local_id and phoneNum.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Phone numbers that get the alarm SMS of one alarm sensor (local_id). Action 0 queries, any
 * other action sets the list.
 */
public class CmdAlarmBindPhone extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		errNo = 0;
		long masterSn = params.getLong("mastersn", dispatchServer.serialNumber);
		int action = params.getInt("action");
		int local_id = params.getInt("local_id");
		String[] phoneNum = params.getStringArray("phoneNum");
		// A null array sends no slots, as a query does.
		int count = (phoneNum == null) ? 0 : phoneNum.length;
		try {
			// paramlen is the 8 fixed bytes plus 16 per number, so two numbers give 40.
			proto.setHeader2(dataOut, (short) 211, 8 + 16 * count, handle, 1, masterSn);
			dataOut.writeInt(0);
			dataOut.writeByte(action);
			dataOut.writeByte(count);
			dataOut.writeShort(local_id);
			for (int i = 0; i < count; i++) {
				byte[] b = phoneNum[i].getBytes("UTF-8");
				// Each number keeps at most 15 bytes and is zero-padded to 16, so every slot ends
				// with a 0; an 11-digit number gets 5 zeros.
				int len = Math.min(b.length, 15);
				dataOut.write(b, 0, len);
				for (int j = len; j < 16; j++)
					dataOut.writeByte(0);
			}
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		if (cmd != 211)
			throw new DsProtocolException("response command error.");
		int err = dataIn.readInt();
		if (err != 0) {
			errNo = err;
			throw new DsProtocolException("response command error.");
		}
		int action = dataIn.readUnsignedByte();
		int count = dataIn.readUnsignedByte();
		int local_id = dataIn.readUnsignedShort();
		String[] phoneNum = new String[count];
		byte[] sbuf = new byte[16];
		for (int i = 0; i < count; i++) {
			dataIn.readFully(sbuf);
			// Forcing the last byte to 0 stops the scan within the slot even when the device fills
			// all 16 bytes.
			sbuf[15] = 0;
			int n = 0;
			while (sbuf[n] != 0)
				n++;
			phoneNum[i] = new String(sbuf, 0, n, "UTF-8");
		}
		data.putInt("action", action);
		data.putInt("local_id", local_id);
		data.putStringArray("phoneNum", phoneNum);
		Log.v("PROTO:(CMD_ALARM_BIND_PHONE) OK");
	}
}
