/*
 * Handles command 137, which sends an action byte, a remote's local_id and a list of state
 * id/value pairs. The reply uses the same layout. processResult rebuilds the list with
 * proto.newRemoteState and stores it with action and local_id in data. A missing list in the
 * request is sent as an empty one.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdRemoteState extends Packet {

	@Override
	public int makeSendBuffer(Bundle bundle) {
		errNo = 0;
		
		int action = bundle.getInt("action", 0);
		int local_id = bundle.getInt("local_id", 0);
		long masterSn = bundle.getLong("mastersn", dispatchServer.serialNumber);
		
		@SuppressWarnings("unchecked")
		ArrayList<DsProtocol.RemoteState> array = 
				(ArrayList<DsProtocol.RemoteState>) bundle.getSerializable("RemoteState");
		int array_size = 0;
		if(array != null)
		{
			array_size = array.size();
		}
		
		try
		{
			// Length 8 is the zero word plus action (1), count (1) and local_id (2); each state
			// adds 4, so two states give 16.
			proto.setHeader2(dataOut, //
					(short) 137, //
					8 + array_size * 4 , //
					handle, //
					1, //
					masterSn);
			dataOut.writeInt(0);
			
			dataOut.writeByte(action);
			// Here the count comes before local_id, the reverse of CmdRemoteCtrl, and the reply
			// parser reads this same order.
			dataOut.writeByte(array_size);
			dataOut.writeShort(local_id);

			for(int i = 0; i < array_size; i++)
			{
				dataOut.writeShort(array.get(i).state_id);
				dataOut.writeShort(array.get(i).state_value);
			}
				
			dataOut.flush();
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
		if(cmd != 137)
			throw new DsProtocolException("response command error.");
		// Any non-zero status is copied into errNo before the exception, and no body fields are
		// read.
		int errMsg = in.readInt();
		if(errMsg != 0) {
			errNo = errMsg;
			throw new DsProtocolException("response command error.");
		}
		int action = in.readUnsignedByte();
		int array_size = in.readUnsignedByte();
		int local_id = in.readUnsignedShort();
		
		ArrayList<DsProtocol.RemoteState> array = new ArrayList<DsProtocol.RemoteState>();
		for(int i = 0; i < array_size; i++)
		{
			int state_id = in.readUnsignedShort();
			int state_value = in.readUnsignedShort();
			DsProtocol.RemoteState state = proto.newRemoteState(state_id, state_value);
			array.add(state);
		}
		
		
		data.putInt("action", action);
		data.putInt("local_id", local_id);
		data.putSerializable("RemoteState", array);
		
		Log.v("PROTO:(CMD_REMOTE_STATE) OK");//发送遥控器状态，上行执行情况应答指令	
	}

}
