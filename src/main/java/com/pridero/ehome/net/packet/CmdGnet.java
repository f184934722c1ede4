/*
 * Builds and parses the text configuration exchanged under command code 39. makeSendBuffer reads
 * the Bundle and, for op 0, passes its fields to makeSetGnet, which renders one keyword line per
 * setting; the text is then framed behind a 16-byte fixed part. For op 1 only the fixed part is
 * sent, with a zero text length. processResult accepts code 0 or 39, and for 39 splits the
 * returned text into lines and writes each recognized setting into the data Bundle under the same
 * keys makeSendBuffer reads.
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
 * set\get the GREEN command.
 */
public class CmdGnet extends Packet {
    /**
     * Renders newline-terminated lines, starting with green-net. last-modify is the current epoch
     * seconds when last_modify is -1 and last_modify + 1 otherwise, so 1000 gives last-modify
     * 1001. A null password is sent as an empty value, and null app names become study. hostList
     * must be non-null because it is iterated unconditionally.
     */
    private String makeSetGnet(long last_modify, String child_passwd, boolean enable,
            int workday_minute, String workday_app, int weekend_minute, String weekend_app,
            String permit_time_start, String permit_time_end, ArrayList<DsProtocol.Host> hostList,
            String other) {
        String cmd = "green-net\n";
        cmd += "last-modify "
                + (last_modify == -1 ? (System.currentTimeMillis() / 1000) : last_modify + 1)
                + '\n';
        cmd += "child-password " + (child_passwd == null ? "" : child_passwd) + "\n";
        cmd += (enable ? "enable" : "no enable") + "\n";
        cmd += "workday-minute " + workday_minute + '\n';
        cmd += "workday-app " + (workday_app == null ? "study" : workday_app) + '\n';
        cmd += "weekend-minute " + weekend_minute + '\n';
        cmd += "weekend-app " + (weekend_app == null ? "study" : weekend_app) + '\n';
        // Start times come as H:MM. A minute part of exactly 00 is sent as 0 and any other minute
        // as 30, so 08:00 opens the line as permit-time 08 0 to.
        if (permit_time_start != null) {
            if (permit_time_start.split(":")[1].equals("00")) {
                cmd += "permit-time " + permit_time_start.split(":")[0] + " 0" + " to ";
            } else {
                cmd += "permit-time " + permit_time_start.split(":")[0] + " 30" + " to ";
            }
        }
        // The end value finishes the permit-time line opened above and adds its newline, using the
        // same minute rule: 22:45 yields 22 30.
        if (permit_time_end != null) {
            if (permit_time_end.split(":")[1].equals("00")) {
                cmd += permit_time_end.split(":")[0] + " 0" + '\n';
            } else {
                cmd += permit_time_end.split(":")[0] + " 30" + '\n';
            }
        }
        // Each host line is host, type, mac, limite or unlimite, then hostname; processResult
        // reads these back only when a line splits into four or five space-separated tokens.
        for (int i = 0; i < hostList.size(); i++) {
            DsProtocol.Host host = (DsProtocol.Host) hostList.get(i);
            cmd += "host "
                    + host.type
                    + " "
                    + host.mac_addr
                    + " "
                    + (host.limite ? "limite" : "unlimite")
                    + " "
                    + host.hostname
                    + '\n';
        }

        // processResult collects unrecognized lines into other, each ending in a newline, and they
        // are appended here verbatim.
        cmd += other == null ? "" : other;
        return cmd;
    }

