/*
 * Builds a request for command 167 addressed by serial and parses the reply with the same command.
 * makeSendBuffer writes a header through setHeader2, then the version and action bytes, zero
 * padding and the time value. processResult reads back version, action, an error code and three
 * power fields. It places them in the bundle that Packet.recieveHandle posts to the handler.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetPowerInfo extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		int action = data.getInt("action");
		int version = data.getInt("version");
		int time =  data.getInt("time");
		long sn = data.getLong("sn");
		try {
			// The declared payload of 20 bytes matches the body below: 1 + 1 + 2 + 4 × 4.
			proto.setHeader2(dataOut, (short) 167,20, handle,3, sn);
			dataOut.writeByte(version);
			dataOut.writeByte(action);
			// A zero short and three zero ints fill the fields between action and time.
			dataOut.writeShort(0);
			dataOut.writeInt(0);
			dataOut.writeInt(0);
			dataOut.writeInt(0);
			dataOut.writeInt(time);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}

		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
					throws IOException, DsProtocolException {
		if (cmd != (short) 167) {
			throw new DsProtocolException("response command error.");
		}
		int version ;
		int action ;
		int err_msg ;
		DsProtocol.PowerInformatin PowerInfor = proto.newPowerInformatin();
		version = dataIn.readUnsignedByte();
		action =  dataIn.readUnsignedByte();
		// Skips the two bytes between action and the error code so that the ints after it are read
		// at the right position.
		dataIn.skip(2);
		err_msg =  dataIn.readInt();
		PowerInfor.total_pw = dataIn.readInt();
		PowerInfor.period_pw =  dataIn.readInt();
		PowerInfor.period_time =  dataIn.readInt();
		
		data.putInt("version", version);
		data.putInt("action", action);
		data.putInt("err_msg", err_msg);
		// These two int fields are stored as floats, so readers must use getFloat for total_pw and
		// period_pw.
		data.putFloat("total_pw", PowerInfor.total_pw);
		data.putFloat("period_pw", PowerInfor.period_pw);
		data.putInt("period_time", PowerInfor.period_time);
		
		Log.v("PROTO:(CMD_PLUG_ELECTRIC_STAT) OK");
	}

}
