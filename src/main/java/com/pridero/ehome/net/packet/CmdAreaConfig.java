/*
 * Builds and parses command 189 packets that create or upload alarm-area (防区) settings and read
 * back area lists or one area's details. makeSendBuffer takes the action and event list from a
 * Bundle and sizes the body from the events. It then writes an 8-byte common head and the fields
 * for that action through dataOut. processResult checks the reply command and error code, then
 * fills the inherited data Bundle with decoded areas or events. Both methods share the Packet base
 * fields proto, dataOut, data, handle and errNo.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 安防模式区域配置
 */

public class CmdAreaConfig extends Packet {
 
	public final static int TYPE_SCENCE = 0x01;
	public final static int TYPE_SCENCE_EVENT = 0x02;
	
	public int makeSendBuffer(Bundle attrs) {
		errNo = 0;
		ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
    	// The default of 8 covers only the common head: one zero byte, action, area_id, item_num
    	// and a 4-byte reserved int. Actions other than 1 and 4 send just this head.
    	int obj_data_size = 8; 
		
		int action = attrs.getInt("action", 0);
		int area_id = attrs.getInt("area_id", 0);
		int image_id = attrs.getInt("image_id", 0);
		String area_name = attrs.getString("area_name");
		int item_num = attrs.getInt("item_num", 0);
		int create_time = attrs.getInt("create_time", 0);
		
		// Actions 1 and 4 need this list to be present and to hold at least item_num entries. The
		// loops below call size() and get(i) on it.
		AreaEvents = (ArrayList<DsProtocol.AreaEvent>) attrs.getSerializable("AreaEvents");
		
		try{
			if(action == 1){//创建新防区
	    	    // 80 is the 8-byte head plus a 72-byte area record: id 1, icon 1, flag 2, create
	    	    // time 4 and name 64. A type-1 event is 1+1+2+8 = 12 bytes and a type-2 event is
	    	    // 1+1+2+2+2 = 8 bytes. With one of each, the size is 80+12+8 = 100. The size
	    	    // counts every event in the list, but only item_num events are written, so the two
	    	    // counts must match.
	    	    obj_data_size = 80;
	        	for(int i = 0 ; i < AreaEvents.size() ; i++ ){
	        		if(AreaEvents.get(i).obj_type == 1){
	        			obj_data_size += 12;
	        		}else if(AreaEvents.get(i).obj_type == 2){
	        			obj_data_size += 8;
	        		}
	        	}
			}else if(action == 4){//上传防区详细信息
				obj_data_size = 8;
	        	for(int i = 0 ; i < AreaEvents.size() ; i++ ){
	        		if(AreaEvents.get(i).obj_type == 1){
	        			obj_data_size += 12;
	        		}else if(AreaEvents.get(i).obj_type == 2){
	        			obj_data_size += 8;
	        		}
	        	}
			}
			
			// Sends the size computed above as the header length. It must equal the bytes written
			// below, or the peer will misframe the packet.
			proto.setHeader2(dataOut, (short) 189, obj_data_size, handle, 3, 0L);
			
            dataOut.writeByte(0);	      
            dataOut.writeByte(action);
            dataOut.writeByte(area_id);
            dataOut.writeByte(item_num);//防区事件数量
            dataOut.writeInt(0);//保留字段      

            if((action == 1)){//创建新防区	
            	
            	dataOut.writeByte(area_id);//防区ID
            	dataOut.writeByte(image_id);//防区图标
            	dataOut.writeShort(0);//flag
            	dataOut.writeInt(create_time);//创建时间
            	// The name is cut to at most 64 bytes and padded with zeros to exactly 64 bytes. A
            	// 10-byte name gets 54 zero bytes after it.
            	byte[] name_bytes = area_name.getBytes("UTF-8");
            	int name_len = Math.min(name_bytes.length, 64);
            	dataOut.write(name_bytes, 0, name_len);
                int buf_space = 64 - name_len;
                for(int j = 0; j < buf_space; j++) {//防区名字
            		dataOut.writeByte(0);
            	}               	
            	for(int i = 0 ; i < item_num; i++){
            		DsProtocol.AreaEvent item_event = AreaEvents.get(i);//填写防区事件
            		dataOut.writeByte(item_event.obj_type);
            		dataOut.writeByte(0);//预留
            		// Event types other than 1 and 2 write only their 2-byte prefix. This matches
            		// the sizing loop, which adds nothing for them.
            		if(item_event.obj_type == 1){
            			// The short is the byte length of the event data that follows: 8 for the
            			// long sn, and 4 for local_id plus two zero bytes.
            			dataOut.writeShort(8);
            			dataOut.writeLong(item_event.sn);
            		}else if(item_event.obj_type == 2){
            			dataOut.writeShort(4);
            			dataOut.writeShort(item_event.local_id);
            			dataOut.writeShort(0);
            		}
            	}    
            }else if(action == 4){//上传防区详细信息   
            	
            	for(int i = 0 ; i < item_num ; i++){
            		DsProtocol.AreaEvent item_event = AreaEvents.get(i);//填写防区事件
            		dataOut.writeByte(item_event.obj_type);
            		dataOut.writeByte(0);//预留
            		if(item_event.obj_type == 1){
            			dataOut.writeShort(8);
            			dataOut.writeLong(item_event.sn);
            		}else if(item_event.obj_type == 2){
            			dataOut.writeShort(4);
            			dataOut.writeShort(item_event.local_id);
            			dataOut.writeShort(0);
            		}
            	}            	
            }
            dataOut.flush();
		}catch(IOException e){
            failIo(e);
		}
		
		return errNo;
	}
	
