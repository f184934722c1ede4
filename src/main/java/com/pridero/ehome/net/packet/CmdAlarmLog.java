/*
 * Sends alarm-log command 146 to masterSn and decodes the reply; a server push uses the same reply
 * form. The request body is action, a zero byte, uuid count, start time, start index, wanted
 * count, a zero u16, then one int per uuid. The reply header gives action, count and an error
 * code; action 8 yields a uuid array, and other actions yield full AlarmLog records.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Alarm log query (146), also pushed by the server as 146 with handle 0. Action 8 lists the log
 * uuids; other actions return the log records.
 */
public class CmdAlarmLog extends Packet {

	@SuppressWarnings("unchecked")
	@Override
	public int makeSendBuffer(Bundle params) {
		errNo = 0;
		// The key here is "masterSn"; without it, the login device is addressed.
		long masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
		int action = params.getInt("action");
		ArrayList<DsProtocol.AlarmLog> Logs = (ArrayList<DsProtocol.AlarmLog>) params.getSerializable("Logs");
		int count = (Logs == null) ? 0 : Logs.size();
		try {
			// The fixed part is 16 bytes (1+1+2+4+4+2+2), plus 4 per uuid, so three uuids give 28.
			proto.setHeader2(dataOut, (short) 146, 16 + 4 * count, handle, 1, masterSn);
			dataOut.writeByte(action);
			dataOut.writeByte(0);
			dataOut.writeShort(count);
			dataOut.writeInt(params.getInt("query_start_time"));
			dataOut.writeInt(params.getInt("query_start_index"));
			dataOut.writeShort(params.getInt("query_want_num"));
			dataOut.writeShort(0);
			for (int i = 0; i < count; i++)
				dataOut.writeInt(Logs.get(i).uuid);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		// A push carries handle 0 and has no waiting caller, so its result goes to
		// ReconnectHandler.
		if (handle == 0)
			handler = ReconnectHandler;
		if (cmd != 146)
			throw new DsProtocolException("response command error.");
		int action = dataIn.readUnsignedByte();
		dataIn.skip(1);
		int count = dataIn.readUnsignedShort();
		int err = dataIn.readInt();
		if (err != 0) {
			errNo = err;
			throw new DsProtocolException("response command error.");
		}
		data.putInt("action", action);
		if (action == 8) {
			int[] uuids = new int[count];
			for (int i = 0; i < count; i++)
				uuids[i] = dataIn.readInt();
			data.putIntArray("uuids", uuids);
		} else {
			ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();
			for (int i = 0; i < count; i++) {
				// Each record is 24 fixed bytes followed by the name and message bytes whose
				// lengths it gives.
				DsProtocol.AlarmLog log = proto.newAlarmLog();
				log.uuid = dataIn.readInt();
				log.alarm_create_time = dataIn.readInt();
				log.log_time = dataIn.readInt();
				log.log_last_time = dataIn.readUnsignedShort();
				log.alarm_type = dataIn.readUnsignedShort();
				log.alarm_factoryid = dataIn.readUnsignedShort();
				log.local_id = dataIn.readUnsignedShort();
				log.has_video = dataIn.readUnsignedByte();
				int name_length = dataIn.readUnsignedByte();
				int msg_length = dataIn.readUnsignedByte();
				// Skips the padding byte that completes the 24-byte fixed part.
				dataIn.skip(1);
				log.alarm_name = readString(dataIn, name_length);
				log.alarm_msg = readString(dataIn, msg_length);
				Logs.add(log);
			}
			data.putSerializable("Logs", Logs);
		}
		Log.v("PROTO:(CMD_ALARM_LOG) OK");
	}

	/** len bytes, UTF-8, cut at the first 0. */
	private String readString(DataInputStream dataIn, int len) throws IOException {
		byte[] sbuf = new byte[len];
		dataIn.readFully(sbuf);
		int n = 0;
		// The n < len bound ends the scan when the field holds no 0 byte; len 0 gives an empty
		// string.
		while (n < len && sbuf[n] != 0)
			n++;
		return new String(sbuf, 0, n, "UTF-8");
	}
}
