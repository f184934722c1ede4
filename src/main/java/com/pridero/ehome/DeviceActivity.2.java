package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rebuilds the device grid from devList and RemoteList each time gotSlaveDev runs. Sub-devices get
 * "type" 1 and remotes get "type" 2.
 */
public class DeviceActivity extends SlaveListActivity {
	
	private int share_type = 3;	
	// ui componets
	private GridView GridViewDevice;
		
	private DeciceAdapter DeviceAdapter;
	private List<Map<String, Object>> mDataDevice;
	
	private boolean isFirst = true;
	private boolean isFirst_getkey = true;
	private boolean hasForward = false;
	private boolean hasAlarm = false;
	private boolean hasQRCode = false;
	private boolean spport_remote_add;
	private boolean SupportArea = false;
	private long share_sn;
	private boolean first_watch_video = true;
	private boolean isFirst_getarea = true;
	private int every_lamp_state = 0;
	private int ways = 1;
	private int which;
	private boolean newAddDevice;
	private boolean isFirstRFSearch = true;
	/**
	 * An empty handler subclass used only as the reply handler for CmdRFSearch packets.
	 */
	private Handler RFSearchHandler = new MyActivity.MyHandler() {};
	@Override
	protected void gotSlaveDev() {
		// Cleared first so getAddRmoteType decides it again from the current devList.
		spport_remote_add = false;
		getAddRmoteType();
		
		if(noCameraProbe&&dev_online_time>0){
			getVendorUrlCmd();
		}
		String isSupportArea = (String) gcfg.get("isSupportArea");
		if(isSupportArea != null && isSupportArea.equals("true")) {
			SupportArea = true;
			if(isFirst_getarea) {
				getAreaInfo(0, 0, 0, null);
			}
		}
		
		if(gcfg.get("spport_forward")!=null&&gcfg.getString("spport_forward").equals("true")&&spport_rf)
			hasForward = true;
		
		// Cleared in place so every call rebuilds the whole list instead of appending to the last
		// one.
		if (mDataDevice == null) {
			mDataDevice = new ArrayList<Map<String, Object>>();
		} else {
			mDataDevice.clear();
		}
		boolean share_master = false;
		if (dispatchServer.serialNumber == share_sn) {
			share_master = true;
		}
		
		boolean isRfAlarm = false;
		for (int i=0; i<devList.size(); i++) {
			DsProtocol.SubDevice dev = devList.get(i);
			
			// Sub-types 281 and 282 only set flags and never get a grid entry.
			if (dev.sub_type == 281) { //WIFI探测器(老版本的遥控器) 不在设备列表显示(类似遥控器)
				hasRemote = true;
			} else if (dev.sub_type == 282) { // RF报警
				hasAlarm = true;
			} else {
				// In public mode, a non-master viewer sees the master only as one virtual entry
				// built from share_type and share_sn. The break ends the loop, so devices after it
				// are neither listed nor flagged.
				if (dev.sn == dispatchServer.serialNumber && dev.status == 3 && isPublic && !share_master) {
					
					DsProtocol.SubDevice VirtualDevice = proto.newSubDevice();
					Map<String, Object> map = new HashMap<String, Object>();
	
					VirtualDevice.sub_type = share_type;
					VirtualDevice.virtualdevice = true;
	
					// share_type is always 3 here. Cases 3 and 201 share one label, and so do
					// cases 0 and 9.
					switch (share_type) {
						case 3:
							VirtualDevice.name = getString(R.string.slavelist_sub_type_003);
							break;
						case 201:
							VirtualDevice.name = getString(R.string.slavelist_sub_type_003);
							break;
						case 6:
							VirtualDevice.name = getString(R.string.slavelist_sub_type_006);
							break;
						case 0:
							VirtualDevice.name = getString(R.string.slavelist_sub_type_007);
							break;
						case 8:
							VirtualDevice.name = getString(R.string.slavelist_sub_type_008);
							break;
						case 9:
							VirtualDevice.name = getString(R.string.slavelist_sub_type_007);
							break;
						default:
							VirtualDevice.name = getString(R.string.slavelist_sub_type_unknown);
							break;
					}
	
					VirtualDevice.status = 3;
					VirtualDevice.sn = share_sn;
					
					map.put("img", getDeviceImg(VirtualDevice.sub_type, VirtualDevice.isNew007));
					map.put("title", VirtualDevice.name);
					map.put("status", getStateImg(VirtualDevice.status));
					map.put("type", 1);
					map.put("dev", VirtualDevice);
	
					mDataDevice.add(map);
	
					break;
				} else if (!isPublic || share_master || share_sn == dev.sn) {
					
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("img", getDeviceImg(dev.sub_type, dev.isNew007));
					map.put("title", dev.name);
					map.put("status", getStateImg(dev.status));
					map.put("type", 1);
					map.put("dev", dev);
					if (dev.name!=null&&!dev.name.equals("")) {
						mDataDevice.add(map);
					}
				}
			}
		}
		// This flag must be stored as a Boolean, unlike the string flags read above, or the cast
		// throws.
		if(gcfg.get("spport_alarm_rf")!=null&&(Boolean)gcfg.get("spport_alarm_rf")){
			isRfAlarm = (Boolean) gcfg.get("spport_alarm_rf");
		}
		if(hasAlarm||isRfAlarm) {
			// The security log is fetched once per activity instance, but support_alarm is set on
			// every refresh.
			if(isFirst) {
				getSecurityLogInfo(8, 0, 0, 0, null);
				isFirst = false;
			}
			gcfg.put("support_alarm", "true");
		}
		
		if (RemoteList!=null) {
			for (int i=0; i<RemoteList.size(); i++) {
				// A pending deletion must match both time_stamp_id and local_id. Only the first
				// match is removed.
				if(DelRemote != null && RemoteList.get(i).time_stamp_id == DelRemote.time_stamp_id 
						&& RemoteList.get(i).local_id == DelRemote.local_id) {
					RemoteList.remove(i);
					DelRemote = null;
					break;
				}
			}
		}
		
		// The RF search (bind_action 1, id 0) is sent once, the first time RemoteList exists.
		if (RemoteList!=null&&isFirstRFSearch) {
			sendRFSearch(1, 0);
			isFirstRFSearch=false;
		}
		
		boolean is_getkey=false;
		
		// Remote entries are shown only in private mode or to the share master.
		if (RemoteList!=null&&(!isPublic||share_master)) {
			for (int i=0; i<RemoteList.size(); i++) {
				DsProtocol.RemoteAttri Attri = RemoteList.get(i);
				if(DelRemote != null && Attri.time_stamp_id == DelRemote.time_stamp_id 
						&& Attri.local_id == DelRemote.local_id) {
					DelRemote = null;
				} else {
					int tag_repeater = 0;
					int img_ret=0;
					int rf_is_on=0;
					Map<String, Object> map = new HashMap<String, Object>();
					
					if(Attri.dev_type ==134||Attri.dev_type ==153){
						map.put("img", getRemoteDeviceSecurityImg(Attri.factory_id));
						// supportAlarm is overwritten by each remote in turn, so the last security
						// or generic remote decides it. Types 150 and 152 leave it as it is.
						gcfg.put("supportAlarm", true);
					}else if (Attri.dev_type==152) {
						map.put("img", R.drawable.device_curtain_rf);
						for (int j = 0; j < Attri.States.size(); j++) {
							if(Attri.States.get(j).state_id == 17){
								tag_repeater = Attri.States.get(j).state_value;
							}
							if(tag_repeater==0){
								map.put("isReporter", false);
							}else{
								map.put("isReporter", true);
							}
						}
					}else if (Attri.dev_type==150) {
						// State 12 is a per-way bitmask, 16 is the way count and 17 is the
						// repeater flag. every_lamp_state and ways are fields, so a later type-150
						// remote that lacks states 12 or 16 reuses the previous values.
						for (int j = 0; j < Attri.States.size(); j++) {
							if(Attri.States.get(j).state_id == 12){
								every_lamp_state = Attri.States.get(j).state_value;
							}else if(Attri.States.get(j).state_id == 16){
								ways = Attri.States.get(j).state_value;
							}else if(Attri.States.get(j).state_id == 17){
								tag_repeater = Attri.States.get(j).state_value;
							}
						}
						// Each pass overwrites the result, so only bit ways-1 decides. For
						// example, ways=3 and mask 0b011 gives off. With ways=0 the loop never
						// runs, so img stays 0 and isOn stays 0.
						for(int s =0; s<ways; s++){
							if(((every_lamp_state)&(1<<s))!=0){
								img_ret=R.drawable.device_rf_light_on;
								rf_is_on =1;
							}else{
								img_ret=R.drawable.device_rf_light_off;
								rf_is_on =0;
							}
						}
						if(tag_repeater==0){
							map.put("isReporter", false);
						}else{
							map.put("isReporter", true);
						}
						map.put("isOn", rf_is_on);
						map.put("img", img_ret);
						map.put("lamp_state", Attri.States);
					}else{
						map.put("img", getRemoteDeviceImg(Attri.dev_type,RemoteList.get(i).factory_id));
						gcfg.put("supportAlarm", false);
					}
					map.put("title", Attri.name);
					
					// Bit value 2 of ability marks learning support. The state image is set only
					// when that bit is missing.
					if((Attri.ability & 2) == 0) {
						map.put("status", getStateImg(0));		// 不支持学习
					} else {
						map.put("status", null);		// 支持学习
					}
					
					map.put("type", 2);
					map.put("dev", RemoteList.get(i));
					mDataDevice.add(map);
					
					// Keys are requested for every remote in the first batch. The flag is cleared
					// only after the loop, so none are skipped.
					if(isFirst_getkey){
						getRemoteKey(Attri.local_id);	
						is_getkey=true;
					}
				}
			}
			if(is_getkey){
				isFirst_getkey=false;
			}
			
			if((hasRemote) && gcfg.get("spport_qrcode")!=null&&(Boolean)gcfg.get("spport_qrcode")&&!isPublic){
				hasQRCode = true;
			}
			
			// The "add" entry goes last, with no image and its own click listener instead of a dev
			// object.
			if ((hasRemote) && spport_remote_add&&!isPublic) {
				Map<String, Object> map = new HashMap<String, Object>();	
				
				map.put("img", null);
				map.put("title", getString(R.string.add));
				map.put("type", 2);
				map.put("click", new View.OnClickListener() {
					public void onClick(View v) {
						if(checkLoginType()) {
							showAddDeviceDialog();//显示添加窗口
						}
					}
				});
				mDataDevice.add(map);
			} else if (!hasRemote) {
				if(RemoteList != null){
					RemoteList.clear();
				}
			}
		}
		DeviceAdapter.notifyDataSetChanged();
		GridViewDevice.setScrollingCacheEnabled(true);
		
		for (int i=0; i<devList.size(); i++) {
			final DsProtocol.SubDevice dev = devList.get(i);
			// The master camera (sub_type 3, status 2) opens video automatically once, 500 ms
			// later. first_watch_video stops repeats. dev is final so the Runnable can capture it.
			if(dev.sub_type == 3&&dev.sn==dispatchServer.serialNumber &&dev.status ==2&&noCameraProbe&&first_watch_video){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						
						bundle.putLong("sn", dev.sn);
						bundle.putString("name", dev.name);
						bundle.putInt("moduleid", dev.module_id);
						bundle.putInt("flag", dev.flag);
						bundle.putBoolean("noCameraProbe", true);
						bundle.putBoolean("newAddDevice",newAddDevice);
						intent.setClass(DeviceActivity.this, VideoActivity.class);
						intent.putExtras(bundle);
						DeviceActivity.this.startActivity(intent);
						// Build.VERSION.SDK is a string, and overridePendingTransition needs API
						// level 5.
						if (Integer.valueOf(Build.VERSION.SDK) >= 5)
							overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					}
					
				}, 500);
				first_watch_video = false;
				break;
			}
		}
	}
	//搜索周围是否有无线WIFI开关
	protected void sendRFSearch(int bind_action,int dev_local_id) {
		// The handle is registered once under "RFSearch" and reused for later searches.
		if(getHandle("RFSearch") == null) {
			pushHandle("RFSearch", getHandle());
		}
		Packet pkt = Packet.clone("CmdRFSearch", getHandle("RFSearch"), RFSearchHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putInt("bundle_action", bind_action);
			sData.putInt("dev_local_id", dev_local_id);
			// A non-zero result means the buffer could not be built. The packet is then not
			// queued, and only a toast shows.
			if(pkt.makeSendBuffer(sData)!=0) {
				AlertToast.showAlert(this, getString(R.string.info_getusrerr));
			} else {
				rsThread.add(pkt);
			}
		}	
	}
	//0007V1、	IR+WiFi
	private void getAddRmoteType() {
		boolean master_spport_v1 = false;
		boolean master_sppt_ir = false;
		boolean master_sppt_rf = false;
		boolean slave_sppt_ir = false;
		boolean slave_sppt_rf = false;
		
		for (int i=0; i<devList.size(); i++) {
			DsProtocol.SubDevice dev = devList.get(i);
			
			if(dev.sn == dispatchServer.serialNumber&&dev.supportV1) {
				master_spport_v1 = true;
			}
			if((dev.sn == dispatchServer.serialNumber && dev.supportIR)){
				master_sppt_ir = true;
			} else if(dev.sn != dispatchServer.serialNumber && dev.supportIR){
				slave_sppt_ir = true;
			}
			if(dev.sn == dispatchServer.serialNumber && dev.supportWiFi){
				master_sppt_rf = true;
			} else if(dev.sn != dispatchServer.serialNumber && dev.supportWiFi){
				slave_sppt_rf =true;
			}
		}
		
		// Slave devices with IR or WiFi count toward remote adding only when the master supports
		// V1.
		if(master_spport_v1) {
			spport_remote_add = master_sppt_ir||master_sppt_rf||slave_sppt_ir||slave_sppt_rf;
		}else {
			spport_remote_add = master_sppt_ir||master_sppt_rf;
		}
	}
	
	private void getRemoteKey(int local_id) {
		Packet pkt;
		pkt = Packet.clone("CmdRemoteKeyConfig", 291, RemoteKeyHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", 0);// get
			sData.putInt("local_id", local_id);
			if(pkt.makeSendBuffer(sData)!=0) {
				AlertToast.showAlert(this,getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	private void RemoteQRCode(String data) {
		Packet pkt;
		if(getHandle("RemoteQRCode") == null) {
			pushHandle("RemoteQRCode", getHandle());
		}
		pkt = Packet.clone("CmdRemoteQRCode", getHandle("RemoteQRCode"), RemoteQRCodeHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putString("data", data);
			
			if(pkt.makeSendBuffer(sData)!=0) {
				AlertToast.showAlert(this,getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * 
	 * 添加二维码设备
	 */
	private void showAddDeviceDialogByQRCode() {
		myStop = false;
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		startActivityForResult(intent, 0);
	}
	
	private void showAddDeviceDialog() {
		String item[] = null;

		// Reset to 0 to match the item checked by default, so OK without a tap picks the first
		// option.
		which = 0;
		
		if(hasAlarm) {
			// The fourth option (sound-light, index 3) exists only when IR or forward, RF and QR
			// code are all present.
			if((spport_ir||hasForward)&&spport_rf&&hasQRCode) {
				item = new String[] { 
						getString(R.string.device_class_infr), 
						getString(R.string.device_class_wifi), 
						getString(R.string.device_class_alarm),
						getString(R.string.device_remote_soundlight)
				}; 
			} else {
				if((!(spport_ir||hasForward))&&spport_rf) {
					item = new String[] { 
					getString(R.string.device_class_wifi), 
					getString(R.string.device_class_alarm) 
					}; 
				} else if((spport_ir||hasForward)&&!spport_rf) {
					item = new String[] { 
					getString(R.string.device_class_infr), 
					getString(R.string.device_class_alarm) 
					}; 
				} else if((spport_ir||hasForward)&&spport_rf) {
					item = new String[] { 
					getString(R.string.device_class_infr), 
					getString(R.string.device_class_wifi), 
					getString(R.string.device_class_alarm) 
					}; 
				} else {
					// With an alarm but neither IR nor RF, the dialog is skipped and alarm types
					// open directly.
					ChooseAlarmType();
				}
			}
		} else {
			// With no alarm and neither IR nor RF, nothing is shown.
			if((spport_ir||hasForward)&&spport_rf) {
				item = new String[] { 
				getString(R.string.device_class_infr), 
				getString(R.string.device_class_wifi)
				}; 
			} else if(!(spport_ir||hasForward)&&spport_rf) {
					ChooseWifiType();
			} else if((spport_ir||hasForward)&&!spport_rf) {
					ChooseInfraredType();
			}
		}
		
		if(item != null) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.choose_add_type))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					DeviceActivity.this.which = which;
				}

			})
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The stored selection is used, because the button's own which argument is the
					// button id, not the list index.
					switch (DeviceActivity.this.which) {
						case 0:
							if(spport_ir||hasForward) {
								ChooseInfraredType();
							} else if(!(spport_ir||hasForward)&&spport_rf) {
								ChooseWifiType();
							} else if(!(spport_ir||hasForward)&&spport_rf) {
								ChooseAlarmType();
							}	
							break;
						case 1:
							if((spport_ir||hasForward)&&spport_rf) {
								ChooseWifiType();
							} else if(!(spport_ir||hasForward)&&spport_rf||(spport_ir||hasForward)&&!spport_rf) {
								ChooseAlarmType();
							}
							
							
							break;
						case 2:
							
							ChooseAlarmType();
							
							break;
							
						case 3:
							// Counts existing remotes of type 135 and passes the count as "max".
							int max = 0;
							//135是声光功能
							int type = 135;
							for (int i=0; i<RemoteList.size(); i++) {
								if(RemoteList.get(i).dev_type == type){
									max++;
								}
							}
							Intent intent = new Intent();
							Bundle bundle = new Bundle();

							bundle.putInt("type", type);
							bundle.putInt("main_type", 2); // 对应的主类型
							bundle.putInt("factory_id", type);
							bundle.putInt("max", max);
							if(SupportArea) {
								intent.setClass(DeviceActivity.this, AreaListActivity.class);
							} else {
								intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
							}
							intent.putExtras(bundle);
							DeviceActivity.this.startActivity(intent);
							break;
						default:
							break;
					}
				}

			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		}
	}
	
}
