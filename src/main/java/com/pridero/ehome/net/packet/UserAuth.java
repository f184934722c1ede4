/*
 * Sends the local IP, packed into an int by IpTools, under command 11, and reads the reply,
 * command 12. The reply carries 32 random bytes followed by an int. Both reach the handler as
 * random and global_ip, and the random bytes are also logged in hex.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.IpTools;
import com.pridero.ehome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class UserAuth extends Packet {
	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		String LocalIp= data.getString("localip");
		
		// A missing localip returns -1 before anything is written, so the send buffer stays empty.
		if (LocalIp == null) {
			errNo = -1;
			errMsg = "local ip is null";
			return errNo;
		}
		// The int returned by ipToInt is written big-endian by writeInt.
		int ip = IpTools.getInstance().ipToInt(LocalIp);
		try {
			proto.setHeader(dataOut, (short) 11, 4, handle);
			dataOut.writeInt(ip);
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
		byte[] random = new byte[32];	
		if(cmd!= (short) 12)
		{
			throw new DsProtocolException("response command error.");
		}
		
		// Takes the first 32 body bytes as the random value; global_ip is the int right after
		// them.
		dataIn.read(random,0,32);
		int global_ip = dataIn.readInt();

		data.putByteArray("random", random);
		data.putInt("global_ip", global_ip);
		Log.v("PROTO:(UserAuth) OK, random="+MyUtils.hexToStr(random));
	}
}
