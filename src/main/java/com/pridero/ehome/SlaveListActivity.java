/*
 * Builds the device list for the master device identified by dispatchServer.serialNumber and maps
 * device, module and remote codes to strings and drawables. getSlaveDevList sends a GetMisc
 * request, and slaveDevHandler takes the reply. When no online minutes are reported it shows a
 * placeholder from VirtualDevice; otherwise it starts the vendor lookup. Either way the list is
 * flattened by getDevList into display rows, and gotSlaveDev is called for subclasses. While
 * flattening, getDevList writes capability flags into gcfg and may start remote-config,
 * static-picture and camera-IP requests, each answered by its own Handler. Vendor info is cached
 * in sqlite and refreshed once the cached row is older than three days. The request methods and
 * handlers share devList, RemoteList, the spport_* fields and the sData/rData bundles.
 */
package com.pridero.ehome;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pridero.ehome.net.http.HttpPacket;
import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.Log;

import java.util.ArrayList;
import java.util.List;

public class SlaveListActivity extends MyActivity {
	
	public static final int IJ_REMOTE_PLUG = 171;
	public static final int IJ_PLUG = 161;	

	/**
	 * Download type passed to LogoDownload.StartDownloadFile each time this class starts a vendor
	 * logo download.
	 */
	final int DOWNLOAD_TYPE_NO_ALERT = 2;
		
	protected DsProtocol.RemoteAttri DelRemote;
	/**
	 * devList holds the flattened display rows after each reply. devSortList is the list those
	 * rows are copied into, and devList is then pointed at it, so the two are one object between
	 * replies.
	 */
	protected ArrayList<DsProtocol.SubDevice> devList = new ArrayList<DsProtocol.SubDevice>();
	protected ArrayList<DsProtocol.SubDevice> devSortList = new ArrayList<DsProtocol.SubDevice>();
	/**
	 * Controlled devices from the last action-0 RemoteConfig reply, also published in gcfg under
	 * "RemoteList".
	 */
	protected ArrayList<DsProtocol.RemoteAttri> RemoteList = new ArrayList<DsProtocol.RemoteAttri>();
	/**
	 * Master fields are set by getDevList from the entry whose sn equals the master serial.
	 * postDeviceInfo refines moduleid and flag for type 3 and sends all of them.
	 */
	protected String master_name;
	protected int master_type = 0;
	protected int master_moduleid = 0;
	protected int master_flag = 0;
	/**
	 * Becomes 1 when a 281 module carries bit 0x40, and is sent as "version" in every RemoteConfig
	 * request.
	 */
	protected int version = 0;
	/**
	 * VendorId and VendorUrl come from the getVendorUrlHandler reply and may be null if the reply
	 * lacks them.
	 */
	protected String VendorId;
	protected String VendorUrl;
	/**
	 * Sent as the "phone" field of PostDeviceInfo.
	 */
	String phone;
	/**
	 * Reset to false at the start of each getDevList run and set to true when any entry has a 281
	 * module.
	 */
	boolean hasRemote;
	/**
	 * Current IR/RF support from the newest 281 flags. The _old copies are saved before
	 * RemoteConfigHandler swaps in a new RemoteList, and are also set when the flags are read.
	 */
	boolean spport_rf = false;
	boolean spport_ir = false;
	boolean spport_rf_old = false;
	boolean spport_ir_old = false;
	/**
	 * When true, a successful vendor-URL reply also triggers postDeviceInfo.
	 */
	boolean noCameraProbe = false;
	
	/**
	 * Copy of dev_online_minute from the last slave-list reply; 0 when the key is absent.
	 */
	int dev_online_time = 0;
	
