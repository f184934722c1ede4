/*
 * Decodes the code 209 list of center entries into center_sn_list. makeSendBuffer writes nothing,
 * so this packet is only processed as a received result.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdNotifyCenterList extends Packet {

    @Override
    public int makeSendBuffer(Bundle input) {
        errNo = 0;
        return errNo;
    }

    @Override
    protected void processResult(byte roleType, short cmd, int flag, int paramlen, int handle,
            long sn, DataInputStream dataIn) throws IOException, DsProtocolException {
        byte len;
        byte sn_cont;
        DsProtocol.CenterSN center_sn;
        ArrayList<DsProtocol.CenterSN> center_sn_list;
        int i;

        if (cmd != 209) {
            throw new DsProtocolException("response CMD_NOTIFY_CENTER_LIST error.");
        }

        // The count is one byte, the per-entry length byte follows, and then 2 bytes are skipped.
        sn_cont = (byte) dataIn.readUnsignedByte();
        len = (byte) dataIn.readUnsignedByte();
        dataIn.skip(2);
        // Each entry must be 16 bytes (8-byte serial, 4-byte ip, 2-byte port, 2 skipped bytes).
        // Any other size returns without storing a list or changing handler.
        if (len != 16) {
            System.out.println("CMD_NOTIFY_CENTER_LIST 长度不正确");
            return;
        }
        handler = ReconnectHandler;
        center_sn_list = new ArrayList<DsProtocol.CenterSN>();

        for (i = 0; i < sn_cont; i++) {
            center_sn = proto.newCenterSN();
            center_sn.sn = dataIn.readLong();
            center_sn.ip = dataIn.readInt();
            center_sn.port = dataIn.readUnsignedShort();
            // Every entry is stamped with dispatchServer.serialNumber and expect_id 1.
            center_sn.m_sn = dispatchServer.serialNumber;
            center_sn.expect_id = 1;
            dataIn.skip(2);
            center_sn_list.add(center_sn);
        }
        data.putSerializable("center_sn_list", center_sn_list);
        Log.v("PROTO:(CMD_NOTIFY_CENTER_LIST) OK");
    }
}