    @Override
    public int makeSendBuffer(Bundle input) {

        errNo = 0;
        String data = null;
        long deviceSerialNumber = input.getLong("devicesn");
        // op defaults to 1, which sends only the fixed part; op 0 carries the rendered text, and
        // only that path uses enable.
        int op = input.getInt("op", 1);
        boolean enable = input.getBoolean("enable", false);
        
        if (op == 0) {
            long last_modify = input.getLong("last_modify", -1);
            String child_passwd = input.getString("child_passwd");
            int workday_minute = input.getInt("workday_minute", 0);
            String workday_app = input.getString("workday_app");
            int weekend_minute = input.getInt("weekend_minute", 0);
            String weekend_app = input.getString("weekend_app");
            String permit_time_start = input.getString("permit_time_start");
            String permit_time_end = input.getString("permit_time_end");
            String other = input.getString("other");
            @SuppressWarnings("unchecked")
            ArrayList<DsProtocol.Host> hostList = (ArrayList<DsProtocol.Host>)input.getSerializable("hostList");
             
            data = makeSetGnet(last_modify, child_passwd, enable, workday_minute, workday_app,
                    weekend_minute, weekend_app, permit_time_start, permit_time_end, hostList, other);
        }
        try {
            // The length is 16 fixed bytes (8-byte serial, 4-byte zero, two single bytes, 2-byte
            // text length) plus the UTF-8 byte count of the text, so 200 bytes of text gives 216.
            proto.setHeader(dataOut, (short) 39, 16 + (op == 1 ? 0 : data.getBytes("UTF-8").length), handle);
           
            dataOut.writeLong(deviceSerialNumber);
            dataOut.writeInt(0);
            dataOut.writeByte(2);
            dataOut.writeByte(op);
            if (op == 1) {
                dataOut.writeShort(0);
            } else {
                // The text length goes into a 16-bit field, so only its low 16 bits are carried.
                dataOut.writeShort(data.getBytes("UTF-8").length);
                dataOut.write(data.getBytes("UTF-8"));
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
        String[] split = null;
        String other = "";
        int datalen;
        boolean limite = true;

        // Code 0 is accepted without reading any body; only 39 carries configuration text.
        if (cmd != 0 && cmd != 39) {
            throw new DsProtocolException("response command error.");
        }
        if (cmd == 39) {
            ArrayList<DsProtocol.Host> hostList = new ArrayList<DsProtocol.Host>();
            // Skips the 14 bytes ahead of the 16-bit text length. datalen is stored even when it
            // is zero, and a zero or negative length leaves every other key unset.
            dataIn.skip(14);
            datalen = dataIn.readShort();
            data.putInt("datalen", datalen);
            if (datalen > 0) {
                byte[] sbuf = new byte[datalen];
                dataIn.read(sbuf);
                // Each line is trimmed and dispatched on its first space-separated token, except
                // enable and no enable, which must match the whole line. Malformed last-modify,
                // minute, app and permit-time lines raise DsProtocolException, and a non-numeric
                // value throws NumberFormatException from the parse.
                split = new String(sbuf, 0, datalen, "UTF-8").split("\n");
                for (int k = 0; k < split.length; k++) {
                    if (split[k].trim().split(" ")[0].equals("green-net")) {
                        continue;
                    } else if (split[k].trim().split(" ")[0].equals("last-modify")) {
                        if (split[k].trim().split(" ").length != 2) {
                            throw new DsProtocolException("response command error.");
                        }
                        data.putLong("last_modify", Long
                                .parseLong(split[k].trim().split(" ")[1]));
                    } else if (split[k].trim().split(" ")[0].equals("child-password")) {
                        // A child-password line without a value stores an empty string instead of
                        // failing.
                        if (split[k].trim().split(" ").length < 2) {
                            data.putString("child_passwd", "");
                        } else {
                            data.putString("child_passwd", split[k].trim().split(" ")[1]);
                        }
                    } else if (split[k].trim().equals("enable")) {
                        data.putBoolean("enable", true);
                    } else if (split[k].trim().equals("no enable")) {
                        data.putBoolean("enable", false);
                    } else if (split[k].trim().split(" ")[0].equals("workday-minute")) {
                        if (split[k].trim().split(" ").length != 2) {
                            throw new DsProtocolException("response command error.");
                        }
                        data.putInt("workday_minute", Integer.parseInt(split[k].trim().split(" ")[1]));
                    } else if (split[k].trim().split(" ")[0].equals("workday-app")) {
                        if (split[k].trim().split(" ").length != 2) {
                            throw new DsProtocolException("response command error.");
                        }
                        data.putString("workday_app", split[k].trim().split(" ")[1]);
                    } else if (split[k].trim().split(" ")[0].equals("weekend-minute")) {
                        if (split[k].trim().split(" ").length != 2) {
                            throw new DsProtocolException("response command error.");
                        }
                        data.putInt("weekend_minute", Integer.parseInt(split[k].trim().split(" ")[1]));
                    } else if (split[k].trim().split(" ")[0].equals("weekend-app")) {
                        if (split[k].trim().split(" ").length != 2) {
                            throw new DsProtocolException("response command error.");
                        }
                        data.putString("weekend_app", split[k].trim().split(" ")[1]);
                    } else if (split[k].trim().split(" ")[0].equals("permit-time")) {
                        // A permit-time line needs six tokens, as in permit-time 8 0 to 22 30,
                        // which gives 8:00 and 22:30. parseInt drops leading zeros, so 08 becomes
                        // 8, and a minute token of 0 or 00 maps to 00 while any other maps to 30.
                        if (split[k].trim().split(" ").length != 6) {
                            throw new DsProtocolException("response command error.");
                        }
                        String permit_time_start = Integer.parseInt(split[k].trim().split(" ")[1])
                                + ":"
                                + ((split[k].trim().split(" ")[2].equals("0") || split[k].trim()
                                        .split(" ")[2].equals("00")) ? "00" : "30");
                        String permit_time_end = Integer.parseInt(split[k].trim().split(" ")[4])
                                + ":"
                                + ((split[k].trim().split(" ")[5].equals("0") || split[k].trim()
                                        .split(" ")[5].equals("00")) ? "00" : "30");
                        data.putString("permit_time_start", permit_time_start);
                        data.putString("permit_time_end", permit_time_end);
                    } else if (split[k].trim().split(" ")[0].equals("host")) {
                        // Consumes the run of consecutive host lines from k onward, stopping at
                        // the first line that does not have four or five tokens starting with
                        // host. A four-token line gets an empty hostname.
                        for (int i= k;i<split.length;i++) {

                            if ((split[i].trim().split(" ").length != 4 && split[i].trim().split(" ").length != 5) || 
                                    (!split[i].trim().split(" ")[0].equals("host"))) {
                                break;
                            } 

                            // Token 3 equal to unlimite clears limite; any other value sets it.
                            if (split[i].trim().split(" ")[3].equals("unlimite")) {
                                limite = false;
                            } else {
                                limite = true;
                            }
                            if (split[i].trim().split(" ").length == 4) {
                                hostList
                                        .add(proto.newHost(
                                                Integer.parseInt(split[i].trim().split(" ")[1]),
                                                split[i].trim().split(" ")[2], limite, ""));   
                            } else {
                                hostList
                                        .add(proto.newHost(
                                                Integer.parseInt(split[i].trim().split(" ")[1]),
                                                split[i].trim().split(" ")[2], limite, split[i].trim()
                                                        .split(" ")[4]));
                            }

                            
                        }
                        data.putSerializable("hostList", hostList);
                        // skip the host lines already consumed
                        k = k + hostList.size() - 1;
                        continue;                     
                    } else {
                        // Any line not matched above is kept in other, trimmed and
                        // newline-terminated, so it can be passed back through makeSetGnet
                        // unchanged.
                        other += split[k].trim().toString()+'\n';
                    }
                }
                data.putString("other", other);
            }
        }
        Log.v("PROTO:(CmdGnet) OK");
    }
}
