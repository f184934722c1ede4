/*
 * Builds and decodes the record-timer exchange: request command 157, reply command 158.
 * makeSendBuffer writes a 12-byte header carrying action, count, switch_val and ac_id, then one
 * 76-byte record per RecTimer. processResult reads the same layout. It puts num, switch_val, the
 * echoed id, action and the decoded Timer list into data.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Unlike the plug variant, the header carries two extra values, and each record holds a location
 * time instead of an error slot.
 */
public class CmdRecTimerQ extends Packet {
	@Override
	public int makeSendBuffer(Bundle info) {
		errNo = 0;
		ArrayList<DsProtocol.RecTimer> TimerList = new ArrayList<DsProtocol.RecTimer>();

		int action = info.getInt("action");
		TimerList = (ArrayList<DsProtocol.RecTimer>) info.getSerializable("Timer");
		long sn = info.getLong("sn", dispatchServer.serialNumber);
		int id = info.getInt("ac_id");
		int switch_val = info.getInt("switch_val");

		int len = 0;
		if (TimerList != null)
			len = TimerList.size();

		try {
			// The length is 12 header bytes (four single bytes and two ints) plus 76 per timer.
			// For example, 3 timers give 240.
			proto.setHeader2(dataOut, (short) 157, 76 * len + 12, handle, 3, sn);
			
			dataOut.writeByte(action);
			dataOut.writeByte(len);
			// switch_val and ac_id are each written as a single byte, so only their low 8 bits
			// reach the device.
			dataOut.writeByte(switch_val);
			dataOut.writeByte(id);
			dataOut.writeInt(0);		
			dataOut.writeInt(0);
	
			int count = 0;
			if (TimerList != null) {

				for (int i = 0; i < len; i++) {

					dataOut.writeByte(TimerList.get(i).id);
					dataOut.writeByte(TimerList.get(i).wday);
					dataOut.writeByte(TimerList.get(i).hours);
					dataOut.writeByte(TimerList.get(i).minute);
					dataOut.writeByte(TimerList.get(i).stat);
					dataOut.writeByte(TimerList.get(i).item_type);
					dataOut.writeShort(TimerList.get(i).duration);
					// The eight single-byte/short fields plus this int take 12 bytes, and the
					// 64-byte name brings each record to 76.
					dataOut.writeInt(TimerList.get(i).location_time);
					byte[] nameBytes = TimerList.get(i).name.getBytes("UTF-8");
					dataOut.write(nameBytes, 0, Math.min(nameBytes.length, 64));
					// Names shorter than 64 bytes are zero-padded; longer ones were already cut at
					// 64 above.
					for (int n = nameBytes.length; n < 64; n++) {
						dataOut.writeByte(0);
						count++;
					}
				}
			}
			dataOut.flush();
		} catch (UnsupportedEncodingException e) {
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		if (cmd != 158)
			throw new DsProtocolException("response command error.");

		ArrayList<DsProtocol.RecTimer> TimerList = new ArrayList<DsProtocol.RecTimer>();

		int action = dataIn.readUnsignedByte();
		int num = dataIn.readUnsignedByte();
		data.putInt("num", num);
		int switch_val = dataIn.readUnsignedByte();
		data.putInt("switch_val", switch_val);
		// The fourth header byte is returned to the caller under "id", matching the ac_id slot of
		// the request.
		int last_id = dataIn.readUnsignedByte();
		data.putInt("id", last_id);
		// The remaining 8 header bytes are discarded: one int is read and 4 bytes are skipped.
		dataIn.readInt();
		dataIn.skip(4);

		for (int i = 0; i < num; i++) {
			DsProtocol.RecTimer Timer = proto.newRecTimer();

			Timer.id = dataIn.readUnsignedByte();
			Timer.wday = dataIn.readUnsignedByte();
			Timer.hours = dataIn.readUnsignedByte();
			Timer.minute = dataIn.readUnsignedByte();
			Timer.stat = dataIn.readUnsignedByte();
			Timer.item_type = dataIn.readUnsignedByte();
			Timer.duration = dataIn.readUnsignedShort();
			Timer.location_time = dataIn.readInt();

			byte[] sbuf = new byte[64];
			int nameLen = 0;

			dataIn.read(sbuf, 0, sbuf.length);
			// Terminating the buffer caps the name at 63 bytes and keeps the NUL scan inside it.
			sbuf[sbuf.length - 1] = '\0';
			for (nameLen = 0; nameLen < sbuf.length; nameLen++) {
				if (sbuf[nameLen] == '\0') {
					break;
				}
			}
			Timer.name = new String(sbuf, 0, nameLen, "UTF-8");
			TimerList.add(Timer);
		}
		data.putInt("action", action);
		data.putSerializable("Timer", TimerList);
		Log.v("PROTO:(CMD_REC_TIMER_Q) OK");
	}
}
