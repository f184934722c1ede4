/*
 * Builds and parses command 227, which queries (action 0) or sets (action 1) links between scenes
 * and alarm ids. The request always sends a 4-byte prefix of action, count and query_type. Link
 * records of 8 bytes follow only for a set with query_type 1. The reply repeats that prefix after
 * a status word and is parsed into SceneLink objects only when query_type is 1. The status is
 * returned in data as err_msg rather than thrown.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdSceneLinkage  extends Packet {

	@SuppressWarnings("unchecked")
	@Override
	public int makeSendBuffer(Bundle bundle) {
		errNo = 0;
		
		// These getInt calls have no default, so a missing key reads as 0.
		int action = bundle.getInt("action");
		int count = bundle.getInt("count");
		int len = bundle.getInt("len");
		int query_type = bundle.getInt("query_type");
		ArrayList<DsProtocol.SceneLink> sceneLinks = (ArrayList<DsProtocol.SceneLink>) bundle
				.getSerializable("sceneLinks");
		
		System.out.println("action:"+action+",count:"+count+",query_type:"+query_type);
		
		try
		{
			// The length is 8 for the zero word and prefix, plus count*4 + len*count*4; with len 1
			// that gives 8 bytes per record, matching each record written below.
			proto.setHeader2(dataOut, //
					(short) 227, //
					8 + count*4 +len*count*4 , //
					handle, //
					3, //
					dispatchServer.serialNumber);
			
			dataOut.writeInt(0);
			dataOut.writeByte(action);  //0表示查询,1表示设置
			dataOut.writeByte(count);
			dataOut.writeByte(query_type);
			dataOut.writeByte(0);
			// Records go out only for a set with query_type 1 and a list present; the list must
			// hold at least count entries.
			if(action!=0  &&  query_type == 1  && sceneLinks!=null) {
				for(int i = 0; i < count; i++) {
					DsProtocol.SceneLink sceneLink = sceneLinks.get(i);
					dataOut.writeByte(sceneLink.scene_id);
					dataOut.writeByte(sceneLink.type);
					dataOut.writeByte(sceneLink.len);
					dataOut.writeByte(0);
					System.out.println("scene_id:"+sceneLink.scene_id+", alarm_id:"+(int) sceneLink.alarm_id);
					dataOut.writeShort(sceneLink.alarm_id);
					dataOut.writeShort(0);
				}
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
	protected void processResult(byte event, short cmd, int flag, int len,
			int handle, long sn, DataInputStream in) throws IOException,
			DsProtocolException {
		if (cmd != 227)
			throw new DsProtocolException("response command error.");
		ArrayList<DsProtocol.SceneLink> sceneLinks = new ArrayList<DsProtocol.SceneLink>();
		
		// A non-zero status does not throw here; it reaches the caller through data as err_msg
		// while parsing goes on.
		int err_msg = in.readInt();
		
		int action = in.readUnsignedByte();  //0表示查询,1表示设置
		int count = in.readUnsignedByte();
		int query_type = in.readUnsignedByte();
		in.skip(1);
		if (query_type == 1) {
			for (int i = 0; i < count; i++) {
				DsProtocol.SceneLink sceneLink = proto.new_SceneLink();
				sceneLink.scene_id=in.readUnsignedByte();
				sceneLink.type=in.readUnsignedByte();
				sceneLink.len=in.readUnsignedByte();
				System.out.println("sceneLink.scene_id:"+sceneLink.scene_id);
				in.skip(1);
				// The alarm id is read unsigned and then narrowed to short, so 40000 is stored as
				// -25536.
				sceneLink.alarm_id = (short) in.readUnsignedShort();
				System.out.println("sceneLink.alarm_id:"+(int) sceneLink.alarm_id);
				in.skip(2);
				sceneLinks.add(sceneLink);
			}
		}

		data.putInt("err_msg", err_msg);
		data.putInt("action", action);
		data.putInt("count", count);
		data.putInt("query_type", query_type);
		data.putSerializable("sceneLinks", sceneLinks);
		Log.v("PROTO:(CMD_SCENE_LINKAGE) OK");
	}

}
