/*
 * Queries or changes a video device's motion-detection and alarm settings with command 156. The
 * two private helpers turn booleans into the 0/1 bytes used on the wire and back again. The
 * request and a full reply share one 12-byte layout: four single-byte fields, a 4-byte
 * sensitivity, then four flag bytes. Reply fields are stored in data under the same keys the
 * request reads. A reply with command 0 is also accepted, but it carries no settings.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 控制视频编码，动态监测等
 */
public class CmdVideoSonix extends Packet {

	private int BooltoInt(boolean val) {
		if (val) { //val = true
			return 1;
		} else { //val = false
			return 0;
		}
	}
	/**
	 * Any positive value counts as true. Since the bytes are read unsigned, every nonzero byte
	 * becomes true.
	 */
	private boolean InttoBool(int val) {
		if (val > 0) { //val = true
			return true;
		} else { //val = false
			return false;
		}
	}
	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		final long devSn = params.getLong("devSn", dispatchServer.serialNumber);
		final int action = params.getInt("action", 0x1); // 1为查询，0为修改
		final int type = params.getInt("type", 0x0);// 0：中
		final boolean flip = params.getBoolean("flip", false); // 0：不翻转 1：水平翻转
		final int sensit = params.getInt("sensit", 0x0); // 0：中
		final boolean vcr = params.getBoolean("vcr", false); // 0：不录像 1：录像
		final boolean message = params.getBoolean("message", false); // 0：不发图片
																// 1：发图片
		final boolean sms = params.getBoolean("sms", false); // 0：不发短信 1：发短信
		final boolean warning = params.getBoolean("warning", false); // 0：不报警
																// 1：报警
		final boolean sensit_enable = params.getBoolean("sensit_enable", false);
		try {
			// The 12 bytes are action, type, flip and sensit_enable, then the 4-byte sensit, then
			// vcr, message, sms and warning, in that order.
			proto.setHeader2(this.dataOut, (short) 156, 12,
					this.handle, 1, devSn);
			
			this.dataOut.writeByte(action);
			this.dataOut.writeByte(type);
			this.dataOut.writeByte(BooltoInt(flip));
			this.dataOut.writeByte(BooltoInt(sensit_enable));
			this.dataOut.writeInt(sensit);
			this.dataOut.writeByte(BooltoInt(vcr));
			this.dataOut.writeByte(BooltoInt(message));
			this.dataOut.writeByte(BooltoInt(sms));
			this.dataOut.writeByte(BooltoInt(warning));

			this.dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return this.errNo;
	}

	@Override
	protected void processResult(byte group, short cmd, int cmdCheck,
			int paramsLength, int handle, long sc, DataInputStream dataInputStream)
			throws IOException, DsProtocolException {
		if (cmd != 156 &&
				cmd != 0)
			throw new DsProtocolException("response command error.");
		// For a reply with command 0, nothing is read and data is left as it is.
		if (cmd == 156) {
			int action = dataInputStream.readUnsignedByte();
			int type = dataInputStream.readUnsignedByte();
			boolean flip = InttoBool(dataInputStream.readUnsignedByte());
			boolean sensit_enable = InttoBool(dataInputStream.readUnsignedByte());
			int sensit = dataInputStream.readInt();
			boolean vcr = InttoBool(dataInputStream.readUnsignedByte());
			boolean message = InttoBool(dataInputStream.readUnsignedByte());
			boolean sms = InttoBool(dataInputStream.readUnsignedByte());
			boolean warning = InttoBool(dataInputStream.readUnsignedByte());
			
			this.data.putInt("action", action);
			this.data.putInt("type", type);
			this.data.putBoolean("flip", flip);
			this.data.putInt("sensit", sensit);
			this.data.putBoolean("vcr", vcr);
			this.data.putBoolean("message", message);
			this.data.putBoolean("sms", sms);
			this.data.putBoolean("warning", warning);
			this.data.putBoolean("sensit_enable", sensit_enable);

		}

		Log.v("PROTO:(CmdVideoSonix) OK");
	}

}
