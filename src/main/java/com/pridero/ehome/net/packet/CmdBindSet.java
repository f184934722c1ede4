/*
 * Sends either command 221 or command 222 with an empty body, depending on the allow_login flag.
 * The reply must be command 0.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdBindSet extends Packet{

	@Override
	public int makeSendBuffer(Bundle attrs) {
		errNo = 0;
		
		try {
			// A missing key reads as false, so the stop command 222 is sent.
			boolean allow_login =attrs.getBoolean("allow_login");
			
			if(allow_login){
				//允许新绑定手机接入
				proto.setHeader(dataOut, (short) 221, 0, handle);			
			}else{
				//停止绑定手机接入
				proto.setHeader(dataOut, (short) 222, 0, handle);
			}	
			
			dataOut.flush();
			
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 0)
            throw new DsProtocolException(
                "response command CMD_PHONE_UNBINDLOGIN error.");
		
		Log.v("PROTO:(CMD_PHONE_UNBINDLOGIN) OK"); 
	}
}
