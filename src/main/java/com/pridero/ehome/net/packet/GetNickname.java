/*
 * Asks for the nickname and email tied to a device serial and stores both strings in the data
 * bundle. The request is command 34 with an 8-byte body holding the serial, and only a command-35
 * reply is accepted.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetNickname extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		errNo = 0;
		long deviceSerialNumber = params.getLong("devicesn");
		
		try {
			proto.setHeader(dataOut, (short) 34, 8, handle);

			dataOut.writeLong(deviceSerialNumber);
			

			dataOut.flush();
		} catch (java.io.IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		
		  if(cmd != 35)
			  throw new DsProtocolException(
		                "response command error.");
		  
		  byte[] sbuf = new byte[128]; //128 bytes max
		  
		  // The first 8 bytes of the reply are not used.
		  dataIn.skip(8);
		  
		  int nicklen = dataIn.readUnsignedByte();
		  int emaillen = dataIn.readUnsignedByte();
		  
		  // Each length is an unsigned byte of up to 255, so this guards the 128-byte buffer that
		  // both strings share.
		  if (nicklen > sbuf.length || emaillen > sbuf.length)
			  throw new DsProtocolException(
		                "response length error.");
		  
		  dataIn.read(sbuf,0,nicklen);
		  String nickName =new String(sbuf,0,nicklen,"UTF-8");
		  
		  // The email reuses the buffer after the nickname has been decoded; only its first
		  // emaillen bytes become the string.
		  dataIn.read(sbuf);
		  
		  String email = new String(sbuf,0,emaillen,"UTF-8");
		  
		  data.putString("nickname",nickName);
		  data.putString("email",email);
		  
		  Log.v( "PROTO:(GetNickname) OK");
	}
}
