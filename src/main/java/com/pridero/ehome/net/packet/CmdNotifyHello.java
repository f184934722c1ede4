/*
 * Sends command 208 with dispatchServer.serialNumber in the extended header, optionally naming a
 * center, and accepts only a reply with the same code.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocolException;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdNotifyHello extends Packet {

    @Override
    public int makeSendBuffer(Bundle input) {
        errNo = 0;
        long center_sn = input.getLong("center_sn", 0);
        int expect_id = input.getInt("expect_id", 1);
        System.out.println("send_sn:"+center_sn+",expect_id："+expect_id);
        
        try {
            // A nonzero center_sn adds a 12-byte payload: the 8-byte serial, then the 4-byte
            // expect_id, which defaults to 1. center_sn 0 sends the header alone with length 0.
            if (center_sn != 0) {               
                proto.setHeader2(dataOut, (short) 208, 12, handle,0,dispatchServer.serialNumber);
                dataOut.writeLong(center_sn);
                dataOut.writeInt(expect_id);
            } else {
                proto.setHeader2(dataOut, (short) 208, 0, handle,0, dispatchServer.serialNumber);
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
       
        if (cmd != 208) {
            throw new DsProtocolException("response CMD_NOTIFY_HELLO error.");
        } 
    }
}
