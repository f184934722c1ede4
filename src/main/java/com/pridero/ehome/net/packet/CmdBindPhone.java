/*
 * Sends command 215 to request a phone binding. The body holds this client's serial number
 * followed by six fixed-width string fields and 4 reserved bytes. The reply may be command 0 with
 * no body, or command 219 with a result code stored in data.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdBindPhone extends Packet{

	@Override
	public int makeSendBuffer(Bundle attrs) {
		errNo = 0;
		// A serial-number login knows no phone number: its field goes out empty.
		String phone_number = attrs.getString("phone_number", "");
		// Unlike phone_number, these strings have no default and must all be present.
		String model        = attrs.getString("model");
		String name_str     = attrs.getString("name");
		String bind_uuid    = attrs.getString("bind_uuid");
		String dec_str        = attrs.getString("message");
		String time         = attrs.getString("time");
        
		System.out.println("2/name_str:"+name_str+",dec_str:"+dec_str+",model:"+model+
				",bind_uuid:"+bind_uuid+",time:"+time+",phone:"+phone_number);
        

		try {
			// 176 bytes is the 8-byte serial plus 16+32+16+40+40+20 string bytes and 4 reserved
			// bytes.
			proto.setHeader(dataOut, (short) 215, 176, handle);
			dataOut.writeLong(dispatchServer.serialNumber);
			int len = phone_number.getBytes("UTF8").length;
			// Each string is cut to its width minus one, so every field ends in at least one zero
			// byte. A 20-byte phone number is sent as 15 bytes plus 1 zero byte.
			if(len>=16){len=15;}
		    dataOut.write(phone_number.getBytes("UTF8"), 0, len);//电话号码
		    
		    for(int i=0; i<16-len; i++){
		    	dataOut.write(0);
		    }
		    
		    len = model.getBytes("UTF8").length;
		    if(len>=32){len=31;}
		    dataOut.write(model.getBytes("UTF8"),0,len);
		    for(int i=0; i<32-len; i++){
		    	dataOut.write(0);//手机型号
		    }
		    
		    len = name_str.getBytes("UTF8").length;
		    if(len>=16){len=15;}
		    dataOut.write(name_str.getBytes("UTF8"),0,len);
		    for(int i=0; i<16-len; i++){
		    	dataOut.write(0);//用户名
		    }
		    
		    len = bind_uuid.getBytes("UTF8").length;
		    if(len>=40){len=39;}
		    dataOut.write(bind_uuid.getBytes("UTF8"),0,len);
		    for(int i=0; i<40-len; i++){
		    	dataOut.write(0);//UUID
		    }
		    
		    len = dec_str.getBytes("UTF8").length;
		    if(len>=40){len=39;}
		    dataOut.write(dec_str.getBytes("UTF8"),0,len);
		    for(int i=0; i<40-len; i++){
		    	dataOut.write(0);//留言
		    }
		    
		    len = time.getBytes("UTF8").length;
		    if(len>=20){len=19;}
		    dataOut.write(time.getBytes("UTF8"),0,len);
		    for(int i=0; i<20-len; i++){
		    	dataOut.write(0);//时间
		    }
		    
		    // 4 reserved zero bytes complete the 176-byte body.
		    for(int i=0; i<4; i++){
		    	dataOut.write(0);//预留
		    }
		    
		    dataOut.flush();
		    
		} catch (IOException e) {
			failIo(e);
		}
		
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, 
			int handle, long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		// Command 0 carries no body. Only command 219 carries the 4-byte result.
		if(cmd != 0&&cmd != 219)
            throw new DsProtocolException(
                "response command CMD_PHONE_BIND_Q error.");
		
		if(cmd == 219){
			int result = dataIn.readInt();
			System.out.println("~~~~~~~~~~~~~~~~~~~~"+result);
			data.putInt("result", result);
		}
		
		Log.v("PROTO:(PHONE_BIND) OK");
	}

}
