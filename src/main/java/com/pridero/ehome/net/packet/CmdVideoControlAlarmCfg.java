/*
 * Sets or reads the alarm settings of a video device with command 159: an action byte, a 64-byte
 * alarm message and a list of phone numbers. Requests and replies use the same layout: a 4-byte
 * preamble with the action and phone count, the message field, then one 16-byte field per phone
 * number. Text fields are zero-padded UTF-8 on the way out, and are read back up to their first
 * zero byte.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CmdVideoControlAlarmCfg extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		int  count = 0;
		final int action = params.getInt("action");
		String[] PhoneList = params.getStringArray("phone_list");
		String alarm_msg = params.getString("msg");
		if (alarm_msg == null )
			alarm_msg = "";
		final long sn = params.getLong("devSn", dispatchServer.serialNumber);
		if (PhoneList != null)
			count = PhoneList.length;
		try {
			// The length is 4 preamble bytes plus 64 message bytes plus 16 per number, so two
			// numbers give 100.
			proto.setHeader2(this.dataOut, (short) 159, 16 * count + 68, this.handle, 3, sn);
			this.dataOut.writeByte(action);
			this.dataOut.writeByte(count);
			this.dataOut.writeShort(0);
			// Messages longer than 64 bytes are cut at 64; shorter ones are filled with zeros by
			// the loop that follows.
			this.dataOut.write(alarm_msg.getBytes("UTF-8"), 0, Math.min(alarm_msg.getBytes("UTF-8").length, 64));
			for (int j = alarm_msg.getBytes("UTF-8").length; j < 64; j++)
				this.dataOut.writeByte(0x00);
			for (int i = 0; i < count; i++) {
				// Numbers of up to 16 UTF-8 bytes are padded with zeros to fill their 16-byte
				// slot.
				this.dataOut.write(PhoneList[i].getBytes("UTF-8"));
				for (int j = PhoneList[i].getBytes("UTF-8").length; j < 16; j++)
					this.dataOut.writeByte(0x00);
			}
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
		
		if (cmd != 159)
			throw new DsProtocolException("response command error.");
		int action = dataInputStream.readUnsignedByte();
		int count  = dataInputStream.readUnsignedByte();
		
		dataInputStream.skip(2);
		
		byte[] sbuf = new byte[64];
		dataInputStream.read(sbuf, 0, 64);
		// Forcing a terminator into the last byte limits the message to 63 bytes and makes the
		// scan below always stop.
		sbuf[sbuf.length + -1] = 0;
		int nameLen = 0;
		for (int j = 0; j < sbuf.length; j++) {
			if (sbuf[j] == 0) {
				nameLen = j;
				break;
			}
		}
		String alarm_msg = new String(sbuf, 0, nameLen, "UTF-8");
		// The count byte from the reply sets the array size, so zero numbers gives an empty array
		// and not null.
		String[] PhoneList = new String[count];
		byte[] sbuf2;
		for (int i = 0; i < count; i++) {
			sbuf2 = new byte[16];
			dataInputStream.read(sbuf2, 0, 16);
			// In the same way, each phone number that is read back is at most 15 bytes.
			sbuf2[sbuf2.length + -1] = 0;
			nameLen = 0;
			for (int j = 0; j < sbuf2.length; j++) {
				if (sbuf2[j] == 0) {
					nameLen = j;
					break;
				}
			}
			PhoneList[i] =  new String(sbuf2, 0, nameLen, "UTF-8");
		}
		this.data.putInt("action", action);
		this.data.putString("msg", alarm_msg);
		this.data.putStringArray("phone_list", PhoneList);
		Log.v("PROTO:(CMD_VIDEO_CONTROL_ALARM_CFG) OK");
	}

}
