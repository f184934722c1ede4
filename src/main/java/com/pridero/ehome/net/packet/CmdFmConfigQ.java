/*
 * Writes one family member profile with command 116 and decodes the 117 reply into the data
 * bundle. Both directions use a 32-byte record: year and weight as shorts, eight single-byte
 * fields including the current-member flag, 4 reserved bytes and a 16-byte zero-padded UTF-8 name.
 * The name is cut on a character boundary so that the record stays exactly 32 bytes.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CmdFmConfigQ extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		
		int bd_year = args.getInt("bd_year");
		float weight = args.getFloat("weight");
		int bd_month = args.getInt("bd_month");
		int height = args.getInt("height");
		int sex = args.getInt("sex");
		int career = args.getInt("career");
		int step = args.getInt("step");
		int id = args.getInt("id");
		int action = args.getInt("action");
		boolean is_current = args.getBoolean("is_current");
		String name = args.getString("name");
		// The UnsupportedEncodingException catch must stay before the IOException catch, since it
		// is a subclass, or the code will not compile.
		try {
			
			// The 32 is 4 bytes of shorts, 8 single bytes, 4 reserved bytes and 16 name bytes.
			proto.setHeader(dataOut, (short) 116, 32, handle);
			dataOut.writeShort(bd_year);
			// The float weight is truncated, so 65.9 goes out as 65.
			dataOut.writeShort((int)weight);
			// These single-byte fields keep only their low 8 bits on the wire.
			dataOut.writeByte(bd_month);
			dataOut.writeByte(height);
			dataOut.writeByte(sex);
			dataOut.writeByte(career);
			dataOut.writeByte(step);
			dataOut.writeByte(id);
			dataOut.writeByte(action);
			if(is_current)
				dataOut.writeByte(1);
			else
				dataOut.writeByte(0);
			for(int i=0;i<4;i++) {
				dataOut.writeByte(0);// reserved
			}
			byte[] nameBytes = name.getBytes("UTF-8");
			// If the cut lands on a UTF-8 continuation byte, the loop backs up to the lead byte so
			// no character is split. Six 3-byte characters make 18 bytes, cut at 16 and backed up
			// to 15, so five characters and one pad byte are sent.
			int nameLen = Math.min(nameBytes.length, 16);
			while (nameLen < nameBytes.length && (nameBytes[nameLen] & 0xC0) == 0x80) nameLen--;
			dataOut.write(nameBytes, 0, nameLen);
			// Zero fill pads the name to exactly 16 bytes, including an empty name.
			for(int i = nameLen;i<16;i++) {
				dataOut.writeByte(0);// 名字补齐到16字节
			}

			dataOut.flush();
		}catch(UnsupportedEncodingException e) {
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte subType, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if (cmd != 117) 
			throw new DsProtocolException("response command error.");
		
		int len = paramlen - 0;
		// An empty reply leaves the bundle unfilled but still counts as success.
		if (len > 0) {
			int bd_year = dataIn.readUnsignedShort();
			int weight = dataIn.readUnsignedShort();
			int bd_month = dataIn.readUnsignedByte();
			int height = dataIn.readUnsignedByte();
			int sex = dataIn.readUnsignedByte();	
			int career = dataIn.readUnsignedByte();
			int step = dataIn.readUnsignedByte();
			int id = dataIn.readUnsignedByte();
			int action = dataIn.readUnsignedByte();
			
			boolean is_current;
			if(dataIn.readUnsignedByte()==0){
				 is_current= false;
			}else{
				 is_current= true;
			}
			long reserved = dataIn.skip(4);
			byte sbuf[] = new byte[16];
			dataIn.read(sbuf, 0,16);
			// With no zero byte, all 16 bytes form the name.
			int nameLen = sbuf.length;
			for(int i=0; i<sbuf.length; i++){
			    if(sbuf[i] == 0){
			    	nameLen = i;
			    	break;
			    }
			}
			String name = new String(sbuf,0,nameLen,"UTF-8");
			data.putInt("bd_year",bd_year);
			data.putInt("bd_month", bd_month);
			data.putInt("weight", weight);
			data.putInt("height", height);
			data.putInt("sex", sex);
			data.putInt("career", career);
			data.putInt("id",id);
			data.putInt("action",action);
			data.putInt("step", step);
			data.putBoolean("is_current", is_current);
			data.putString("name",name);
			Log.v("PROTO:(CMD_FM_CONFIG_Q) OK");
		}
	}
}
