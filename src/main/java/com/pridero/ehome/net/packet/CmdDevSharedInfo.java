/*
 * Reads or writes the group sharing list for the dispatch server's own device under command 161,
 * with action 0 meaning get and 1 meaning set. The request carries a 16-byte head and, for each
 * shared device, fixed fields plus two tag-length-value parameters: name as tag 1 and description
 * as tag 2, each zero-padded to a multiple of 4 bytes. makeSendBuffer sizes everything in a first
 * pass so that the header length matches the bytes written in the second pass. processResult walks
 * the same item layout back into PublicDevice objects and stores them in the data bundle.
 */
package com.pridero.ehome.net.packet;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocolException;
import com.pridero.ehome.proto.Log;
import com.pridero.ehome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdDevSharedInfo extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		@SuppressWarnings("unused")
		long devSn = args.getLong("devSn",dispatchServer.serialNumber);
		int action = args.getInt("action", 0);//操作（0 => 获取群组信息  ; 1 => 设置群组信息）
		@SuppressWarnings("unchecked")
		ArrayList<DsProtocol.PublicDevice> SharedDevice = (ArrayList<DsProtocol.PublicDevice>) args.get("SharedDevice");

		// A null list is sent as zero devices.
		int slave_dev_count = 0;
			if(SharedDevice != null) {
				slave_dev_count = SharedDevice.size();
			}
		
		try {
			int datalen = 0;

			// In the first pass, each device has 24 fixed bytes plus two 4-byte parameter heads,
			// making 32. Name and desc are then rounded up to a multiple of 4, so a 5-byte name
			// and an empty desc give 32 + 8 + 0 = 40.
			for(int i=0;i<slave_dev_count;i++) { //所有子设备信息所占字节
				datalen += 32;	
				if (SharedDevice.get(i).name.getBytes("UTF-8").length % 4 != 0) {	
					datalen += SharedDevice.get(i).name.getBytes("UTF-8").length + (4-(SharedDevice.get(i).name.getBytes("UTF-8").length % 4));//32+name的子字节串+4字节补齐
				}else {
					datalen += SharedDevice.get(i).name.getBytes("UTF-8").length;//32+name的子字节串
				}
				if (SharedDevice.get(i).desc.getBytes("UTF-8").length % 4 != 0) {	
					datalen += SharedDevice.get(i).desc.getBytes("UTF-8").length + (4-(SharedDevice.get(i).desc.getBytes("UTF-8").length % 4));
				}else {
					datalen += SharedDevice.get(i).desc.getBytes("UTF-8").length;
				}
			}
			
			// The 16 covers action, version, count, a pad byte, the reserved int and master_sn, so
			// one 40-byte device makes datalen 56.
			datalen += 16;//首部8字节加一个长整型(master_sn)
			
			// Header flag and sn are zero here, and the master serial travels in the body instead.
			proto.setHeader2(dataOut, (short) 161, datalen, handle, 0, 0);	//{flag=0,sn=0}
			dataOut.writeByte(action);
			dataOut.writeByte(1);  //version v1
			// The device count is written as one byte.
			dataOut.writeByte(slave_dev_count); //slave_dev_count 
			dataOut.writeByte(0);	// reserved
			dataOut.writeInt(0);	// reserved
			dataOut.writeLong(dispatchServer.serialNumber);//master_sn
 		
			for (int i = 0; i < slave_dev_count; i++) {
				// item_bytes_len repeats the first-pass sum for this device so the receiver can
				// find where the item ends.
				int item_bytes_len = 32; //当前item信息的长度（item_bytes_len+all(name+desc)_bytes)
				dataOut.writeInt(SharedDevice.get(i).share_count);	//share_count			
			if (SharedDevice.get(i).name.getBytes("UTF-8").length % 4 != 0) {	
				int name_bytes_len = SharedDevice.get(i).name.getBytes("UTF-8").length+(4 - SharedDevice.get(i).name.getBytes("UTF-8").length % 4);
				item_bytes_len +=  name_bytes_len;
			}else {int name_bytes_len = SharedDevice.get(i).name.getBytes("UTF-8").length;
				item_bytes_len +=  name_bytes_len;
			}
			if (SharedDevice.get(i).desc.getBytes("UTF-8").length % 4 != 0) {
				int desc_bytes_len = SharedDevice.get(i).desc.getBytes("UTF-8").length+(4 - SharedDevice.get(i).desc.getBytes("UTF-8").length % 4);
				item_bytes_len +=  desc_bytes_len;
			}else {int desc_bytes_len = SharedDevice.get(i).desc.getBytes("UTF-8").length;
				item_bytes_len +=  desc_bytes_len;
			}
			dataOut.writeShort(item_bytes_len);
			dataOut.writeByte(SharedDevice.get(i).type);//device type
			dataOut.writeByte(0);	// reserved
			dataOut.writeLong(SharedDevice.get(i).sn);
			dataOut.writeShort(SharedDevice.get(i).province_id);	// 省份ID
			dataOut.writeShort(SharedDevice.get(i).town_id); 	// 乡镇ID
			dataOut.writeShort(SharedDevice.get(i).category_id);	// 设备目录ID
			dataOut.writeShort(0);	// reserved
			dataOut.writeShort(1);    //参数1：设备名称
			// A 5-byte name gets 3 zero bytes, and an 8-byte name gets none.
			int name_pad_bytes = 0;
			if (SharedDevice.get(i).name.getBytes("UTF-8").length % 4 != 0) {	
				name_pad_bytes = (4 - SharedDevice.get(i).name.getBytes("UTF-8").length % 4);
			}
			
			dataOut.writeShort(SharedDevice.get(i).name.getBytes("UTF-8").length+name_pad_bytes);
			dataOut.write(SharedDevice.get(i).name.getBytes("UTF-8")); //参数值（******写4的倍数******）
			
			for(int j=SharedDevice.get(i).name.getBytes("UTF-8").length;j<(SharedDevice.get(i).name.getBytes("UTF-8").length+name_pad_bytes);j++) {
				dataOut.writeByte(0);//补齐0
			}
			
			// The description follows the same rule as the name: tag, length, bytes, then zero
			// padding.
			dataOut.writeShort(2);//参数2：补充描述
			int desc_pad_bytes = 0;
			if (SharedDevice.get(i).desc.getBytes("UTF-8").length % 4 != 0) {	
				desc_pad_bytes = (4 - SharedDevice.get(i).desc.getBytes("UTF-8").length % 4);
			}
			dataOut.writeShort(SharedDevice.get(i).desc.getBytes("UTF-8").length+desc_pad_bytes);// 参数长度
			dataOut.write(SharedDevice.get(i).desc.getBytes("UTF-8")); //参数值（******必须是4的倍数******）
			for(int j=SharedDevice.get(i).desc.getBytes("UTF-8").length;j<(SharedDevice.get(i).desc.getBytes("UTF-8").length+desc_pad_bytes);j++) {
				dataOut.writeByte(0);//补齐0
			}
		}
		// The flush comes after all items, so the buffer holds the complete request.
		dataOut.flush();
		
		}catch (IOException e) {
			failIo(e);
		}

		return errNo;
	}

	@SuppressWarnings("unused")
	@Override
	protected void processResult(byte sub_type, short cmd, int flag,
			int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if (cmd != 161) 
			throw new DsProtocolException("response command error.");
		
		// The reply mirrors the request head, except that the reserved int carries an error code.
		int action = dataIn.readUnsignedByte();
		int version = dataIn.readUnsignedByte();
		int slave_dev_count = dataIn.readUnsignedByte();
		long reserved1 = dataIn.skip(1);
		// This assigns the inherited errNo, so a nonzero code is left there as well as thrown.
		errNo = dataIn.readInt();
		if (errNo != 0) {
			throw new DsProtocolException("response command error.");
		}
		long masterSn = dataIn.readLong();
		ArrayList<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
		for (int i = 0; i < slave_dev_count; i++) {
			DsProtocol.PublicDevice dev = proto.newPublicDevice();
			// Every item takes the one master serial from the head.
			dev.master_sn = masterSn;
			dev.share_count = dataIn.readInt();	
			// total_len includes the 24 fixed bytes read here, so subtracting 24 leaves only the
			// parameter area.
			int total_len = dataIn.readUnsignedShort();//条目总长度，含本条目前24字节固定字段
			dev.type = dataIn.readUnsignedByte();
			long reserved2= dataIn.skip(1);// reserved
		    dev.sn =  dataIn.readLong();
		    dev.province_id = dataIn.readUnsignedShort();
		    dev.town_id = dataIn.readUnsignedShort();
		    dev.category_id = dataIn.readUnsignedShort();
		    long reserved3 = dataIn.skip(2);// reserved
		    total_len -=24;	    
		    // Parameters are parsed only for get replies. For other actions no parameter bytes are
		    // read, and name and desc keep whatever newPublicDevice gave them.
		    if(action == 0) {//获取群组信息
		    		 int typelen = 0;
			    // Each parameter costs its 4-byte head plus its value length. A 40-byte item
			    // leaves 16; an 8-byte name takes that to 4, and an empty desc head brings it to
			    // 0.
			    for(int len = total_len; len > 0;) {
			    		int type = dataIn.readUnsignedShort();
			    		typelen = dataIn.readUnsignedShort();
			    		if(type == 1) {//name
			    			byte[] sbuf = new byte[typelen];
			    			dataIn.read(sbuf);
			    			dev.name = MyUtils.readNullString(sbuf, typelen);
			    		}else if(type == 2) {//desc
			    			byte[] sbuf = new byte[typelen];
			    			dataIn.read(sbuf);
			    			dev.desc = MyUtils.readNullString(sbuf, typelen);
			    		}
			    		len = len -(4+typelen);//减去已经读取的字节数
			    }
		    }
		    SharedDevice.add(dev);
		}
		/*封装*/
		data.putInt("action", action);
		data.putInt("version", version);
		// The list goes out under the same "SharedDevice" key that the request reads.
		data.putSerializable("SharedDevice", SharedDevice);
		Log.v("PROTO:(CMD_DEV_SHARED_INFO) OK");
	}
}