	protected void processResult(byte roleType, short cmd, int flag
            , int paramlen, int handle, long sn, DataInputStream dataIn)
            throws IOException, DsProtocolException
    {
        if(cmd != 189)
            throw new DsProtocolException("response command error.");
        
        
        @SuppressWarnings("unused")
		int obj_type = dataIn.readUnsignedByte();
        int action = dataIn.readUnsignedByte();
        int area_id = dataIn.readUnsignedByte();
        int item_num = dataIn.readUnsignedByte();
        // A nonzero code is kept in errNo before the throw, so the caller can read the device's
        // error.
        int err = dataIn.readInt();//返回错误码
 
        if( err != 0)
        {
            errNo = err;        
            throw new DsProtocolException("response command error.");
        }
        
        data.putInt("action", action);
        data.putInt("area_id", area_id);
        data.putInt("item_num", item_num);
        
        // Action 0 returns item_num area records of 72 bytes each, with no event data.
        if(action == 0){//获得防区配置信息
        	ArrayList<DsProtocol.Areas> Areas1 = new ArrayList<DsProtocol.Areas>();
        	int buf_space;
        	byte sbuf[] = new byte[64];
        	int cursor;
        	for(int i = 0; i < item_num; i++){
        		DsProtocol.Areas area;
        		area = proto.newAreas();
        		area.area_id = dataIn.readByte();
        		area.image_id = dataIn.readByte();
        		
        		// The flag is read as one byte and the next byte is skipped, which covers the
        		// 2-byte flag field written on send.
        		area.flag = dataIn.readByte();
        		dataIn.skip(1);
        		area.create_time = dataIn.readInt();	
        		cursor=0;
        		buf_space = 64;
                
        		dataIn.read(sbuf,cursor, buf_space);
        		// Forcing the last byte to zero means the terminator search always stops, so a
        		// decoded name is at most 63 bytes. If all 64 bytes are nonzero, cursor ends at
        		// 63.
        		sbuf[sbuf.length-1] = 0;
        		for(int j=0; j<sbuf.length; j++){
        			if(sbuf[j]==0){
        				cursor = j;
        			    break;
        			}
        		}   
        		area.name=new String(sbuf, 0, cursor, "UTF-8");//地点名称
        		Areas1.add(area);
        	}
        	data.putSerializable("Areas", Areas1);
        	
        }else if((action == 1)||(action == 3)){//获得防区详细配置
        	ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
        	DsProtocol.AreaEvent AreaEvent1;
        	int buf_space;
        	byte sbuf[] = new byte[64];
        	int cursor;
        	DsProtocol.Areas area ;
        	area = proto.newAreas();
    		area.area_id = dataIn.readByte();
    		area.image_id = dataIn.readByte();
    		area.flag = dataIn.readByte();
    		dataIn.skip(1);
    		area.create_time = dataIn.readInt();

    		cursor = 0;
    		buf_space=64;
    		dataIn.read(sbuf,cursor, buf_space);
    		sbuf[sbuf.length-1] = 0;
    		for(int j=0; j<sbuf.length; j++){
    			if(sbuf[j]==0){
    				cursor = j;
    			    break;
    			}
    		}   
    		 
    		area.name = new String(sbuf, 0, cursor, "UTF-8");
    		
    		// These keys overwrite the area_id put above, this time with the signed byte from the
    		// record.
    		data.putInt("area_id", area.area_id);
    		data.putInt("image_id", area.image_id);
    		data.putInt("create_time", area.create_time);
    		data.putString("area_name", area.name);

    		for(int i = 0 ; i < item_num; i++){
    			AreaEvent1 = proto.newAreaEvent();
        		AreaEvent1.obj_type = dataIn.readByte();
    			dataIn.skip(1);
    			// obj_data_size is stored, but the fields to read are chosen only by obj_type.
    			AreaEvent1.obj_data_size = dataIn.readShort();
    			if(AreaEvent1.obj_type == 1){
    				AreaEvent1.sn = dataIn.readLong();//捆绑防区事件
    			}else if(AreaEvent1.obj_type == 2){
    				AreaEvent1.local_id = dataIn.readShort();//捆绑防区事件
    				dataIn.skip(2);
    			}
    			AreaEvents.add(AreaEvent1);
    			// Each event is added both to the returned list and to area.AreaEvents. The area
    			// object itself is not put into data.
    			area.AreaEvents.add(AreaEvent1);
        	}
    		data.putSerializable("AreaEvents", AreaEvents);
        	
        }
        
        Log.v("PROTO:(CMD_AREA_CONFIG) OK");  
    }
}
