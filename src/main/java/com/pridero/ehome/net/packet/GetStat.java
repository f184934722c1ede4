/*
 * Requests a device's usage statistics by serial under command 22 and parses the reply, command
 * 23. The reply must echo the same serial and carry a length consistent with paramlen before any
 * field is read. After 16 fixed bytes come history entries, then current entries. DsProtocol
 * parses both and bounds them by the offset and length read here. Either one parsing to null fails
 * the reply.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetStat extends Packet {
	/**
	 * Set by makeSendBuffer and checked in processResult, so a reply is only accepted on the
	 * instance that sent the request.
	 */
	private long deviceSerialNumber;

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		deviceSerialNumber = data.getLong("devicesn");
		try {
			proto.setHeader(dataOut, (short) 22, 8, handle);
			dataOut.writeLong(deviceSerialNumber);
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
		if(cmd!= (short) 23)
		{
			throw new DsProtocolException("response command error.");
		}
		if(dataIn.readLong()!=deviceSerialNumber)
		{
			throw new DsProtocolException("wrong device serial");
		}
		short stat_len = dataIn.readShort();
		// stat_len must equal paramlen minus the 8-byte serial and the 2-byte length just read;
		// for example, paramlen 74 requires stat_len 64.
		if(stat_len<=0||stat_len!=(paramlen-10))
		{
			throw new DsProtocolException("wrong stat len");
		}
		
		int dev_online_minute = dataIn.readInt();
		int child_online_minute=dataIn.readInt();
		int study_enable = dataIn.readUnsignedByte();
		int play_enable = dataIn.readUnsignedByte();
		int qq_enable = dataIn.readUnsignedByte();
		dataIn.skipBytes(1);
		int remain_minute=dataIn.readUnsignedShort();
		int cur_stat_offset = dataIn.readUnsignedShort();
		int his_len = cur_stat_offset-16;  //offset counts the 16 fixed bytes read above
		DsProtocol.HisStat[] hisStat = proto.parseHisStat(his_len, dataIn);//在DsProtocol中定义
		if(hisStat==null){throw new DsProtocolException("wrong history stat info");}
		// Current entries take the rest of the stat block after the offset; with stat_len 64 and
		// offset 40, that is 24 bytes.
		DsProtocol.CurStat[] curStat = proto.parseCurStat(dataIn, stat_len-cur_stat_offset);
		if(curStat == null){throw new DsProtocolException("wrong current stat info");}
		
		data.putInt("dev_online_minute",dev_online_minute);
		data.putInt("child_online_minute",child_online_minute);
		data.putInt("study_enable",study_enable);
		data.putInt("play_enable",play_enable);
		data.putInt("qq_enable",qq_enable);
		data.putInt("remain_minute",remain_minute);
		// Arrays are stored as Serializable, so receivers cast getSerializable back to the
		// DsProtocol array types.
		data.putSerializable("hisStat", hisStat);
		data.putSerializable("curStat", curStat);
		Log.v("PROTO:(GetStat) OK");
		
	}

}
