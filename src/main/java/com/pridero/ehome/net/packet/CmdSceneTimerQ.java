/*
 * Builds the request that sends or queries a scene's timer list, and parses the reply into a list
 * of timers. makeSendBuffer writes a 12-byte block of fields, then one fixed-size record per timer
 * from the "Timer" list. processResult checks the reply command, reads the same kind of records
 * back, and publishes them through the data bundle. Timer names are carried as zero-padded UTF-8
 * fields of 64 bytes.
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

public class CmdSceneTimerQ extends Packet {

	// 每个定时器记录 72 字节：8 字节属性 + 64 字节名称
	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		ArrayList<DsProtocol.PlugTimer> TimerList = new ArrayList<DsProtocol.PlugTimer>();
		final int version = params.getInt("version"); 	//0;1表示查询准备设定定时
		final int action = params.getInt("action");
		final int scene_id = params.getInt("scene_id");
		// A missing "Timer" entry leaves the list null, so len stays 0 and only the 12-byte block
		// is sent.
		TimerList = (ArrayList<DsProtocol.PlugTimer>) params.getSerializable("Timer");
		final long sn = params.getLong("sn", dispatchServer.serialNumber);

		int len = 0;
		if (TimerList != null)
			len = TimerList.size();

		try {
			System.out.println("head params len:" + (12+72 * len));
			// The length matches the body written below: 12 bytes of fields plus 72 per timer, so
			// two timers give 12 + 144 = 156.
			proto.setHeader2(this.dataOut, (short) 225, (12+72 * len), this.handle, 3, sn);
			dataOut.writeInt(0);
			dataOut.writeByte(version);
			dataOut.writeByte(action);
			dataOut.writeShort(scene_id);
			// The timer count goes out as a single byte.
			dataOut.writeByte(len);
			dataOut.writeByte(0);
			dataOut.writeShort(0);
			int count = 0;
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
					dataOut.writeShort(0);
					// Writes at most 64 bytes of the UTF-8 name; the loop below fills a shorter
					// name with zeros up to the 64-byte field.
					dataOut.write(TimerList.get(i).name.getBytes("UTF-8"), 0, Math.min(TimerList.get(i).name.getBytes("UTF-8").length, 64));

					for (int j = TimerList.get(i).name.getBytes("UTF-8").length; j < 64; j++) {
						dataOut.writeByte(0x00);
						count++;
					}
				}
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
		if (cmd != 226)
			throw new DsProtocolException("response command error.");
		int i = 0;
		ArrayList<DsProtocol.PlugTimer> TimerList = new ArrayList<DsProtocol.PlugTimer>();
		int errno = dataInputStream.readInt();
		if (errno != 0) {
			this.errNo = errno;
			// A nonzero status is kept in errNo before the exception, so the caller can read the
			// code.
			throw new DsProtocolException("response command error.");
		}
		dataInputStream.readUnsignedByte(); // version
		int action = dataInputStream.readUnsignedByte();
		int	scene_id = dataInputStream.readUnsignedShort();
		int		num = dataInputStream.readUnsignedByte();
		// Skips one padding byte so that next_timer starts on the following 2-byte field.
		dataInputStream.skip(1);
		int		next_timer = dataInputStream.readUnsignedShort();
		int nameLen;
		for (i = 0; i < num; i++) {
			DsProtocol.PlugTimer Timer = proto.newPlugTimer();
			Timer.id = dataInputStream.readUnsignedByte();
			Timer.hours = dataInputStream.readUnsignedByte();
			Timer.minute = dataInputStream.readUnsignedByte();
			Timer.week = dataInputStream.readUnsignedByte();

			Timer.enable = (dataInputStream.readUnsignedByte() != 0);
			// Skips the three padding bytes that complete the 8-byte attribute part of the record.
			dataInputStream.skip(3);

			byte[] sbuf = new byte[64];
			dataInputStream.read(sbuf, 0, 64);
			// Zeroing the last byte makes sure the scan below finds a terminator, so a name is at
			// most 63 bytes; a leading zero gives an empty name.
			sbuf[sbuf.length - 1] = 0;
			nameLen = 0;
			for (int j = 0; j < sbuf.length; j++) {
				if (sbuf[j] == 0) {
					nameLen = j;
					break;
				}
			}
			Timer.name = new String(sbuf, 0, nameLen, "UTF-8");
			TimerList.add(Timer);
		}
		// Callers read the results under the same "Timer" key that the request uses.
		this.data.putInt("num", num);
		this.data.putInt("next_timer", next_timer);
		this.data.putInt("action", action);
		this.data.putSerializable("Timer", TimerList);
		Log.v("PROTO:(CMD_PLUG_TIMER_Q) OK");
	}

}
