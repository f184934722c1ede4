/*
 * Sends an action code with an on/off value to the dispatcher's device as command 164. It reads
 * back the action and value that the reply carries and stores them in the data bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetOneKeyState extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		errNo = 0;
		int action = params.getInt("action");
		boolean value = params.getBoolean("value");
	
		try {

		// The body is 4 bytes: the action, the value as 0 or 1, and two zero bytes.
		proto.setHeader2(dataOut,(short) 164,4,handle,3,dispatchServer.serialNumber);
		
		dataOut.writeByte(action);
		if (value == false)
			dataOut.writeByte(0);
		else
			dataOut.writeByte(1);
		dataOut.writeShort(0);
		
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
		if (cmd != 164)
			throw new DsProtocolException("response command error.");

		int action = dataIn.readUnsignedByte();
		boolean value = false ;
        // Any nonzero byte counts as true.
        if(dataIn.readUnsignedByte() != 0)
        	value = true;
        
        data.putInt("action", action);
        data.putBoolean("value",value);
        
        Log.v("PROTO:(CMD_ALARM_SWITCH_CTL) OK");
	}

}