	/**
	 * Reply handler for the GetMisc request sent by getSlaveDevList.
	 */
	protected Handler slaveDevHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if( 0 == getError(msg) ) {
				synchronized (this) {
					// The old list is cleared before the reference is replaced. It may be the same
					// object as devSortList, which is cleared again before reuse anyway.
					if(devList!=null)
						devList.clear();
					devList = (ArrayList<DsProtocol.SubDevice>) rData.getSerializable("subdevices");
					// gcfg receives the raw server list, before flattening.
					gcfg.put("devList", devList);
					// Reset here so that only a 281 module in this reply can turn them on again
					// inside getDevList.
					spport_rf = false;
					spport_ir = false;
					dev_online_time = rData.getInt("dev_online_minute", 0);
					// No online minutes means the master is not yet online. VirtualDevice replaces
					// devList with a one-row placeholder, and vendor info is fetched from the
					// default endpoint with vendor id "0".
					if(rData.getInt("dev_online_minute", 0)<=0){
						VirtualDevice();
						if(RemoteList!=null)
							RemoteList.clear();
						DsProtocol.Vendor vendor = sqlite.get_vendor(context, dispatchServer.serialNumber);
						if(vendor==null){
							getVendorInfo("http://vendor-info.example/cgi-bin/vendor", "0");
						}
						else{
								// 259200000 ms is 3 × 24 × 3600 × 1000, the same three-day cache
								// age used in getVendorUrl. A younger cached row is published
								// unchanged.
								if(System.currentTimeMillis()-vendor.update_time>=259200000){
									getVendorInfo("http://vendor-info.example/cgi-bin/vendor", "0");
								}
								else{
									gcfg.put("vendor", vendor);
									
								}
						}
					}
					else {
						// Online master: vendor info goes through the vendor-URL path. A null
						// device list still falls back to the placeholder.
						getVendorUrl();
						if(devList==null){
							VirtualDevice();
							if(RemoteList!=null)
								RemoteList.clear();
						}
					}

					// If VirtualDevice returned early because devtype or devsubtype was missing,
					// devList is still null here; getDevList then returns an empty list, so the
					// copy loop below stays safe.
					devList = getDevList(devList);
					devSortList.clear();
					for (int i=0;i<devList.size();i++) {
						devSortList.add(devList.get(i));
					}
					// From here devList and devSortList are the same object.
					devList = devSortList;
	
					// Subclasses refresh their views in this hook.
					gotSlaveDev();
				}
			} 
			else {
				// On failure a toast is shown. For message 142 with error 42, the request keyed by
				// msg.arg1 is also removed from rsThread.
				AlertToast.showAlert(SlaveListActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				if ( (msg.what == 142) && (errNo == 42) )
					rsThread.remove(msg.arg1);
			}
		}
	};

	/**
	 * Replies to CmdStaticPicQ are received and ignored.
	 */
	private Handler CmdStaticPicQHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Linear search of CameraIpList by device serial. getDevList uses it to avoid requesting a
	 * camera IP list twice; returns false when the list is null.
	 */
	private boolean isSendDetection(long devSn){
		boolean isFound = false;
		if(CameraIpList!=null){
			for(int i=0;i<CameraIpList.size();i++){
				if(CameraIpList.get(i).devSn == devSn){
					isFound = true;
					break;
				}
			}
			return isFound;
		}
		else
			return false;
	}
	
	
	/**
	 * Sends the master's identity and vendor id by HTTP POST; nothing is sent when
	 * HttpPacket.clone returns null.
	 */
	protected void postDeviceInfo(){
		HttpPacket pkt = HttpPacket.clone(this, "PostDeviceInfo", postDeviceInfoHandler );
		if( pkt!=null ) {
			
			// For master type 3, module id and flag come from the devList row with the master
			// serial and sub_type 3. If several rows match, the last one wins.
			if(master_type==3){
				for(int i = 0; i < devList.size(); i++){
					if(devList.get(i).sn==dispatchServer.serialNumber && devList.get(i).sub_type==3){
						master_moduleid = devList.get(i).module_id;
						master_flag = devList.get(i).flag;
					}
				}
			}
			
			sData = new Bundle();
			sData.putString("phone", phone);
			// The serial is formatted with proto.formatSn here, while GetVendorInfo sends the raw
			// long.
			sData.putString("sn", proto.formatSn(dispatchServer.serialNumber));
			sData.putString("vendorid", VendorId);
			sData.putString("master_name", master_name);
			sData.putInt("master_type", master_type);
			sData.putInt("master_moduleid", master_moduleid);
			sData.putInt("master_flag", master_flag);
			
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("POST");
		}
	}

	/**
	 * Only failures are acted on: error 2 prompts the user to log in again, and success is
	 * ignored.
	 */
	protected Handler postDeviceInfoHandler = new MyHandler(){
			public void handleMessage(Message msg) {
					if( 0!= getError(msg) ) {
						 switch (getError(msg)) {
						case 2:
							AlertToast.showAlert(context,getString(R.string.not_used_login_again));
							break;
						default:
							break;
						}
					} 
			}
	};
	
	/**
	 * Reply handler for CmdRemoteConfig.
	 */
	protected Handler RemoteConfigHandler = new MyHandler(){
		public void handleMessage(Message msg) {
				if( 0!= getError(msg) ) {
					// Error 13 is not shown to the user; every other error gives a toast.
					if(13!=errNo){
					AlertToast.showAlert(SlaveListActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
					}
				} 
				else {
					synchronized( this ){
						// Action 0 is the list query sent from getDevList. Its reply replaces
						// RemoteList and republishes it before the gotSlaveDev hook runs. Any
						// other action only confirms a change.
						if (rData.getInt("action") == 0) {
							spport_ir_old = spport_ir;
							spport_rf_old = spport_rf;
							RemoteList = (ArrayList<DsProtocol.RemoteAttri>) rData.getSerializable("ctrldev");
							
							if(gcfg.get("RemoteList") != null)
								gcfg.remove("RemoteList");
							
							gcfg.put("RemoteList", RemoteList);

							System.out.println("-----------------RemoteList:::::");

							gotSlaveDev();
						}else {
							AlertToast.showAlert(context, getString(R.string.belter_info_config_ok));
						}
					}
				} 
		}
	};

	/**
	 * Empty default hooks for subclasses to override.
	 */
	protected void gotSlaveDev(){};

	protected void gotMiscValue(){};
	
	/**
	 * Reply handler for the vendor id/URL query sent by getVendorUrlCmd.
	 */
	protected Handler getVendorUrlHandler = new MyHandler(){
		public void handleMessage(Message msg) {
				if( 0!= getError(msg) ) {
						AlertToast.showAlert(SlaveListActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				} 
				else {
						VendorId = rData.getString("VendorId");
						VendorUrl = rData.getString("VendorUrl");
						// postDeviceInfo runs before the vendor-info request, so VendorId is
						// already filled when it is sent.
						if(noCameraProbe)
							postDeviceInfo();
						// Both values are needed to query the vendor's own URL; if either is
						// missing, the default endpoint with id "0" is used.
						if (VendorId != null && VendorUrl != null)
							getVendorInfo(VendorUrl, VendorId);
						else
							getVendorInfo("http://vendor-info.example/cgi-bin/vendor","0");
				}
		}
	};

	/**
	 * Builds a Vendor from the GetVendorInfo reply, saves it in sqlite, starts the logo download
	 * and publishes it in gcfg. Failures are ignored.
	 */
	protected Handler getVendorInfoHandler = new MyHandler(){
		public void handleMessage(Message msg) {
				if( 0 == getError(msg) ) {
					DsProtocol.Vendor vendor = proto.new_Vendro();
					vendor.vendor_id =rData.getString("vendor_id");
					vendor.cn_company =rData.getString("cn_company");
					vendor.en_company =rData.getString("en_company");
					vendor.company_log =rData.getString("company_log_url");
					// Marked as not downloaded so getVendorUrl can resume the logo download later
					// if needed.
					vendor.logo_downloaded = false;
					vendor.company_domain =rData.getString("company_domain");
					vendor.cn_desc =rData.getString("cn_desc_phone");
					vendor.en_desc =rData.getString("en_desc_phone");
					vendor.custom_phone = rData.getString("custom_phone");
					
					DsProtocol.Vendor cur_vendor =  sqlite.get_vendor(context, dispatchServer.serialNumber);
					// The row is inserted when none exists for the master serial and updated
					// otherwise.
					if(cur_vendor==null)
					sqlite.insert_vendor(context, dispatchServer.serialNumber, vendor);
					else if(vendor!=null)
					sqlite.update_vendor(context, dispatchServer.serialNumber, vendor);
					LogoDownload.StartDownloadFile(vendor.company_log,dispatchServer.serialNumber,DOWNLOAD_TYPE_NO_ALERT);
					
					gcfg.put("vendor", vendor);
				}
		}
	};

	/**
	 * Decides between the network and the sqlite cache. A missing or expired row triggers
	 * getVendorUrlCmd; a fresh row is published directly.
	 */
	protected void getVendorUrl(){
		DsProtocol.Vendor vendor = sqlite.get_vendor(context, dispatchServer.serialNumber);
		if(vendor==null){
			Log.d("Vendor cache does not exist.");
			getVendorUrlCmd();
		} else if (System.currentTimeMillis()-vendor.update_time>=259200000){ // 3days
			Log.d("Vendor cache has expired.");
			getVendorUrlCmd();
		} else {
			gcfg.put("vendor", vendor);
			// Resumes the logo download only when the cached row says it is not finished and
			// LogoDownload.getStop() returns true.
			if ( !vendor.logo_downloaded && LogoDownload.getStop() ) {
				Log.d("Logo download does not complete last time, continue to download.");
				LogoDownload.StartDownloadFile(vendor.company_log,dispatchServer.serialNumber,this.DOWNLOAD_TYPE_NO_ALERT);
			}
		}
	}
	/**
	 * Flattens the server's device list into display rows and returns a new list; a null input
	 * gives an empty list. position counts device rows inserted at the front, so they stay ahead
	 * of module rows appended at the end. Example: master S, sub_type 0, online, with modules 100
	 * and 281 (flag 3) gives [S, education row, remote row 281]. It also sets spport_ir and
	 * spport_rf and sends RemoteConfig(0) because no 281 row was present yet.
	 */
	protected ArrayList<DsProtocol.SubDevice> getDevList(ArrayList<DsProtocol.SubDevice> SlaveList){
			
			ArrayList<DsProtocol.SubDevice> devList = new ArrayList<DsProtocol.SubDevice>();
			if(SlaveList != null){
				
				int position = 0;	
				hasRemote = false;
				
				for (int i=0; i<SlaveList.size(); i++) {
					
					// Master entry: same serial as dispatchServer and a sub_type of 0, 1, 3, 6, 8
					// or 9. It always gets a row, whatever its status.
					if( (SlaveList.get(i).sn == dispatchServer.serialNumber ) && ( SlaveList.get(i).sub_type == 1 || SlaveList.get(i).sub_type == 3 || SlaveList.get(i).sub_type == 6 || SlaveList.get(i).sub_type == 0 || SlaveList.get(i).sub_type == 9 || SlaveList.get(i).sub_type == 8)){
						
						host_type = SlaveList.get(i).sub_type; //主设备类型
						
						DsProtocol.SubDevice dev = proto.newSubDevice();
						
						dev.name= SlaveList.get(i).name;
						dev.sn = SlaveList.get(i).sn;
						dev.Exflag = SlaveList.get(i).Exflag;
						dev.type = SlaveList.get(i).type;
						dev.sub_type = SlaveList.get(i).sub_type;
						dev.status = SlaveList.get(i).status;
						dev.module_count = 0;
						dev.supportArea = SlaveList.get(i).supportArea;
						dev.supportReboot = SlaveList.get(i).supportReboot;
						dev.isNew007 = SlaveList.get(i).isNew007;
						dev.area_id = SlaveList.get(i).area_id;
						dev.supportIR = SlaveList.get(i).supportIR;
						dev.supportWiFi = SlaveList.get(i).supportWiFi;
						dev.supportV1 = SlaveList.get(i).supportV1;
						
						// Status 3 (offline): the name and isNew007 come from the sqlite master
						// cache when a row exists.
						if(dev.status == 3 ){
							DsProtocol.getInstance().newSubDevice();
							DsProtocol.SubDevice master_device = sqlite.get_masterinfo(context, dev.sn);
							if(master_device != null){           //判断主设备是否被绑定
								dev.name = master_device.name;
								dev.isNew007 = master_device.isNew007;
							}
							gcfg.put("is_mater_online", false);
						} 
						
						
						// gcfg "independent" is set only for sub_types 1 and 3 and is never
						// cleared here.
						if(dev.sub_type==1||dev.sub_type==3){
							gcfg.put("independent",true);
						}
						
						devList.add(position, dev);
						position++;
						
						master_name = SlaveList.get(i).name;
						master_type = SlaveList.get(i).sub_type;
						
						// Status 2 (online): the master row is written to the sqlite master cache,
						// inserted when no cached row has this serial.
						if( dev.status == 2){ //在线
							
							ArrayList<DsProtocol.SubDevice> all_masterinfo = new ArrayList<DsProtocol.SubDevice>();
							all_masterinfo =  sqlite.get_all_masterinfo(context);
							boolean isfound = false;
							for (int m=0; m<all_masterinfo.size();m++) { //查找主设备是否在本地
								if(all_masterinfo.get(m).sn == dev.sn ){
									isfound = true;
								}
									sqlite.update_masterinfo(context, dev);
							}
							if(isfound==false){
								sqlite.insert_masterinfo(context, dev);
							}
						
							gcfg.put("is_mater_online", true);
							
							// Each master serial gets one static-picture request, until gcfg holds
							// STATIC_PIC_<sn>.
							if((dev.sub_type == 3)&& gcfg.get("STATIC_PIC_"+dev.sn)==null){
								CmdStaticPicQ(dev.sn);
							}
							
						}
					}

					// Entries that are not online: every non-master entry gets a row, but only
					// modules 280 and 100 on the master become rows.
					if(SlaveList.get(i).status != 2){ //非在线状态，显示列表
						// dev
						if( SlaveList.get(i).sn != dispatchServer.serialNumber ){
							DsProtocol.SubDevice dev = proto.newSubDevice();
							dev.name = SlaveList.get(i).name;
							dev.sn = SlaveList.get(i).sn;
							dev.type = SlaveList.get(i).type;
							dev.Exflag = SlaveList.get(i).Exflag;
							dev.sub_type = SlaveList.get(i).sub_type;
							dev.status = SlaveList.get(i).status;
							dev.module_count = 0;
							dev.supportArea = SlaveList.get(i).supportArea;
							dev.supportReboot = SlaveList.get(i).supportReboot;
							dev.isNew007 = SlaveList.get(i).isNew007;
							dev.area_id = SlaveList.get(i).area_id;
							dev.supportIR = SlaveList.get(i).supportIR;
							dev.supportWiFi = SlaveList.get(i).supportWiFi;
							devList.add(position, dev);
							position++;
						}
						
						//module
					for(int j = 0; j < SlaveList.get(i).module_count; j++){

						DsProtocol.SubDevice module = proto.newSubDevice();
						int moduleid = SlaveList.get(i).modules.get(j).id;
						
						if(moduleid == 280 && (SlaveList.get(i).sn == dispatchServer.serialNumber)){
							module.name = getString(R.string.belter_device_name);
							 module.sub_type = 204;
							 module.module_id = moduleid;
							 module.flag = SlaveList.get(i).modules.get(j).flag;
						}else if(moduleid == 100 && SlaveList.get(i).sn == dispatchServer.serialNumber) {
							module.name = getString(R.string.function_education);
							module.sub_type = 203;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
						}
						else {
							// All other modules of entries that are not online are skipped.
							continue;
						}

						module.sn = SlaveList.get(i).sn;
						module.type = SlaveList.get(i).type;
						module.status = 2;
						module.module_id = moduleid;
						module.module_count = 0;
						if(moduleid <= 290 ) devList.add(module);
						
						
					}
						
					}else{
						
						// Online entries: only non-master devices of sub_type 1 get a row, and it
						// takes module_id and flag from its 281 module.
						if(SlaveList.get(i).sn != dispatchServer.serialNumber && SlaveList.get(i).sub_type == 1){
							DsProtocol.SubDevice dev = proto.newSubDevice();
							dev.name= SlaveList.get(i).name;
							dev.sn = SlaveList.get(i).sn;
							dev.type = SlaveList.get(i).type;
							dev.Exflag = SlaveList.get(i).Exflag;
							dev.sub_type = SlaveList.get(i).sub_type;
							dev.status = SlaveList.get(i).status;
							dev.module_count = SlaveList.get(i).module_count;
							
							for(int j = 0; j < SlaveList.get(i).module_count; j++){
								
								if(SlaveList.get(i).modules.get(j).id == 281){
									dev.flag = SlaveList.get(i).modules.get(j).flag;
									dev.module_id = SlaveList.get(i).modules.get(j).id;
								}
							}
							
							dev.supportArea = SlaveList.get(i).supportArea;
							dev.supportReboot = SlaveList.get(i).supportReboot;
							dev.isNew007 = SlaveList.get(i).isNew007;
							dev.area_id = SlaveList.get(i).area_id;
							dev.supportIR = SlaveList.get(i).supportIR;
							dev.supportWiFi = SlaveList.get(i).supportWiFi;
							
							devList.add(position, dev);
							position++;
						}
						
						//module
						for(int j = 0; j < SlaveList.get(i).module_count; j++){
							DsProtocol.SubDevice module = proto.newSubDevice();
							int moduleid = SlaveList.get(i).modules.get(j).id;
							
							// Module 284 sets scene support: flag bit 1 controls the timer and bit
							// 2 controls linking. "isSupportScence" is stored as the String
							// "true", while the timer and link values are Booleans.
							if(moduleid == 284){
								gcfg.put("isSupportScence", "true");
								
								int flag = SlaveList.get(i).modules.get(j).flag;
								
								if ((flag & 1) != 0){
									gcfg.put("isSupportSceneTimer", true);
								}else{
									gcfg.put("isSupportSceneTimer", false);
								}
								
								if ((flag & 2) != 0){
									gcfg.put("isSupportSceneLink", true);
								}else{
									gcfg.put("isSupportSceneLink", false);
								}
								
							}
							
							if(moduleid == 285){
								gcfg.put("isSupportArea", "true");
							}
							// Module 286 sets no row of its own; its flag becomes the area_id of
							// the first device row with the same serial, searching only the first
							// position rows.
							if(moduleid == 286){
								for(int k = 0; k < position; k++){
									if(devList.get(k).sn == SlaveList.get(i).sn){
										devList.get(k).area_id = SlaveList.get(i).modules.get(j).flag;
										break;
									}
								}
							}
							
							module.area_id = SlaveList.get(i).area_id;
							
							if(moduleid == 280){
								module.name = getString(R.string.belter_device_name);
								 module.sub_type = 204;
								 module.module_id = moduleid;
								 module.flag = SlaveList.get(i).modules.get(j).flag;
							}
							else if(moduleid == 100 && (SlaveList.get(i).sn == dispatchServer.serialNumber)){
								module.name = getString(R.string.function_education);
								
									module.sub_type = 203;
									
									module.module_id = moduleid;
									module.flag = SlaveList.get(i).modules.get(j).flag;
							}else if(moduleid >= 1 && moduleid <= 10){
									
								module.name = SlaveList.get(i).modules.get(j).name;
								module.sub_type = 201;
								
								module.module_id = moduleid;
								module.flag = SlaveList.get(i).modules.get(j).flag;
								
								if((module.flag & 1) != 0 ){
								
									if(!isSendDetection(SlaveList.get(i).sn)){
										getCameraIpList(SlaveList.get(i).sn);
									}
								}
							}else if(moduleid >=11 && moduleid <=50){
								module.sub_type = 8;
								module.flag = SlaveList.get(i).modules.get(j).flag;
								
								module.sn = SlaveList.get(i).sn;
								module.type = SlaveList.get(i).type;
								module.status = SlaveList.get(i).status;
								module.module_count = 0;
								module.module_id = moduleid;
								module.supportArea = SlaveList.get(i).supportArea;
								module.supportReboot = SlaveList.get(i).supportReboot;
								module.supportIR = SlaveList.get(i).supportIR;
								module.supportWiFi = SlaveList.get(i).supportWiFi;
								
								if(SlaveList.get(i).sn == dispatchServer.serialNumber && SlaveList.get(i).sub_type == 8 ){
									module.name = SlaveList.get(i).modules.get(j).name;
									devList.add(1, module);
								}else {
									module.name = SlaveList.get(i).name;
									if(moduleid <= 290 ) devList.add(module);
								}
								continue;
							}
							else if( moduleid == 281){
								
								hasRemote = true;
								boolean isFound = false;
								int flag = SlaveList.get(i).modules.get(j).flag;
								if(SlaveList.get(i).sn == dispatchServer.serialNumber){
									if(gcfg.get("spport_ir")!=null){
										gcfg.remove("spport_ir");
									}
									if(gcfg.get("spport_forward")!=null){
										gcfg.remove("spport_forward");
									}
									
									if(gcfg.get("spport_tuning")!=null){
										gcfg.remove("spport_tuning");
									}
									if(gcfg.get("spport_pulse")!=null){
										gcfg.remove("spport_pulse");
									}
									if(gcfg.get("spport_001E")!=null){
										gcfg.remove("spport_001E");
									}
									if(gcfg.get("spport_qrcode")!=null){
										gcfg.remove("spport_qrcode");
									}
								}

								
								
								// Flag bits: 2 is IR, 1 is RF, 8 is forward, 0x10 is tuning, 0x20
								// is pulse, 0x40 is the 001E format (and sets version 1) and 0x80
								// is QR code. spport_ir and spport_qrcode are stored as Booleans,
								// the rest as the String "true".
								if((flag & 2) != 0){
									spport_ir = true;
									spport_ir_old = true;
									gcfg.put("spport_ir", true);
								}
								if((flag & 1) != 0)
								{
									spport_rf = true;
									spport_rf_old = true;
								}
								
								if((flag & 8) != 0)
									gcfg.put("spport_forward", "true");
								
								if((flag & 0x10) !=0)
									gcfg.put("spport_tuning", "true");
								
								if((flag & 0x20) !=0)
									gcfg.put("spport_pulse", "true");
								
								if((flag & 0x40) !=0){
									version = 1;
									gcfg.put("spport_001E", "true");
								}
								
								if((flag & 0x80) !=0){
									gcfg.put("spport_qrcode",true);
								}
								
								// Only one remote row (sub_type 281) is kept, because any earlier
								// one is removed. The RemoteConfig list query is sent only when
								// none was present, which is once per build of the list.
								for(int k=0;k<devList.size();k++){
									if(devList.get(k).sub_type==281){
										isFound = true;
										devList.remove(k);
										break;
									}
								}
								
								module.name = SlaveList.get(i).modules.get(j).name;
								module.sub_type = 281;
								module.module_id = moduleid;
								module.flag = SlaveList.get(i).modules.get(j).flag;
								
								if(!isFound){
									RemoteConfig(0, proto.newRemoteAttri());
								}
							}else if(moduleid == 283){
								
								boolean isFound = false;
								int flag = SlaveList.get(i).modules.get(j).flag;
								
								// Module 283 makes a remote row only when its flag has bit 1; it
								// shares the single sub_type-281 slot with module 281.
								if((flag&1) == 0){
									continue;
								}
								for(int k=0;k<devList.size();k++){
									if(devList.get(k).sub_type==281){
										isFound = true;
										devList.remove(k);
										break;
									}
								}
								module.name = SlaveList.get(i).modules.get(j).name;
								module.sub_type = 281;
								module.module_id = moduleid;
								module.flag = SlaveList.get(i).modules.get(j).flag;
								
								if(!isFound){
									RemoteConfig(0, proto.newRemoteAttri());
								}
								
							}else if(moduleid == 282){
								module.name = SlaveList.get(i).modules.get(j).name;
								module.sub_type = 282;
								module.module_id = moduleid;
								module.flag = SlaveList.get(i).modules.get(j).flag;
								
								// Module 282 turns on the push switch only when flag bit 1 is set.
								if((module.flag & 1) != 0 ){
									gcfg.put("spport_push_switch", true);
								}
							}else if(moduleid == 290){
								gcfg.put("spport_push_switch", true);
								gcfg.put("spport_alarm_rf", true);
								
								
							}else if(moduleid >=101 && moduleid <=120){
								
								if(gcfg.get("STATIC_PIC_"+SlaveList.get(i).sn)==null){
									CmdStaticPicQ(SlaveList.get(i).sn);
								}
								
								if(!isSendDetection(SlaveList.get(i).sn))
									getCameraIpList(SlaveList.get(i).sn);
								
								if( SlaveList.get(i).sn == dispatchServer.serialNumber ){
									for(int k = 0; k < devList.size(); k++){
										if(devList.get(k).sn == dispatchServer.serialNumber){
											
											devList.get(k).module_id = moduleid;
											devList.get(k).flag = SlaveList.get(i).modules.get(j).flag;
											break;
										}
									}
									continue;
								}
								
								module.name = SlaveList.get(i).name;
								module.sub_type = 3;
								module.module_id = moduleid;
								module.flag = SlaveList.get(i).modules.get(j).flag;
							}else if(moduleid >=121 && moduleid <=140){
								
								if(gcfg.get("STATIC_PIC_"+SlaveList.get(i).sn)==null){
									CmdStaticPicQ(SlaveList.get(i).sn);
								}
								
								if(!isSendDetection(SlaveList.get(i).sn))
									getCameraIpList(SlaveList.get(i).sn);
								
								if( SlaveList.get(i).sn == dispatchServer.serialNumber ){
									for(int k = 0; k < devList.size(); k++){
										if(devList.get(k).sn == dispatchServer.serialNumber){
											
											devList.get(k).module_id = moduleid;
											devList.get(k).flag = SlaveList.get(i).modules.get(j).flag;
											break;
										}
									}
									continue;
								}
								
								module.name = SlaveList.get(i).name;
								module.sub_type = 3;
								module.module_id = moduleid;
								module.flag = SlaveList.get(i).modules.get(j).flag;
							}else
								continue;
							
							module.sn = SlaveList.get(i).sn;
							module.type = SlaveList.get(i).type;
							module.status = SlaveList.get(i).status;
							module.module_count = SlaveList.get(i).module_count;
							// The row shares the source entry's modules list rather than a copy of
							// it.
							module.modules = SlaveList.get(i).modules;
							module.supportArea = SlaveList.get(i).supportArea;
							module.supportReboot = SlaveList.get(i).supportReboot;
							module.isNew007 = SlaveList.get(i).isNew007;
							module.supportIR = SlaveList.get(i).supportIR;
							module.supportWiFi = SlaveList.get(i).supportWiFi;

							// supportE is true when the entry's 281 module has bit 1 or 2; that
							// also publishes spport_001E.
							module.supportE = false;
							for(int m = 0; m < module.module_count; m++){
								int flag = module.modules.get(m).flag;
								if(module.modules.get(m).id == 281){
									if((flag&1) != 0 || (flag&2) != 0){
										module.supportE = true;
										gcfg.put("spport_001E", "true");
									}
								}
							}	

							// Camera modules 1–10 need flag bit 1; every other module reaching
							// here is appended.
							if(moduleid >= 1 && moduleid <= 10)
							{
								if((module.flag & 1) != 0 ) devList.add(module);
							}
							else if(moduleid <= 290 ) devList.add(module);
	
						}
							
					}
				} 
			}
			
			return devList;
	}
	/**
	 * Requests ad, online, child-online, slave-list and remaining-time values for the master. The
	 * "first_stat" handle is stored once and reused, so repeated calls share one request handle.
	 */
	protected void getSlaveDevList(){
	    if ( getHandle("first_stat") == null ) {
	        pushHandle("first_stat", getHandle());
	    }
		Packet pkt = Packet.clone("GetMisc", getHandle("first_stat").intValue(), slaveDevHandler, true, 10);
		if( pkt!=null ) {
			final int[] types = {
				proto.MT_AD,
				proto.MT_DEV_ONLINE,
				proto.MT_CHILD_ONLINE,
				proto.MT_SLAVE_LIST,
				proto.MT_REMAIN_TIME,
			};
			sData = new Bundle();
			sData.putIntArray("types", types);
			sData.putLong("mastersn", dispatchServer.serialNumber);
			// A buffer-build error shows a toast; only a built packet is queued on rsThread.
			if( 0 != pkt.makeSendBuffer(sData) )
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			else rsThread.add(pkt);
		}

	}
	/**
	 * Requests the vendor id and vendor URL, reusing the handle stored under "getVendorUrl";
	 * getVendorUrlHandler takes the reply.
	 */
	protected void getVendorUrlCmd() {
	    if ( getHandle("getVendorUrl") == null ) {
	        pushHandle("getVendorUrl", getHandle());
	    }
		Packet pkt = Packet.clone("GetMisc",getHandle("getVendorUrl").intValue(), getVendorUrlHandler);
		if( pkt!=null ) {
			final int[] types = {
					proto.MT_VENDOR_ID,
					proto.MT_VENDOR_URL,
				};
				sData = new Bundle();
				sData.putIntArray("types", types);
				if( 0 != pkt.makeSendBuffer(sData) )
					AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
				else rsThread.add(pkt);
		}
	}
	/**
	 * HTTP GET of vendor details from url with the raw master serial and vendorid; the reply goes
	 * to getVendorInfoHandler.
	 */
	protected void getVendorInfo(String url,String vendorid){
		HttpPacket pkt = HttpPacket.clone(this, "GetVendorInfo", getVendorInfoHandler );
		if( pkt!=null ) {
			
			sData = new Bundle();
			sData.putString("url", url);
			sData.putLong("sn", dispatchServer.serialNumber);
			sData.putString("vendorid", vendorid);
			
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}
	/**
	 * Sends a remote-config command for the master. Action 0, sent with a blank RemoteAttri from
	 * getDevList, is the list query; other actions carry the fields of ctrldev.
	 */
	protected void RemoteConfig(int action, DsProtocol.RemoteAttri ctrldev){

		// The published RemoteList is dropped first, so gcfg holds none until RemoteConfigHandler
		// stores the reply.
		if(gcfg.get("RemoteList") != null)
			gcfg.remove("RemoteList");

		if ( getHandle("RemoteConfig") == null ) {
			pushHandle("RemoteConfig", getHandle());
		}
		
		Packet pkt = Packet.clone("CmdRemoteConfig", getHandle("RemoteConfig").intValue(), RemoteConfigHandler);
		if( pkt!=null ) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", ctrldev.local_id);
			sData.putInt("dev_type", ctrldev.dev_type);
			sData.putInt("area_id", ctrldev.area_id);
			sData.putInt("ability", ctrldev.ability);
			sData.putInt("ir_id", ctrldev.ir_id);
			sData.putInt("factory_id", ctrldev.factory_id);
			sData.putInt("time_stamp_id", ctrldev.time_stamp_id);
			sData.putString("name", ctrldev.name);
			sData.putInt("ir_addr", ctrldev.ir_addr);
			sData.putInt("alarm_flag", ctrldev.alarm_flag);
			sData.putSerializable("State", ctrldev.States);//保存所有按键
			sData.putInt("version", version);
			// A null module_name is sent as an empty model_name.
			if(ctrldev.module_name == null)
				sData.putString("model_name", "");
			else 
				sData.putString("model_name", ctrldev.module_name);
			
			if( 0 != pkt.makeSendBuffer(sData) )
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else rsThread.add(pkt);
		}
	}
	
	/**
	 * Reply handler for per-device camera IP lists.
	 */
	protected Handler getCameraIpHandler = new MyHandler(){
		public void handleMessage(Message msg) {
				// On failure the request is removed from rsThread, and an entry with no IP list is
				// stored for the device, replacing any earlier one. isSendDetection then reports
				// the device as handled, so getDevList does not ask again. This path reads the
				// serial from "devicesn", while the success path reads "devSn".
				if( 0 != getError(msg) ) {
					rsThread.remove(msg.arg1);
					DsProtocol.CameraIpList ipList = proto.new_CameraIpList();
					ipList.devSn = rData.getLong("devicesn");
					if(isSendDetection(ipList.devSn)){
						int pos = 0;
						for(int i=0;i<CameraIpList.size();i++){
							if(CameraIpList.get(i).devSn==ipList.devSn){
								pos = i;
								break;
							}
						}
						CameraIpList.remove(pos);
						CameraIpList.add(ipList);
						return;
					}
					else{
						if( CameraIpList != null)
							CameraIpList.add(ipList);
					}
				}
				else {
					DsProtocol.CameraIpList ipList = proto.new_CameraIpList();
					ipList.devSn = rData.getLong("devSn");
					ipList.IpList = (ArrayList<DsProtocol.CameraIp>) rData.getSerializable("IpList");
					sendCameraDetection(ipList);
				}
		}
	};

	/**
	 * Probes camera addresses only when something is new. A known device whose list changed is
	 * replaced and every address probed; an unknown device with a non-null list is added and every
	 * address probed. Nothing happens when CameraIpList is null.
	 */
	protected void sendCameraDetection(DsProtocol.CameraIpList ipList)
	{
		if (CameraIpList != null){
			boolean isFound = false;
			for(int i=0;i<CameraIpList.size();i++)
			{
				if(CameraIpList.get(i).devSn==ipList.devSn)
				{
					isFound = true;
					if(isIpChanged(CameraIpList.get(i).IpList, ipList.IpList))
					{
						CameraIpList.remove(i);
						CameraIpList.add(ipList);
						for(int k=0;k<ipList.IpList.size();k++)
						{
							CameraIpDetection(ipList.devSn,ipList.IpList.get(k));
						}
					}
					break;
				}
			}
			if(!isFound){
				if( ipList!=null && ipList.IpList != null){
					CameraIpList.add(ipList);
					for(int k=0;k<ipList.IpList.size();k++)
					{
						CameraIpDetection(ipList.devSn,ipList.IpList.get(k));
					}
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as an (ip, port) pair of src_ipList is missing from dest_ipList.
	 * Example: src [(a,80)] and dest [(a,80),(b,81)] gives false, and an empty src also gives
	 * false.
	 */
	protected boolean isIpChanged(List<DsProtocol.CameraIp> src_ipList, List<DsProtocol.CameraIp> dest_ipList)
	{
		boolean isFound;
		boolean isChanged = false;

		for(int i=0;i<src_ipList.size();i++)
		{
			isFound = false;
			for(int j=0;j<dest_ipList.size();j++)
			{
				if(src_ipList.get(i).ip.equals(dest_ipList.get(j).ip) && src_ipList.get(i).port==dest_ipList.get(j).port)
				{
					isFound = true;
					break;
				}
			}
			if(!isFound)
				return true;
		}
		return isChanged;
	}

	/**
	 * The handle is stored per formatted serial, so each device reuses its own request handle.
	 * devicesn and mastersn both carry devSn.
	 */
	protected void getCameraIpList(long devSn){
		
		if ( getHandle("getCameraIpList"+proto.formatSn(devSn)) == null) {
			pushHandle("getCameraIpList"+proto.formatSn(devSn), getHandle());
		}
		Packet pkt = Packet.clone("GetMisc", getHandle("getCameraIpList"+proto.formatSn(devSn)).intValue(), this.getCameraIpHandler, true, 10);

		if( pkt!=null ) {
			final int[] types = {
				proto.MT_VIDEO_IP_LIST,
			};
			sData = new Bundle();
			sData.putLong("devicesn", devSn);
			sData.putIntArray("types", types);
			sData.putLong("mastersn", devSn);
				if( 0 != pkt.makeSendBuffer(sData) )
					AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
				else 
				{
					// The handle is registered with addDetection before the packet is queued.
					rsThread.addDetection(pkt.getHandle());
					rsThread.add(pkt);
				}
		}
	}


	
		/**
		 * Builds a one-row placeholder for the master from gcfg devtype and devsubtype, and
		 * returns leaving devList unchanged if either is missing. It reads rData, so it must run
		 * while rData holds the slave-list reply.
		 */
		protected void VirtualDevice(){

			DsProtocol.SubDevice dev = proto.newSubDevice();
			
			dev.sn = dispatchServer.serialNumber;
			
			if(gcfg.get("devtype")!=null){
					dev.type = (Integer) gcfg.get("devtype"); //主设备类型
			}else{
				return ;

			}

			
			if(gcfg.get("devsubtype")!=null)
				dev.sub_type = (Integer) gcfg.get("devsubtype");
			else{
				return ;
			}
			
			// No online minutes gives status 3 (offline); otherwise status 2 (online).
			if(rData.getInt("dev_online_minute")<=0)   //显示绑定中的主设备
			{
				dev.status = 3; 
			}
			else
			{
				dev.status = 2;
			}
		   
		    dev.virtualdevice = true;
		    
		    switch (dev.sub_type) {
				case 0:
					dev.name = getString(R.string.slavelist_sub_type_007);
					break;
				case 1:
					dev.name = getString(R.string.slavelist_sub_type_001e);
					break;	
				case 3:
					dev.name = getString(R.string.slavelist_sub_type_003);
					break;
				case 6:
					dev.name = getString(R.string.slavelist_sub_type_006);
					break;
				case 8:
					dev.name = getString(R.string.slavelist_sub_type_008);
					break;
				case 9:
					dev.name = getString(R.string.slavelist_sub_type_007);
					break;
				default:
					dev.name = getString(R.string.slavelist_sub_type_unknown);
			}
		    
		    // Example: sub_type 0, offline, belter true gives modules 1, 100 and 280. getDevList
		    // then turns these into the master row plus an education row and a belter row,
		    // skipping module 1.
		    if(dev.sub_type == 0 || dev.sub_type == 9 || dev.sub_type == 6 || dev.sub_type == 3)
				dev.modules.add(proto.newModule(1, 1,getString(R.string.camera)));
		    else 
		    	if(dev.sub_type == 8 )
		    		dev.modules.add(proto.newModule(11,0,getString(R.string.plug)));
		    if(dev.sub_type == 0 || dev.sub_type == 9 || dev.sub_type == 6)
				dev.modules.add(proto.newModule(100, 0,""));
			// When status is 3, gcfg must hold a Boolean under "belter", because the cast unboxes
			// it.
			if(dev.status == 3 && (Boolean)gcfg.get("belter"))
				dev.modules.add(proto.newModule(280,0,getString(R.string.belter_device_name)));

			dev.module_count = dev.modules.size();
			
			// devList becomes a new list holding only the placeholder.
			devList = new ArrayList<DsProtocol.SubDevice>();
		
			devList.add(dev);
		}
		
		/**
		 * Requests a static picture for device sn with a fresh handle on each call; the reply goes
		 * to CmdStaticPicQHandler, which ignores it.
		 */
		private void CmdStaticPicQ(long sn){
			Packet pkt = Packet.clone("CmdStaticPicQ", getHandle(), CmdStaticPicQHandler);
			if( pkt!=null ) {
				sData = new Bundle();
				sData.putLong("mastersn", sn);
				
				if( 0 != pkt.makeSendBuffer(sData) );
				else
					{
						rsThread.addDetection(pkt.getHandle());
						rsThread.add(pkt);
					}
			}
		}
		
	   /**
	    * Uses the camera and plug sub_type codes from isCamera and isPlug on moduleId; any other
	    * value returns 0.
	    */
	   protected int getModuleImg(int moduleId,int stateId){
			int ret = 0;
			if(isCamera(moduleId))
				ret = R.drawable.device_camera;
			else if(isPlug(moduleId))
				ret = R.drawable.device_008;
			return ret;
		}
		
		
	   /**
	    * Maps a device or module sub_type to a drawable. Sub_types 0 and 9 use isNew007 to pick
	    * the image; unknown codes get the unknown-device image.
	    */
	   protected int getDeviceImg(int devtype,boolean isNew007){
			
			int ret;
			
			if(devtype==0x01){ //001E
				ret =  R.drawable.device_001e;
			}
			else if(devtype==0x02){
				ret = R.drawable.device_006;
			}
			else if(devtype==0x03){ //gzhome
				ret =  R.drawable.device_003;
			}
			else if(devtype==0X06){
				ret = R.drawable.device_006;
			}
			else if(devtype == 0 || devtype == 9){ //007
		    	if(isNew007)
		    		ret =  R.drawable.device_new_007;
		    	else
		    		ret =  R.drawable.device_007;
			}
			else if(devtype==8){
				ret =  R.drawable.device_008;
			}
			
			else if(devtype == 201){//module camera
				ret = R.drawable.device_camera;
			}
			else if(devtype == 202){//module 008
				ret =  R.drawable.device_plug1;
			}
			else if(devtype == 203){ //module fuction education
				ret = R.drawable.function_education;
			}
	        else if(devtype == 204){ //belt device
	        	 ret =  R.drawable.device_belter;
	        }
			else if(devtype == 214){
				ret =  R.drawable.device_settopbox;
			}
			else{
				ret =  R.drawable.device_unkown_ij;
			}
			return ret;
		}
	   
	   /**
	    * Maps a remote device type to a drawable. Type 254 looks at factory_id (1 TV, 2 TV box, 3
	    * air conditioner, 4 remote control, otherwise DIY); unknown types get the unknown-remote
	    * image.
	    */
	   protected int getRemoteDeviceImg(int devtype,int factory_id){
		   
		   int ret;
		   if(devtype==1){
			   ret = R.drawable.device_tv;
		   }else if(devtype==2){
			   ret =  R.drawable.device_settopbox;
		   }else if(devtype==3){
			   ret = R.drawable.device_aircondition;
		   }
		   else if(devtype==129){
			   ret =R.drawable.device_curtain;
		   
		   }else if(devtype==130){
			   ret =R.drawable.device_door;
			   
		   }else if(devtype==131){
			   ret =R.drawable.device_window;

		   }else if(devtype==133){
			   ret =R.drawable.device_light;
		   }else if(devtype == 150){
			   ret =R.drawable.device_rf_light_off;
		   }else if(devtype == 152){
			   ret =R.drawable.device_curtain_rf;
		   }else if(devtype==132){
			   ret =  R.drawable.device_plug1;
		   }else if(devtype==135){
			   ret = R.drawable.device_sound_light;
		   }else if(devtype == 136){
			   ret = R.drawable.device_scene_broad;
		   }else if(devtype==254){//diy分类
		   			if(factory_id==1){//tv
		   				ret =  R.drawable.device_tv;
		   			}else if(factory_id==2){//tvbox
		   				ret =  R.drawable.device_settopbox;
		   			}else if(factory_id==3){//aircondition
		   				ret = R.drawable.device_aircondition;
		   			}else if(factory_id==4){//remote control
		   				ret = R.drawable.infr_remote_controll;
		   			}
		   			else{
		   				ret = R.drawable.device_diy;
		   			}
		   }else if(devtype==10){//tv
			   ret = R.drawable.device_tv;
		   }else if(devtype==11){//tvbox
			   ret =  R.drawable.device_settopbox;
		   }else if(devtype==12){//aircondition
			   ret = R.drawable.device_aircondition;
		   }else if(devtype==13){//diy
			   ret = R.drawable.infr_remote_controll;
		   }
		   else{
			   ret = R.drawable.device_unkown_remote;
		   }
		   return ret;
	   }
	   
	   
	   /**
	    * Same mapping as getRemoteDeviceImg but to the "electric" icons. It covers fewer types,
	    * and the rest fall back to the unknown-remote image.
	    */
	   protected int getDeviceIcon(int devtype,int factory_id){
		   int ret;
		   
		   if(devtype==132){//plug
			   ret = R.drawable.device_electric_plug1;
		   }else if(devtype==1){//tv
			   ret = R.drawable.device_electric_tv;
		   }else if(devtype==2){//tvbox
			   ret =  R.drawable.device_electric_settopbox;
		   }else if(devtype==3){//aircondition
			   ret = R.drawable.device_electric_air;
		   }else if(devtype==129){
			   ret = R.drawable.device_electric_windowmid;
		   }else if(devtype==133){
			   ret = R.drawable.device_electric_light;
		   }else if(devtype==254){//diy分类
			   if(factory_id==1){//tv
	   				ret =  R.drawable.device_electric_tv;
	   			}else if(factory_id==2){//tvbox
	   				ret =  R.drawable.device_electric_settopbox;
	   			}else if(factory_id==3){//aircondition
	   				ret = R.drawable.device_electric_air;
	   			}else{
	   				ret = R.drawable.device_electric_diy;
	   			}
		   }else if(devtype==10){//tv
			   ret = R.drawable.device_electric_tv;
		   }else if(devtype==11){//tvbox
			   ret =  R.drawable.device_electric_settopbox;
		   }else if(devtype==12){//aircondition
			   ret = R.drawable.device_electric_air;
		   }else if(devtype==13){//diy
			   ret = R.drawable.device_electric_diy;
		   }else if(devtype == 150){
			   ret =R.drawable.device_rf_electric_light_off;
		   }else if(devtype == 152){
			   ret =R.drawable.device_electric_window_rf_open;
		   }
		   else{
			   ret = R.drawable.device_unkown_remote;
		   }
		   return ret;
	   }
	   
	   /**
	    * Maps types 1–4 to images; any other type gets the unknown-remote image.
	    */
	   protected int getRemoteDeviceInfrImg(int devtype){
		   
		   int ret;
		   if(devtype==1){
			   ret = R.drawable.device_tv;
		   }else if(devtype==2){
			   ret =  R.drawable.device_settopbox;
		   }else if(devtype==3){
			   ret = R.drawable.device_aircondition;
		   }else if(devtype==4){
			   ret = R.drawable.infr_remote_controll;
		   }
		   else{
			   ret = R.drawable.device_unkown_remote;
		   }
		   return ret;
	   }
	   
	   
	   /**
	    * Maps security types 1–7 and 100 to images; any other type gets the unknown-remote image.
	    */
	   protected int getRemoteDeviceSecurityImg(int devtype){
		   
		   int ret;
		   if(devtype==1){
			   ret = R.drawable.device_safe_smoke;
		   }else if(devtype==2){
			   ret =  R.drawable.device_safe_coal;
		   }else if(devtype==3){
			   ret = R.drawable.device_safe_infr;
		   }else if(devtype==4){
			   ret = R.drawable.device_safe_door;
		   }else if(devtype==5){
			   ret = R.drawable.device_safe_window;
		   }else if(devtype==6){
			   ret = R.drawable.device_safe_lock;
		   }else if(devtype==7){
			   ret = R.drawable.device_safe_help;
		   }else if(devtype==100){
			   ret = R.drawable.device_003;
		   }else{
			   ret = R.drawable.device_unkown_remote;
		   }
		   return ret;
	   }
	   
	   /**
	    * Small-icon version of the security-type mapping, covering types 1–7 only.
	    */
	   protected int getDeviceSecurityIcon(int devtype){
		   
		   int ret;
		   if(devtype==1){
			   ret = R.drawable.device_safe_smoke_icon;
		   }else if(devtype==2){
			   ret =  R.drawable.device_safe_coal_icon;
		   }else if(devtype==3){
			   ret = R.drawable.device_safe_infr_icon;
		   }else if(devtype==4){
			   ret = R.drawable.device_safe_door_icon;
		   }else if(devtype==5){
			   ret = R.drawable.device_safe_window_icon;
		   }else if(devtype==6){
			   ret = R.drawable.device_safe_lock_icon;
		   }else if(devtype==7){
			   ret = R.drawable.device_safe_help_icon;
		   }
		   else{
			   ret = R.drawable.device_unkown_remote;
		   }
		   return ret;
	   }
	   
		/**
		 * Returns an empty string for a state outside 0–3.
		 */
		protected String getBindState(int stateId){
			
			String bindState="";
			
			switch(stateId){
		
				case 0://未绑定
					bindState = getString(R.string.unbind);
					break;
				case 1://绑定中
					bindState = getString(R.string.binding);
					break;
				case 2://在线
					bindState = getString(R.string.bind_online);
					break;
				case 3://离线	
					bindState = getString(R.string.bind_offline);	
					break;
			
			}
	
			return bindState;
			
		}
		
	   /**
	    * Online (2) and any unknown state return 0, meaning no state image.
	    */
	   protected int getStateImg(int stateId){


			int ret = 0;
			

			switch(stateId){
	
			case 0://未绑定
				ret = R.drawable.device_unbind;
				break;
			case 1://绑定中
				ret = R.drawable.device_binding;
				break;
			case 2://在线
				ret = 0;
				break;
			case 3://离线	
				ret = R.drawable.device_bound_offline;
				break;
		
			}
			
			return ret;
	   }

		/**
		 * These compare sub_type codes: module or device camera (201, 3) and plug (202, 8).
		 */
		protected boolean isCamera(int sub_type){
		return (sub_type == 201 || sub_type == 3);
	}
	protected boolean isPlug(int sub_type){
		return (sub_type == 202 || sub_type == 8);
	}
	  
	
	/**
	 * TV and TV-box keys both use showTVIcon, and air-conditioner keys use showAirIcon; type 254
	 * chooses by factory_id. Other types get the DIY button image.
	 */
	protected int getRemoteImg(int type, int id, int factory_id){
		int ret;
		if(type==1||type==10){
			ret = showTVIcon(id);
		}else if(type==2||type==11){
			ret = showTVIcon(id);
		}else if(type==3||type==12){
			ret = showAirIcon(id);
		}else if(type==254){
			if(factory_id==1){//tv
   				ret =  showTVIcon(id);
   			}else if(factory_id==2){//tvbox
   				ret =  showTVIcon(id);
   			}else if(factory_id==3){//aircondition
   				ret = showAirIcon(id);
   			}else{
				ret = R.drawable.device_diy_btn;
   			}
		}
		else{
			ret = R.drawable.device_diy_btn;
		}	
		return ret;
	}
	
	/**
	 * Maps air-conditioner key ids 24, 25 and 32–39 to icons; other ids return 0.
	 */
	private int showAirIcon(int id){
		
		int ret=0;
		switch (id) {
		case 24:
			ret = R.drawable.controlicon_aircondition_temper_plus;
			break;
		case 25:
			ret = R.drawable.controlicon_aircondition_temper_minus;
			break;
		case 32:
			ret = R.drawable.controlicon_aircondition_mode_warm;
			break;
		case 33:
			ret = R.drawable.controlicon_aircondition_mode_code;
			break;
		case 34:
			ret = R.drawable.controlicon_aircondition_close;
			break;
		case 35:
			ret = R.drawable.controlicon_aircondition_open;
			break;
		case 36:
			ret = R.drawable.controlicon_aircondition_wind_hi;
			break;
		case 37:
			ret = R.drawable.controlicon_aircondition_wind_mid;
			break;
		case 38:
			ret = R.drawable.controlicon_aircondition_wind_low;
			break;
		case 39:
			ret = R.drawable.controlicon_aircondition_wind_auto;
			break;
		default:
			break;
		}
		return ret;
	}
	
	/**
	 * Maps TV key ids 32–45 to icons, with 37 and 40 sharing the menu icon; other ids return 0.
	 */
	private int showTVIcon(int id){
		int ret = 0;
		switch (id) {
		case 32:
			ret = R.drawable.tvbox_chanup;
			break;
		case 33:
			ret = R.drawable.tvbox_chand;
			break;
		case 34:
			ret = R.drawable.tvbox_volp;
			break;
		case 35:
			ret = R.drawable.tvbox_volm;
			break;
		case 36:
			ret = R.drawable.tvbox_mute;
			break;
		case 37:
			ret = R.drawable.tvbox_menu;
			break;
		case 38:
			ret = R.drawable.tvbox_power;
			break;
		case 39:
			ret = R.drawable.tvbox_back;
			break;
		case 40:
			ret = R.drawable.tvbox_menu;
			break;
		case 41:
			ret = R.drawable.tvbox_ok;
			break;
		case 42:
			ret = R.drawable.tvbox_up;
			break;
		case 43:
			ret = R.drawable.tvbox_down;
			break;
		case 44:
			ret = R.drawable.tvbox_left;
			break;
		case 45:
			ret = R.drawable.tvbox_right;
			break;
		}
		return ret;
	}
	
	/**
	 * A scene with createTime 0 always gets the generic image; otherwise image ids 1–4 choose a
	 * preset.
	 */
	protected int getSceneDefaultImg(int image_id,int createTime){
		int ret;
		if(createTime == 0){
			ret =  R.drawable.scence_img;
		}else
		
			switch (image_id) {
					case 1:
						ret = R.drawable.scence_gohome;
						break;
					case 2:
						ret = R.drawable.scence_leave;
						break;
					case 3:
						ret = R.drawable.one_key_portec;
						break;
					case 4:
						ret = R.drawable.one_key_unportec;
						break;
					default:
						ret = R.drawable.scence_img;
						break;
			}

		return ret;
	}
	
	/**
	 * Loads a custom scene image. The file name comes from sqlite by master serial and createTime
	 * and is read under ihome/scence_imgs/. Returns null when createTime is 0, no name is stored
	 * or the file can't be read; BitmapFactory also returns null for undecodable bytes.
	 */
	protected Bitmap ScenceImg(int image_id,int createTime){

		Bitmap bm = null;

		String filePath = "ihome/scence_imgs/" ;
		
		String filename = sqlite.get_scence_img(context, dispatchServer.serialNumber, createTime);
		
		if(filename != null && createTime != 0 ){	
			FileHelper fileHelper = new FileHelper(this);
			filePath = filePath+filename;
			byte []data = fileHelper.readSDFile(filePath);
			
			if(data != null )
				bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			else
				
				bm = null;
		}

		return bm;
		
	}
	
/**
 * An area with createTime 0 always gets the generic area image; otherwise ids 1–6 choose a preset.
 */
protected int getAreaDefaultImg(int image_id,int createTime){
	
	
	
		int ret;
		if(createTime == 0){
			ret = R.drawable.img_area;
		}else
		
			switch (image_id) {
					case 1:
						ret = R.drawable.area_parlor;
						break;
					case 2:
						ret = R.drawable.area_kitchen;
						break;
					case 3:
						ret = R.drawable.area_balcony;
						break;
					case 4:
						ret = R.drawable.area_master_lie;
						break;
					case 5:
						ret = R.drawable.area_livingroom;
						break;
					case 6:
						ret = R.drawable.area_child;
						break;
					default:
						ret = R.drawable.img_area;
						break;
			}
		return ret;
	}
	
	/**
	 * Same lookup as ScenceImg, using get_scence_img for the file name, but the file is read from
	 * ihome/area_imgs/.
	 */
	protected Bitmap AreaImg(int image_id,int createTime){

		Bitmap bm = null;

		String filePath = "ihome/area_imgs/" ;
		
		String filename = sqlite.get_scence_img(context, dispatchServer.serialNumber, createTime);
		
		if(filename != null && createTime != 0 ){	
			FileHelper fileHelper = new FileHelper(this);
			filePath = filePath+filename;
			byte []data = fileHelper.readSDFile(filePath);
			
			if(data != null )
				bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			else
				bm =null;
		}

		return bm;
		
	}
		
}
