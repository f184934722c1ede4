/*
 * Sends command 112 to bind a device serial number, authenticated by the MD5 of the device
 * password. The reply is accepted only when it comes back as command 0 with no body.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyCrypt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class CmdBind extends Packet {

	public int makeSendBuffer(Bundle attrs) {
		errNo = 0;
		// The master serial defaults to the dispatch server's own serial number.
		long sn = attrs.getLong("mastersn", dispatchServer.serialNumber);
		long devSn = attrs.getLong("devicesn");
		String pwd = attrs.getString("devpwd");
		
		try{
			byte[] pwd_digest;

			// With no password, 16 zero bytes take the digest's place, so the body stays 24 bytes.
			if(pwd == null){
				pwd_digest = new byte[16];
				Arrays.fill(pwd_digest, (byte)0);
			}else{
				pwd_digest = MyCrypt.encodeByMd5(pwd.getBytes("UTF-8"),
						               pwd.getBytes("UTF-8").length);
			}
		
			// 24 bytes is the 8-byte device serial plus the 16-byte digest.
			proto.setHeader2(dataOut, (short) 112, 24, handle, 3, sn);
			dataOut.writeLong(devSn);
			dataOut.write(pwd_digest, 0, 16);
	        dataOut.flush();
		}catch(NoSuchAlgorithmException e){
			errNo = -1;
			errMsg = "md5 digest calc error";
		}catch(UnsupportedEncodingException e){
			errNo = -1;
			errMsg = "md5 digest calc error";
		}catch(IOException e){
			failIo(e);
		}
		
		return errNo;
	}
	
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 0)
			throw new DsProtocolException("response command error.");
		
		Log.v("PROTO:(CMD_BIND) OK");
	}
}
