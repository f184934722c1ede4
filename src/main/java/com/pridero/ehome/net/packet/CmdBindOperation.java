/*
 * Sends command 218 carrying an action and two 40-byte UUID fields. It parses reply 219 for a
 * result code, the action, and a phone model and name. The values go into data under result,
 * action, modle and name.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdBindOperation extends Packet{
	@Override
	public int makeSendBuffer(Bundle attrs) {
		errNo = 0;
		String re_uuid = attrs.getString("reuqest_uuid");
		String op_uuid = attrs.getString("operation_uuid");
		
		try {
			// 84 bytes is 1 action byte, 3 padding bytes and two 40-byte UUID fields.
			proto.setHeader(dataOut, (short) 218, 84, handle);
			dataOut.writeByte(attrs.getInt("action"));
			dataOut.write(0);
			dataOut.write(0);
			dataOut.write(0);
			// The padding loop writes 40 - len zeros, so each UUID must encode to at most 40 bytes
			// to keep the body at 84.
			int len = re_uuid.getBytes("UTF8").length;
			System.out.println("action:"+attrs.getInt("action")+",re_uuid:"+re_uuid+",op_uuid:"+op_uuid+",len:"+len);
			dataOut.write(re_uuid.getBytes("UTF8"),0,len);
			for(int i=0; i<40-len; i++){
			   dataOut.write(0);
			}
			
			len = op_uuid.getBytes("UTF8").length;
			System.out.println("len op_uuid:"+len);
			dataOut.write(op_uuid.getBytes("UTF8"),0,len);
			for(int i=0; i<40-len; i++){
			   dataOut.write(0);
			}
			dataOut.flush();
			
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 219)
            throw new DsProtocolException(
                "response command CMD_PHONE_BIND_OPERATION error.");
		
		byte[]  sbuf = new byte[40];
		int result;
		String modle;
		String name;
		int action;
		
		result = dataIn.readInt();
		action = dataIn.readUnsignedByte();
		// Skipping 75 bytes after the 4-byte result and the action byte lands on the model field
		// at offset 80.
		dataIn.skip(75);
		System.out.println("result:"+result+",action:"+action);
		dataIn.read(sbuf,0,16);
		// The 16-byte fields are decoded as 15 bytes with no trimming, so padding zeros stay in
		// the strings.
		modle = new String(sbuf,0,15, "UTF-8");
		dataIn.read(sbuf,0,16);
		name = new String(sbuf,0,15, "UTF-8");
		System.out.println("modle:"+modle+",name:"+name);
		// The final skip consumes the rest of the reply: 4+1+75+16+16+104 = 216 bytes.
		dataIn.skip(104);
		
		data.putInt("result", result);
		data.putInt("action", action);
		data.putString("modle", modle);
		data.putString("name", name);
		 
		Log.v("PROTO:(PHONE_BIND) OK"); 
	}
}
