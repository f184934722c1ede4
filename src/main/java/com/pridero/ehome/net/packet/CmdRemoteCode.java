/*
 * Exchanges remote-control codes with command 135. makeSendBuffer writes a 16-byte fixed part
 * (errno, action, timeout, local_id, key_id, code_type, code_len), followed by code bytes
 * depending on the action. processResult reads the same fixed part and copies every field and any
 * code bytes into data. Only then does it throw on a nonzero error, so a failed reply still leaves
 * its fields in data.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * CMD_REMOTE_CODE
 */
public class CmdRemoteCode extends Packet {

	@Override
	public int makeSendBuffer(Bundle info) {
		errNo = 0;
		int errno = info.getInt("errno", 0);
		int action = info.getInt("action", 0);
		int key_id = info.getInt("key_id", 0);
		int local_id = info.getInt("local_id", 0);
		int code_type = info.getInt("code_type", 0);
		int timeout = info.getInt("timeout", 3);
		byte code[] = info.getByteArray("code");
		long masterSn = info.getLong("mastersn", dispatchServer.serialNumber);
		int code_len = 0;
		// For action 0x0A the length comes from the Bundle's "code_len". Otherwise it is the
		// array's length, or 0 when no code is given.
		if (action == 0x0A) {
			code_len = info.getInt("code_len", 0);
		} else if (code != null) {
			code_len = code.length;
		}
		try {
			// The 16 covers the fixed fields (4+1+1+2+4+2+2). For example, a 20-byte code declares
			// 36.
			proto.setHeader2(dataOut, (short) 135, 16 + code_len, handle, 1, masterSn);
			dataOut.writeInt(errno);
			dataOut.writeByte(action);
			dataOut.writeByte(timeout);
			dataOut.writeShort(local_id);
			dataOut.writeInt(key_id);
			// For actions 0x00 and 0x06, the type and length fields are written as zero and no
			// code bytes follow.
			if ((action == 0x00) || (action == 0x06)) {
				dataOut.writeShort(0);
				dataOut.writeShort(0);
			} else {
				dataOut.writeShort(code_type);
				dataOut.writeShort(code_len);
				if (code_len > 0) {
					// For action 0x0A a single zero byte is written in place of the code.
					if (action != 0x0A)
						dataOut.write(code);
					else
						dataOut.write(0);
				}
			}
			dataOut.flush();
		} catch (UnsupportedEncodingException e) {
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		if (cmd != 135)
			throw new DsProtocolException("response command error..........");
		byte code[];
		// 读取命令的执行结果
		int err = dataIn.readInt();
		int action = dataIn.readUnsignedByte();
		int timeout = dataIn.readUnsignedByte();
		int local_id = dataIn.readUnsignedShort();
		int key_id = dataIn.readInt();
		int code_type = dataIn.readUnsignedShort();
		int code_len = dataIn.readUnsignedShort();

		data.putInt("action", action);
		data.putInt("timeout", timeout);
		data.putInt("key_id", key_id);
		data.putInt("local_id", local_id);
		data.putInt("code_type", code_type);
		data.putInt("code_len", code_len);

		// Code bytes are stored under "code" only when the reply declares a nonzero length.
		if (code_len > 0) {
			code = new byte[code_len];
			dataIn.read(code);
			data.putByteArray("code", code);
		}

		// 读取命令执行结果
		if (err != 0) {
			errNo = err;
			throw new DsProtocolException("response command error.");
		}
		Log.v("PROTO:(CMD_REMOTE_CODE) OK");
	}

}
