/*
 * Asks for the list of slave devices bound to a master, and turns the reply into records. The
 * request is a fixed 12 bytes: four zero bytes, then the serial of the device to ask about. The
 * reply uses command 186 as well. It has a 12-byte preamble holding a status and a record count,
 * then one 32-byte record per slave, which are collected under "slaveDev".
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.IpTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdSlaveBindInfo extends Packet {

	@Override
	public int makeSendBuffer(Bundle params) {
		this.errNo = 0;
		final long devSn = params.getLong("devSn", dispatchServer.serialNumber);
		try {
			// The header always goes to the dispatch server's serial number, even when "devSn" is
			// given; devSn travels only in the body.
			proto.setHeader2(this.dataOut, (short) 186, 12, this.handle, 3, dispatchServer.serialNumber);
			this.dataOut.writeByte(0);
			this.dataOut.writeByte(0);
			this.dataOut.writeByte(0);
			this.dataOut.writeByte(0);
			this.dataOut.writeLong(devSn);
			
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
		if (cmd != 186)
			throw new DsProtocolException("response command error.");
		
		int i = 0;
		// The status byte is read to move past it, but it is not stored.
		int status = dataInputStream.readUnsignedByte();
		int count = dataInputStream.readUnsignedByte();
		// Skips the rest of the 12-byte preamble.
		dataInputStream.skip(10);
		ArrayList<DsProtocol.slaveDev> slaveDev = new ArrayList<DsProtocol.slaveDev>();
		
		for (i = 0; i < count ; i ++ ) {
			DsProtocol.slaveDev dev = proto.new_slaveDev();
			dev.sn = dataInputStream.readLong();
			int ip_int = dataInputStream.readInt();
			if (ip_int != 0) {
				dev.ip = IpTools.getInstance().intToIp(ip_int);
			}
			// Together with the skips below, each record has 8 + 4 + 6 + 4 + 2 + 8 = 32 bytes, and
			// the reads stay aligned only if this layout is kept.
			dataInputStream.skip(6);
			dev.serials_type = dataInputStream.readUnsignedByte();
			dev.dev_type = dataInputStream.readUnsignedByte();
			dev.bind_errno = dataInputStream.readUnsignedByte();
			dev.status = dataInputStream.readUnsignedByte();
			dataInputStream.skip(2);
			dev.other_master_sn = dataInputStream.readLong();
			
			slaveDev.add(dev);
		}
	
		this.data.putSerializable("slaveDev", slaveDev);
		
		Log.v("PROTO:(CMD_SLAVE_BIND_INFO) OK");
	}
}
