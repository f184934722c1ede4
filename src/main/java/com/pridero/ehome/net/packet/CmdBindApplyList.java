/*
 * Sends command 216 with an empty body and parses reply 217 as the list of phones waiting to bind.
 * The list is stored in data under "bindDataList". Each record holds six fixed-width string
 * fields, decoded by cstr.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdBindApplyList extends Packet{

	@Override
	public int makeSendBuffer(Bundle attrs) {
		errNo = 0;
		try {
			proto.setHeader(dataOut, (short) 216, 0, handle);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	/**
	 * Decodes bytes up to the first zero or up to max bytes, whichever comes first. cstr(b, 15)
	 * over 16 bytes ignores the last byte even when no zero appears.
	 */
	private static String cstr(byte[] b, int max) throws IOException {
		int n = 0;
		while (n < max && b[n] != 0) n++;
		return new String(b, 0, n, "UTF-8");
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 217)
            throw new DsProtocolException(
                "response command CMD_PHONE_REQUESTLIST_Q error.");
		
		ArrayList<DsProtocol.BindPhoneInfor> bindDataList = new ArrayList<DsProtocol.BindPhoneInfor>();

		int num = dataIn.readUnsignedByte();
		// The count byte is followed by 3 padding bytes.
		dataIn.skip(3);
		
		if(handle == 0){
			// A reply with handle 0 switches handler to ReconnectHandler before parsing.
			handler = ReconnectHandler;
		}
		
		// 40 bytes is the widest field. Each record is 16+32+16+40+40+20 = 164 bytes.
		byte[]  sbuf2    = new byte[40];
		
		for(int i=0; i<num; i++){
			DsProtocol.BindPhoneInfor bindData ;
			bindData = proto.newBindPhoneInfor();
			
			// readFully consumes the whole field width, so the next field stays aligned even when
			// the string is shorter.
			dataIn.readFully(sbuf2,0, 16);
			bindData.phone_number=cstr(sbuf2,15);//手机号码
			dataIn.readFully(sbuf2,0, 32);
			bindData.modle=cstr(sbuf2,31);//手机型号
			dataIn.readFully(sbuf2,0, 16);
			bindData.name=cstr(sbuf2,15);//用户姓名
			dataIn.readFully(sbuf2,0, 40);
			bindData.uuid=cstr(sbuf2,39);//UUID
			dataIn.readFully(sbuf2,0, 40);
			bindData.mesg=cstr(sbuf2,39);//留言
			dataIn.readFully(sbuf2,0, 20);
			bindData.time=cstr(sbuf2,19);//时间
			
			bindDataList.add(bindData);
			System.out.println("num:"+bindDataList.size());
		}
		
		data.putSerializable("bindDataList", bindDataList);
		
		
		Log.v("PROTO:(CMD_PHONE_REQUESTLIST_A) OK"); 
	}

}
