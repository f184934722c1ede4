/*
 * Builds a configuration request that carries its own addressing instead of a shared protocol
 * header, and decodes the reply into the data bundle. makeSendBuffer lays out source and
 * destination serial numbers, a type word, a length word and the request id, then a 16-byte digest
 * block and the UTF-8 payload. processResult copies the reply's req_id and result code into the
 * bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdCfgptSetConfig extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		long src_sn = args.getLong("src_sn");
		int req_id = args.getInt("req_id", 0);
		String data = args.getString("data");
		@SuppressWarnings("unused")
		String pwd = args.getString("pwd");
		long dest_sn = args.getLong("dest_sn", 0);
		
		try {
			byte data_digest[] = new byte[16];
			dataOut.writeLong(src_sn);	// SerialNumber
			dataOut.writeLong(dest_sn);	// DestSerialNumber
			dataOut.writeShort(5);
			// The length is 4 plus the 16 digest bytes plus the UTF-8 payload size, so "abc" gives
			// 23.
			dataOut.writeShort(4 + data_digest.length + data.getBytes("UTF-8").length);
			dataOut.writeShort(req_id);
			dataOut.writeShort(0);	// reserved
			dataOut.writeShort(0);	// reserved
			dataOut.writeByte(0);	// reserved
			dataOut.writeByte(0);	// reserved
			dataOut.write(data_digest);
			dataOut.write(data.getBytes("UTF-8"));
		}
		catch (IOException e) {
			failIo(e);
		}
		catch (Exception e) {
			// A null data string makes getBytes throw, and this broader catch hands that to failIo
			// as well.
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte sub_type, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {

		// A nonzero cmd only logs and leaves the bundle unfilled, and no exception reaches the
		// caller.
		if (cmd != 0) {
			Log.e("CFGPT_SET_CONFIG response error. cmd = " + cmd);
			return;
		}
		
		int req_id = dataIn.readUnsignedShort();
		int result = dataIn.readUnsignedShort();
		
		data.putInt("req_id", req_id);
		data.putInt("result", result);
		data.putLong("sn", sn);
		
		Log.v("PROTO:(CFGPT_SET_CONFIG) OK");
	}
}
