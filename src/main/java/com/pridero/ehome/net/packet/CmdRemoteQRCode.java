/*
 * Sends command 214, which passes a UTF-8 string to the device addressed by mastersn. The text is
 * padded with zeros to a multiple of 4 bytes, and its size is sent as a count of 4-byte words. The
 * reply carries only a status word.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CmdRemoteQRCode extends Packet {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		errNo = 0;
		
		long devSn = bundle.getLong("mastersn", dispatchServer.serialNumber);
		String data = bundle.getString("data");
		
		try
		{
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bOut);
			dout.write(data.getBytes("UTF-8"));
			// Padding rounds up to a whole word: 10 bytes get 2 zeros to make 12, while 8 bytes
			// get none.
			if(data.getBytes("UTF-8").length % 4 != 0) {
				byte zeroB[] = new byte[4-(data.getBytes("UTF-8").length % 4)];
				for(int i=0;i<zeroB.length;i++){
					zeroB[i] = 0;
				}
				dout.write(zeroB);
			}
			byte [] value=bOut.toByteArray();
			
			proto.setHeader2(dataOut, //
					(short) 214, //
					8 + value.length , //
					handle, //
					1, //
					devSn);
			dataOut.writeInt(0);
			
			// The length goes out in 4-byte words as one byte, so 12 padded bytes send 3.
			dataOut.writeByte(value.length/4);
			dataOut.writeByte(0);
			dataOut.writeShort(0);
			dataOut.write(value);
			dataOut.flush();
		}
		catch(IOException e)
		{
			failIo(e);
		}
		return errNo;
	}
	
	@Override
	protected void processResult(byte event, short cmd, int flag,
			int len, int handle, long sn, DataInputStream in)
			throws IOException, DsProtocolException {
		if(cmd != 214)
			throw new DsProtocolException("response command error.");
		// The device's status goes straight into errNo, and its value is included in the exception
		// message.
		errNo = in.readInt();
		if(errNo != 0) {
			throw new DsProtocolException("response command error.errNo = " + errNo);
		}
		Log.v("PROTO:(CMD_REMOTE_QR_CODE) OK");//发送到网关显示二维码
	}

	
}
