/*
 * Builds the request for command 136 and parses its reply: a remote-control command made of
 * key_id, local_id, a repeat byte and a list of state id/value pairs. makeSendBuffer writes header
 * and body into dataOut and returns errNo, which is non-zero only after failIo. processResult
 * rejects any other command or a non-zero status word. On success it copies the echoed fields into
 * data under the same keys the request reads.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdRemoteCtrl extends Packet{

	@Override
	public int makeSendBuffer(Bundle bundle) {
		errNo = 0;
		
		int local_id = bundle.getInt("local_id", 0);
		int key_id = bundle.getInt("key_id", 0);
		int repeat = bundle.getInt("repeat", 0);
		// Without a mastersn entry the dispatch server's serial number addresses the packet.
		long masterSn = bundle.getLong("mastersn", dispatchServer.serialNumber);
		
		@SuppressWarnings("unchecked")
		ArrayList<DsProtocol.RemoteState> array = 
				(ArrayList<DsProtocol.RemoteState>) bundle.getSerializable("RemoteState");
		int array_size = 0;
		// A missing RemoteState list is sent as zero states rather than failing.
		if(array != null)
		{
			array_size = array.size();
		}
		
		try
		{
			// Length 12 is the zero word plus key_id (4), local_id (2), repeat (1) and count (1);
			// each state adds two shorts, so three states give 12 + 12 = 24.
			proto.setHeader2(dataOut, //
					(short) 136, //
					12 + array_size * 4 , //
					handle, //
					1, //
					masterSn);
			dataOut.writeInt(0);
			
			dataOut.writeInt(key_id);
			dataOut.writeShort(local_id);
			dataOut.writeByte(repeat);
			// Only the low byte of the size goes out, so the list must hold at most 255 states for
			// the count to match the pairs that follow.
			dataOut.writeByte(array_size);
			for(int i = 0; i < array_size; i++)
			{
				dataOut.writeShort(array.get(i).state_id);
				dataOut.writeShort(array.get(i).state_value);
				System.out.println("----------------发包state_id： "+array.get(i).state_id);
				System.out.println("----------------发包state_value： "+array.get(i).state_value);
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
		if(cmd != 136)
			throw new DsProtocolException("response command error.");
		// The status word leads the reply; a non-zero value is kept in errNo before throwing so
		// callers can read the device's code.
		int errMsg = in.readInt();
		if(errMsg != 0) {
			errNo = errMsg;
			throw new DsProtocolException("response command error.");
		}
		int key_id = in.readInt();
		int local_id = in.readUnsignedShort();
		int repeat = in.readUnsignedByte();
		int array_size = in.readUnsignedByte();
		
		ArrayList<DsProtocol.RemoteState> array = new ArrayList<DsProtocol.RemoteState>();
		for(int i = 0; i < array_size; i++)
		{
			int state_id = in.readUnsignedShort();
			int state_value = in.readUnsignedShort();
			DsProtocol.RemoteState state = proto.newRemoteState(state_id, state_value);
			array.add(state);
		}
		
		data.putInt("local_id", local_id);
		data.putInt("key_id", key_id);
		data.putInt("repeat", repeat);
		data.putSerializable("RemoteState", array);
		
		Log.v("PROTO:(CMD_REMOTE_CTRL) OK");//发送遥控器指令，上行执行情况应答指令	
	}
	
	

}
