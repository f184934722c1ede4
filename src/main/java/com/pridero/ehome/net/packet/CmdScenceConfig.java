/*
 * Encodes and decodes command 168, which lists, reads or writes scenes and their items. A request
 * with action 1 carries one scene block (ids, create time, 64-byte name) followed by item_num
 * items. Each item is either a switch-device entry or a coded-key entry, chosen by obj_type. The
 * reply starts with version, action, scene_id and item_num before its status word. Action 0
 * returns a list of scene summaries, and actions 1 and 3 return one scene block plus its items.
 * Both end up in data.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdScenceConfig extends Packet {
	/**
	 * These obj_type values pick which body layout follows an item's name, on both the encode and
	 * decode side.
	 */
	public static final int TYPE_SCENCE = 1; // 情景模式项
	public static final int TYPE_SCENCE_EVENT = 2; // 情景事件项
	
	@SuppressWarnings("unchecked")
	@Override
	public int makeSendBuffer(Bundle bundle) {
		errNo = 0;
		
		ArrayList<DsProtocol.ScenceEvent> scenceEvents = new ArrayList<DsProtocol.ScenceEvent>();
		int action = bundle.getInt("action", 0);
		int scene_id = bundle.getInt("scene_id", 0);
		int image_id = bundle.getInt("image_id", 0);
		String scence_name = bundle.getString("scence_name");
		int item_num = bundle.getInt("item_num", 0);
		int create_time = bundle.getInt("create_time", 0);
		scenceEvents = (ArrayList<DsProtocol.ScenceEvent>) bundle.getSerializable("ScenceEvents");

		try
		{
			// With action 1: 80 = 8-byte prefix + 72-byte scene block. A switch item adds 88 =
			// 2+2+64+2+2+16. A key item adds 76 plus 4 per key. Any other action sends only the
			// 8-byte prefix.
			int data_len = 0;
			
			if(action == 1) {
				data_len = 80;
				// The length sums the whole ScenceEvents list while the body writes item_num items
				// and array_key_id entries. The header matches the body only when item_num equals
				// the list size and key_num equals the key array length.
				for(int i = 0; i < scenceEvents.size(); i++){
					if(scenceEvents.get(i).obj_type == TYPE_SCENCE){
						data_len = data_len + 88;
					}else if(scenceEvents.get(i).obj_type == TYPE_SCENCE_EVENT){
						data_len = data_len +76 + scenceEvents.get(i).scenceCodeDevice.key_num*4;
					}
				}
			}else{
				data_len = 8;
			}

			proto.setHeader2(dataOut, //
					(short) 168, //
					data_len, //
					handle, //
					3, //
					0L);
			// This command begins with version, action, scene and count bytes, then the zero word.
			dataOut.writeByte(0);
			dataOut.writeByte(action);
			dataOut.writeByte(scene_id);
			dataOut.writeByte(item_num);
			dataOut.writeInt(0);
			

			if(action == 1) {
				dataOut.writeByte(scene_id);
				dataOut.writeByte(image_id);
				dataOut.writeShort(0);
				dataOut.writeInt(create_time);
				// The name is cut at 64 UTF-8 bytes and padded from its full byte length, so
				// "Home" writes 4 bytes plus 60 zeros, and a longer name writes exactly 64.
				dataOut.write(scence_name.getBytes("UTF-8"), 0, Math.min(scence_name.getBytes("UTF-8").length, 64));
				for (int i = scence_name.getBytes("UTF-8").length; i < 64; i++) {
					dataOut.writeByte(0);
				}//名称
				
				for(int i = 0; i < item_num; i++) {
					DsProtocol.ScenceEvent item_event = scenceEvents.get(i);
		
					dataOut.writeShort(item_event.event_id);
					dataOut.writeShort(0);
					dataOut.write(item_event.name.getBytes("UTF-8"), 0, Math.min(item_event.name.getBytes("UTF-8").length, 64));
					for (int j = item_event.name.getBytes("UTF-8").length; j < 64; j++) {
						dataOut.writeByte(0);
					}//名称
					dataOut.writeShort(item_event.obj_type);

					if(item_event.obj_type == TYPE_SCENCE) {
						DsProtocol.ScenceSwitchDevice item_obj_switch = item_event.scenceSwitchDevice;
						int obj_data_size = 16;
						// The switch body is 16 bytes: device_sn 8, mode_id 2, flag 1, action 1,
						// four zero bytes.
						dataOut.writeShort(obj_data_size);
						dataOut.writeLong(item_obj_switch.device_sn);
						dataOut.writeShort(item_obj_switch.mode_id);
						dataOut.writeByte(item_obj_switch.flag);
						// On the wire the action is inverted: true is sent as 0 and false as 1,
						// and processResult reverses the mapping.
						if (item_obj_switch.action == false){
							dataOut.writeByte(1);
						}else if(item_obj_switch.action == true){
							dataOut.writeByte(0);
						}
						dataOut.writeInt(0);
					}
					else if(item_event.obj_type == TYPE_SCENCE_EVENT){
						DsProtocol.ScenceCodeDevice item_obj_code = item_event.scenceCodeDevice;
						int key_id_len = item_obj_code.array_key_id.length;
						// The key body is 4 bytes (local_id, count, pad) plus 4 per key id, so
						// three keys give 16.
						int obj_data_size = 4 + key_id_len * 4;
						dataOut.writeShort(obj_data_size);
						
						dataOut.writeShort(item_obj_code.local_id);
						dataOut.writeByte(key_id_len);
						dataOut.writeByte(0);
						
						for(int k = 0; k < key_id_len; k++) {
							dataOut.writeInt(item_obj_code.array_key_id[k]);
						}
					}	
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
		if (cmd != 168)
			throw new DsProtocolException("response command error.");
		
		// Unlike the other commands here, the status word follows the four header bytes.
		int version=in.readUnsignedByte();
		int action=in.readUnsignedByte();
		int scene_id=in.readUnsignedByte();
		int item_num=in.readUnsignedByte();

		int errMsg = in.readInt();
		if (errMsg != 0) {
			errNo = errMsg;
			throw new DsProtocolException("response command error.");
		}	
		
		data.putInt("action", action);
		data.putInt("scene_id", scene_id);
		data.putInt("item_num", item_num);
		
		// Action 0 returns item_num scene summaries of 72 bytes each: scene_id, image_id, flag, a
		// pad byte, create_time and a 64-byte name.
		if(action == 0) {//返回控制器上情景模式列表
			ArrayList<DsProtocol.Scence> scences = new ArrayList<DsProtocol.Scence>();
			for(int i = 0; i < item_num; i++) {
				DsProtocol.Scence scence = proto.newScence();
				// readByte is signed, so ids above 127 come back negative.
				scence.scene_id = in.readByte();
				scence.image_id = in.readByte();
				scence.flag = in.readByte();
				in.skip(1);
				scence.create_time = in.readInt();
		
				byte sbuf[] = new byte[64];
				in.read(sbuf, 0, 64);
				sbuf[sbuf.length - 1] = 0;
				int len1 = 0;
				for (int j = 0; j < sbuf.length; j++) {
					if (sbuf[j] == 0) {
						len1 = j;
						break;
					}
				}
				scence.name = new String(sbuf, 0, len1, "UTF-8");
				scences.add(scence);
			}
			data.putSerializable("Scences", scences);
		} else if(action == 1 || action == 3) { //情景模式项或情景事件项
			ArrayList<DsProtocol.ScenceEvent> scenceEvents = new ArrayList<DsProtocol.ScenceEvent>();
				DsProtocol.Scence scence = proto.newScence();
				scence.scene_id = in.readByte();
				scence.image_id = in.readByte();
				in.skip(2);
				scence.create_time = in.readInt();
		
				byte sbuf[] = new byte[64];
				in.read(sbuf, 0, 64);
				sbuf[sbuf.length - 1] = 0;
				int len1 = 0;
				for (int j = 0; j < sbuf.length; j++) {
					if (sbuf[j] == 0) {
						len1 = j;
						break;
					}
				}
			scence.name = new String(sbuf, 0, len1, "UTF-8");
			// This replaces the scene_id stored from the reply header with the one in the scene
			// block.
			data.putInt("scene_id", scence.scene_id);
			data.putInt("image_id", scence.image_id);
			data.putInt("create_time", scence.create_time);
			data.putString("scence_name", scence.name);
			
			for(int i = 0; i < item_num; i++) {
				DsProtocol.ScenceEvent scenceEvent = proto.newScenceEvent();
				scenceEvent.event_id = in.readShort();
				in.skip(2);
					
				byte sbuf_event[] = new byte[64];
				in.read(sbuf_event, 0, 64);
				sbuf_event[sbuf_event.length - 1] = 0;
				int len2 = 0;
				for (int j = 0; j < sbuf_event.length; j++) {
					if (sbuf_event[j] == 0) {
						len2 = j;
						break;
					}
				}
				scenceEvent.name = new String(sbuf_event,0, len2, "UTF-8");
				scenceEvent.obj_type = in.readShort();
				scenceEvent.obj_data_size = in.readShort();
				
				if(scenceEvent.obj_type == TYPE_SCENCE){			
					// The switch fields take 12 bytes; any extra declared size is skipped, so a
					// 16-byte body skips 4.
					if(scenceEvent.obj_data_size > 12){
						DsProtocol.ScenceSwitchDevice switchDevice = proto.newScenceSwitchDevice();
						switchDevice.device_sn = in.readLong();
						switchDevice.mode_id = in.readShort();
						switchDevice.flag = in.readByte();
						int event_action = in.readByte();
						if(event_action==1){
							switchDevice.action = false;
						}else if(event_action==0){
							switchDevice.action = true;
						}
						in.skip(scenceEvent.obj_data_size - 12);
						scenceEvent.scenceSwitchDevice = switchDevice;
					}
				}
				else if(scenceEvent.obj_type == TYPE_SCENCE_EVENT) {
					DsProtocol.ScenceCodeDevice codeDevice = proto.newScenceCodeDevice();
					codeDevice.local_id = in.readShort();
					codeDevice.key_num = in.readByte();
					// Masking reads the count as unsigned, so 0xFF means 255 keys rather than -1.
					int key_count = codeDevice.key_num & 0xff;
					codeDevice.array_key_id = new int[key_count];
					in.skip(1);
					
					for(int j = 0; j < codeDevice.array_key_id.length; j++) {
						codeDevice.array_key_id[j] = in.readInt();
					}
					// Skips whatever the declared size holds beyond the key list: two keys with
					// size 12 skip 0.
					in.skip(scenceEvent.obj_data_size - (4+4*key_count));
					scenceEvent.scenceCodeDevice = codeDevice;
				}
				scenceEvents.add(scenceEvent);
				// Each event goes into both the returned list and the scene's own list, but only
				// the list is put into data, under the key "scenceEvents".
				scence.ScenceEvents.add(scenceEvent);
			}
			data.putSerializable("scenceEvents", scenceEvents);
		}
		
		Log.v("PROTO:(CMD_SCENE_CONFIG) OK");
	}

}
