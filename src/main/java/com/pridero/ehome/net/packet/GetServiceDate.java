/*
 * Requests the service date of a device by serial under command 45 with an 8-byte payload, and
 * parses the reply, command 46. The reply begins with a long that is read and discarded. A service
 * type byte and a 20-byte text field follow, and both go into the result bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class GetServiceDate extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		long deviceSerialNumber = data.getLong("devicesn");
		try {
			proto.setHeader(dataOut, (short) 45, 8, handle);
			dataOut.writeLong(deviceSerialNumber);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if(cmd!= (short) 46)
		{
			throw new DsProtocolException("response command error.");
		}
		// The serial echoed in the reply is skipped without being compared to the request.
		dataIn.readLong();
		int serviceType = dataIn.readUnsignedByte();
		byte[] sbuf = new byte[20];
		dataIn.read(sbuf);
		// The 20-byte field becomes a String through MyUtils.readNullString, bounded by the buffer
		// length.
		String serviceDate = new String(MyUtils.readNullString(sbuf,sbuf.length));
		data.putInt("servicetype", serviceType);
		data.putString("servicedate", serviceDate);
		Log.v("PROTO:(GetServiceDate) OK");
	}

}
