package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Device page: it loads the slave device list on resume, caches remote keys, areas and shared
 * devices in gcfg, and raises prompts for unread alarm logs and phone bind applications.
 */
public class DeviceActivity extends SlaveListActivity{

	
	private Button btn_bk;
	
	public static final String PATH_IMG_LAST_CAMERA = "ihome/camera_last_img/";
	
	private boolean MultiMode = false;
	private GridView GridViewDevice;	
	private DeciceAdapter DeviceAdapter;
	private List<Map<String, Object>> mDataDevice;
	private String typeStr;
	private boolean hasAlarm = false;
    private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();
    private long share_sn;
    private int share_type = 3;
    private List<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
    private boolean newAddDevice;
    private boolean isFirst = true;
    private boolean isFirst_share = true;
    private boolean isFirst_getkey = true;
    private TextView text_title;
    private boolean hasForward = false;
    private boolean hasQRCode = false;
    private int rf_control_key_id;
    private boolean spport_remote_add;
    private  int[] uuids;
    private HashSet<Integer> LogsSet;
    private HashSet<Integer> ResultSet;
    private HashSet<Integer> readLogsSet;
    
    private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
    private ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
    private boolean SupportArea = false;
    private int avc_factory;
    private int avc_type = 0;
    private boolean first_watch_video = true;
    private boolean isFirst_getarea = true;
    private int which;
    private int every_lamp_state = 0;
    List<Map<String, Object>> mDataRFLamp;
    RFLampAdapter rfLampAdapter;
    private int ways = 1;
    private boolean isFirstRFSearch = true;
    private RadioButton radioButton_lighttype_choose1;
    private RadioButton radioButton_lighttype_choose2;
    protected HashMap<Integer, String> verValues;
    private boolean phone_apply_tip = false;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle_main);
		//获取启动类参数
	    Intent intent = getIntent();
	    Bundle params = intent.getExtras();
	   	if( params != null ){
	    	// The serial defaults to dispatchServer.serialNumber, and share_type defaults to 3,
	    	// the same as its field value, when the extras omit them.
	    	share_sn = params.getLong("share_sn", dispatchServer.serialNumber);
	        share_type = params.getInt("share_type", 3);
	    	noCameraProbe = params.getBoolean("noCameraProbe", false);
	    	newAddDevice = params.getBoolean("newAddDevice", false);
	    	phone=params.getString("phone");
	    }
	    getViews();
    	// The scan thread is cleared and stopped whenever this page is created.
    	ScanThread.clear();
		ScanThread.stopThread();
	}
	
	public void onStart(){
		super.onStart();
        // DeviceAdapter is built in getViews() from onCreate(), so it is set before onStart()
        // runs.
        DeviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume(){
		super.onResume();
		getSlaveDevList();//更新本地列表
		if (gcfg.get("vervalues") != null) {
            verValues = (HashMap<Integer, String>) gcfg.get("vervalues");
        }
		if (gcfg.get("phone_apply_tip") != null) {
			phone_apply_tip = (Boolean)(gcfg.get("phone_apply_tip"));
		}
		// The bind-application list is only requested when the tip flag is still set, entry 8
		// equals "2" and entry 9 is "1" or "2".
		if(verValues.get(8) != null){
        	if ((verValues.get(9) != null)) {
        		if (phone_apply_tip) {
	        		String login_type = verValues.get(8);
	        		String net_type = verValues.get(9);
		            if (login_type.equals("2") && (net_type.equals("1") || net_type.equals("2"))) {
		            	getPhoneBindApply();
		            }
        		}
            }
        }
		isFirst_share = false;
		isFirst_getkey = true;
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	private Handler RemoteKeyHandler = new MyHandler(){
        @Override
		public void handleMessage(Message msg){
        	if (getError(msg) == 0) {
				@SuppressWarnings("unchecked")
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
        		// The list is cached under the local_id of its first key, so an empty list is
        		// never stored, and nothing is cached when noCameraProbe is set.
        		if(rData.getInt("action") == 0 && Key != null) {
        			 if( !noCameraProbe ){
                    	if( GKeyList != null && Key.size() > 0 ){
                    		GKeyList.put("" + Key.get(0).local_id, Key);
                    		gcfg.put("KeyList", GKeyList);
                    	}
                    }
				}
			}
        }
	};
	
	private Handler RemoteQRCodeHandler = new MyHandler(){
        @Override
		public void handleMessage(Message msg){
        	if (getError(msg) != 0) {
				AlertToast.showAlert(context, getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
                RemoteConfig(0, proto.newRemoteAttri());
				AlertToast.showAlert(context,getString(R.string.adddevice_add_sucess));
			}
        }
	};
	private Handler getAreaHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				isFirst_getarea = false;
				int ac_action = rData.getInt("action");
				if(ac_action == 0)
				{
					// The old list is emptied before it is replaced. It is the same object put in
					// gcfg last time, so holders of that reference see it empty.
					if( Areas != null )
						Areas.clear();
					Areas = (ArrayList<DsProtocol.Areas>) rData.getSerializable("Areas");
					if(gcfg.get("Areas") != null){
						gcfg.remove("Areas");
					}
					gcfg.put("Areas", Areas);
				}				
			}
		}
		
	};
	
	private Handler RFSearchHandler = new MyHandler(){
	};

    private Handler ShareCountHandler = new MyHandler(){
        @Override
        public void handleMessage(Message msg) {
           if(getError(msg) != 0)
            {
               if(!myTask.isCancelled()) myTask.setCancel(true);
               AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
               // For message 142 with error 42, the request keyed by arg1 is removed from
               // rsThread.
               if(msg.what == 142 && errNo == 42 ){
                   rsThread.remove(msg.arg1);
               }
               return;
            }
        }
    };
	
	private Handler getLogListHandler = new MyHandler(){
		
	    public void handleMessage(Message msg) {
	    	if(getError(msg) != 0){
	    		if(!myTask.isCancelled()) myTask.setCancel(true);
	    		AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
	    		if(msg.what == 142
	    				&& errNo == 42 ){
	    			rsThread.remove(msg.arg1);
	    		}
                isFirst = true;
	    	}else{
	    		int action = rData.getInt("action");
	    		// Unread logs are the positive uuids not in gcfg's "read_logs_set". New logs are
	    		// unread uuids above the stored max_uuid. For example, uuids {0,5,7,9} with read
	    		// {5} and max_uuid 6 give unread {7,9} and new {7,9}, and max_uuid becomes 9.
	    		if(action == 8)
	    		{	
	    			int max_uuid = ihomePref.getInt("max_uuid", 0);
	    			uuids = rData.getIntArray("uuids");
	    			LogsSet = new HashSet<Integer>();			
	    			HashSet<Integer> LogsNewSet = new HashSet<Integer>();
	    			for(int i = 0; i < uuids.length; i++){
	    				if(uuids[i] > 0)
	    				{
	    					LogsSet.add(uuids[i]);
	    				}
	    				
	    			}
	    			
	    			ResultSet = new HashSet<Integer>();
	    			readLogsSet = (HashSet<Integer>) gcfg.get("read_logs_set");
	    			ResultSet.clear();
	    			ResultSet.addAll(LogsSet);
	    			if(readLogsSet != null){
	    				ResultSet.removeAll(readLogsSet);
	    			}
	    			ArrayList newno_readLogs_array= new ArrayList( ResultSet);
	    			for(int i=0;i<newno_readLogs_array.size();i++){
	    				if((Integer)newno_readLogs_array.get(i)>max_uuid){
	    					LogsNewSet.add((Integer)newno_readLogs_array.get(i));
	    				}
	    			}
	    			for(int i=0;i<newno_readLogs_array.size();i++){
	    				if((Integer)newno_readLogs_array.get(i)>max_uuid){
	    					max_uuid = (Integer)newno_readLogs_array.get(i);
	    				}
	    			}
	    			// The highest unread uuid is persisted, so later polls count only logs above
	    			// it as new.
	    			ihomePref.edit().putInt("max_uuid", max_uuid).commit();
	    			
	    			// The unread count goes to the "SecurityLog" handler in arg1, keeping the
	    			// original what, and is also kept in gcfg.
	    			Message LogMsg = new Message();
	    			LogMsg.what = msg.what;
	    			LogMsg.arg1 = ResultSet.size();
	    			gcfg.put("SecurityLogRemind", ResultSet.size());
	    			if( (Handler) gcfg.get("SecurityLog") != null ){
	    				((Handler) gcfg.get("SecurityLog")).sendMessage(LogMsg);
	    			}
	    			// One new log fetches its details, which end in the action 0/6/7 branch.
	    			// Several new logs only show a count dialog.
	    			if(LogsNewSet.size() == 1){
	    				getSecurityLogInfo(0,0,0,0,null);
	    			}else if(LogsNewSet.size() > 1){
	    			    showPushDialogCount(new ArrayList(LogsNewSet).size());
	    			}
	    		}
	    		if(action == 0 ||  action == 6  || action == 7 )
	    		{   
	    			Logs = (ArrayList<DsProtocol.AlarmLog>) rData.getSerializable("Logs");
					DsProtocol.AlarmLog newlog = proto.newAlarmLog();
					ArrayList result_array = new ArrayList(ResultSet);
                    // If any returned log uuid is still unread, newlog becomes the first log in
                    // the list. Otherwise the blank log from proto is shown.
                    for(int i=0;i<Logs.size();i++){
                        for(int j=0;j<result_array.size();j++){
                            if(Logs.get(i).uuid==(Integer)result_array.get(j)){
                                newlog=Logs.get(0);
                            }
                        }
                    }
	    			showPushDialog(newlog);
	    		}
	    		isFirst = false;
	    	}
		}
	};	
	
	private Handler getSharedDeviceHandler = new MyHandler(){
        @Override
		public void handleMessage(Message msg){
        	if (getError(msg) != 0) {
        		// Error 42 on message 142 only removes the pending request. Any other error shows
        		// a toast.
        		if(msg.what == 142 && errNo == 42){
        			rsThread.remove(msg.arg1);
        		}else{
        			AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
        		}
			} else {
				int action = rData.getInt("action");
				if(action == 0)
				{
					SharedDevice = (ArrayList<DsProtocol.PublicDevice>) rData.getSerializable("SharedDevice");
					gcfg.put("SharedDevice", SharedDevice); 
					if(SharedDevice != null && DeviceAdapter != null){
						DeviceAdapter.notifyDataSetChanged();
					}
				}				
			}
        }
	};
	
	private Handler getRebootHandler = new MyHandler() {
		public void handleMessage(Message msg){
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_chgpwderr)));
			} else {
				AlertToast.showAlert(context, getString(R.string.info_reboot_device));
			}
		}
	};
	
	public void getViews(){
		GridViewDevice = (GridView) findViewById(R.id.GridView_pagestyle_list);
		mDataDevice = new ArrayList<Map<String,Object>>();
		DeviceAdapter = new DeciceAdapter(this);
		GridViewDevice.setAdapter(DeviceAdapter);
		text_title = (TextView) findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_device));
		btn_bk = (Button) findViewById(R.id.button_pagestyle_back);
		// The back button is shown only when noCameraProbe was passed in.
		if(noCameraProbe){
			btn_bk.setVisibility(View.VISIBLE);
		}

	}
	
	private void  getPhoneBindApply(){
        // One handle is registered under "phoneApplyList" and reused for every later request.
        if(getHandle("phoneApplyList") == null){
        	pushHandle("phoneApplyList", getHandle());
        }
        Packet pkt = Packet.clone("CmdBindApplyList", getHandle("phoneApplyList"), phoneApplyListHandle);
        if(pkt != null){
            sData = new Bundle();
            // A nonzero result from makeSendBuffer means the packet is not queued, and an error
            // toast is shown instead.
            if(pkt.makeSendBuffer(sData) != 0){
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            }else{
                rsThread.add(pkt);
            }
        }
        
    } 
	
	private Handler phoneApplyListHandle = new MyHandler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this, getString(R.string.get_list_err));
			} else {
				ArrayList<DsProtocol.BindPhoneInfor> bindApplyList = (ArrayList<DsProtocol.BindPhoneInfor>) rData.getSerializable("bindDataList");
				// A null or empty list shows nothing.
				if (bindApplyList == null || bindApplyList.size() == 0) {
					return;
				}
				shownBindPhone(bindApplyList.size());
			}
		}
	};
	
	public void shownBindPhone(int num) {
		// The dialog cannot be cancelled, so one of its two buttons must be pressed. Both clear
		// "phone_apply_tip", which stops onResume from asking again.
		new AlertDialog.Builder(context).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)).
			setTitle("收到绑定申请").setMessage("共有" + num + "条绑定申请").
			setCancelable(false)
			.setNegativeButton(getString(R.string.fobiden_login), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.dismiss();
				gcfg.put("phone_apply_tip", false);
				Intent intent = new Intent();  
				Bundle bundle = new Bundle();
				// which = 1 is passed to BindTabHost as its "which" extra.
				bundle.putInt("which", 1);
				intent.putExtras(bundle); 
				intent.setClass(DeviceActivity.this, BindTabHost.class);  
				startActivity(intent);
				}
			}).setPositiveButton(R.string.ok_latelyrecord,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
				gcfg.put("phone_apply_tip", false);
			}
			}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// For request 0, the "RESULT" string extra is handed to RemoteQRCode. Any other
				// result code is ignored.
				String result = intent.getStringExtra("RESULT");
				RemoteQRCode(result);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}
}
