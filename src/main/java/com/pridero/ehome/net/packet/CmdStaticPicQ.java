/*
 * Asks a device for a still picture and decrypts the picture that comes back. Before sending,
 * makeSendBuffer marks "STATIC_PIC_<serial>" as true in the shared ObjectMap. The reply, command
 * 191, has a 12-byte header followed by AES-ECB ciphertext. The key is the MD5 of the "pwd" string
 * held in the same map. A decrypted payload that starts with the expected marker is stored in the
 * map as JPEG bytes under "PIC_" plus the reply's sc value.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.ObjectMap;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.IpTools;
import com.pridero.ehome.utils.MyCrypt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

//静态照片
public class CmdStaticPicQ extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		String client_ip = params.getString("client_ip");
		int client_port = params.getInt("client_port", 0);
		int interval = params.getInt("interval", 0);
		
		if (client_ip == null || client_ip.length() <= 0) {
			client_ip = "0.0.0.0";
		}
		
		final long masterSn  = params.getLong("mastersn", dispatchServer.serialNumber);
		
		ObjectMap.getInstance().put("STATIC_PIC_" + masterSn, true);
		
		try {
			proto.setHeader2(this.dataOut, (short) 229, 12, this.handle, 1, masterSn);
			this.dataOut.writeInt(IpTools.getInstance().isIp(client_ip) ? IpTools.getInstance().ipToInt(client_ip) : 0);
			this.dataOut.writeShort(client_port);
			// The interval goes out as one byte, followed by padding that brings the body to 12
			// bytes.
			this.dataOut.writeByte(interval);
			this.dataOut.writeByte(0);
			this.dataOut.writeInt(0);
			this.dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return this.errNo;
	}

	@Override
	protected void processResult(byte group, short cmd, int cmdCheck,
			int paramsLength, int handle, long sc, DataInputStream dataInputStream)
			throws IOException, DsProtocolException {
		if (cmd != 191)
			throw new DsProtocolException("response error.");
		try {
			int err_no = dataInputStream.readUnsignedShort();
			if (err_no != 0)
				throw new DsProtocolException("response err_no " + err_no);
			int offset = dataInputStream.readUnsignedShort();
			int pad_len = dataInputStream.readUnsignedByte();
			int crc = dataInputStream.readUnsignedByte();
			// Skips the rest of the 12-byte header; offset and crc are read only to move past
			// them.
			dataInputStream.skip(6);
			
			String password = (String)ObjectMap.getInstance().get("pwd");
			
			// The MD5 digest is 16 bytes, so it serves as a 128-bit AES key.
			byte[] pwd_md5 = MyCrypt.encodeByMd5(password.getBytes("UTF8"), password.getBytes("UTF8").length);
			
			// Everything after the 12-byte header is treated as ciphertext.
			byte[] data_encode = new byte[paramsLength - 12];
			dataInputStream.read(data_encode);
			
			byte[] data = MyCrypt.aes_ecb_decrypt(pwd_md5, data_encode);
			
			DataInputStream dataInS = new DataInputStream(
                    new ByteArrayInputStream(data, 0, data.length));
			int picMark = dataInS.readInt();
			
			if (picMark == 0x11223344) {
				// The picture is whatever follows the 4-byte marker, minus pad_len padding bytes:
				// 1024 decrypted bytes with a pad_len of 12 give 1008 bytes of JPEG.
				byte[] jpg_data = new byte[data.length - 4 - pad_len];
				dataInS.read(jpg_data);
				ObjectMap.getInstance().put("PIC_" + sc, jpg_data);
			}
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new DsProtocolException("md5 error.");
		}catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
			if (e instanceof DsProtocolException)
				throw (DsProtocolException) e;
			throw new DsProtocolException("decrypt error.");
		}
		
		Log.v("PROTO:(CMD_STATIC_PIC_Q) OK");
	}

}
