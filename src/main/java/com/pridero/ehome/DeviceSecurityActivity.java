/*
 * Configuration screen for one alarm sub-device. It shows the device's name and icon, the alarm
 * message text, SMS and push switches, the bound-contact count, the sound-and-light alarm count
 * and the linked scenes. Each request builds a Packet under a named handle and queues it on
 * rsThread. Each reply arrives on its own MyHandler, which reads the shared rData/errNo and
 * updates fields and views. The learn flow (onClickAgain, learnKey, RemoteCode, TimeOutThread) and
 * the save flow (onClickSave) both use the key list in KeyAttri. The scene list requested in
 * onCreate has to arrive before the scene-linkage reply, because that reply is matched against it.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;

public class DeviceSecurityActivity extends SlaveListActivity{
	private TextView title, msg_recver, text_learn,text_soundlight_total;
	private CheckBox check_push, check_msg_switch;
	private EditText msg_content;
	private Bundle params;
	private long masterSn;
	private String name;
	private View view_push;
	/**
	 * Device identity copied from the launch extras. onClickSave sends these back unchanged,
	 * except alarm_flag, which it rebuilds from the checkboxes.
	 */
	private int alarm_flag,local_id, alarm_type, area_id, ability,ir_id, time_stamp_id, ir_addr,key_id,connect_id,code_type;
	/**
	 * spportPushSwitch comes from gcfg and picks how alarm_flag bits are read and written.
	 * SoundlightSwitch comes from the sound-and-light reply. is_rf_alaram picks dev_type 153
	 * instead of 134 and hides the learn row.
	 */
	private  boolean spportPushSwitch,SoundlightSwitch,is_rf_alaram;
	private  byte[] code;
    private String[] phone_num;
    private int[] SoundlighID;
    private ImageView img_type;
    private RelativeLayout connect_scene;
    /**
     * Countdown started when the device acknowledges a learn or test step. When it expires,
     * myMessageHandler receives message 257.
     */
    private TimeOutThread TimeOutLearn;
	/**
	 * This class only checks and stops this thread; it does not create it.
	 */
	private TimeOutThread  TimeOutPreLearn;
    /**
     * Learned-key list for this device. An action 0 RemoteKey reply replaces it, an action 1 reply
     * appends to it, and RemoteCodeHandler flips entries to valid.
     */
    private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
    /**
     * Every scene from the action 0 CmdScenceConfig reply. Only entries that sceneLinkageHandle
     * matches are copied into linkScences.
     */
    private ArrayList<DsProtocol.Scence> Scences=new ArrayList<DsProtocol.Scence>();
    private ArrayList<DsProtocol.Scence> linkScences=new ArrayList<DsProtocol.Scence>();
    ArrayList<DsProtocol.SceneLink> sceneLinks = new ArrayList<DsProtocol.SceneLink>();
    TextView scene_tv;
    String scene_text;
    
    /**
     * isFinish is set by onClickSave when it adds a new key, so the add reply closes the screen.
     * isFind and isValid record the lookup of key 0x40000001.
     */
    private boolean isFinish=false,isFind = false, isValid = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle_safe);
		
		Intent it = this.getIntent();
		params = it.getExtras();

		if (params != null) {
			// Falls back to dispatchServer.serialNumber when the extra is absent. masterSn is sent
			// only by ConfigRemoteSoundlight and learnKey; the other requests send
			// dispatchServer.serialNumber directly.
			masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id");
			// The factory_id extra is kept as alarm_type, defaulting to 1. It chooses the icon and
			// is sent back as factory_id.
			alarm_type = params.getInt("factory_id", 1);
			area_id = params.getInt("area_id", 0);
			ability = params.getInt("ability", 0);
			ir_id = params.getInt("ir_id", 0);
			time_stamp_id = params.getInt("time_stamp_id", 0);
			ir_addr = params.getInt("ir_addr", 0);
			alarm_flag = params.getInt("alarm_flag", 0);
			is_rf_alaram = params.getBoolean("is_rf_alaram", false);
		}
		
		// Only a non-null Boolean in gcfg overrides the default false.
		if(null !=(Boolean)gcfg.get("spport_push_switch"))
		{
			spportPushSwitch = ((Boolean)gcfg.get("spport_push_switch"));
		}
		// Must come after the extras and the push-switch flag are read, because getViews uses
		// is_rf_alaram, alarm_flag and spportPushSwitch to set up the views.
		getViews();	
		title.setText(name);
		img_type.setImageResource(getRemoteDeviceSecurityImg(alarm_type));
		// The English string has an "X" placeholder that is replaced by the quoted name. Other
		// languages put the quoted name in front, so a device named Door gives "\"Door\"" followed
		// by the message text.
		if("en".equals(language)){
			msg_content.setText(getString(R.string.safe_msg_content).replace("X", "\""+name+"\""));
		}else{
			msg_content.setText("\""+name+"\""+getString(R.string.safe_msg_content));
		}
		// Puts the caret after the default text.
		msg_content.setSelection(msg_content.getText().toString().length());
		// Both counters read zero until the BindPhone and sound-and-light replies fill them in.
		msg_recver.setText(getString(R.string.safepage_contact_total).replace("X", "0"));
		text_soundlight_total.setText(getString(R.string.soundlight_tatol).replace("X", "0"));
		// Action 0 fetches every scene into Scences. sceneLinkageHandle later matches links
		// against this list.
		getScenceInfo(0,0,0,null);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		myTask.execute("getkey");

	}
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Runs on every resume, so the linked-scene text is rebuilt each time the screen comes
    	// back to the foreground.
    	queryConnectScene();
	
    
    }
	@Override
	public void onDestroy()
	{
		// Setting the stop flags ends both countdown loops. Removing pending 257 messages keeps a
		// queued timeout from sending RemoteCode after the screen is gone.
		if (TimeOutPreLearn != null) {
			TimeOutPreLearn.setStop(true);
		}
		if (TimeOutLearn != null) {
			TimeOutLearn.setStop(true);
		}
		myMessageHandler.removeMessages(257);
		super.onDestroy();
	}
	@Override
	public void onClickBk(View v)
	{
		finish();
	}
	
	
	/**
	 * connect_id is the last scene id matched by sceneLinkageHandle, or 0 when none matched.
	 */
	public void onClickConnectScene(View v)
	{
		if(checkLoginType())
		{ 
					Intent intent=new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("local_id",local_id);
					bundle.putInt("connect_id", connect_id);
					intent.setClass(this, ConectSceneActivity.class);			
					intent.putExtras(bundle);
					this.startActivity(intent);
		}
	}
	
	private Handler getScenceHandler = new MyHandler() { //场景查询 
		@Override
		public void handleMessage(Message msg) {
			// getError returns nonzero on failure, and the errNo it leaves behind picks the toast
			// text.
			if (getError(msg) != 0 ) {
				AlertToast.showAlert(DeviceSecurityActivity.this, 
				getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else  {
					int action = rData.getInt("action", 0);
					// Only action 0 replies replace Scences; replies with any other action are
					// ignored.
					if(action==0){
					if(Scences != null)
						Scences.clear();
					// The list reference is replaced by the one from the reply. It is null if the
					// reply carries no "Scences" entry.
					Scences=(ArrayList<DsProtocol.Scence>) rData.getSerializable("Scences");
					}
			}

		}
	};
	/**
	 * The handle is created once under the name "getScenceInfo" and then reused. Only action,
	 * scene_id and item_num go into the request.
	 */
	private void getScenceInfo(int action, int scene_id, int item_num, DsProtocol.Scence scence) {
		if (getHandle("getScenceInfo") == null) {
			pushHandle("getScenceInfo", getHandle());
		}
		// If clone returns null, nothing is sent and nothing is shown.
		Packet pkt = Packet.clone("CmdScenceConfig", getHandle("getScenceInfo"), getScenceHandler);
		if (pkt != null) {			
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("scene_id", scene_id);
			sData.putInt("item_num", item_num);
			// A nonzero build result shows a toast. Otherwise the packet is queued, and its reply
			// goes to getScenceHandler.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceSecurityActivity.this, 
					getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}	
	private Handler sceneLinkageHandle = new MyHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceSecurityActivity.this, 
				getString(R.string.err_param_invalid));
			} else {
				// Reset before matching, so a device with no links ends with empty text and
				// connect_id 0.
				scene_text="";
				connect_id=0;
				sceneLinks =(ArrayList<DsProtocol.SceneLink>) rData.getSerializable("sceneLinks");
				
				linkScences.clear();
				if(sceneLinks !=null){
					
					for (int i = 0; i < sceneLinks .size(); i++) {
		    			DsProtocol.SceneLink scenelink = proto.new_SceneLink();
		    			scenelink = sceneLinks.get(i);
		    	
		    			// Only links whose alarm_id is this device's local_id count, and for each
		    			// one every scene with the same id is collected. Example: links (5→2) and
		    			// (5→7) with local_id 5 and scenes 2 "A" and 7 "B" give the text "【A】【B】"
		    			// and connect_id 7.
		    			if(scenelink.alarm_id ==local_id)
		    			{
		    				for(int k=0;k<Scences.size();k++){
		    					if(scenelink.scene_id==Scences.get(k).scene_id){
		    						connect_id=scenelink.scene_id;
		    						linkScences.add(Scences.get(k));
		    						scene_text+="【"+Scences.get(k).name+"】";
			    				}
			    			}
		    				}
		    			}
				
				}
				// With no match, the null_scene string is shown; otherwise the matched names
				// follow the do_scene prefix.
				if(scene_text.equals("")){
					scene_tv.setText(getString(R.string.null_scene));
				}else{
					scene_tv.setText(getString(R.string.do_scene)+scene_text);
				}			
				}
		}
	};
	
	public void queryConnectScene() {//查询场景联动
		if (getHandle("SceneLinkage") == null) {
			pushHandle("SceneLinkage", getHandle());
		}
		Packet pkt = Packet.clone("CmdSceneLinkage", getHandle("SceneLinkage"),
				sceneLinkageHandle);
		if (pkt != null) {
			Bundle sData = new Bundle();
			// A query with action 0, query_type 1 and an empty body. The reply goes to
			// sceneLinkageHandle.
			sData.putInt("action", 0);
			sData.putInt("count", 0);
			sData.putInt("query_type", 1);
		    sData.putInt("len", 0);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceSecurityActivity.this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Shared (isPublic) users cannot learn. Otherwise KeyAttri is searched for key 0x40000001. If
	 * it is found and already learned, the user confirms before relearning. If it is found but not
	 * learned, the guide opens at once. If it is absent, the key is first added.
	 */
	public void onClickAgain(View v) {
		if(!isPublic){
			for (int i = 0; i < KeyAttri.size(); i++) {
				if (KeyAttri.get(i).key_id == 0x40000001) {
					isFind = true;
					isValid=KeyAttri.get(i).valid;
					break;
				}
			}
			if(isFind){
				if(isValid){
					new AlertDialog.Builder(DeviceSecurityActivity.this)
					.setIcon(
							getResources().getDrawable(
									android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.safe_again_title))
					.setMessage(getString(R.string.safe_code_again))
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									learnKey(0x40000001);
								}
							})
					.setNegativeButton(getString(R.string.no), null).show();
				}else{

					learnKey(0x40000001);

				

				}
			}else{
				// The new key is not yet valid, and its name is the current message text. The add
				// request is queued and the guide is opened without waiting for the reply.
				DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(0x40000001, local_id, false, msg_content.getText().toString());
				RemoteKey(1, Attri);
				learnKey(0x40000001);
			}
		}else{
			AlertToast.showAlert(DeviceSecurityActivity.this,getString(R.string.info_share_cannt_learn));
		}
    }
	
	/**
	 * Opens LearnGuideActivity with the device's serial, name, local_id and factory id, plus type
	 * 134 and the key to learn. Nothing happens unless checkLoginType passes.
	 */
	public void learnKey(int key_id)
	{
		if(checkLoginType()){	

			Intent intent=new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putString("name", name);
			bundle.putInt("local_id",local_id);
			bundle.putInt("type",134);
			bundle.putInt("key_id",key_id);
			bundle.putInt("factory_id",alarm_type);
			intent.setClass(this,LearnGuideActivity.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}
	}
	
	public void onClickPush(View v)
	{
		// Turning push off also turns SMS off. Together with onClickSwitch, SMS on always comes
		// with push on.
		if(!check_push.isChecked()){
			check_msg_switch.setChecked(false);
		}
	}
	//短信开关
	public void onClickSwitch(View v) {
		// Turning SMS on forces push on. SMS also needs at least one bound phone number from the
		// BindPhone reply; with none, the checkbox is turned back off.
		if (check_msg_switch.isChecked()) {
			check_push.setChecked(true);
			if(phone_num == null || phone_num.length==0) {
				AlertToast.showAlert(context, getString(R.string.safe_contact_first));
				check_msg_switch.setChecked(false);
			} else {
				check_msg_switch.setChecked(true);
			}
		}
		
	}
	
	public void onClickEdit(View v) {
		if(isPublic){
			AlertToast.showAlert(DeviceSecurityActivity.this,getString(R.string.info_share_cannt_contacts));
		}else{
			Intent intent=new Intent();
			Bundle bun = new Bundle();
			bun.putInt("local_id",local_id);
			// phone_num may still be null if the BindPhone reply has not arrived.
			bun.putStringArray("phone_num", phone_num);
			bun.putString("class",getClass().getName());
			intent.putExtras(bun);
			intent.setClass(this,DeviceSecurityContactsListActivity.class);
			startActivity(intent);
		}
	}
	//编辑声光报警器
	public void onClickSoundlightEdit(View v) {
		if(checkLoginType()){
			if(isPublic){
				AlertToast.showAlert(DeviceSecurityActivity.this, getString(R.string.share_nonsupport_soundlight));
			}else{
				// Copies only the cached devices with dev_type 135 into the inherited RemoteList.
				// The configuration screen opens only when at least one such device exists.
				ArrayList<DsProtocol.RemoteAttri> RemoteListCache=(ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");
				if(RemoteList==null){
					RemoteList=new ArrayList<DsProtocol.RemoteAttri>();
				}
				RemoteList.clear();
				if(RemoteListCache != null){
					for(int i=0;i<RemoteListCache.size();i++){
						if(RemoteListCache.get(i).dev_type==135){
							RemoteList.add(RemoteListCache.get(i));
						}
					}
				}
				if(RemoteList!=null&&RemoteList.size()>0){
					Intent intent=new Intent();
					Bundle bun = new Bundle();
					bun.putInt("local_id",local_id);
					// SoundlighID and SoundlightSwitch come from the last sound-and-light reply;
					// SoundlighID may be null before it arrives.
					bun.putIntArray("SoundlighID", SoundlighID);
					bun.putBoolean("switch",SoundlightSwitch);
					bun.putLong("masterSn", masterSn);
					intent.putExtras(bun);
					intent.setClass(this,ConfigSoundlightActivity.class);
					startActivity(intent);
				}else{
					AlertToast.showAlert(DeviceSecurityActivity.this, getString(R.string.no_soundlight_connect));
				}
			}
		}
		
	}
	
	public void onClickContacts(View v)
	{
		if(checkLoginType()){
			Intent intent=new Intent();
			intent.setClass(this,DeviceSecurityContactsActivity.class);
			startActivity(intent);
		}
	}
	
	
	public void onClickSave(View v)
	{
		if(checkLoginType()){
			DsProtocol.RemoteAttri ctrldev = proto.newRemoteAttri();
			ctrldev.local_id=local_id;
			if(is_rf_alaram){
				ctrldev.dev_type=153;
			}else{
				ctrldev.dev_type=134;
			}
			ctrldev.area_id=area_id;
			ctrldev.ability=ability;
			ctrldev.ir_id=ir_id;
			ctrldev.factory_id=alarm_type;
			ctrldev.time_stamp_id=time_stamp_id;
			ctrldev.name=name;
			ctrldev.ir_addr=ir_addr;
			// The flag is rebuilt from zero, so bits in the original extra value do not carry
			// over.
			ctrldev.alarm_flag=0;
			// With push support, 0x01 means SMS on, 0x02 SMS off and 0x04 push on. Example: SMS
			// off and push on give 0x02|0x04 = 0x06; SMS on and push on give 0x05.
			if(spportPushSwitch)
			{
				if(check_msg_switch.isChecked())
				{
					ctrldev.alarm_flag |= 0x01;
				}else if(!check_msg_switch.isChecked()){
					ctrldev.alarm_flag |= 0x02;
				}
				if(check_push.isChecked())
				{
					ctrldev.alarm_flag |= 0x04;
				}
			}else{
				// Without push support, the flag is exactly 0x01 or 0x02.
				ctrldev.alarm_flag=check_msg_switch.isChecked()?0x01:0x02;
			}
			// Action 2 updates the device. RemoteConfigHandler only shows errors, so success is
			// reported by the key request that follows.
			RemoteConfig(2, ctrldev);
			
			// This local flag hides the field of the same name. If the key exists, an update
			// (action 2) is sent, and its reply toasts and finishes. If not, an add (action 1) is
			// sent with isFinish set, so that reply finishes the screen.
			boolean isFind=false;
			
			for(int i=0;i<KeyAttri.size();i++){
				if(KeyAttri.get(i).key_id==0x40000001){
					isFind=true;
					break;
				}
			}
			DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(0x40000001, local_id, false, msg_content.getText().toString());
			if(isFind){
				RemoteKey(2,Attri );
			}else{
				isFinish=true;
				RemoteKey(1,Attri );
			}
		}
	}
	


	//获取控件
	private void getViews() {
		View view_learn  =findViewById(R.id.RelativeLayout_pagestylesafe_info_alert);
		// RF alarms hide the learn row.
		if(is_rf_alaram){
			view_learn.setVisibility(View.GONE);
		}else{
			view_learn.setVisibility(View.VISIBLE);
		}
		title = (TextView) findViewById(R.id.text_pagestylesafe_title);
		msg_content = (EditText) findViewById(R.id.editText_pagestylesafe_content);
		img_type = (ImageView) findViewById(R.id.imageView_safe_icon);
		check_msg_switch = (CheckBox) findViewById(R.id.check_safe_slipswitch);
		msg_recver = (TextView) findViewById(R.id.text_pagestylesafe_total);
		text_learn = (TextView) findViewById(R.id.text_safepage_alert);
		text_soundlight_total = (TextView) findViewById(R.id.text_pagestylesafe_soundlight_total);
		scene_tv = (TextView) findViewById(R.id.connect_scene_text);
		connect_scene=(RelativeLayout) this.findViewById(R.id.connect_scene);
		view_push = (View) this.findViewById(R.id.RelativeLayout_pagestylesafe_push_switch);
		View vie_soundlight = (View) this.findViewById(R.id.RelativeLayout_pagestylesafe_soundlight);
		check_push = (CheckBox) findViewById(R.id.check_safe_pushswitch);
		if(spportPushSwitch)
		{
			view_push.setVisibility(View.VISIBLE);	
		}
		msg_content.addTextChangedListener(new TimerTextWatcher()); 
		msg_content.setFilters(new InputFilter[]{new EditSMSTextEnterFilter(getBaseContext(), msg_content.getText().toString())});
		// With push support the bits are tested separately; if neither 0x01 nor 0x02 is set, the
		// SMS checkbox keeps its layout state. Without support only the exact values 0x01 and 0x02
		// change it.
		if(spportPushSwitch){
			if((alarm_flag&0x01)!=0)
			{
				check_msg_switch.setChecked(true);
			}else if((alarm_flag&0x02)!=0){
				check_msg_switch.setChecked(false);
			}
			if((alarm_flag&0x04)!=0)
			{
				check_push.setChecked(true);
			}else{
				check_push.setChecked(false);
			}
		}else{
			if(alarm_flag==0x01){
				check_msg_switch.setChecked(true);
			}else if(alarm_flag==0x02){
				check_msg_switch.setChecked(false);
			}
		}
		
		// The sound-and-light row shows only when spport_qrcode is a true Boolean; a missing value
		// hides it.
		if (gcfg.get("spport_qrcode") == null) {
			vie_soundlight.setVisibility(View.GONE);	
		
		}else{
			if(((Boolean)(gcfg.get("spport_qrcode")))){//声光报警器
				vie_soundlight.setVisibility(View.VISIBLE);	
			}else{
				vie_soundlight.setVisibility(View.GONE);	
		}
		}
		
		String isSupportScence=(String) gcfg.get("isSupportScence");
		// The scene row needs the Boolean isSupportSceneLink to be true and the String
		// isSupportScence to equal "true". The string is compared only after the Boolean check
		// passes.
		if(gcfg.get("isSupportSceneLink")!=null&&((Boolean)gcfg.get("isSupportSceneLink"))&&isSupportScence.equals("true"))//支持场景
		{
			connect_scene.setVisibility(View.VISIBLE);			
		}else{
			connect_scene.setVisibility(View.GONE);	
			
		}
	}
	@Override
	protected void getData() {
		BindPhone(0,null);
		RemoteKey(0,null);
		if (gcfg.get("spport_qrcode")!=null&&(Boolean)gcfg.get("spport_qrcode")) {
			ConfigRemoteSoundlight(0,false,null);
		}
	}
	//  查询遥控等子设备钥匙的已学习配置
		private void RemoteKey(int action,DsProtocol.RemoteKeyAttri Attri) {
			
			// The actions used here are 0 (query), 1 (add) and 2 (update). The serial sent is
			// dispatchServer.serialNumber, not masterSn.
			if (getHandle("RemoteKey") == null) {
				pushHandle("RemoteKey", getHandle());
			}
			Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);
			if (pkt != null) {			
				sData = new Bundle();
				sData.putLong("mastersn", dispatchServer.serialNumber);
				sData.putInt("action", action);
				sData.putInt("local_id", local_id);
				// A query passes a null Attri, so only action and local_id identify it.
				if(Attri != null){
					sData.putInt("key_id", Attri.key_id);
					sData.putBoolean("valid", Attri.valid);
					sData.putString("name", Attri.name);
				}
				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(DeviceSecurityActivity.this, 
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				} else {
					rsThread.add(pkt);
				}
			}
		}
		private Handler RemoteKeyHandler = new MyHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				if (getError(msg) != 0 ) {
					
					// On failure both countdowns are stopped and the receive list is reset before
					// the error toast.
					if (TimeOutPreLearn != null && !TimeOutPreLearn.getStop()) {
						TimeOutPreLearn.setStop(true);
					}
					if (TimeOutLearn != null && !TimeOutLearn.getStop()) {
						TimeOutLearn.setStop(true);
					}
					rsThread.resetRcvList();
					AlertToast.showAlert(DeviceSecurityActivity.this, 
					getErrStr(errNo, getString(R.string.info_getusrerr)));
					if (TimeOutPreLearn != null && !TimeOutPreLearn.getStop()) {
						TimeOutPreLearn.setStop(true);
					} 
					if (TimeOutLearn != null && !TimeOutLearn.getStop()) {
						TimeOutLearn.setStop(true);
					}
				} else  {					
					@SuppressWarnings("unchecked")
					ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
					
					// Action 0 replaces KeyAttri, stores the list in GKeyList under the local_id
					// text and publishes it as gcfg "KeyList". If key 0x40000001 is present, its
					// name becomes the message text, and when it is already learned the label
					// changes and isValid is set.
					if (rData.getInt("action") == 0) {
						KeyAttri = Key;
						GKeyList.put("" + local_id, Key) ;
						gcfg.put("KeyList", GKeyList);	
						for(int i=0;i<Key.size();i++){
							if(Key.get(i).key_id==0x40000001){//有设防码
								msg_content.setText(Key.get(i).name);
								msg_content.setSelection(msg_content.getText().toString().length());
								if(Key.get(i).valid){//已学习
									text_learn.setText(getString(R.string.safepage_alert_already));
									isValid=true;
								}
								break;
							}
						}
					} else if(rData.getInt("action") == 1)
					{
						// After a save that added the key, the add reply closes the screen.
						// Otherwise the returned keys are appended, so onClickAgain finds the key
						// next time.
						if(isFinish){
							finish();
							return;
						}
						for(int i=0;i<Key.size();i++){
							KeyAttri.add(Key.get(i));
						}
					}else if(rData.getInt("action")==2){
						AlertToast.showAlert(DeviceSecurityActivity.this, 
								getString(R.string.safepage_device_save));
						finish();
					}
					// Any successful key reply cancels myTask if it is still running.
					if (!myTask.isCancelled()) {
						myTask.setCancel(true);
					}
				}
			}
		};
		
		/**
		 * Every request carries timeout 3. code_type and code go in only when a code is given;
		 * actions 4 and 6 send none.
		 */
		private void RemoteCode(int action,int key_id,int code_type,byte[] code) {
			
			if (getHandle("RemoteCode") == null) {
				pushHandle("RemoteCode", getHandle());
			}
			Packet pkt = Packet.clone("CmdRemoteCode", getHandle("RemoteCode"), RemoteCodeHandler);
			if (pkt != null) {			
				sData = new Bundle();
				sData.putLong("mastersn", dispatchServer.serialNumber);
				sData.putInt("action", action);
				sData.putInt("local_id", local_id);
				sData.putInt("key_id", key_id);
				sData.putInt("timeout", 3);
				if(code != null){
					sData.putInt("code_type", code_type);
					sData.putByteArray("code", code);
				}
				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(DeviceSecurityActivity.this, 
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				} else {
					rsThread.add(pkt);
				}
			}
		}
		private Handler RemoteCodeHandler = new MyHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				// A failed code step stops both countdowns and resets the receive list.
				if (getError(msg) != 0 ) {
					AlertToast.showAlert(DeviceSecurityActivity.this, 
					getErrStr(errNo, getString(R.string.learn_fail)));
					if (TimeOutPreLearn != null && !TimeOutPreLearn.getStop()) {
						TimeOutPreLearn.setStop(true);
					}
					if (TimeOutLearn != null && !TimeOutLearn.getStop()) {
						TimeOutLearn.setStop(true);
					}
					rsThread.resetRcvList();
				} else  {
					int action = rData.getInt("action");
					// Each reply overwrites the key_id field. The timeout handler uses it when it
					// sends action 6.
					key_id=rData.getInt("key_id");
					// Action 0 acknowledges the start of learning, so a 30-second countdown
					// begins; if it runs out, message 257 follows.
					if (action == 0) {
						if (TimeOutPreLearn != null && !TimeOutPreLearn.getStop()) {
							TimeOutPreLearn.setStop(true);
						}
						TimeOutLearn = new TimeOutThread(30);
						TimeOutLearn.start();
					}else if(action == 5)//上传学习码
					{
						AlertToast.showAlert(DeviceSecurityActivity.this,getString(R.string.learn_key_sucess));
						text_learn.setText(getString(R.string.safepage_alert_already));
						code_type = rData.getInt("code_type");
						code = rData.getByteArray("code");
						boolean valid = false;
						for (int i = 0; i < KeyAttri.size(); i++) {
							if (KeyAttri.get(i).key_id == key_id) {
								if (KeyAttri.get(i).valid) {
									valid = true;
									break;
								}
							}
						}
						if (valid) {
							RemoteCode(3,key_id,code_type, code);
						}else{
							RemoteCode(1,key_id,code_type, code);
						}
					} else if (action == 6) {//命令上传

					} else if (action == 4) {//命令测试
						// Test succeeded, so the countdown stops.
						if (TimeOutLearn != null)
							TimeOutLearn.setStop(true);
						AlertToast.showAlert(DeviceSecurityActivity.this,getString(R.string.safe_test_ok));
					} else if (action == 1 || action == 3) {
						// The code was stored: the countdown stops and the key is marked valid in
						// KeyAttri. Then the user is asked whether to test it, and Yes starts a
						// fresh 30-second countdown and sends action 4 with no code.
						if (TimeOutLearn != null) {
							TimeOutLearn.setStop(true);
						}
						for (int i = 0; i < KeyAttri.size(); i++) {
							if (KeyAttri.get(i).key_id == rData
									.getInt("key_id")) {
								KeyAttri.get(i).valid = true;
								break;
							}
						}

						new AlertDialog.Builder(DeviceSecurityActivity.this)
								.setIcon(
										getResources()
												.getDrawable(
														android.R.drawable.ic_dialog_alert))
								.setTitle(getString(R.string.safe_test_sure))
								.setPositiveButton(getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												if (TimeOutPreLearn != null && !TimeOutPreLearn.getStop()) {
													TimeOutPreLearn.setStop(true);
												}
												TimeOutLearn = new TimeOutThread(30);
												TimeOutLearn.start();
												RemoteCode(4, rData.getInt("key_id"), 0, null);
											}
										})
								.setNegativeButton(getString(R.string.no),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();
					}
					
				}
			}
		};
		/**
		 * Called with action 0 and null numbers to query the contacts bound to this device.
		 */
		private void BindPhone(int action,String[] phoneNum) {
			
			if (getHandle("BindPhone") == null) {
				pushHandle("BindPhone", getHandle());
			}
			Packet pkt = Packet.clone("CmdAlarmBindPhone", getHandle("BindPhone"), BindPhoneHandler);
			if (pkt != null) {			
				sData = new Bundle();
				sData.putLong("mastersn", dispatchServer.serialNumber);
				sData.putInt("action", action);
				sData.putInt("local_id", local_id);
				sData.putStringArray("phoneNum", phoneNum);
				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(DeviceSecurityActivity.this, 
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				} else {
					rsThread.add(pkt);
				}
			}
		}
		private Handler BindPhoneHandler = new MyHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				if (getError(msg) != 0 ) {
					AlertToast.showAlert(DeviceSecurityActivity.this, 
					getErrStr(errNo, getString(R.string.learn_fail)));
				} else  {					
					int action = rData.getInt("action");
					// Every successful reply replaces phone_num, but only action 0 updates the
					// contact counter.
					phone_num = rData.getStringArray("phoneNum");
					if (action == 0) {
						
						msg_recver.setText(getString(R.string.safepage_contact_total).replace("X", phone_num.length + ""));
					}
				}
			}
		};
		
		protected Handler RemoteConfigHandler = new MyHandler() {
			@Override
			public void handleMessage(Message msg) {
				
				// Error code 13 is not shown; success is silent.
				if (getError(msg) != 0 && 13 != errNo) {
					AlertToast.showAlert(DeviceSecurityActivity.this, 
					getErrStr(errNo, getString(R.string.info_getusrerr)));
				}
				
			}
		};
		//修改设备
		@Override
		protected void RemoteConfig(int action, DsProtocol.RemoteAttri ctrldev) {
			
			if (getHandle("RemoteConfig") == null) {
				pushHandle("RemoteConfig", getHandle());
			}
			Packet pkt = Packet.clone("CmdRemoteConfig", getHandle("RemoteConfig"), RemoteConfigHandler);
			if (pkt != null) {			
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
				sData.putSerializable("State", ctrldev.States);
				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(DeviceSecurityActivity.this, 
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				} else {
					rsThread.add(pkt);
				}
			}
		}
		/**
		 * Counts down from time in one-second steps. Each step posts message 256 with the
		 * remaining seconds in arg1; at zero it posts 257 once and exits. stop is volatile, so
		 * setStop from the UI thread ends the loop. Example: TimeOutThread(30) posts arg1 30 down
		 * to 1, then 257 about 30 s later.
		 */
		public class TimeOutThread extends Thread {
			private volatile boolean stop=false;
			private int time;
			
			public void setStop(boolean stop) {
				this.stop = stop;
			}
			
			public boolean getStop() {
				return this.stop;
			}
			
			public void setTime(int time) {
				this.time=time;
			}
			
			public int getTime() {
				return this.time;
			}
			
			/**
			 * With time 0, the thread posts 257 as soon as it starts.
			 */
			public TimeOutThread() {
				this.time=0;
			}
			
			public TimeOutThread(int time) {
				this.time=time;
			}

			@Override
			public void run() {
				while (!stop) {
					if (time>0) {
						try {
							Message msg = new Message();
							msg.what = 256;
							msg.arg1 = time;
							myMessageHandler.sendMessage(msg);
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
						}
						time--;
					} else {
						Message msg = new Message();
						msg.what = 257;
						myMessageHandler.sendMessage(msg);
						break;
					}					
				}
			}
		}

		/**
		 * Only 257 is handled here; 256 ticks are ignored. On timeout it resets the handler state
		 * and receive list, warns the user, and sends RemoteCode action 6 for the last key_id.
		 */
		Handler myMessageHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
					case 257:
						generalHandler.restruct();
						clearHandle();
						rsThread.resetRcvList();
						AlertToast.showAlert(DeviceSecurityActivity.this, 
								getString(R.string.learn_timeout));
						RemoteCode(6,key_id,0, null);
						break;
				}
			}
		};	
		
		
		
	//设置声光报警器
	private void ConfigRemoteSoundlight(int action, boolean onoff,String[] SoundlighID) {
		
		if (getHandle("ConfigRemoteSoundlight") == null) {
			pushHandle("ConfigRemoteSoundlight", getHandle());
		}
		Packet pkt = Packet.clone("CmdConfigRemoteSoundlight", getHandle("ConfigRemoteSoundlight"), ConfigRemoteSoundlightHandler);
		if (pkt != null) {			
			sData = new Bundle();
			sData.putLong("devicesn", masterSn);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			sData.putBoolean("switch", onoff);
			sData.putStringArray("SoundlighID", SoundlighID);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceSecurityActivity.this, 
					getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	private Handler ConfigRemoteSoundlightHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (getError(msg) != 0 ) {
				AlertToast.showAlert(DeviceSecurityActivity.this, 
				getErrStr(errNo, getString(R.string.learn_fail)));
			} else  {					
				int action = rData.getInt("action");
				// The count is shown only while the switch is on; otherwise the closed text
				// replaces it.
				if (action == 0) {
					int count=rData.getInt("count", 0);
					SoundlighID = rData.getIntArray("SoundlighID");
					SoundlightSwitch=rData.getBoolean("switch", false);
					if(SoundlightSwitch){
						text_soundlight_total.setText(getString(R.string.soundlight_tatol).replace("X", count + ""));
					}else{
						text_soundlight_total.setText(getString(R.string.soundlight_closed));
					}
				}
			}
			
		}
	};
		
}
