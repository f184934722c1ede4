/*
 * Sends command 123, identifying a measurement record by time, fm_id and md_id with optional
 * parameter entries, and accepts only a reply code of 0.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdMeasureDel extends Packet {

	@Override
	public int makeSendBuffer(Bundle input) {
		errNo = 0;
		int parameter_count = 0;
		int time = input.getInt("time", 0);
		int fm_id = input.getInt("fm_id", 0);
		int md_id = input.getInt("md_id", 0);
		@SuppressWarnings("unchecked")
		ArrayList<DsProtocol.BelterMeasureParameter> parameter = 
            (ArrayList<DsProtocol.BelterMeasureParameter>) input.getSerializable("Parameter");
		if(parameter != null) {
		    parameter_count = parameter.size();
		}		
		
		try {
			// Length is 8 bytes (4-byte time, fm_id, md_id, count and one zero byte) plus 5 per
			// parameter, so 3 parameters give 23. A missing Parameter list sends count 0 and only
			// the 8 bytes.
			proto.setHeader(dataOut, (short) 123, 8 + parameter_count * 5, handle);
			
			dataOut.writeInt(time);
			dataOut.writeByte(fm_id);
			dataOut.writeByte(md_id);
			dataOut.writeByte(parameter_count);
			dataOut.writeByte(0);
	        for(int i = 0; i < parameter_count; i++) {
	            // Each entry is its 4-byte MeasureData value followed by its 1-byte type.
	            dataOut.writeInt(parameter.get(i).MeasureData);
	            dataOut.writeByte(parameter.get(i).type);
	        }
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}

		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle,
			long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
		
		if (cmd != 0) {
			throw new DsProtocolException("response command error.");
		}
		Log.v("PROTO:(CMD_MESURE_DEL) OK");
    }
}
