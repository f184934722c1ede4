/*
 * Encodes and decodes command 134, which reads or writes the key settings of one remote identified
 * by local_id. The action value picks the request shape: 0 sends only the remote id, and any other
 * value also sends one key's id, valid flag and a fixed 64-byte name. The reply always comes back
 * as a list of key records for that remote, stored in data as KeyAttri next to the echoed local_id
 * and action. Errors surface as errNo: -1 for a missing UTF-8 charset, failIo for stream failures,
 * or the device's status word.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CmdRemoteKeyConfig extends Packet {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		errNo = 0;
		
		int action = bundle.getInt("action", 0);
		int local_id = bundle.getInt("local_id", 0);
		long masterSn = bundle.getLong("mastersn", dispatchServer.serialNumber);
		int key_id = bundle.getInt("key_id", 0);
		boolean valid = bundle.getBoolean("valid", false);
		String name= bundle.getString("name");

		
		try
		{
			proto.setHeader2(dataOut, //
					(short) 134, //
					8 + (action == 0 ? 0 : 0x48) , //
					handle, //
					1, //
					masterSn);
			dataOut.writeInt(0);
			
			dataOut.writeByte(action);
			if(action==0){
				dataOut.writeByte(0);
				dataOut.writeShort(local_id);
			}else{
				dataOut.writeByte(1);
				dataOut.writeShort(local_id);
				dataOut.writeInt(key_id);
				dataOut.writeByte(valid?1:0);
				dataOut.writeByte(0);
				dataOut.writeShort(0);
				// The name is required on this branch; its UTF-8 bytes are cut at 64 and
				// zero-filled, so "TV" writes 2 bytes then 62 zeros.
				byte[] nameBytes = name.getBytes("UTF-8");
				int nameLen = Math.min(nameBytes.length, 64);
				dataOut.write(nameBytes, 0, nameLen);
				for (int i = nameLen; i < 64; i++) {
					dataOut.writeByte(0);
				}
			}

			dataOut.flush();
		}
		catch(UnsupportedEncodingException e){
			// Reported with errNo -1 so the caller can tell an encoding failure from an I/O one.
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
		}
		catch(IOException e)
		{
			failIo(e);
		}
		return errNo;
	}
	@Override
	protected void processResult(byte event, short cmd, int flag,
			int len, int handle, long sn, DataInputStream in)
			throws IOException, DsProtocolException {
		if(cmd != 134)
			throw new DsProtocolException("response command error.");
		int errMsg = in.readInt();
		if(errMsg != 0) {
			errNo = errMsg;
			throw new DsProtocolException("response command error.");
		}
		//获得数据
		int action=in.readUnsignedByte();
		// The reply lists keycount records of 72 bytes each: key_id, valid byte, three skipped pad
		// bytes and a 64-byte name.
		int keycount=in.readUnsignedByte();
		int local_id=in.readUnsignedShort();
		ArrayList<DsProtocol.RemoteKeyAttri> keyattri= new ArrayList<DsProtocol.RemoteKeyAttri>();
		for(int i=0;i<keycount;i++){
			int key_id=in.readInt();
			int valid=in.readUnsignedByte();
			in.skip(3);
			byte []nameBuf=new byte[64];
			in.read(nameBuf,0,64);
			// Forcing the last byte to zero guarantees a terminator, so a name filling all 64
			// bytes decodes to its first 63.
			nameBuf[nameBuf.length-1]=0;
			int nameLen = 0;
			for (int j = 0; j<nameBuf.length;j++ ){
				if(nameBuf[j]==0) {nameLen = j;break;}
			}
			String name = new String(nameBuf,0,nameLen,"UTF-8");
			// Every key record takes the single local_id from the reply header.
			DsProtocol.RemoteKeyAttri rka= proto.newRemoteKeyAttri(key_id, local_id, valid!=0?true:false, name);
			keyattri.add(rka);
		}
		
		data.putInt("local_id", local_id);
		data.putInt("action", action);
		data.putSerializable("KeyAttri", keyattri);
		Log.v("PROTO:(CMD_REMOTE_KEY_CONFIG) OK");		
	}
	

}
