/*
 * Configures remote sound-and-light devices with command 213, addressed to a device serial number
 * that defaults to the dispatch server's own. The request and the reply share one layout: a 4-byte
 * word, action, switch, ID count, a pad byte, local_id and timeout, then each ID in a 4-byte slot.
 * In the reply the leading word is an error code, and processResult copies the decoded fields into
 * the data bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdConfigRemoteSoundlight extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		long devSn = args.getLong("devicesn",dispatchServer.serialNumber);
		int action = args.getInt("action", 0);
		boolean onoff = args.getBoolean("switch", false);//遥控开关
		int local_id = args.getInt("local_id", 0);
		int timeout = args.getInt("timeout", 0);
		
		int[] SoundlighID = args.getIntArray("SoundlighID");
		// A missing ID array is sent as zero IDs.
		int count = (SoundlighID==null)?0:SoundlighID.length;
	
		try {
			int datalen = 0;
			// The 12 fixed bytes are the reserved int, four single bytes and two shorts, so three
			// IDs make the length 24.
			datalen += 12;//添加一个onoff switch
			datalen += count * 4;
			proto.setHeader2(dataOut, (short) 213, datalen, handle, 1, devSn);	
			dataOut.writeInt(0);	// reserved 
			dataOut.writeByte(action);
			dataOut.writeByte(onoff ? 1 : 0);
			// The count goes out as one byte, like action and the switch.
			dataOut.writeByte(count);
			dataOut.writeByte(0);
			dataOut.writeShort(local_id);
			dataOut.writeShort(timeout);
			
				for (int i = 0; i < count; i++) {
					dataOut.writeShort(SoundlighID[i]);
					dataOut.writeShort(0);	// reserved
				}
			dataOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errNo;
	}

	@Override
	protected void processResult(byte sub_type, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if (cmd != 213) 
			throw new DsProtocolException("response command error.");
		
		// This local errNo shadows the inherited field, so a nonzero code is reported only through
		// the exception.
		int errNo = dataIn.readInt();
		if (errNo != 0) {
			throw new DsProtocolException("response command error. errno = " + errNo);
		}
		
		int action = dataIn.readUnsignedByte();
		int onoff_int = dataIn.readUnsignedByte();
		boolean onoff;
		if(onoff_int == 0) 
			onoff = false;
		else
			onoff = true;
		
		int count = dataIn.readUnsignedByte();
		@SuppressWarnings("unused")
		long reserved= dataIn.skip(1);;// reserved
		int local_id = dataIn.readUnsignedShort();
		int time = dataIn.readUnsignedShort();	
		int SoundlighID[] = new int[count];

		for (int i = 0; i < count ; i++) {
			SoundlighID[i] = dataIn.readUnsignedShort();
			// Each ID occupies 4 bytes, and the trailing two are skipped.
			@SuppressWarnings("unused")
			long res= dataIn.skip(2); // reserved
		}
		
		data.putInt("action", action);
		data.putInt("count", count);
		data.putInt("local_id", local_id);
		// The timeout comes back under "time", not the request's "timeout" key.
		data.putInt("time", time);
		data.putBoolean("switch", onoff);//遥控开关
		data.putIntArray("SoundlighID", SoundlighID);
	
		Log.v("PROTO:(CMD_CONFIG_REMOTE_SOUNDLIGHT) OK");
	}
}
