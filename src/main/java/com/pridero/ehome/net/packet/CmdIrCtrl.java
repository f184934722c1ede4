/*
 * Sends command 132 carrying an IR id, a version and a fixed-width name, and accepts a reply only
 * if it carries the same code.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CmdIrCtrl extends Packet {

	@Override
	public int makeSendBuffer(Bundle input) {
		errNo = 0;
		
		long masterSn = input.getLong("mastersn", dispatchServer.serialNumber);
	
		int version = input.getInt("version", 0);
		int ir_id = input.getInt("ir_id", 0);
		String name = input.getString("name");

		try {
			// Length 140 is three 4-byte ints plus the 128-byte name field. Flag 1 and the master
			// serial, which defaults to dispatchServer.serialNumber, go into the extended header.
			proto.setHeader2(dataOut, (short) 132, 140, handle,1,masterSn);

			dataOut.writeInt(0);
			dataOut.writeInt(version);
			dataOut.writeInt(ir_id);
			// Names longer than 128 UTF-8 bytes are cut at 128. A 2-byte name such as TV is
			// followed by 126 zero bytes.
			dataOut.write(name.getBytes("UTF-8"), 0, Math.min(name.getBytes("UTF-8").length, 128));
			
			// pad the name field to 128 bytes
			for(int i = name.getBytes("UTF-8").length; i < 128; i++) {
	            dataOut.writeByte(0);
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
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle,
			long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		
		if (cmd != 132) {
			throw new DsProtocolException("response command error.");
		}
		Log.v("PROTO:(CMD_IR_CTRL) OK");
	}

}
