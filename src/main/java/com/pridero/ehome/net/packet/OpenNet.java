/*
 * Sends command 39 carrying a text control command for a device, and treats a reply with command 0
 * as success. makeSendBuffer reads minute and the optional study, play and qq strings from the
 * bundle. It joins them through the String overload of makeOpenNetCmd. It then writes the serial,
 * a zero int, control type 3, a reserved byte, the text length and the text.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class OpenNet extends Packet {

	/**
	 * Boolean form: for example, (30, true, false, true) gives "open 30 study qq". makeSendBuffer
	 * uses the String overload instead.
	 */
	public String makeOpenNetCmd(int minute, boolean study, boolean play,boolean qq)
	{
		String cmd ;
		cmd = "open "+Integer.toString(minute);
		if(study){
			cmd += " study";
		}
		if(play){
			cmd += " play";
		}
		if(qq){
			cmd += " qq";
		}		
		
		return cmd;
	}
		
	/**
	 * Separators differ from the boolean form: study follows a space, while play and qq follow
	 * commas. For example, ("30", "study", null, "qq") gives "open 30 study,qq", and ("30", null,
	 * "play", null) gives "open 30,play".
	 */
	public String makeOpenNetCmd(String minute, String study, String play,String qq)
	{
		String cmd ;
		cmd = "open "+minute;
		if(study!=null){
			cmd += " "+study;
		}
		if(play!=null){
			cmd += ","+play;
		}
		if(qq!=null){
			cmd += ","+qq;
		}		
		
		return cmd;
	}
	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		long deviceSerialNumber= data.getLong("devicesn");
		String minute = data.getString("minute");
		String study = data.getString("study");
		String play = data.getString("play");
		String qq = data.getString("qq");
		
		String cmdstr = makeOpenNetCmd(minute,study,play,qq);
		
		try {
			// The 16 fixed bytes are 8 for the serial, 4 for the zero int, 1 + 1 for the type
			// bytes and 2 for the length. cmdstr.length() equals the bytes sent, because
			// writeBytes writes one low byte per char.
			proto.setHeader(dataOut, (short) 39, (16+cmdstr.length()), handle);
			dataOut.writeLong(deviceSerialNumber);
			dataOut.writeInt(0);
			dataOut.writeByte(3);//ctrl_type:控制类型
			dataOut.writeByte(0);//保留字，写0
			dataOut.writeShort(cmdstr.length());
			dataOut.writeBytes(cmdstr);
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
		if(cmd!= (short) 0){
			throw new DsProtocolException("response command error.");
		}
		Log.v("PROTO:(OpenNet) OK");
	}
}
