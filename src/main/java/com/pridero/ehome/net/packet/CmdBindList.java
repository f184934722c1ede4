/*
 * Sends command 223 with an empty body and parses reply 224 into a list of bound phones plus a
 * status byte. Records use the same 164-byte layout as the pending-bind list, but each field is
 * decoded at a fixed length.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdBindList extends Packet{
    
	@Override
	public int makeSendBuffer(Bundle attrs) {
		errNo = 0;
		try {
			proto.setHeader(dataOut, (short) 223, 0, handle);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		
		return errNo;
	}


	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 224)
            throw new DsProtocolException(
                "response command CMD_PHONE_BINDLIST_Q error.");
		
		ArrayList<DsProtocol.BindPhoneInfor> bindDataList = new ArrayList<DsProtocol.BindPhoneInfor>();
		
		// The reply head holds a count byte, a status byte and 2 padding bytes.
		int num = dataIn.readUnsignedByte();
		int status = dataIn.readUnsignedByte();
		dataIn.skip(2);
		
		byte[]  sbuf2    = new byte[40];
		
		for(int i=0; i<num; i++){
			DsProtocol.BindPhoneInfor bindData ;
			bindData = proto.newBindPhoneInfor();
			
			dataIn.read(sbuf2,0, 16);
			// Each field decodes a fixed width minus one, so trailing zero bytes become NUL
			// characters in the string. Only phone_number is trimmed, and trim() strips those NULs
			// since they are below the space character.
			bindData.phone_number=new String(sbuf2,0,15, "UTF-8").trim();//手机号码
			dataIn.read(sbuf2,0, 32);
			bindData.modle=new String(sbuf2,0,31, "UTF-8");//手机型号
			dataIn.read(sbuf2,0, 16);
			bindData.name=new String(sbuf2,0,15, "UTF-8");//用户姓名
			dataIn.read(sbuf2,0, 40);
			bindData.uuid=new String(sbuf2,0,39, "UTF-8");//UUID
			dataIn.read(sbuf2,0, 40);
			bindData.mesg=new String(sbuf2,0,39, "UTF-8");//留言
			dataIn.read(sbuf2,0, 20);
			bindData.time=new String(sbuf2,0,19, "UTF-8");//时间
			
			bindDataList.add(bindData);
		}
		
		data.putSerializable("bindDataList", bindDataList);
		data.putInt("status", status);
		
		
		Log.v("PROTO:(CMD_PHONE_BINDLIST_A) OK"); 
	}

}
