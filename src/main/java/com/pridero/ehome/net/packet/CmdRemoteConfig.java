/*
 * Configures and lists remote device entries with command 133. makeSendBuffer writes a 6-byte
 * prefix (error field, action, version). For a nonzero action it adds one device entry with fixed
 * fields, a 64-byte name, and optionally bind_sn and a 32-byte model name when version is 1, then
 * its state pairs. processResult rejects a nonzero error first, then reads a count of entries in
 * the same layout into RemoteAttri objects stored under "ctrldev".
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
 * CMD_REMOTE_CONFIG
 */
public class CmdRemoteConfig extends Packet {

	@Override
	public int makeSendBuffer(Bundle info) {
		errNo = 0;
		int action = info.getInt("action", 0);
		int local_id = info.getInt("local_id", 0);
		int dev_type = info.getInt("dev_type", 0);
		int area_id = info.getInt("area_id", 0);
		int ability = info.getInt("ability", 0);
		int ir_id = info.getInt("ir_id", 0);
		int factory_id = info.getInt("factory_id", 0);
		int time_stamp_id = info.getInt("time_stamp_id", 0);
		String name = info.getString("name");
		long masterSn = info.getLong("mastersn", dispatchServer.serialNumber);
		int ir_addr = info.getInt("ir_addr", 0);
		int alarm_flag = info.getInt("alarm_flag", 0);
		int version = info.getInt("version", 0);
		long bind_sn = info.getLong("bind_sn", 0);
		String model_name = info.getString("model_name");
		ArrayList<DsProtocol.RemoteState> States = (ArrayList<DsProtocol.RemoteState>) info
				.getSerializable("State");
		int StatesCount = 0;
		if (States != null)
			StatesCount = States.size();

		try {	
			if (version == 1) {
				// Entry size: the 6-byte prefix, 2 count bytes, 88 fixed entry bytes and 4 per
				// state give 96 + 4n. Version 1 adds 8 + 32 bytes, giving 136 + 4n. Two states
				// therefore give 104 or 144, and action 0 sends just 8.
				proto.setHeader2(dataOut, (short) 133, (action == 0) ? 8 : ( StatesCount * 4 + 136),
					handle, 1, masterSn);
			}else {
				proto.setHeader2(dataOut, (short) 133, (action == 0) ? 8 : ( StatesCount * 4  + 96),
						handle, 1, masterSn);
			}


			dataOut.writeInt(0);
			dataOut.writeByte(action);
			dataOut.writeByte(version);
			if (action != 0) {
				// A nonzero action always sends exactly one entry, so the count field is written
				// as 1.
				dataOut.writeShort(1);
				dataOut.writeShort(local_id);
				dataOut.writeByte(dev_type);
				dataOut.writeByte(area_id);
				dataOut.writeInt(ability);
				dataOut.writeInt(ir_id);
				dataOut.writeInt(factory_id);
				dataOut.writeInt(time_stamp_id);
				// name must be present whenever action is nonzero. It is cut at 64 UTF-8 bytes and
				// zero-padded to 64.
				dataOut.write(name.getBytes("UTF-8"), 0, Math.min(name.getBytes("UTF-8").length, 64));
				for (int n = name.getBytes("UTF-8").length; n < 64; n++) {
					dataOut.writeByte(0);
				}
				dataOut.writeByte(ir_addr);
				dataOut.writeByte(alarm_flag);
				dataOut.writeByte(0);
		
				// The state count fills the last byte of the 4-byte trailer after the name.
				dataOut.writeByte(StatesCount);

				if (version == 1) {
					dataOut.writeLong(bind_sn);
					// For version 1, model_name must be present and is cut or zero-padded to 32
					// bytes, right after the 8-byte bind_sn.
					dataOut.write(model_name.getBytes("UTF-8"), 0, Math.min(model_name.getBytes("UTF-8").length, 32));
					for (int n = model_name.getBytes("UTF-8").length; n < 32; n++) {
						dataOut.writeByte(0);
					}
				}

				for (int i = 0; i < StatesCount; i++) {
					dataOut.writeShort(States.get(i).state_id);
					dataOut.writeShort(States.get(i).state_value);
				}
			} else {
				dataOut.writeShort(0);
			}
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		int local_id, dev_type, area_id, ability, ir_id, factory_id, time_stamp_id, state_id, state_value;
		int nameLen = 0;
		byte[] name,module_name;
		long bind_sn;
		if (cmd != 133)
			throw new DsProtocolException("response command error.");
		// 读取命令的执行结果
		int err = dataIn.readInt();
		// The error is checked before anything else is read, so a failed reply adds nothing to
		// data.
		if (err != 0) {
			errNo = err;
			throw new DsProtocolException("response command error.");
		}

		int action = dataIn.readUnsignedByte();
		int version = dataIn.readUnsignedByte();
		// The count is read as a signed short; a negative value makes the loop run zero times.
		int count = (int) dataIn.readShort();
		ArrayList<DsProtocol.RemoteAttri> ctrldevs = new ArrayList<DsProtocol.RemoteAttri>();

		for (int i = 0; i < count; i++) {
			DsProtocol.RemoteAttri ctrldev = proto.newRemoteAttri();
			local_id = dataIn.readShort();
			dev_type = dataIn.readUnsignedByte();
			area_id = dataIn.readUnsignedByte();
			ability = dataIn.readInt();
			ir_id = dataIn.readInt();
			factory_id = dataIn.readInt();
			time_stamp_id = dataIn.readInt();
			name = new byte[64];
	
			dataIn.read(name, 0, 64);
			// Terminating the 64-byte name keeps at most 63 bytes and bounds the NUL scan.
			name[name.length - 1] = '\0';
			for (nameLen = 0; nameLen < name.length; nameLen++) {
				if (name[nameLen] == '\0') {
					break;
				}
			}
			ctrldev.name = new String(name, 0, nameLen, "UTF-8");
			ctrldev.ir_addr = dataIn.readUnsignedByte();
			ctrldev.alarm_flag = dataIn.readUnsignedByte();
			dataIn.skip(1);

			int n_state = dataIn.readUnsignedByte();
			if (version == 1) {
				bind_sn = dataIn.readLong();
				module_name = new byte[32];
				nameLen = 0;
				dataIn.read(module_name, 0, 32);
				// The module name is clamped the same way, to at most 31 bytes.
				module_name[module_name.length - 1] = '\0';
				for (nameLen = 0; nameLen < module_name.length; nameLen++) {
					if (module_name[nameLen] == '\0') {
						break;
					}
				}
				ctrldev.bind_sn = bind_sn;
				ctrldev.module_name = new String(module_name, 0, nameLen, "UTF-8");
				// For version 1, state pairs are read only when action is not 1. With action 1,
				// n_state is not used and the entry's States list gets nothing added.
				if (action != 1) {
					for (int j = 0; j < n_state; j++) {
						state_id = dataIn.readUnsignedShort();
						state_value = dataIn.readUnsignedShort();
						ctrldev.States.add(proto.newRemoteState(state_id, state_value));
					}
				}
			} else {
				// For other versions, state pairs always follow the 88-byte fixed part directly.
				for (int j = 0; j < n_state; j++) {
					state_id = dataIn.readUnsignedShort();
					state_value = dataIn.readUnsignedShort();
					ctrldev.States.add(proto.newRemoteState(state_id, state_value));
				}
			}
			ctrldev.local_id = local_id;
			ctrldev.dev_type = dev_type;
			ctrldev.area_id = area_id;
			ctrldev.time_stamp_id = time_stamp_id;
			ctrldev.ability = ability;
			ctrldev.ir_id = ir_id;
			ctrldev.factory_id = factory_id;
			ctrldevs.add(ctrldev);
		}
		// action and the entry list are stored even when count is zero, which leaves the list
		// empty.
		data.putInt("action", action);
		data.putSerializable("ctrldev", ctrldevs);

		Log.v("PROTO:(CMD_REMOTE_CONFIG) OK");
	}
}
