/*
 * Builds and parses a device login exchange. makeSendBuffer turns the password into a digest,
 * either by MD5-hashing it or by hex-decoding it. It then hashes that digest together with a
 * caller-supplied random challenge and writes the result after a protocol header and the device
 * serial number. processResult reads the reply's device type fields and a list of
 * type-length-value entries into the result Bundle. Both methods work through state inherited from
 * Packet: proto, dataOut, handle, data, errNo and errMsg.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyCrypt;
import com.pridero.ehome.utils.MyUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class UserAuthK extends Packet {
    
    @Override
    public int makeSendBuffer(Bundle data) {
        errNo = 0;
        String password = data.getString("pwd");
        // isMd5 defaults to true, so a plain-text password is hashed unless the caller passes
        // false; in that case "pwd" must already hold a hex-encoded digest.
        boolean isMd5 = data.getBoolean("isMd5", true);
        byte[] random = data.getByteArray("random");
        long deviceSerialNumber = data.getLong("devicesn");
        String bind_uuid=data.getString("bind_uuid");

        try {
            byte password_digest[];
            if (isMd5 == true) {
                password_digest = MyCrypt.encodeByMd5( password.getBytes(), password.getBytes().length );
            } else {
            	password_digest = MyCrypt.hex2byte(password);
            }
            ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
            bufferOut.write( password_digest );
            bufferOut.write( random );
            // The auth digest is MD5 over password_digest followed by random; for example, a
            // 16-byte digest plus an 8-byte challenge gives a 24-byte input.
            byte auth_digest[] = MyCrypt.encodeByMd5( bufferOut.toByteArray(), bufferOut.toByteArray().length );
      
            Log.v( "random=" + MyUtils.hexToStr(random) );

        	// With phone binding on, command 0x44 also carries the bind UUID as UTF-8 bytes plus
        	// eight zero bytes; otherwise command 0x18 carries only the serial and digest.
        	if(DsProtocol.IS_PHONE_BIND)
         	{
         		proto.setHeader( dataOut, (short) 0x0D, 0x44, handle );
                dataOut.writeLong( deviceSerialNumber );
                dataOut.write( auth_digest );
                dataOut.write( bind_uuid.getBytes("UTF-8")); 
                for(int i=0;i<8;i++)
                	dataOut.write(0);
           }else{
                proto.setHeader( dataOut, (short) 0x0D, 0x18, handle );
                dataOut.writeLong( deviceSerialNumber );
                dataOut.write( auth_digest );
           }
            dataOut.flush();
        } catch (IOException e) {
            failIo(e);
        } catch (NoSuchAlgorithmException e) {
            errNo = -1;
            errMsg = "md5 digest calc error";
            fail(e);
        }
        return errNo;
    }
    
    @Override
    protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
        // Any non-zero reply command is treated as a protocol error and aborts parsing before the
        // Bundle is touched.
        if (cmd != 0 ) {
            throw new DsProtocolException("response command error.");
        }
        int devtype = 5;
        int devsubtype = 0;
        int dfflags = 0;
        HashMap<Integer,String> val = new HashMap<Integer, String>();
        // The 4-byte fixed block (type, subtype, flags, reserved) is read only when paramlen
        // exceeds 4. Otherwise the defaults stay (devtype 5, subtype 0, flags 0) and all of
        // paramlen is left for the TLV loop.
        if(paramlen >4) {
	        devtype = dataIn.readUnsignedByte();
	        devsubtype = dataIn.readUnsignedByte();
	        dfflags = dataIn.readUnsignedByte();
	        dataIn.readUnsignedByte();	// reserved
	        paramlen-=4;
        }
        while(paramlen>0){
	        int tlv_type = dataIn.readUnsignedShort();
	        int tlv_len = dataIn.readUnsignedShort();	        
	        // Types 8 and 9 carry a single unsigned byte, stored as its decimal string; every
	        // other type is read as UTF-8 text and trimmed.
	        if ((tlv_type!=8) && (tlv_type!=9)) {
	        	byte[] tlv_value=new byte[tlv_len];
	        	dataIn.read(tlv_value);
		        String str = new String(tlv_value, 0, tlv_len, "UTF-8").trim();
		        val.put(tlv_type, str);
	        }else{
	        	int login_t = dataIn.readUnsignedByte();
	        	val.put(tlv_type, (new StringBuilder(String.valueOf(login_t))).toString());
	        	System.out.println("type"+tlv_type+":"+login_t);
	        }
	        // Each entry uses a 4-byte type/length header plus tlv_len bytes; for example,
	        // paramlen 12 with one entry of length 8 ends the loop at zero.
	        paramlen-=4+tlv_len;
        }
        
        data.putInt("devtype", devtype);
        data.putInt("devsubtype", devsubtype);
        data.putInt("dfflags", dfflags);
        // Values are keyed by TLV type, so a repeated type overwrites the earlier value.
        data.putSerializable("vervalues", val);
        Log.v("PROTO:(UserAuthK) OK. devtype=" + devtype + " devsubtype=" + devsubtype );
    }

}
