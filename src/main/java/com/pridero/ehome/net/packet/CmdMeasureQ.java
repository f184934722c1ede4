/*
 * Queries stored measurements with command 121 and decodes the code 122 reply into a list of
 * BelterMeasureData stored under MeasureData. processResult walks records until paramlen is used
 * up. For each parameter it passes the 4 raw bytes and the type to getData, which keeps the raw
 * int and decodes a typed value and unit from the same bytes.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdMeasureQ extends Packet {

	@Override
	public int makeSendBuffer(Bundle input) {
		errNo = 0;
		int begin_time = input.getInt("begin_time", 0);
		int end_time = input.getInt("end_time", 0);
		int fm_id = input.getInt("fm_id", 0);
		int type = input.getInt("type", 0);
		int count = input.getInt("count", 0);
		try {
			// Length 16 is two 4-byte times, three single bytes and five zero padding bytes.
			proto.setHeader(dataOut, (short) 121, 16, handle);
			dataOut.writeInt(begin_time);
			dataOut.writeInt(end_time);
			dataOut.writeByte(fm_id);
			dataOut.writeByte(type);
			dataOut.writeByte(count);
			for (int i = 0; i < 5; i++) {
	             dataOut.writeByte(0);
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
		if (cmd != 122) {
			throw new DsProtocolException("response command error.");
		}
		int datalen = paramlen;
		int type;
		int i;
		DsProtocol.BelterMeasureData MeasureData = null;
		DsProtocol.BelterMeasureParameter MeasureParameter = null;
		ArrayList<DsProtocol.BelterMeasureData> MeasureDataList = new ArrayList<DsProtocol.BelterMeasureData>();
		// Each record takes 8 header bytes plus 5 per parameter, and datalen drops by that amount.
		// For example, paramlen 26 with a first record of 2 parameters leaves 8, which is one more
		// record with no parameters.
		while (datalen > 0) {
		    MeasureData = proto.newBelterMeasureData();
		    MeasureData.time = dataIn.readInt();
	        MeasureData.fm_id = dataIn.readUnsignedByte();
	        MeasureData.md_id = dataIn.readUnsignedByte();
	        MeasureData.parameter_count = dataIn.readUnsignedByte();
	        dataIn.skip(1);
	        for(i = 0; i < MeasureData.parameter_count; i++) {
    	        // This local array hides the data Bundle field only inside the loop; the
    	        // putSerializable after the loop writes to the Bundle.
    	        byte[] data = new byte[4];
    	        dataIn.read(data);
    	        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
    	        // The type byte follows the 4 value bytes, so it is read from the main stream
    	        // after them.
    	        type = dataIn.readUnsignedByte();
    	        MeasureParameter = getData(type,dataStream,data);
    	        MeasureData.parameter.add(MeasureParameter);
    	    }
    	    MeasureDataList.add(MeasureData);
    	    datalen = datalen - 8 - 5*MeasureData.parameter_count;
		}
		data.putSerializable("MeasureData", MeasureDataList);
		Log.v("PROTO:(CMD_MESURE_Q) OK");
	}
	
	/**
	 * Reads the 4 raw bytes twice from their start: once as an int into MeasureData, and once
	 * through dataIn for the type-specific fields. Types not listed leave data and unit unset.
	 */
	private DsProtocol.BelterMeasureParameter getData(int type,DataInputStream dataIn,byte[] data) 
            throws IOException, DsProtocolException{
	    DsProtocol.BelterMeasureParameter Parameter = proto.newBelterMeasureParameter();
	    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
	    Parameter.MeasureData = dataInput.readInt();
	    int unit_type;
	    switch(type) {
		case 20:
		    // Types 20 to 22 hold tenths in the first two bytes, so a raw 500 becomes 50.0.
		    Parameter.data = dataIn.readUnsignedShort();
		    Parameter.data = Parameter.data/10f;
		    Parameter.unit = "%";
		    break;
		case 21:
		    Parameter.data = dataIn.readUnsignedShort();
            Parameter.data = Parameter.data/10f;
            Parameter.unit = "%";
            break;
		case 22:
		    Parameter.data = dataIn.readUnsignedShort();
		    Parameter.data = Parameter.data/10f;
		    Parameter.unit = "kg";
		    break;
		case 27:
            Parameter.data = dataIn.readUnsignedShort();
            Parameter.unit = "1";
            break;
		case 28:
		    Parameter.data = dataIn.readUnsignedShort();
		    Parameter.data = Parameter.data/10f;
		    unit_type = dataIn.readUnsignedByte();
		    // convert to kg
		    if(unit_type == 1) {
		        // With unit_type 1, a raw 1500 gives 150.0, then about 68.04.
		        Parameter.data = (float) (Parameter.data * 0.45359);
		    } else if(unit_type == 2) {
                Parameter.data = (float) (Parameter.data * 6.35);
		    }
		    Parameter.unit = "kg";
            break;
		case 29:
		    Parameter.data = dataIn.readUnsignedShort();
		    // For types 29 and 30 the third byte is read and discarded.
		    dataIn.readUnsignedByte();
		    Parameter.unit = "mmHg";
		    break;
		case 30:
		    Parameter.data = dataIn.readUnsignedShort();
	        dataIn.readUnsignedByte();
	        Parameter.unit = "mmHg";
		    break;
		case 31:
		    // Type 31 takes its value from the first byte only.
		    Parameter.data = dataIn.readUnsignedByte();
		    Parameter.unit = "次/分钟";
		    break;
        default:;
            break;
	    }
	    Parameter.type = type;
	    return Parameter;
    }
}
