/*
 * Builds and decodes the plug timer exchange: request command 125, reply command 126.
 * makeSendBuffer takes action, an optional "Timer" list and "sn" from the Bundle. It writes an
 * 8-byte header plus one 76-byte record per timer. processResult reads the same 76-byte record
 * layout back into PlugTimer objects. It stores them in data along with action, num and
 * next_action.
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
 * CMD_PLUG_TIMER_Q
 * 
 */
public class CmdPlugTimerQ extends Packet {

	@Override
	public int makeSendBuffer(Bundle info) {
		errNo = 0;
		ArrayList<DsProtocol.PlugTimer> TimerList = new ArrayList<DsProtocol.PlugTimer>();

		int action = info.getInt("action");
		TimerList = (ArrayList<DsProtocol.PlugTimer>) info.getSerializable("Timer");
		long sn = info.getLong("sn", dispatchServer.serialNumber);
		int len = 0;
		int count = 0;
		if (TimerList != null)
			len = TimerList.size();

		try {
			// The body length is the 8-byte header plus 76 bytes per timer (1+1+1+1+1+1+2+4+64).
			// For example, 2 timers give 160. A missing list sends only the header.
			proto.setHeader2(dataOut, (short) 125, 76 * len + 8, handle, 3, sn);

			dataOut.writeByte(action);
			// The timer count occupies a single byte in the header.
			dataOut.writeByte(len);
			dataOut.writeShort(0);
			dataOut.writeInt(0);

			if (TimerList != null) {

				for (int i = 0; i < len; i++) {

					dataOut.writeByte(TimerList.get(i).id);
					dataOut.writeByte(TimerList.get(i).hours);
					dataOut.writeByte(TimerList.get(i).minute);
					dataOut.writeByte(TimerList.get(i).week);
					if (TimerList.get(i).enable)
						dataOut.writeByte(1);
					else
						dataOut.writeByte(0);

					dataOut.writeByte(0);
					dataOut.writeShort(TimerList.get(i).last);
					dataOut.writeInt(0);
					// The name is cut at 64 UTF-8 bytes and zero-padded up to 64. A 10-byte name,
					// for example, is followed by 54 zero bytes.
					byte[] nameBytes = TimerList.get(i).name.getBytes("UTF-8");
					dataOut.write(nameBytes, 0, Math.min(nameBytes.length, 64));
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
		if (cmd != 126)
			throw new DsProtocolException("response command error.");

		ArrayList<DsProtocol.PlugTimer> TimerList = new ArrayList<DsProtocol.PlugTimer>();

		// The reply header mirrors the request: action, count, a 16-bit next_action, then 4
		// skipped bytes.
		int action = dataIn.readUnsignedByte();
		int num = dataIn.readUnsignedByte();
		data.putInt("num", num);
		int next_action = dataIn.readUnsignedShort();
		dataIn.skip(4);

		for (int i = 0; i < num; i++) {
			DsProtocol.PlugTimer Timer = proto.newPlugTimer();

			Timer.id = dataIn.readUnsignedByte();
			Timer.hours = dataIn.readUnsignedByte();
			Timer.minute = dataIn.readUnsignedByte();
			Timer.week = dataIn.readUnsignedByte();
			Timer.enable = (dataIn.readUnsignedByte() != 0);
			dataIn.skip(1);
			Timer.last = dataIn.readUnsignedShort();
			// The slot sent as zero comes back as a per-timer error code.
			Timer.errorcode = dataIn.readInt();

			byte[] sbuf = new byte[64];
			int nameLen = 0;

			dataIn.read(sbuf, 0, sbuf.length);
			// Forcing the last byte to NUL caps the decoded name at 63 bytes and makes the scan
			// end inside the buffer.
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
		data.putInt("next_action", next_action);
		data.putSerializable("Timer", TimerList);
		Log.v("PROTO:(CMD_PLUG_TIMER_Q) OK");
	}

}
