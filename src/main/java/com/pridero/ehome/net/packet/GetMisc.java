/*
 * Requests a set of miscellaneous device values by type code and decodes the type-length-value
 * reply into the shared data bundle. makeSendBuffer writes the requested types as shorts,
 * addressed to the dispatcher or to a given device serial, and remembers that serial in deviceSn.
 * processResult walks the reply entry by entry, and each branch reads its type's own layout and
 * stores the result under fixed bundle keys. Plug values and unrecognised types both land in one
 * map stored as miscmap. The video IP list branch also stores deviceSn alongside the list.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.IpTools;
import com.pridero.ehome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetMisc extends Packet {
	/**
	 * The serial the request was sent to; processResult stores it with the video IP list.
	 */
	private long deviceSn;
	@Override
	public int makeSendBuffer(Bundle params) {
		errNo = 0;
		int[] types = params.getIntArray("types");
		// Defaults to the dispatcher serial, which selects setHeader; any other serial uses
		// setHeader2 with that target.
		long devSn = params.getLong("devicesn",dispatchServer.serialNumber); 
		deviceSn = devSn;
		
		try {
			// The body length is two bytes per type, since each type goes out as a short; three
			// types give 6 bytes.
			if(devSn == dispatchServer.serialNumber)
				proto.setHeader(dataOut, (short) 73, types.length*2, handle);
			else
				proto.setHeader2(dataOut, (short) 73,  types.length*2, handle,0,devSn);
				
			
			for(int i =0;i<types.length;i++){
				dataOut.writeShort(types[i]);
			}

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
		
		if (cmd != 74)
			throw new DsProtocolException("response command error.");
		
		// One map collects both plug values and unknown types. It is put into the bundle again
		// after each such entry, so the bundle ends up holding all of them.
		HashMap<Integer, String> miscMap = new HashMap<Integer,String>();  
		
		int val = 0;
		int len = paramlen;
		
		// With an empty body the loop below never runs, and nothing else is stored.
		if( paramlen <= 0 )
		{
			errNo = 24;	/* no misc */
		}
		// Each entry is a 2-byte type, a 2-byte length and typelen value bytes, so the counter
		// drops by typelen + 4. For example, paramlen 12 holding one 8-byte entry ends after one
		// pass. The stream and the counter stay aligned only when a branch consumes exactly
		// typelen bytes.
		while (len > 0) {
			int type = dataIn.readUnsignedShort();
			int typelen = dataIn.readUnsignedShort();
			if( type == proto.MT_AD )
			{
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);//adurl
				String adurl = MyUtils.readNullString(sbuf,typelen);
				data.putString("adurl", adurl);
			}
			else if( type == proto.MT_DEV_ONLINE )
			{
				int dev_online_minute = dataIn.readInt();
				data.putInt("dev_online_minute", dev_online_minute);
			}
			else if( type == proto.MT_CHILD_ONLINE )
			{
				int child_online_minute = dataIn.readInt();
				data.putInt("child_online_minute", child_online_minute);
			}
			else if( type == proto.MT_CUR_STAT )
			{
				DsProtocol.CurStat[] curStat = proto.parseCurStat(dataIn, typelen);
				data.putSerializable("curStat", curStat);
			}
			else if( type == proto.MT_DEV_FILTER )
			{
				int dev_filter_count = dataIn.readUnsignedShort();
				data.putInt("dev_filter_count", dev_filter_count);
			}
			else if( type == proto.MT_HIS_STAT )
			{
				DsProtocol.HisStat[] hisStat = proto.parseHisStat(typelen, dataIn);
				data.putSerializable("hisStat", hisStat);
			}
			else if( type == proto.MT_REMAIN_APP )
			{
				int study_enable = dataIn.readUnsignedByte();
				int play_enable = dataIn.readUnsignedByte();
				int qq_enable = dataIn.readUnsignedByte();
				
				data.putInt("study_enable", study_enable);
				data.putInt("play_enable", play_enable);
				data.putInt("qq_enable", qq_enable);
			}
			else if( type == proto.MT_REMAIN_TIME )
			{
				// Read as a signed short, so raw values above 32767 come out negative.
				int remain_minute = dataIn.readShort();
				data.putInt("remain_minute", remain_minute);
			}
			else if( type == proto.MT_TOTAL_FILTER )
			{
				int total_filter_count = dataIn.readUnsignedShort();
				data.putInt("total_filter_count", total_filter_count);
			}
			else if( type == proto.MT_DEV_URL )
			{
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);//cfg_rul
				String cfg_url = MyUtils.readNullString(sbuf,typelen);
				data.putString("cfg_url", cfg_url);
			}
			else if( type == proto.MT_PLUG_AC || type == proto.MT_PLUG_V
					|| type == proto.MT_PLUG_T || type == proto.MT_PLUG_ON
					|| type == proto.MT_PLUG_SET_ON || type == proto.MT_PLUG_SET_OFF)
			{
				// Each plug value is one unsigned byte, kept as its decimal string under its type
				// code.
				val = dataIn.readUnsignedByte();
				miscMap.put(type, val+"");
				data.putSerializable("miscmap", miscMap);
			}
			
			else if( type == proto.MT_SLAVE_LIST )
			{
				ArrayList<DsProtocol.SubDevice> subDevList = new ArrayList<DsProtocol.SubDevice>();
				// Each sub-device takes a 16-byte fixed header (8-byte sn, four 1-byte fields,
				// 2-byte name length, Exflag, 1 pad byte) plus its name, then 4 bytes plus a name
				// for each module.
				int slen = typelen;
				while (slen > 0) {
					DsProtocol.SubDevice sdev = proto.newSubDevice();
					sdev.sn = dataIn.readLong();
					sdev.type = dataIn.readUnsignedByte();
					sdev.sub_type = dataIn.readUnsignedByte();
					sdev.status = dataIn.readUnsignedByte();
					sdev.module_count = dataIn.readUnsignedByte();
					int nameLen = dataIn.readUnsignedShort();
					sdev.Exflag = dataIn.readUnsignedByte();
					dataIn.skip(1);
					byte[] sbuf = new byte[nameLen];
					dataIn.read(sbuf);
					sdev.name = new String(sbuf,0,nameLen,"UTF-8").trim();
					
					// For example, a 40-byte list holding one sub-device with a 6-byte name leaves
					// 18 bytes for its modules.
					slen = slen - nameLen - 16;
					int i = 0;
					// Module parsing also stops when the list's bytes run out, so module_count is
					// rewritten below to the number actually read.
					for(i=0; i<sdev.module_count && slen>0;i++){
						int moduleId = dataIn.readUnsignedShort();
						nameLen =  dataIn.readUnsignedByte();
						int module_flag =  dataIn.readUnsignedByte();
						sbuf = new byte[nameLen];
						dataIn.read(sbuf);
						sdev.modules.add(proto.newModule(moduleId, module_flag, new String(sbuf,0,nameLen,"UTF-8").trim() ) );
						// Module 286 carries the area id in its flag. Module 287 marks reboot
						// support and, for sub_type 0 or 9 with flag bit 0, sets isNew007. Module
						// 285 marks area support.
						if (sdev.modules.get(i).id == 286) {
							sdev.area_id = sdev.modules.get(i).flag; 
						}
						else if(sdev.modules.get(i).id == 287)
                        {
                            sdev.supportReboot = true;
                            if((sdev.sub_type == 0 || sdev.sub_type == 9) && (sdev.modules.get(i).flag & 1)!=0)
                                sdev.isNew007 = true;
                        }

						else if (sdev.modules.get(i).id == 285) {
							sdev.supportArea = true;
						}
						else if (sdev.modules.get(i).id == 281) {
							// By Java precedence this is bit 1, or bits 0 and 3 together; bit 0
							// alone sets only supportWiFi.
							if(
							(sdev.modules.get(i).flag & 2) != 0 
							|| ( (sdev.modules.get(i).flag & 1) != 0) 
							&& (sdev.modules.get(i).flag & 8)!=0)
							{
								 sdev.supportIR = true;
							}
							if((sdev.modules.get(i).flag & 1) != 0)
								sdev.supportWiFi = true;

						}
						// Checked for every module, whatever its id: bit 0x40 sets supportV1 only
						// on the sub-device whose serial is the dispatcher's.
						if(sdev.sn == dispatchServer.serialNumber 
								&& (sdev.modules.get(i).flag & 0x40)!=0)
						{
							sdev.supportV1 = true;
						}
						slen = slen - nameLen - 4;
					   }
					sdev.module_count = i;
					subDevList.add(sdev);
					}
				data.putSerializable("subdevices", subDevList);
				}
			
			else if( type == proto.MT_DEV_CPU )
			{
				int cpu_usage = dataIn.readUnsignedShort();
				data.putInt("cpu_usage", cpu_usage);
			}
			else if( type == proto.MT_DEV_MEM )
			{
				int mem_usage = dataIn.readUnsignedShort();
				data.putInt("mem_usage", mem_usage);
			}
			else if( type == proto.MT_DEV_CLIENT )
			{
				ArrayList<DsProtocol.ClientInfo> clineList = new ArrayList<DsProtocol.ClientInfo>();
				// Four-byte prefix: client count, one ignored byte and two skipped bytes.
				int count = dataIn.readUnsignedByte();
				dataIn.readUnsignedByte();
				dataIn.skip(2);
				
				for(int i=0;i<count;i++)
				{
					DsProtocol.ClientInfo client = proto.newClientInfo();
					client.index = i;
					client.ip_addr = IpTools.getInstance().intToIp(dataIn.readInt());
					byte[] mac = new byte[6];
					dataIn.read(mac);
					client.mac_addr = IpTools.getInstance().byteToMac(mac);
					// Bit 0 of the flag byte marks a wireless client.
					int intflag = dataIn.readUnsignedByte();
					if((intflag&1) == 0)
						client.wireless = false;
					else
						client.wireless = true;
					int nameLen = dataIn.readUnsignedByte();
					
					if (nameLen > 0) {
						byte[] name = new byte[nameLen];
						dataIn.read(name);
						client.name = new String(name, 0,nameLen, "UTF-8").trim();
					}
					// The name sits in a fixed 64-byte field, so each client record is 4+6+1+1+64
					// = 76 bytes.
					dataIn.skip(64-nameLen);
					
					clineList.add(client);
				}
				data.putSerializable("clineList", clineList);
			}
			else if( type == proto.MT_DEV_NI )
			{
				ArrayList<DsProtocol.NetworkInterface> nikList = new ArrayList<DsProtocol.NetworkInterface>();
				// The same 4-byte prefix as the client list: count, one ignored byte, two skipped
				// bytes.
				int count = dataIn.readUnsignedByte();
				dataIn.readUnsignedByte();
				dataIn.skip(2);
				for(int i=0;i<count;i++)
				{
					DsProtocol.NetworkInterface network = proto.newNetworkInterface();
					network.index = i;
					// Each interface record is 40 bytes: 16-byte name, flag byte, pad byte, 2-byte
					// MTU, 4-byte IP, and 8-byte RX and TX counters.
					byte[] name = new byte[16];
					dataIn.read(name);
					network.name = new String(name,0,16,"UTF-8").trim();
					// Flag bits 0, 1 and 2 give connection, WAN and IP-effective, in that order.
					int net_flag = dataIn.readUnsignedByte();
					
					if((net_flag&1) != 0)
						network.connection = true;
					else
						network.connection = false;
					
					if((net_flag&2) != 0)
						network.wan = true;
					else
						network.wan = false;
					
					if((net_flag&4) != 0)
						network.ip_effective = true;
					else
						network.ip_effective = false;
					
					dataIn.skip(1);
					
					network.mtu = dataIn.readUnsignedShort();
					network.ip_addr = IpTools.getInstance().intToIp(dataIn.readInt());
					network.RX_bytes = dataIn.readLong();
					network.TX_bytes = dataIn.readLong();
					
					nikList.add(network);
				}
				data.putSerializable("nikList", nikList);
			}
			else if( type == proto.MT_DEV_SSIDPW )
			{
				ArrayList<DsProtocol.WirelessInfo> wirelessList = new ArrayList<DsProtocol.WirelessInfo>();
				int count = dataIn.readUnsignedByte();
				// One count byte and three pad bytes come before the entries.
				dataIn.skip(3);
				for(int i=0;i<count;i++)
				{
					DsProtocol.WirelessInfo wireless = proto.newWirelessInfo();
					// Each entry has two 2-byte lengths, then the SSID padded to 32 bytes and the
					// password padded to 64, 100 bytes in all.
					int ssidLen = dataIn.readUnsignedShort();
					int pwdLen = dataIn.readUnsignedShort();
					
					byte[] ssid = new byte[ssidLen];
					dataIn.read(ssid);
					wireless.ssid = new String(ssid,0,ssidLen,"UTF-8").trim();
					dataIn.skip(32-ssidLen);
					
					byte[] pwd = new byte[pwdLen];
					dataIn.read(pwd);
					wireless.passwd = new String(pwd,0,pwdLen,"UTF-8").trim();
					dataIn.skip(64-pwdLen);
					wirelessList.add(wireless);
				}
				data.putSerializable("wirelessList", wirelessList);
			}
			else if( type == proto.MT_ENABLE_ITV )
			{
				// For both ITV types, a zero result byte stores itvHandle as true and anything
				// else stores false.
				if(dataIn.readUnsignedByte() == 0)
				    data.putBoolean("itvHandle", true);
				else
					data.putBoolean("itvHandle", false);
			}
			else if( type == proto.MT_DISABLE_ITV )
			{
				if(dataIn.readUnsignedByte() == 0)
					data.putBoolean("itvHandle", true);
				else
					data.putBoolean("itvHandle", false);
			}
			else if( type == proto.MT_VENDOR_ID )
			{
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);//vendor_id
				String vendor_id = MyUtils.readNullString(sbuf,typelen);
				data.putString("VendorId", vendor_id);
			}
			else if( type ==proto.MT_VENDOR_URL)
			{
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);//vendor_url
				String vendor_url = MyUtils.readNullString(sbuf,typelen);
				data.putString("VendorUrl", vendor_url);
			}
			else if( type == proto.MT_DEV_VERSION )
			{
				// Two 4-byte groups, each holding major, minor, revise and a pad byte; bytes
				// 2,1,5,0 give "2.1.5".
				int soft_major = dataIn.readUnsignedByte();
				int soft_minor = dataIn.readUnsignedByte();
				int soft_revise = dataIn.readUnsignedByte();
				
				dataIn.skip(1);
				
				String str_soft_version = soft_major+"." + soft_minor + "." + soft_revise;
				
				data.putString("SoftVersion",str_soft_version);

				int upgrade_major = dataIn.readUnsignedByte();
				int upgrade_minor = dataIn.readUnsignedByte();
				int upgrade_revise = dataIn.readUnsignedByte();
				dataIn.skip(1);

				String str_upgrade_version = upgrade_major + "." + upgrade_minor
						+ "." + upgrade_revise;

				data.putString("UpgradeVersion",str_upgrade_version);
			}
			else if( type == proto.MT_DEV_RUN_TIME )
			{
				int run_time = dataIn.readInt();
				data.putInt("run_time",run_time);
			}
			else if( type == proto.MT_DEV_ONLINE_TIME)
			{
				int online_time = dataIn.readInt();
				data.putInt("online_time",online_time);
				
			}
			else if( type == proto.MT_DEV_CONNECT_INTERNET_TIME )
			{
				int connect_time = dataIn.readInt();
				data.putInt("connect_time",connect_time);
			}
			else if( type == proto.MT_VIDEO_IP_LIST  )
			{
				System.out.println("MT_VIDEO_IP_LIST.............");
				
				// A count byte plus 3 pad bytes, then 8 bytes per address: IP, port, type and
				// priority.
				int count = dataIn.readUnsignedByte();
				dataIn.skip(3);
				String ip;
				int port;
				int ip_type;
				int priority;
				int ip_int;
				ArrayList<DsProtocol.CameraIp> IpList = new ArrayList<DsProtocol.CameraIp>();
				for(int i = 0;i<count;i++)
				{
					// Defaulting pos to i appends, since the list already holds i items. For
					// example, priorities 3,1,3 yield 1,3,3, with equal priorities kept in arrival
					// order.
					int pos = i;
					ip_int = dataIn.readInt();
					ip = IpTools.getInstance().intToIp(ip_int);
					port = dataIn.readUnsignedShort();
					ip_type = dataIn.readUnsignedByte();
					priority = dataIn.readUnsignedByte();
					
					DsProtocol.CameraIp CameraIp1 = proto.new_CameraIp(ip, port, ip_type, priority);
					// keep the list ordered by ascending priority
					for(int j = 0;j< IpList.size();j++)
					{
						if(IpList.get(j).priority > priority)
						{
							pos = j;
							break;
						}
					}
					IpList.add(pos, CameraIp1);
				}
				data.putLong("devSn", deviceSn);
				data.putSerializable("IpList", IpList);
			}
			else
			{
				// Unrecognised types keep their raw value, decoded as UTF-8, under their type
				// code.
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);
				miscMap.put(type, new String(sbuf,0,typelen,"UTF-8"));
				data.putSerializable("miscmap", miscMap);
			}

			len = len - typelen - 4;
		}

    	Log.v( "PROTO:(GetMisc) OK");
		}
	}
