/*
 * Drives an infrared air-conditioner remote with three keys, cool (id 33), warm (id 32) and close
 * (id 34), for one remote numbered local_id. Device identifiers arrive as intent extras in
 * onCreate, and the key-attribute list is requested with RemoteKey action 0; its reply fills
 * KeyAttri. Each tap or long press goes through onControlClick, which checks KeyAttri and either
 * sends a control packet with RemoteCtrl or hands off to LearnGuideActivity through LearnKey. The
 * isLearnPage flag is shared state: long presses set it before calling onControlClick, and
 * LearnKey clears it.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.RemoteKeyAttri;
import com.pridero.ehome.proto.DsProtocol.RemoteState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceInfraredAir2Activity extends MyActivity{
	
	/**
	 * masterSn addresses control packets, and both values are forwarded to the learning screen;
	 * each stays 0 when extras are absent.
	 */
	private long masterSn,bind_sn;
	private String name;				//设备名称
	private Bundle params;
	
	private ImageButton btn_cool,btn_warm,btn_close;
	private int local_id;				//小循环号
	private int repeat = 0;				//重复发送次数
	private int ir_id, time_stamp_id;	//产品ID及时间戳
	/**
	 * Forwarded unchanged to LearnGuideActivity.
	 */
	private int type;					//备份学习时，用于判断备份的是哪个设备
	private int cur_temper;				//温度	
	private int cur_wind;				//风速
	private int cur_power;				//开关
	private int cur_mode;				//模式	
	
	private ImageView img_tem_1, img_tem_10;	//分别为温度个位和十位的显示
	private TextView wind,mode;	
	private View temper_show;			//温度条
	private List<Map<String, Object>> mDataDevice;
	
	private Map<Integer, Integer> States;	//空调状态
	
	/**
	 * Set only by the long-press menus and reset in LearnKey, so a normal tap after learning
	 * controls the device again.
	 */
	private boolean isLearnPage = false;	//是否是学习页面
	
	/**
	 * Replaced wholesale by each action-0 reply; before the first reply it is empty, so every key
	 * counts as not found.
	 */
	private ArrayList<RemoteKeyAttri> KeyAttri = new ArrayList<RemoteKeyAttri>();
	private ArrayList<RemoteState> RemoteState = new ArrayList<RemoteState>();	
	private ArrayList<RemoteState> remoteState;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.page_air_key);		
		Intent intent = getIntent();
		params = intent.getExtras();
		if (null != params) {			
			masterSn = params.getLong("masterSn", 0);
			name = params.getString("name");
			local_id = params.getInt("local_id", 0);
			ir_id = params.getInt("ir_id", 0);
			States = (Map<Integer, Integer>) params.getSerializable("state");
			time_stamp_id = params.getInt("time_stamp_id", 0);
			type = params.getInt("type",0);
			bind_sn = params.getLong("bind_sn", 0);
		}

		getViews();		
	}

	public void getViews() {
		btn_cool  		= (ImageButton) findViewById(R.id.imageButton2);
		btn_warm  		= (ImageButton) findViewById(R.id.imageButton1);
		btn_close  		= (ImageButton) findViewById(R.id.imageButton3);

		
		// Long press offers a single "learn" item, which becomes which == 0 when chosen.
		btn_cool.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredAir2Activity.this)
						.setIcon(null)
						.setTitle(getString(R.string.device_btn_longtitle))
						.setItems(new String[]{getString(R.string.device_btn_longac)}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stops before isLearnPage is set when the login check fails.
								if (!checkLoginType()) {
									return;
								}
								if (which == 0) {
									if(isPublic){
										AlertToast.showAlert(DeviceInfraredAir2Activity.this, getString(R.string.info_share_cannt_learn));
									}else{
										//空调遥控器
									    isLearnPage = true;
										onControlClick(33,getString(R.string.device_keyname_air_cool));
									}
								}
								
							}
						}).show();
				// Returning true consumes the long press, so the button's click does not also fire.
				return true;
			}
		});
		btn_warm.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredAir2Activity.this)
						.setIcon(null)
						.setTitle(getString(R.string.device_btn_longtitle))
						.setItems(new String[]{getString(R.string.device_btn_longac)}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!checkLoginType()) {
									return;
								}
								if (which == 0) {
									if(isPublic){
										AlertToast.showAlert(DeviceInfraredAir2Activity.this, getString(R.string.info_share_cannt_learn));
									}else{
										//空调遥控器
									    isLearnPage = true;
										onControlClick(32,getString(R.string.device_keyname_air_warm));
									}
								}
								
							}
						}).show();
				return true;
			}
		});
		btn_close.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredAir2Activity.this)
						.setIcon(null)
						.setTitle(getString(R.string.device_btn_longtitle))
						.setItems(new String[]{getString(R.string.device_btn_longac)}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!checkLoginType()) {
									return;
								}
								if (which == 0) {
									if (isPublic) {
										AlertToast.showAlert(DeviceInfraredAir2Activity.this, getString(R.string.info_share_cannt_learn));
									}else{
										//空调遥控器
										isLearnPage = true;
										onControlClick(34,getString(R.string.device_keyname_air_close));
									}
								}
								
							}
						}).show();
				return true;
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning from the learning screen triggers another key-list
		// request.
		myTask.execute("getkey");
	}	
	
	@Override
	protected void getData() {
		// Action 0 with no attribute asks the device for the whole key list of this remote.
		RemoteKey(0,null);
	}
	
	//返回主页面
	@Override
	public void onClickBk(View v) {
		this.finish();
	}

	
	//不同按键点击时，发送的命令不同
	private void onControlClick(int key_id, String name){

		// Defaults mean a key absent from KeyAttri is treated as unlearned and invalid.
		boolean isFind = false;
		boolean isValid = false;
		String name1="";
		//查找当前按键是否在列表中
		for (int i = 0; i < KeyAttri.size(); i++) {
			if(KeyAttri.get(i).key_id == key_id){
				isFind = true;
				isValid = KeyAttri.get(i).valid;
				name1 = KeyAttri.get(i).name;
				break;
			}
		}
		
		if(isFind){//该按键已在列表中
			// A normal tap on a key that is both found and valid, e.g. 33 with valid true, sends
			// RemoteCtrl(33, RemoteState) straight away.
			if(!isLearnPage && isValid){//在控制页面,控制红外设备		
				RemoteCtrl(key_id,RemoteState);
			}else if(isLearnPage){
				// A found key on the learn path is relearned without registering it again.
				LearnKey(key_id, name);
			}else{	
				// A found key marked invalid on a normal tap asks first; the "X" in the message
				// text is replaced by the key name.
				new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (!checkLoginType()) {
							return;
						}
						if (isPublic) {
							AlertToast.showAlert(DeviceInfraredAir2Activity.this, getString(R.string.info_share_cannt_learn));
						}else{
							//发送学习命令
							LearnKey(key_id, name);
						}
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				})
				.show();					
			}
		}else{//该按键未在列表中
			// An unknown key is first registered with valid false (action 1) and then learned;
			// e.g. a long press on close gives RemoteKey(1, {34, local_id, false, name}) then
			// LearnKey(34, name).
			if(isLearnPage){
				//查询按键属性，但未返回信息
				RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id,local_id,false,name);
				RemoteKey(1,Attri);
				LearnKey(key_id, name);
			}else{
				new AlertDialog.Builder(this) 
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (!checkLoginType()) {
							return;
						}
						if (isPublic) {
							AlertToast.showAlert(DeviceInfraredAir2Activity.this, getString(R.string.info_share_cannt_learn));
						}else{
							//发送学习命令
							RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id,local_id,false,name);
							RemoteKey(1,Attri);
							LearnKey(key_id, name);
						}
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				})
				.show();	
				}			
		}
	}
	
	
	
	////发送控制命令
	protected void RemoteCtrl(int key_id,ArrayList<RemoteState> RemoteState) {   	
		// The handle is registered under this name once and reused, so every control packet
		// carries the same handle value.
		if(getHandle("RemoteCtrl") == null){
			pushHandle("RemoteCtrl",getHandle());
		}		
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl").intValue(), RemoteCtrlHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn",masterSn);	
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			// Repeat count is always sent as 0 here, whatever the repeat field holds.
			sData.putInt("repeat", 0);	
			sData.putSerializable("RemoteState", RemoteState);
			// A non-zero result means the buffer could not be built; the packet is then not queued
			// and only a toast is shown.
			if(pkt.makeSendBuffer(sData) != 0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}           
		}
	}
	
	 /**
	  * Only reports errors; a successful control reply changes no state.
	  */
	 protected Handler RemoteCtrlHandler = new MyHandler(){
			@Override
			public void handleMessage(Message msg) {
			if(getError(msg) != 0){
				AlertToast.showAlert(DeviceInfraredAir2Activity.this, getErrStr(errNo,getString(R.string.info_getusrerr)));
				return;
			}
		}
	 };
	
	
	////获取或设置按键属性
	private void RemoteKey(int action,RemoteKeyAttri Attri) {	
		// Same lazy one-time handle registration as RemoteCtrl, under its own name.
		if(getHandle("RemoteKey") == null){
			pushHandle("RemoteKey",getHandle());
		}		
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey").intValue(), RemoteKeyHandler);
		if (pkt != null) {
			sData = new Bundle();
			// Uses the dispatch server's serial number, not the masterSn from the extras.
			sData.putLong("mastersn",dispatchServer.serialNumber);	
			sData.putInt("action",action);
			sData.putInt("local_id", local_id);
			
			// Without an attribute (the fetch case) no key fields are sent, only action and
			// local_id.
			if(Attri != null){
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}			
			if(pkt.makeSendBuffer(sData) != 0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}           
		}
	}
	
	 private Handler RemoteKeyHandler = new MyHandler() {
			@Override
			public void handleMessage(Message msg) {
			if(getError(msg) != 0){
				AlertToast.showAlert(DeviceInfraredAir2Activity.this, getErrStr(errNo,getString(R.string.info_getusrerr)));
				return;
			}else{
				ArrayList<RemoteKeyAttri> Key = (ArrayList<RemoteKeyAttri>) rData.getSerializable("KeyAttri");			
				// Only a fetch reply replaces KeyAttri; a set reply (action 1) leaves the list
				// unchanged, so a freshly registered key is seen only after the next fetch.
				if(rData.getInt("action") == 0){//获取
					KeyAttri = Key;					
					// Caches the list in GKeyList under local_id as a string, e.g. "5", and stores
					// the map in gcfg under "KeyList".
					GKeyList.put(local_id + "", Key);
					gcfg.put("KeyList", GKeyList);
				}					
				// Cancels the running task once a successful reply arrives; on error the early
				// return leaves it running.
				if(!myTask.isCancelled())
					myTask.setCancel(true);
			}
		}
	 };
	
	 
	//制冷
	public void onCLickCode(View v){		
		onControlClick(33,getString(R.string.device_keyname_air_cool));
	}
	//制热
	public void onCLickWarm(View v){		
		onControlClick(32,getString(R.string.device_keyname_air_warm));
	}
	//关闭
	public void onCLickClose(View v){	
		onControlClick(34,getString(R.string.device_keyname_air_close));
	}
	
	

	
    //发起学习命令
    public void LearnKey(int key_id,String name){
    	
    	// Packs everything the learning screen needs; factory_id is always 3 from this screen.
    	Intent intent = new Intent(); 
 		Bundle bundle = new Bundle();	
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", type);
		bundle.putInt("key_id",key_id);
		bundle.putLong("bind_sn", bind_sn);
		bundle.putInt("factory_id", 3);
 		intent.setClass(DeviceInfraredAir2Activity.this,  LearnGuideActivity.class);
 		intent.putExtras(bundle);
 		startActivity(intent); 
 		// Cleared right after launching so that the next tap on this screen takes the control path
 		// again.
 		isLearnPage = false;
	}	
    
}
