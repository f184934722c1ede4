/*
 * Answers a configuration-point challenge without a proto header. It writes source and destination
 * serials, a request id of 3, a length of 16, and md5(auth + md5(password)). The reply is parsed
 * only when its command is 0, and then req_id, result and the header serial go into data.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyCrypt;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class CmdCfgptAuth extends Packet {

	public int makeSendBuffer(Bundle attrs) {
		errNo = 0;
		long src_sn = attrs.getLong("src_sn"); // 源sn
		String password = attrs.getString("pwd");
	    byte[] auth = attrs.getByteArray("auth");
	    long dest_sn = attrs.getLong("dest_sn", 0L);
	  
	    if(auth == null) {
	    	// Without a challenge, nothing is written and -1 is returned.
	    	return -1;
	    }
	    try {
	    	dataOut.writeLong(src_sn);
	    	dataOut.writeLong(dest_sn);
	    	dataOut.writeShort(3); // req_id
	    	// 16 is the length of the MD5 digest written last.
	    	dataOut.writeShort(16); // len
	    	dataOut.writeShort(0);
		 	dataOut.writeShort(0);
	    	// md5(auth + md5(password))
	    	byte[] byts = MyCrypt.encodeByMd5(password.getBytes("UTF-8"), password.getBytes("UTF-8").length);
	    	// This local array holds the challenge followed by the password digest. Example: a
	    	// 16-byte challenge yields 32 bytes to hash.
	    	byte[] data = new byte[auth.length + byts.length];
	    	System.arraycopy(auth, 0, data, 0, auth.length);
	    	System.arraycopy(byts, 0, data, auth.length, byts.length);
	    	byts = MyCrypt.encodeByMd5(data, data.length);
	    	dataOut.write(byts);
	    } catch (IOException e) {
	    	failIo(e);
	    } catch (NoSuchAlgorithmException e) {
	    	// A missing MD5 algorithm is routed through failIo, the same as a write error.
	    	failIo(e);
	    }
	    this.data = null;
	    return errNo;
	}
	
	protected void processResult(byte roleType, short cmd, int flag, int paramlen
		    , int handle, long sn, DataInputStream dataIn)
		    throws IOException, DsProtocolException {

		// A wrong command is only logged. No exception is thrown and data is left untouched.
		if(cmd != 0) {
			Log.e("CFGPT_AUTH response error. cmd = " + cmd);
		}else {
			int req_id = dataIn.readUnsignedShort();
			int result = dataIn.readUnsignedShort();
			
			data.putInt("req_id", req_id);
			data.putInt("result", result);
			data.putLong("sn", sn);
			
			Log.v("PROTO:(CFGPT_AUTH) OK");
		}
	}
}
