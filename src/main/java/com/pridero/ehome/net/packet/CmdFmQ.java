/*
 * Fetches the whole family member list. Command 118 has an empty body and is answered by 119,
 * which carries back-to-back 32-byte member records in the layout CmdFmConfigQ uses. processResult
 * decodes records until the parameter length is used up and stores them as a list in the data
 * bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdFmQ extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		try {
			proto.setHeader(dataOut, (short) 118, 0, handle);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte subType, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if (cmd != 119) 
			throw new DsProtocolException("response command error.");
		
		int len = paramlen - 0;
		ArrayList<DsProtocol.BelterFamilyMember> memberListDataList = new ArrayList<DsProtocol.BelterFamilyMember>();

		// Each pass consumes one 32-byte record, so paramlen 64 yields two members and 0 yields an
		// empty list.
		while (len > 0) {
			DsProtocol.BelterFamilyMember memberListData = proto.newBelterFamilyMember();
			
			memberListData.bd_year = dataIn.readUnsignedShort();
			memberListData.weight = dataIn.readUnsignedShort();
			memberListData.bd_month = dataIn.readUnsignedByte();
			memberListData.height = dataIn.readUnsignedByte();

			memberListData.sex = dataIn.readUnsignedByte();
			memberListData.career = dataIn.readUnsignedByte();
			memberListData.step = dataIn.readUnsignedByte();
			memberListData.id = dataIn.readUnsignedByte();
			memberListData.action = dataIn.readUnsignedByte();
			int is_current = dataIn.readUnsignedByte();
			if(is_current==0){
				 memberListData.is_current = false;
			}else{
				memberListData.is_current = true;
			}
			long reserved = dataIn.skip(4);//忽略
			byte sbuf[] = new byte[16];
			dataIn.read(sbuf, 0,16);
			// Forcing the last byte to zero guarantees that the scan below finds a terminator,
			// which caps names at 15 bytes. An all-zero buffer gives an empty name.
			sbuf[sbuf.length-1] = 0;
			int nameLen = 0;
			for(int i=0; i<sbuf.length; i++){
			    if(sbuf[i] == 0){
			    	nameLen = i;
			    	break;
			    }
			}
			
			//去\0，用指定长度
			memberListData.name = new String(sbuf,0,nameLen,"UTF-8");

			memberListDataList.add(memberListData);
			
			len -= 32;
		}
		// The list is stored even when it is empty.
		data.putSerializable("belterMember", memberListDataList);
		Log.v("PROTO:(CMD_FM_Q) OK");
	}
}
