/*
 * Shows this host's devices and remotes as a grid, and reacts to taps and long presses on the
 * grid. onResume asks for the slave list, and gotSlaveDev turns devList and RemoteList into map
 * rows in mDataDevice, which DeciceAdapter draws. Requests mostly follow one pattern: register or
 * reuse a named handle, clone a Packet with a reply Handler, fill sData, and queue the packet on
 * rsThread only when makeSendBuffer returns 0. Reply Handlers write their results into fields and
 * into gcfg (areas, shared devices, remote keys, unread alarm counts) and then redraw the grid.
 * Add-device dialogs pass their choice along through the shared which field and end by starting a
 * configuration screen with type, max and main_type extras.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.utils.MyUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map;

/**
 * Device page: it loads the slave device list on resume, caches remote keys, areas and shared
 * devices in gcfg, and raises prompts for unread alarm logs and phone bind applications.
 *
 * Rebuilds the device grid from devList and RemoteList each time gotSlaveDev runs. Sub-devices get
 * "type" 1 and remotes get "type" 2.
 *
 * Device list screen. Long-pressing a row's bar opens a menu built from the row's device fields
 * and the share list. Each entry opens another screen or calls StartReboot, RemoteConfig or
 * sendRFSearch.
 */
public class DeviceActivity extends SlaveListActivity{

	
	/**
	 * Back button of the page layout. getViews makes it visible only when noCameraProbe is true;
	 * otherwise it keeps the visibility the layout gives it.
	 */
	private Button btn_bk;
	
	/**
	 * Folder under the SD path where the last camera snapshots are kept. SetCameraImg builds its
	 * file path from the same prefix.
	 */
	public static final String PATH_IMG_LAST_CAMERA = "ihome/camera_last_img/";
	
	/**
	 * Single or multi mode chosen in the ChooseMode dialog. ChooseMode resets it to false, the two
	 * radio click handlers set it, and the OK button sends it as the MultiMode extra.
	 */
	private boolean MultiMode = false;
	// ui componets
	private GridView GridViewDevice;	
	/**
	 * Adapter over mDataDevice. Every change to that list here is followed by notifyDataSetChanged
	 * on this adapter so that the grid redraws.
	 */
	private DeciceAdapter DeviceAdapter;
	/**
	 * Grid rows, rebuilt in gotSlaveDev. Each map holds img (a drawable id, or null for the Add
	 * tile), title, status (a drawable id or null), type, and dev. Some rows also hold click,
	 * isOn, isReporter or lamp_state. The adapter and the listeners read these keys by name, so
	 * new rows must carry the keys that their branch expects.
	 */
	private List<Map<String, Object>> mDataDevice;
	/**
	 * Type label inserted between the two parts of the ChooseMode title. It is set from type 133
	 * or 132.
	 */
	private String typeStr;
	/**
	 * Set to true once a device with sub_type 282 appears in gotSlaveDev, and only ever set to
	 * true. It triggers the alarm id query and decides which add menus offer the alarm entry.
	 */
	private boolean hasAlarm = false;
    /**
     * Logs from the last getLogListHandler reply with action 0, 6 or 7.
     */
    private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();
    /**
     * Serial of the device this screen was opened to show. It defaults to
     * dispatchServer.serialNumber when the extras lack it, and stays 0 when no extras arrive at
     * all. gotSlaveDev compares it with the host serial to decide share_master.
     */
    private long share_sn;
    /**
     * sub_type given to the virtual row in public mode, also sent with the share count request. It
     * is 3 unless the share_type extra says otherwise.
     */
    private int share_type = 3;
    /**
     * This host's shared devices, from getSharedDeviceHandler. The adapter shows a share badge for
     * matching rows, and the long-press menus choose between the share and modify-share entries
     * from it. A reply can set it to null, so readers check for null first.
     */
    private List<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
    /**
     * Passed on to VideoActivity when gotSlaveDev opens the camera by itself.
     */
    private boolean newAddDevice;
    /**
     * Lets gotSlaveDev send the action-8 alarm id query once. gotSlaveDev clears it after sending.
     * The log handler sets it to true again after an error, so the next rebuild retries, and to
     * false after a success.
     */
    private boolean isFirst = true;
    /**
     * Makes onResume send the share query only on the first resume of this screen instance.
     */
    private boolean isFirst_share = true;
    /**
     * While true, gotSlaveDev asks for the key set of every remote it lists. onResume sets it back
     * to true, so the keys are fetched again after each resume.
     */
    private boolean isFirst_getkey = true;
    /**
     * Page title view, set to the device page name in getViews.
     */
    private TextView text_title;
    /**
     * Set to true in gotSlaveDev when gcfg holds spport_forward "true" and spport_rf holds, and
     * only ever set to true. The add menus treat it like infrared support, and it routes dev_type
     * 254 remotes by factory_id.
     */
    private boolean hasForward = false;
    /**
     * Shows the scan tile when true. It is only ever set to true, in gotSlaveDev.
     */
    private boolean hasQRCode = false;
    private int rf_control_key_id;
    /**
     * Recomputed by getAddRmoteType at the start of each gotSlaveDev. When true, and a 281 device
     * exists outside public mode, the grid gets the Add tile.
     */
    private boolean spport_remote_add;
    /**
     * Raw alarm log ids from the last action-8 reply.
     */
    private  int[] uuids;
    /**
     * The positive ids from uuids.
     */
    private HashSet<Integer> LogsSet;
    /**
     * Unread ids: LogsSet minus the ids in gcfg read_logs_set. Its size is the unread count. The
     * action 0/6/7 branch also reads it.
     */
    private HashSet<Integer> ResultSet;
    /**
     * Read ids from gcfg read_logs_set. It is null when nothing has been marked read.
     */
    private HashSet<Integer> readLogsSet;
    
    /**
     * Area list from the last successful area reply, also stored in gcfg under Areas.
     */
    private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
    private ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
    /**
     * True when gcfg isSupportArea is "true". The add flows then open AreaListActivity instead of
     * AddDeviceActivity, and the remote menu gains an area entry.
     */
    private boolean SupportArea = false;
    /**
     * Factory id sent with the 485 add flows. ChooseWifiType and ChooseFactory reset it to 0, and
     * ChooseFactory's OK sets it to 10000 or 0.
     */
    private int avc_factory;
    /**
     * WiFi type chosen in ChooseWifiType: 129, 133 or 132. ChooseFactory reads it to pick the next
     * dialog.
     */
    private int avc_type = 0;
    /**
     * Makes the automatic opening of the host camera video happen only once per instance.
     */
    private boolean first_watch_video = true;
    /**
     * True until an area reply succeeds. Until then each gotSlaveDev with area support asks for
     * the areas again.
     */
    private boolean isFirst_getarea = true;
    /**
     * Index shared by the single-choice dialogs. Each chooser resets it before showing, because a
     * list's preselected entry sends no click; the reset value then matches that default entry.
     */
    private int which;
    /**
     * Lamp bitmask from state_id 12 of the last dev_type 150 remote that reported it. When bit s
     * is set, way s lights the tile as on. The field keeps its value from one remote to the next.
     */
    private int every_lamp_state = 0;
    /**
     * Rows for RFLampAdapter, each holding an img drawable id.
     */
    List<Map<String, Object>> mDataRFLamp;
    /**
     * Adapter for the lamp-way grid rows in mDataRFLamp.
     */
    RFLampAdapter rfLampAdapter;
    /**
     * Number of lamp ways from state_id 16. It starts at 1 and is overwritten only when a remote
     * reports state 16, so a remote without that state uses the previous value.
     */
    private int ways = 1;
    /**
     * Makes gotSlaveDev send sendRFSearch(1, 0) once, on the first rebuild in which RemoteList is
     * not null.
     */
    private boolean isFirstRFSearch = true;
    /**
     * Radio buttons of the last view inflated by ChooseMode. The click handlers uncheck the
     * opposite button, so ChooseMode must have set these fields before a click.
     */
    private RadioButton radioButton_lighttype_choose1;
    private RadioButton radioButton_lighttype_choose2;
    /**
     * Version values keyed by number, copied from gcfg vervalues. onResume reads key 8 as the
     * login type and key 9 as the net type.
     */
    protected HashMap<Integer, String> verValues;
    /**
     * Copied from gcfg phone_apply_tip on each resume. The bind prompt's buttons store false
     * there, so the next resume does not fetch the list again.
     */
    private boolean phone_apply_tip = false;

	/**
	 * Reads the launch extras before getViews, because getViews shows the back button according to
	 * noCameraProbe. It then clears and stops ScanThread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle_main);
		//获取启动类参数
	    Intent intent = getIntent();
	    // Without extras every field keeps its declared default: share_sn 0, share_type 3,
	    // noCameraProbe and newAddDevice false.
	    Bundle params = intent.getExtras();
	   	if( params != null ){
	    	// Because the default is the host serial, a launch without share_sn makes the screen
	    	// its own share master in gotSlaveDev.
	    	share_sn = params.getLong("share_sn", dispatchServer.serialNumber);
	        share_type = params.getInt("share_type", 3);
	    	// noCameraProbe also decides the automatic camera opening in gotSlaveDev and is passed
	    	// on to the video screens.
	    	noCameraProbe = params.getBoolean("noCameraProbe", false);
	    	newAddDevice = params.getBoolean("newAddDevice", false);
	    	// Stores the phone extra, which is null when absent.
	    	phone=params.getString("phone");
	    }
	    // Builds the grid and adapter. It must run before onStart, which calls
	    // notifyDataSetChanged on the adapter.
	    getViews();
    	// Clears ScanThread and then stops its thread, in that order, each time this screen is
    	// created.
    	ScanThread.clear();
		ScanThread.stopThread();
	}
	
	/**
	 * Redraws the grid from the current mDataDevice when the screen becomes visible. onCreate has
	 * already created DeviceAdapter.
	 */
	public void onStart(){
		super.onStart();
        DeviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Each resume asks for the slave list again, may fetch phone bind applications, and on the
	 * first resume only sends the share query. It ends by arming the remote key requests for the
	 * next gotSlaveDev.
	 */
	@Override
	public void onResume(){
		super.onResume();
		getSlaveDevList();//更新本地列表
		// verValues keeps its previous value when gcfg holds no vervalues.
		if (gcfg.get("vervalues") != null) {
            verValues = (HashMap<Integer, String>) gcfg.get("vervalues");
        }
		// The stored tip flag is false once the bind prompt has been answered.
		if (gcfg.get("phone_apply_tip") != null) {
			phone_apply_tip = (Boolean)(gcfg.get("phone_apply_tip"));
		}
		// Bind applications are fetched only when key 8 is "2", key 9 is "1" or "2", and the tip
		// flag is still true. For example, values "2" and "1" with the flag set call
		// getPhoneBindApply; values "2" and "3" do not.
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
		// The share query runs once per screen: a shared device being viewed is counted, and in
		// private mode the share list marks the shared devices.
		if (isFirst_share) {
			if (isPublic)
				ShareCount();
			else
				getSharedDevice(0);
		}
		// Cleared after the first resume whether or not a request went out, so later resumes skip
		// both share queries.
		isFirst_share = false;
		// Set again so that the next gotSlaveDev asks for every remote's keys.
		isFirst_getkey = true;
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * Reply to getRemoteKey. A reply without error, with action 0 and a non-empty key list, is
	 * stored in GKeyList under the first key's local_id as a string, and the map is saved to gcfg
	 * KeyList. Errors are ignored.
	 */
	private Handler RemoteKeyHandler = new MyHandler(){
        @Override
		public void handleMessage(Message msg){
        	// Only replies without error are read; failures pass without a message.
        	if (getError(msg) == 0) {
				@SuppressWarnings("unchecked")
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
        		// Action 0 is the get action that getRemoteKey sends.
        		if(rData.getInt("action") == 0 && Key != null) {
        			 // Nothing is cached while noCameraProbe is true.
        			 if( !noCameraProbe ){
                    	if( GKeyList != null && Key.size() > 0 ){
                    		// The whole reply is keyed by its first entry, so keys for local_id 5
                    		// are stored under "5".
                    		GKeyList.put("" + Key.get(0).local_id, Key);
                    		gcfg.put("KeyList", GKeyList);
                    	}
                    }
				}
			}
        }
	};
	
	/**
	 * Reply to RemoteQRCode. On error it shows the message for errNo; on success it calls
	 * RemoteConfig with action 0 and a new attribute from proto, then shows the add-success text.
	 */
	private Handler RemoteQRCodeHandler = new MyHandler(){
        @Override
		public void handleMessage(Message msg){
        	if (getError(msg) != 0) {
				AlertToast.showAlert(context, getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
                // RemoteConfig runs before the success toast, with a newly made attribute and not
                // with data from the reply.
                RemoteConfig(0, proto.newRemoteAttri());
				AlertToast.showAlert(context,getString(R.string.adddevice_add_sucess));
			}
        }
	};
	/**
	 * Reply to getAreaInfo. Any reply without error clears isFirst_getarea, even when its action
	 * is not 0, so gotSlaveDev stops asking. With action 0 the reply's area list replaces Areas
	 * and is stored in gcfg.
	 */
	private Handler getAreaHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			// On error isFirst_getarea stays true, so the next gotSlaveDev with area support asks
			// again.
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				isFirst_getarea = false;
				// Only action 0, the list request sent by gotSlaveDev, changes the stored areas.
				int ac_action = rData.getInt("action");
				if(ac_action == 0)
				{
					// Clears the previous list before the field takes the reply's list, which may
					// be null.
					if( Areas != null )
						Areas.clear();
					Areas = (ArrayList<DsProtocol.Areas>) rData.getSerializable("Areas");
					// Removes the old entry before storing the new list under the same key.
					if(gcfg.get("Areas") != null){
						gcfg.remove("Areas");
					}
					gcfg.put("Areas", Areas);
				}				
			}
		}
		
	};
	
	/**
	 * Reply handler for sendRFSearch. It overrides no method, so replies go to MyHandler's own
	 * handleMessage.
	 */
	private Handler RFSearchHandler = new MyHandler(){
	};

    /**
     * Reply to ShareCount. Only errors are handled: myTask is cancelled if it is still running,
     * the error text is shown, and for message 142 with errNo 42, msg.arg1 is removed from
     * rsThread. A reply without error does nothing here.
     */
    private Handler ShareCountHandler = new MyHandler(){
        @Override
        public void handleMessage(Message msg) {
           if(getError(msg) != 0)
            {
               // setCancel is called only when the task is not already cancelled.
               if(!myTask.isCancelled()) myTask.setCancel(true);
               AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
               // Only this pair of values removes msg.arg1 from rsThread.
               if(msg.what == 142 && errNo == 42 ){
                   rsThread.remove(msg.arg1);
               }
               return;
            }
        }
    };
	
	/**
	 * Reply to getSecurityLogInfo, with two kinds of content. Action 8 carries log ids: it works
	 * out the unread ids and the ids that are new since max_uuid, updates the unread count, and
	 * then fetches the single new log or shows a count dialog. Actions 0, 6 and 7 carry logs, one
	 * of which goes to showPushDialog.
	 */
	private Handler getLogListHandler = new MyHandler(){
		
	    public void handleMessage(Message msg) {
	    	// Error path: cancel myTask, show the error, and set isFirst so that the next
	    	// gotSlaveDev sends the id query again.
	    	if(getError(msg) != 0){
	    		if(!myTask.isCancelled()) myTask.setCancel(true);
	    		AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
	    		// For message 142 with errNo 42, msg.arg1 is also removed from rsThread.
	    		if(msg.what == 142
	    				&& errNo == 42 ){
	    			rsThread.remove(msg.arg1);
	    		}
                isFirst = true;
	    	}else{
	    		// One reply can match at most one of the two action branches below.
	    		int action = rData.getInt("action");
	    		if(action == 8)
	    		{	
	    			// max_uuid is kept in ihomePref between runs and holds the highest id already
	    			// announced. It starts at 0, so on a first run every unread id counts as new.
	    			int max_uuid = ihomePref.getInt("max_uuid", 0);
	    			// uuids is read without a null check.
	    			uuids = rData.getIntArray("uuids");
	    			LogsSet = new HashSet<Integer>();			
	    			HashSet<Integer> LogsNewSet = new HashSet<Integer>();
	    			// Ids of 0 or below are skipped.
	    			for(int i = 0; i < uuids.length; i++){
	    				if(uuids[i] > 0)
	    				{
	    					LogsSet.add(uuids[i]);
	    				}
	    				
	    			}
	    			
	    			// ResultSet is LogsSet minus the ids in gcfg read_logs_set. For example, uuids
	    			// {3, 5, 9, 0} with read ids {3} gives ResultSet {5, 9}. When no read set is
	    			// stored, every positive id is unread.
	    			ResultSet = new HashSet<Integer>();
	    			readLogsSet = (HashSet<Integer>) gcfg.get("read_logs_set");
	    			ResultSet.clear();
	    			ResultSet.addAll(LogsSet);
	    			if(readLogsSet != null){
	    				ResultSet.removeAll(readLogsSet);
	    			}
	    			// Copies the unread set into a list so that the two passes below can index it.
	    			ArrayList newno_readLogs_array= new ArrayList( ResultSet);
	    			// An unread id above max_uuid is new. With ResultSet {5, 9} and max_uuid 6,
	    			// only 9 goes into LogsNewSet.
	    			for(int i=0;i<newno_readLogs_array.size();i++){
	    				if((Integer)newno_readLogs_array.get(i)>max_uuid){
	    					LogsNewSet.add((Integer)newno_readLogs_array.get(i));
	    				}
	    			}
	    			// Raises max_uuid to the highest unread id, 9 in the example. commit writes it
	    			// before returning, so the next query does not announce the same ids again.
	    			for(int i=0;i<newno_readLogs_array.size();i++){
	    				if((Integer)newno_readLogs_array.get(i)>max_uuid){
	    					max_uuid = (Integer)newno_readLogs_array.get(i);
	    				}
	    			}
	    			ihomePref.edit().putInt("max_uuid", max_uuid).commit();
	    			
	    			// The message copies the reply's what and carries the unread count in arg1.
	    			Message LogMsg = new Message();
	    			LogMsg.what = msg.what;
	    			LogMsg.arg1 = ResultSet.size();
	    			// The unread count is stored in gcfg even when no SecurityLog handler is
	    			// registered.
	    			gcfg.put("SecurityLogRemind", ResultSet.size());
	    			// If a handler is registered under SecurityLog, it receives the count message.
	    			if( (Handler) gcfg.get("SecurityLog") != null ){
	    				((Handler) gcfg.get("SecurityLog")).sendMessage(LogMsg);
	    			}
	    			// Exactly one new id fetches log details with action 0 and zero arguments; the
	    			// reply comes back to this handler. Two or more new ids only show the count
	    			// dialog.
	    			if(LogsNewSet.size() == 1){
	    				getSecurityLogInfo(0,0,0,0,null);
	    			}else if(LogsNewSet.size() > 1){
	    			    // The list built from LogsNewSet has the same size as the set.
	    			    showPushDialogCount(new ArrayList(LogsNewSet).size());
	    			}
	    		}
	    		// Action 0, 6 or 7 replies carry full logs, which replace the Logs field.
	    		if(action == 0 ||  action == 6  || action == 7 )
	    		{   
	    			Logs = (ArrayList<DsProtocol.AlarmLog>) rData.getSerializable("Logs");
					// newlog starts as a log made by proto. It is replaced only when a matching id
					// is found below.
					DsProtocol.AlarmLog newlog = proto.newAlarmLog();
					ArrayList result_array = new ArrayList(ResultSet);
                    // Compares every log with every unread id. On any match newlog becomes
                    // Logs.get(0); with no match the proto log is shown.
                    for(int i=0;i<Logs.size();i++){
                        for(int j=0;j<result_array.size();j++){
                            if(Logs.get(i).uuid==(Integer)result_array.get(j)){
                                newlog=Logs.get(0);
                            }
                        }
                    }
	    			// showPushDialog is called for every 0, 6 or 7 reply, matched or not.
	    			showPushDialog(newlog);
	    		}
	    		// Success in either branch clears isFirst.
	    		isFirst = false;
	    	}
		}
	};	
	
	/**
	 * Reply to getSharedDevice. For 142 with errNo 42, msg.arg1 is removed from rsThread without a
	 * message; other errors show one. A reply without error and with action 0 replaces
	 * SharedDevice, stores it in gcfg, and redraws the grid so that badges and menus follow the
	 * new list.
	 */
	private Handler getSharedDeviceHandler = new MyHandler(){
        @Override
		public void handleMessage(Message msg){
        	if (getError(msg) != 0) {
        		if(msg.what == 142 && errNo == 42){
        			rsThread.remove(msg.arg1);
        		}else{
        			AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
        		}
			} else {
				int action = rData.getInt("action");
				// Only action 0, the request sent from onResume, updates the share list.
				if(action == 0)
				{
					SharedDevice = (ArrayList<DsProtocol.PublicDevice>) rData.getSerializable("SharedDevice");
					// The list is stored in gcfg even when it is null.
					gcfg.put("SharedDevice", SharedDevice); 
					// A null list or a missing adapter skips the redraw.
					if(SharedDevice != null && DeviceAdapter != null){
						DeviceAdapter.notifyDataSetChanged();
					}
				}				
			}
        }
	};
	
	/**
	 * Reply to the CmdDevReboot packet from StartReboot. It shows the error text for errNo, or the
	 * reboot notice on success.
	 */
	private Handler getRebootHandler = new MyHandler() {
		public void handleMessage(Message msg){
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_chgpwderr)));
			} else {
				AlertToast.showAlert(context, getString(R.string.info_reboot_device));
			}
		}
	};
	
	/**
	 * Looks up the grid, title and back button, and attaches a new DeciceAdapter over a new empty
	 * mDataDevice. It runs from onCreate after the extras are read, so noCameraProbe already holds
	 * its launch value.
	 */
	public void getViews(){
		GridViewDevice = (GridView) findViewById(R.id.GridView_pagestyle_list);
		// The list must exist before the adapter is attached, because getCount reads its size.
		mDataDevice = new ArrayList<Map<String,Object>>();
		DeviceAdapter = new DeciceAdapter(this);
		GridViewDevice.setAdapter(DeviceAdapter);
		text_title = (TextView) findViewById(R.id.TextView_pagestyle_title);
		// The title is always the device page name.
		text_title.setText(getString(R.string.menustyle_name_device));
		btn_bk = (Button) findViewById(R.id.button_pagestyle_back);
		// noCameraProbe only ever shows the back button here; it does not hide it.
		if(noCameraProbe){
			btn_bk.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Asks for the phone bind application list with CmdBindApplyList under the phoneApplyList
	 * handle. The reply goes to phoneApplyListHandle. If the send buffer fails, the packet's error
	 * is shown and nothing is queued.
	 */
	private void  getPhoneBindApply(){
        // The handle is registered under its name on first use and reused on later calls.
        if(getHandle("phoneApplyList") == null){
        	pushHandle("phoneApplyList", getHandle());
        }
        // The reply Handler is passed with the packet, so each packet type reports to its own
        // handler.
        Packet pkt = Packet.clone("CmdBindApplyList", getHandle("phoneApplyList"), phoneApplyListHandle);
        // A null packet sends nothing and shows nothing.
        if(pkt != null){
            sData = new Bundle();
            // makeSendBuffer fills the packet from sData; a nonzero result means the packet is not
            // queued.
            if(pkt.makeSendBuffer(sData) != 0){
                AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
            }else{
                rsThread.add(pkt);
            }
        }
        
    } 
	
	/**
	 * Reply to getPhoneBindApply. An error shows the get-list failure text; a non-empty list shows
	 * the bind prompt with its size.
	 */
	private Handler phoneApplyListHandle = new MyHandler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this, getString(R.string.get_list_err));
			} else {
				// The list is read from the bindDataList key of the reply.
				ArrayList<DsProtocol.BindPhoneInfor> bindApplyList = (ArrayList<DsProtocol.BindPhoneInfor>) rData.getSerializable("bindDataList");
				// A missing or empty list returns without any prompt.
				if (bindApplyList == null || bindApplyList.size() == 0) {
					return;
				}
				// Only the count is shown; the entries are not kept.
				shownBindPhone(bindApplyList.size());
			}
		}
	};
	
	/**
	 * Non-cancelable prompt showing num. Both buttons store false under gcfg phone_apply_tip,
	 * which onResume reads, so the list is not fetched again. The negative button also opens
	 * BindTabHost with the extra which set to 1.
	 */
	public void shownBindPhone(int num) {
		new AlertDialog.Builder(context).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)).
			setTitle("收到绑定申请").setMessage("共有" + num + "条绑定申请").
			setCancelable(false)
			.setNegativeButton(getString(R.string.fobiden_login), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){
				dialog.dismiss();
				// Stored before the screen switch, so returning to this screen does not prompt
				// again.
				gcfg.put("phone_apply_tip", false);
				Intent intent = new Intent();  
				Bundle bundle = new Bundle();
				// BindTabHost receives which = 1.
				bundle.putInt("which", 1);
				intent.putExtras(bundle); 
				intent.setClass(DeviceActivity.this, BindTabHost.class);  
				startActivity(intent);
				}
			}).setPositiveButton(R.string.ok_latelyrecord,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
				// The positive button only dismisses the prompt and stores the flag.
				gcfg.put("phone_apply_tip", false);
			}
			}).show();
	}
	
	/**
	 * Handles the scanner started by showAddDeviceDialogByQRCode with request code 0. With
	 * RESULT_OK the scanned RESULT text goes to RemoteQRCode; other request codes and cancelled
	 * scans are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 0:
			// A cancelled scan sends nothing.
			if (resultCode == RESULT_OK) {
				String result = intent.getStringExtra("RESULT");
				// RemoteQRCode sends the text to the device as it is.
				RemoteQRCode(result);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Back button handler: closes this screen.
	 */
	@Override
	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Rebuilds mDataDevice and sends the one-time follow-up queries. The order matters:
	 * getAddRmoteType runs first because the Add tile test reads spport_remote_add, device rows
	 * come before remote rows, and the Add and scan tiles are appended last. After the redraw it
	 * may schedule the camera video screen.
	 */
	@Override
	protected void gotSlaveDev() {
		// Reset so that getAddRmoteType decides it from the current devList only.
		spport_remote_add = false;
		getAddRmoteType();
		
		// The vendor URL is fetched only in the no-probe flow with a positive dev_online_time.
		if(noCameraProbe&&dev_online_time>0){
			getVendorUrlCmd();
		}
		// Area support is stored in gcfg as the string "true". Areas are requested on each rebuild
		// until the first successful area reply.
		String isSupportArea = (String) gcfg.get("isSupportArea");
		if(isSupportArea != null && isSupportArea.equals("true")) {
			SupportArea = true;
			// isFirst_getarea is cleared only by getAreaHandler, not by sending.
			if(isFirst_getarea) {
				getAreaInfo(0, 0, 0, null);
			}
		}
		
		// hasForward needs all three conditions and is never cleared here once set.
		if(gcfg.get("spport_forward")!=null&&gcfg.getString("spport_forward").equals("true")&&spport_rf)
			hasForward = true;
		
		// Rows are rebuilt from an empty list on every call.
		if (mDataDevice == null) {
			mDataDevice = new ArrayList<Map<String, Object>>();
		} else {
			mDataDevice.clear();
		}
		// True when share_sn is the host's own serial, including when share_sn kept its default.
		boolean share_master = false;
		if (dispatchServer.serialNumber == share_sn) {
			share_master = true;
		}
		
		// Set from gcfg spport_alarm_rf after the device loop.
		boolean isRfAlarm = false;
		// One pass over devList. 281 sets hasRemote and 282 sets hasAlarm without adding a row.
		// Other devices either become the single public-mode virtual row or are added as ordinary
		// rows when the visibility test allows.
		for (int i=0; i<devList.size(); i++) {
			DsProtocol.SubDevice dev = devList.get(i);
			
			// A 281 device adds no row but enables the remote rows and tiles below.
			if (dev.sub_type == 281) { //WIFI探测器(老版本的遥控器) 不在设备列表显示(类似遥控器)
				hasRemote = true;
			} else if (dev.sub_type == 282) { // RF报警
				hasAlarm = true;
			} else {
				// Public mode opened for another device: when the host's own entry has status 3,
				// one virtual row stands for share_sn and the loop stops. For example, share_type
				// 6 gives the slavelist_sub_type_006 name.
				if (dev.sn == dispatchServer.serialNumber && dev.status == 3 && isPublic && !share_master) {
					
					// The virtual device comes from proto and is marked virtualdevice so that it
					// is not taken for a listed device.
					DsProtocol.SubDevice VirtualDevice = proto.newSubDevice();
					Map<String, Object> map = new HashMap<String, Object>();
	
					// The row uses share_type as its sub_type, so the adapter's image and tap
					// routing follow that type.
					VirtualDevice.sub_type = share_type;
					VirtualDevice.virtualdevice = true;
	
					// Types 3 and 201 share one name, and so do 0 and 9; any type not listed gets
					// the unknown name.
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
	
					// Given status 3 like the host entry that triggered this branch.
					VirtualDevice.status = 3;
					// The virtual row carries share_sn, so taps and menus act on the shared device
					// and not on the host.
					VirtualDevice.sn = share_sn;
					
					// The image comes from sub_type and isNew007 of the proto-made device.
					map.put("img", getDeviceImg(VirtualDevice.sub_type, VirtualDevice.isNew007));
					map.put("title", VirtualDevice.name);
					map.put("status", getStateImg(VirtualDevice.status));
					// The adapter reads type to cast dev as a SubDevice.
					map.put("type", 1);
					map.put("dev", VirtualDevice);
	
					mDataDevice.add(map);
	
					// Leaves the devList loop, so no other device is added after the virtual row.
					break;
				} else if (!isPublic || share_master || share_sn == dev.sn) {
					
					Map<String, Object> map = new HashMap<String, Object>();
					// The image depends on sub_type and isNew007.
					map.put("img", getDeviceImg(dev.sub_type, dev.isNew007));
					map.put("title", dev.name);
					map.put("status", getStateImg(dev.status));
					map.put("type", 1);
					map.put("dev", dev);
					// Devices with a null or empty name stay out of the grid.
					if (dev.name!=null&&!dev.name.equals("")) {
						mDataDevice.add(map);
					}
				}
			}
		}
		// gcfg spport_alarm_rf also enables the alarm query when no 282 device exists.
		if(gcfg.get("spport_alarm_rf")!=null&&(Boolean)gcfg.get("spport_alarm_rf")){
			isRfAlarm = (Boolean) gcfg.get("spport_alarm_rf");
		}
		// Either source of alarm support enables the id query and the gcfg flag.
		if(hasAlarm||isRfAlarm) {
			// The id query is sent once, until a failed log reply sets isFirst again.
			if(isFirst) {
				getSecurityLogInfo(8, 0, 0, 0, null);
				isFirst = false;
			}
			// Stored as the string "true" each time alarms are found; it is never written as false
			// here.
			gcfg.put("support_alarm", "true");
		}
		
		// Drops the remote that the delete dialog saved in DelRemote, matching both time_stamp_id
		// and local_id. Only the first match is removed, and DelRemote is then cleared.
		if (RemoteList!=null) {
			for (int i=0; i<RemoteList.size(); i++) {
				if(DelRemote != null && RemoteList.get(i).time_stamp_id == DelRemote.time_stamp_id 
						&& RemoteList.get(i).local_id == DelRemote.local_id) {
					// Removing while indexing is safe here because the loop breaks at once.
					RemoteList.remove(i);
					DelRemote = null;
					break;
				}
			}
		}
		
		// Sends the RF search with bind_action 1 and local id 0 once per instance, as soon as
		// RemoteList exists.
		if (RemoteList!=null&&isFirstRFSearch) {
			sendRFSearch(1, 0);
			isFirstRFSearch=false;
		}
		
		// Records whether any key request went out in this pass.
		boolean is_getkey=false;
		
		// Remote rows are added only outside public mode or for the share master.
		if (RemoteList!=null&&(!isPublic||share_master)) {
			for (int i=0; i<RemoteList.size(); i++) {
				DsProtocol.RemoteAttri Attri = RemoteList.get(i);
				// If DelRemote is still set here, the matching remote gets no row and DelRemote is
				// cleared.
				if(DelRemote != null && Attri.time_stamp_id == DelRemote.time_stamp_id 
						&& Attri.local_id == DelRemote.local_id) {
					DelRemote = null;
				} else {
					// Per-remote values: repeater flag, lamp image and on state. Each starts at 0
					// for every remote.
					int tag_repeater = 0;
					int img_ret=0;
					int rf_is_on=0;
					Map<String, Object> map = new HashMap<String, Object>();
					
					// dev_type 134 and 153 use the security image chosen by factory_id and set
					// gcfg supportAlarm to true. Types in the final else set it to false, so the
					// last such remote in the list decides the stored value.
					if(Attri.dev_type ==134||Attri.dev_type ==153){
						map.put("img", getRemoteDeviceSecurityImg(Attri.factory_id));
						gcfg.put("supportAlarm", true);
					}else if (Attri.dev_type==152) {
						map.put("img", R.drawable.device_curtain_rf);
						// The key is put on every pass, not only when state 17 is found.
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
						// Lamp (150): state 12 feeds every_lamp_state, 16 feeds ways, and 17 feeds
						// tag_repeater. A state the remote does not report keeps the field's
						// previous value.
						for (int j = 0; j < Attri.States.size(); j++) {
							if(Attri.States.get(j).state_id == 12){
								every_lamp_state = Attri.States.get(j).state_value;
							}else if(Attri.States.get(j).state_id == 16){
								ways = Attri.States.get(j).state_value;
							}else if(Attri.States.get(j).state_id == 17){
								tag_repeater = Attri.States.get(j).state_value;
							}
						}
						// The tile shows on as soon as any way's bit is set. With ways=0 the loop
						// never runs, so img stays 0 and isOn stays 0.
						for(int s =0; s<ways; s++){
							// Example: ways 3 and bitmask 4 (binary 100). s=0 and s=1 miss, s=2
							// hits, so the tile shows on with isOn 1.
							if(((every_lamp_state)&(1<<s))!=0){
								img_ret=R.drawable.device_rf_light_on;
								rf_is_on =1;
								break;
							}else{
								img_ret=R.drawable.device_rf_light_off;
								rf_is_on =0;
							}
						}
						// Unlike dev_type 152, isReporter for 150 is always put, even with no
						// states.
						if(tag_repeater==0){
							map.put("isReporter", false);
						}else{
							map.put("isReporter", true);
						}
						// The tap handler reads isOn to decide which way to toggle.
						map.put("isOn", rf_is_on);
						map.put("img", img_ret);
						// The raw States list is kept with the row under lamp_state.
						map.put("lamp_state", Attri.States);
					}else{
						// Other types take their image from dev_type and factory_id.
						map.put("img", getRemoteDeviceImg(Attri.dev_type,RemoteList.get(i).factory_id));
						gcfg.put("supportAlarm", false);
					}
					map.put("title", Attri.name);
					
					// When bit 2 of ability is clear, the status icon comes from getStateImg(0).
					// When it is set, status is null, so the adapter's no-status branch hides the
					// icon.
					if((Attri.ability & 2) == 0) {
						map.put("status", getStateImg(0));		// 不支持学习
					} else {
						map.put("status", null);		// 支持学习
					}
					
					// Every remote row is type 2, so the adapter casts dev as a RemoteAttri.
					map.put("type", 2);
					map.put("dev", RemoteList.get(i));
					mDataDevice.add(map);
					
					// Keys are requested for each remote while isFirst_getkey holds.
					if(isFirst_getkey){
						getRemoteKey(Attri.local_id);	
						is_getkey=true;
					}
				}
			}
			// Cleared only if a request went out, so an empty remote list leaves the key requests
			// armed.
			if(is_getkey){
				isFirst_getkey=false;
			}
			
			// The scan tile needs a 281 device, gcfg spport_qrcode true, and non-public mode.
			if((hasRemote) && gcfg.get("spport_qrcode")!=null&&(Boolean)gcfg.get("spport_qrcode")&&!isPublic){
				hasQRCode = true;
			}
			
			// The Add tile needs a 281 device, spport_remote_add and non-public mode. It has no
			// img, which sends the adapter to its tile branch with the row's own click.
			if ((hasRemote) && spport_remote_add&&!isPublic) {
				Map<String, Object> map = new HashMap<String, Object>();	
				
				// A null img is what marks the tile, so it must stay null.
				map.put("img", null);
				map.put("title", getString(R.string.add));
				map.put("type", 2);
				// The listener is stored in the row; the adapter binds it to the bar and the
				// long-press handler sees click and shows no menu.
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
			// The scan tile, drawn by the qrcode branch of the adapter, adds a remote by its QR code.
			if (hasQRCode) {
				// The qrcode resource id marks the scan tile in the adapter.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img", R.drawable.qrcode);
				map.put("title", getString(R.string.add_by_qrcode));
				map.put("type", 2);
				map.put("click", new View.OnClickListener() {
					public void onClick(View v) {
						if(checkLoginType()) {
							showAddDeviceDialogByQRCode();
						}
					}
				});
				mDataDevice.add(map);
			}
		}
		// Redraws once, after all rows are in place.
		DeviceAdapter.notifyDataSetChanged();
		// Turns the grid's scrolling cache back on after each rebuild.
		GridViewDevice.setScrollingCacheEnabled(true);
		
		// Opens VideoActivity once for the host's own camera.
		for (int i=0; i<devList.size(); i++) {
			final DsProtocol.SubDevice dev = devList.get(i);
			// The host's own camera (sub_type 3, host serial) with status 2, in the no-probe flow,
			// on the first chance only.
			if(dev.sub_type == 3&&dev.sn==dispatchServer.serialNumber &&dev.status ==2&&noCameraProbe&&first_watch_video){
				// The open is posted to a new Handler of the calling thread, 500 ms later.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						
						// The video screen gets the same sn, name, moduleid and flag extras as a
						// camera tap, plus noCameraProbe true.
						bundle.putLong("sn", dev.sn);
						bundle.putString("name", dev.name);
						bundle.putInt("moduleid", dev.module_id);
						bundle.putInt("flag", dev.flag);
						bundle.putBoolean("noCameraProbe", true);
						bundle.putBoolean("newAddDevice",newAddDevice);
						intent.setClass(DeviceActivity.this, VideoActivity.class);
						intent.putExtras(bundle);
						DeviceActivity.this.startActivity(intent);
						// Build.VERSION.SDK is the API level as a string; from level 5 up the zoom
						// transition is applied.
						if (Integer.valueOf(Build.VERSION.SDK) >= 5)
							overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
					}
					
				}, 500);
				// Cleared when the open is scheduled, so later rebuilds don't schedule another.
				first_watch_video = false;
				// Only the first matching camera is opened.
				break;
			}
		}
	}
	//搜索周围是否有无线WIFI开关
	protected void sendRFSearch(int bind_action,int dev_local_id) {
		// Sends CmdRFSearch with bundle_action and dev_local_id under the RFSearch handle.
		// gotSlaveDev sends action 1 with id 0; RFReporter sends 3 to make a remote a repeater and
		// 4 to clear it.
		if(getHandle("RFSearch") == null) {
			pushHandle("RFSearch", getHandle());
		}
		// Replies go to RFSearchHandler.
		Packet pkt = Packet.clone("CmdRFSearch", getHandle("RFSearch"), RFSearchHandler);
		if(pkt != null) {
			sData = new Bundle();
			// The action is sent under the key bundle_action, not action.
			sData.putInt("bundle_action", bind_action);
			sData.putInt("dev_local_id", dev_local_id);
			// On a buffer failure only a generic text is shown and nothing is queued.
			if(pkt.makeSendBuffer(sData)!=0) {
				AlertToast.showAlert(this, getString(R.string.info_getusrerr));
			} else {
				rsThread.add(pkt);
			}
		}	
	}
	//0007V1、	IR+WiFi
	private void getAddRmoteType() {
		// Decides whether remotes can be added. Without host V1 support, only the host's own IR or
		// WiFi counts; with host V1, IR or WiFi on any slave counts too. Example: host supportV1
		// and a slave with supportIR gives true, while the same slave without host V1 gives false.
		boolean master_spport_v1 = false;
		boolean master_sppt_ir = false;
		boolean master_sppt_rf = false;
		boolean slave_sppt_ir = false;
		boolean slave_sppt_rf = false;
		
		// The flags are ORed over all devices, so the order of devList does not matter.
		for (int i=0; i<devList.size(); i++) {
			DsProtocol.SubDevice dev = devList.get(i);
			
			// Only the host's own entry can set V1 support.
			if(dev.sn == dispatchServer.serialNumber&&dev.supportV1) {
				master_spport_v1 = true;
			}
			// IR is counted separately for the host and for slaves.
			if((dev.sn == dispatchServer.serialNumber && dev.supportIR)){
				master_sppt_ir = true;
			} else if(dev.sn != dispatchServer.serialNumber && dev.supportIR){
				slave_sppt_ir = true;
			}
			// WiFi support is counted the same way.
			if(dev.sn == dispatchServer.serialNumber && dev.supportWiFi){
				master_sppt_rf = true;
			} else if(dev.sn != dispatchServer.serialNumber && dev.supportWiFi){
				slave_sppt_rf =true;
			}
		}
		
		// The V1 check widens the test to the slave flags.
		if(master_spport_v1) {
			spport_remote_add = master_sppt_ir||master_sppt_rf||slave_sppt_ir||slave_sppt_rf;
		}else {
			spport_remote_add = master_sppt_ir||master_sppt_rf;
		}
	}
	
	/**
	 * Asks for one remote's keys with action 0. Unlike the other requests it uses the fixed handle
	 * 291 instead of a named one. The reply goes to RemoteKeyHandler, which caches the list.
	 */
	private void getRemoteKey(int local_id) {
		Packet pkt;
		// The packet is cloned with the fixed handle 291.
		pkt = Packet.clone("CmdRemoteKeyConfig", 291, RemoteKeyHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			// 0 is the get action that RemoteKeyHandler accepts.
			sData.putInt("action", 0);// get
			sData.putInt("local_id", local_id);
			if(pkt.makeSendBuffer(sData)!=0) {
				AlertToast.showAlert(this,getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Sends the scanned QR text together with the host serial as CmdRemoteQRCode under the
	 * RemoteQRCode handle. RemoteQRCodeHandler reacts to the reply.
	 */
	private void RemoteQRCode(String data) {
		Packet pkt;
		if(getHandle("RemoteQRCode") == null) {
			pushHandle("RemoteQRCode", getHandle());
		}
		// Registered once by name and reused.
		pkt = Packet.clone("CmdRemoteQRCode", getHandle("RemoteQRCode"), RemoteQRCodeHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			// The scanned text is sent as data, unchanged.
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
		// Clears myStop before leaving for the scanner. The result returns to onActivityResult
		// with request code 0.
		myStop = false;
		Intent intent = new Intent();
		// CaptureActivity is the scanner screen.
		intent.setClass(this, CaptureActivity.class);
		// Request code 0 is the only code onActivityResult handles.
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Builds the add menu from hasAlarm, infrared (spport_ir or hasForward) and spport_rf. With
	 * one possible category it opens that chooser directly; with several it lists them, and OK
	 * maps the index back through the same flags. Without alarm, infrared or RF nothing happens.
	 */
	private void showAddDeviceDialog() {
		String item[] = null;

		// Index 0 is preselected, so which starts at 0 to match it.
		which = 0;
		
		// With alarm support the list ends with the alarm entry, and the sound-light entry appears
		// only in the full case.
		if(hasAlarm) {
			// All four entries need infrared, RF and hasQRCode together.
			if((spport_ir||hasForward)&&spport_rf&&hasQRCode) {
				item = new String[] { 
						getString(R.string.device_class_infr), 
						getString(R.string.device_class_wifi), 
						getString(R.string.device_class_alarm),
						getString(R.string.device_remote_soundlight)
				}; 
			} else {
				// RF only plus alarm: [wifi, alarm].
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
					// Alarm only: no list, straight to the alarm chooser.
					ChooseAlarmType();
				}
			}
		} else {
			// Without alarm: [infrared, wifi] when both are available, otherwise the one chooser
			// directly.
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
		
		// No item list means a chooser was already opened or nothing applies.
		if(item != null) {
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.choose_add_type))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// A list click only records the index; the choice acts on OK.
					DeviceActivity.this.which = which;
				}

			})
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The index is read against whichever list was built. Example: RF on, infrared
					// off, alarm present gives [wifi, alarm]; index 0 reaches ChooseWifiType, and
					// index 1 reaches ChooseAlarmType through the second test of case 1.
					switch (DeviceActivity.this.which) {
						case 0:
							// Index 0 is infrared whenever infrared is available.
							if(spport_ir||hasForward) {
								ChooseInfraredType();
							} else if(!(spport_ir||hasForward)&&spport_rf) {
								ChooseWifiType();
							} else if(!(spport_ir||hasForward)&&spport_rf) {
								ChooseAlarmType();
							}	
							break;
						case 1:
							// Index 1 is wifi when both are available; in the two-entry lists with
							// alarm it is the alarm entry.
							if((spport_ir||hasForward)&&spport_rf) {
								ChooseWifiType();
							} else if(!(spport_ir||hasForward)&&spport_rf||(spport_ir||hasForward)&&!spport_rf) {
								ChooseAlarmType();
							}
							
							
							break;
						case 2:
							
							// Index 2 is the alarm entry of the three- or four-entry lists.
							ChooseAlarmType();
							
							break;
							
						case 3:
							// Index 3, sound-light: counts the remotes of dev_type 135 and sends
							// that count as max.
							int max = 0;
							//135是声光功能
							int type = 135;
							// RemoteList is read without a null check.
							for (int i=0; i<RemoteList.size(); i++) {
								if(RemoteList.get(i).dev_type == type){
									max++;
								}
							}
							Intent intent = new Intent();
							Bundle bundle = new Bundle();

							// 135 is sent as both type and factory_id, with main_type 2.
							bundle.putInt("type", type);
							bundle.putInt("main_type", 2); // 对应的主类型
							bundle.putInt("factory_id", type);
							bundle.putInt("max", max);
							// With area support the add goes through AreaListActivity.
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

    /**
     * Offers two factory choices: the first sets which to 10000 and the second to 0, and OK copies
     * which into avc_factory. Then avc_type 133 or 132 goes on to the ways dialogs; any other
     * avc_type opens the dev_type 129 add screen, with the count of existing 129 remotes as max.
     */
    private void ChooseFactory() {

        String[] factory_way = {getString(R.string.qiaohui),getString(R.string.other)};
        // The second entry is preselected, and which 0 is the value that entry sets.
        which = 0;
        avc_factory = 0;
        new AlertDialog.Builder(this).setTitle(getString(R.string.selectfactory_title))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(factory_way, 1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                // Case 1 has no break and falls into default, which only breaks.
                                switch (i) {
                                    case 0:
                                        which = 10000;
                                        break;
                                    case 1:
                                        which = 0;
                                    default:
                                        break;
                                }
                            }
                        })
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // avc_factory must be set before ChooseMode runs, because
                                // ChooseMode sends it.
                                avc_factory = which;
                                // avc_type was set by ChooseWifiType before this dialog.
                                if (avc_type == 133) {
                                    ChooseLightWays();
                                }
                                else if (avc_type == 132) {
                                    ChoosePlugWays();
                                }
                                else {
                                    // Counts the existing 129 remotes as max.
                                    int maxnum = 0;
                                    //首先知道类型对应是否有多个
                                    for (int i = 0; i < RemoteList.size(); i++) {
                                        if (RemoteList.get(i).dev_type == 129)
                                            maxnum++;
                                    }
                                    Intent intent4 = new Intent();
                                    Bundle bundle4 = new Bundle();
                                    bundle4.putInt("type", 129);
                                    bundle4.putInt("max", maxnum);
                                    // Sends 10000 or 0 as factory_id.
                                    bundle4.putInt("factory_id", avc_factory);
                                    bundle4.putInt("main_type", 2);
                                    if (SupportArea) {
                                        intent4.setClass(DeviceActivity.this, AreaListActivity.class);
                                    }
                                    else
                                        intent4.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                    intent4.putExtras(bundle4);
                                    startActivity(intent4);
                                }

                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
    }

	/**
	 * Asks how many ways a light has. Entry i becomes i + 1 ways, and OK passes type 133 to
	 * ChooseMode. For example, the third entry gives 3 ways.
	 */
	private void ChooseLightWays() {

		which = 0;
		// 设置一个单项选择下拉框
		// 第一个参数指定我们要显示的一组下拉单选框的数据集合ID
		// 第二个参数代表索引，指定默认哪一个单选框被勾选上，0表示默认选中第一个checkbox
		// 点击弹出对话框中的单选框给which赋值
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.light_ways_choose))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(R.array.light_ways, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								which = i;
							}
						})
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								int type = 133;
								// Converts the 0-based index into a way count of at least 1.
								int ways = which + 1;
								ChooseMode(type, ways);
							}
						}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * Same as ChooseLightWays for plugs: entry i gives i + 1 ways, passed with type 132 to
	 * ChooseMode.
	 */
	private void ChoosePlugWays() {

		which = 0;
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.plug_ways_choose))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(R.array.plug_ways, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								which = i;
							}
						}).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								int type = 132;
								// Entry 0 gives 1 way.
								int ways = which + 1;
								ChooseMode(type, ways);
							}
						}).setNegativeButton(getString(R.string.cancel),null).show();
	}

	/**
	 * Infrared add flow. With spport_ir the four entries map to dev_type 10 to 13, and max counts
	 * remotes whose dev_type is which + 10, the same number. With hasForward but no spport_ir it
	 * adds type 254 with alarm_type which + 1, counting remotes with that factory_id. With both
	 * flags only the first path runs.
	 */
	private void ChooseInfraredType() {

		which = 0;
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.device_infr_title))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(R.array.infr_type, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								which = i;
							}
						}).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Checked first; hasForward below acts only when spport_ir is
                                // false.
                                if (spport_ir) {
                                    int type = 0;
                                    // Entries 0 to 3 give types 10 to 13; any other index leaves
                                    // type 0.
                                    switch (which) {
                                        case 0:
                                            type = 10;
                                            break;
                                        case 1:
                                            type = 11;
                                            break;
                                        case 2:
                                            type = 12;
                                            break;
                                        case 3:
                                            type = 13;
                                            break;
                                        default:
                                            break;
                                    }

                                    // which + 10 equals the type chosen above for entries 0 to 3.
                                    int maxnum = 0;
                                    //首先知道类型对应是否有多个
                                    for (int i = 0; i < RemoteList.size(); i++) {
                                        if (RemoteList.get(i).dev_type == which + 10)
                                            maxnum++;
                                    }

                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("type", type);
                                    bundle.putInt("max", maxnum);
                                    bundle.putInt("main_type", 1);
                                    // With areas every type goes through AreaListActivity.
                                    if (SupportArea) {
                                        intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else {
                                        // Without areas, type 13 opens AddDeviceActivity and types
                                        // 10 to 12 open DeviceIrRepeaterListActivity.
                                        if (type == 13) {
                                            intent.setClass(DeviceActivity.this, AddDeviceActivity.class);

                                        } else {
                                            intent.setClass(DeviceActivity.this, DeviceIrRepeaterListActivity.class);
                                        }
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }

                                }
                                // Forwarding path, used only when spport_ir is false.
                                if (hasForward) {
                                    if (!spport_ir) {
                                        int maxnum = 0;
                                        //首先知道类型对应是否有多个
                                        for (int i = 0; i < RemoteList.size(); i++) {
                                            // Counts remotes by factory_id rather than dev_type.
                                            if (RemoteList.get(i).factory_id == (which + 1))
                                                maxnum++;
                                        }

                                        Intent intent = new Intent();
                                        Bundle bundle = new Bundle();
                                        // Forwarded remotes are always added as type 254.
                                        bundle.putInt("type", 254);
                                        bundle.putInt("main_type", 1);
                                        bundle.putInt("max", maxnum);
                                        // The entry number, counted from 1, becomes alarm_type.
                                        bundle.putInt("alarm_type", which + 1);
                                        if (SupportArea) {
                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        } else {
                                            intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * WiFi add flow. Entry 0 opens the 129 add screen and entry 3 the 254 add screen, both with
	 * avc_factory, which was just reset to 0. Entries 1 and 2 record avc_type and move on to the
	 * light or plug ways dialog.
	 */
	private void ChooseWifiType() {

		which = 0;
		// Reset, so the entries that open a screen directly send factory_id 0.
		avc_factory = 0;

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.device_wifi_title))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(R.array.wifi_type, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								which = i;
							}
						}).setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// An index outside 0 to 3 does nothing.
								switch (which) {
									case 0:

										// Records 129 in avc_type even though this case opens the
										// screen itself.
										avc_type = 129;
                                        int maxnum = 0;
                                        //首先知道类型对应是否有多个
                                        for (int i = 0; i < RemoteList.size(); i++) {
                                            // max counts the existing remotes of dev_type 254.
                                            if (RemoteList.get(i).dev_type == 254)
                                                maxnum++;
                                        }
                                        Intent intent6 = new Intent();
                                        Bundle bundle6 = new Bundle();
                                        bundle6.putInt("type", 129);
                                        bundle6.putInt("main_type", 2);
                                        // avc_factory is 0 here, from the reset above.
                                        bundle6.putInt("factory_id", avc_factory);
                                        bundle6.putInt("max", maxnum);
                                        if (SupportArea) {
                                            intent6.setClass(DeviceActivity.this, AreaListActivity.class);
                                        } else
                                            intent6.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                        intent6.putExtras(bundle6);
                                        startActivity(intent6);
										break;
									case 1:
										// avc_type tells later steps that this is a light.
										avc_type = 133;
										ChooseLightWays();
										break;
									case 2:
										// avc_type tells later steps that this is a plug.
										avc_type = 132;
										ChoosePlugWays();
										break;
									case 3:

                                        // Entry 3 also counts dev_type 254 remotes and adds type
                                        // 254.
                                        int maxnum2 = 0;
                                        //首先知道类型对应是否有多个
                                        for (int i = 0; i < RemoteList.size(); i++) {
                                            if (RemoteList.get(i).dev_type == 254)
                                                maxnum2++;
                                        }
                                        Intent intent5 = new Intent();
                                        Bundle bundle5 = new Bundle();
                                        bundle5.putInt("type", 254);
                                        bundle5.putInt("main_type", 2);
                                        bundle5.putInt("factory_id", avc_factory);
                                        bundle5.putInt("max", maxnum2);
                                        if (SupportArea) {
                                            intent5.setClass(DeviceActivity.this, AreaListActivity.class);
                                        } else
                                            intent5.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                        intent5.putExtras(bundle5);
                                        startActivity(intent5);
										break;
								}
							}
						}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	
    /**
     * Alarm add flow. max counts remotes whose factory_id is which + 1. alarm_type maps indexes 0
     * to 5 to 1, 2, 3, 5, 4 and 7, so the fourth and fifth entries swap values and the sixth
     * becomes 7. The screen always gets type 134 and main_type 3.
     */
    private void ChooseAlarmType() {
        which = 0;
        // 设置一个单项选择下拉框
        // 第一个参数指定我们要显示的一组下拉单选框的数据集合ID
        // 第二个参数代表索引，指定默认哪一个单选框被勾选上，0表示默认选中第一个checkbox
        // 点击弹出对话框中的单选框给which赋值
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.safe_ways_choose))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(R.array.alarm_type, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {
                                which = i;
                            }
                        }).setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Counted before the mapping, so max uses which + 1 even for the
                                // remapped entries; index 3 counts factory_id 4.
                                int maxnum = 0;
                                //首先知道类型对应是否有多个
                                for (int i = 0; i < RemoteList.size(); i++) {
                                    // RemoteList is read without a null check.
                                    if (RemoteList.get(i).factory_id == (which + 1))
                                        maxnum++;
                                }

                                int type = 0;
                                // Index to alarm_type table; an index outside 0 to 5 leaves type
                                // 0.
                                switch (which) {
                                    case 0:
                                        type = 1;
                                        break;
                                    case 1:
                                        type = 2;
                                        break;
                                    case 2:
                                        type = 3;
                                        break;
                                    case 3:
                                        type = 5;
                                        break;
                                    case 4:
                                        type = 4;
                                        break;
                                    case 5:
                                        type = 7;
                                        break;
                                    default:
                                        break;
                                }

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // The remote dev_type is 134 for every alarm kind; only alarm_type
                                // differs.
                                bundle.putInt("type", 134);
                                bundle.putInt("main_type", 3);
                                bundle.putInt("max",maxnum);
                                // alarm_type carries the mapped value, for example 5 for index 3.
                                bundle.putInt("alarm_type", type);
                                // With areas the add goes through AreaListActivity.
                                if (SupportArea) {
                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                }
                                else
                                    intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).show();
    }
    
	/**
	 * Last step for lights (133) and plugs (132). It inflates the single/multi radio view, stores
	 * its buttons in fields for the click handlers, and on OK opens the add screen with type,
	 * ways, MultiMode, max and avc_factory. Any other type returns before a dialog is shown.
	 */
	private void ChooseMode(final int type,final int ways) {

        // Starts in single mode, matching the first radio button checked below.
        MultiMode = false;
		// 自定义一个对话框
		final AlertDialog.Builder dbuilder;
        String title = "";
        // Only these two types have a title; any other type returns here.
        if (type == 132) {
            title = getString(R.string.plug_type_choose_title);
        }
        else if (type == 133) {
            title = getString(R.string.light_type_choose_title);
        }
        else
            return;
		// A new view is inflated on each call, so the radio fields always point at the current
		// dialog.
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.light_type_choose, null);
        // The layout's onClick handlers rely on these fields.
        radioButton_lighttype_choose1 = (RadioButton) view.findViewById(R.id.radioButton_lighttype_choose1);
        radioButton_lighttype_choose2 = (RadioButton) view.findViewById(R.id.radioButton_lighttype_choose2);
        // The preselected button matches MultiMode false.
        radioButton_lighttype_choose1.setChecked(true);
        // typeStr fills the middle of the title.
        if (type == 133) {
            typeStr = getString(R.string.device_remote_light);
        }
        else if (type == 132) {
            typeStr = getString(R.string.device_remote_plug);
       }

		dbuilder = new AlertDialog.Builder(this);

        // The title is the two fixed texts with the type label between them.
        dbuilder.setTitle(getString(R.string.type_choose_desp1) + typeStr+ getString(R.string.type_choose_desp2));
		dbuilder.setView(view);
        // Non-cancelable, so it closes only through OK or cancel.
        dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

                        // Counts the remotes of this exact type as max.
                        int maxnum = 0;
                        //首先知道类型对应是否有多个
                        for (int i = 0; i < RemoteList.size(); i++) {
                            if ((RemoteList.get(i).dev_type == type))
                                maxnum++;
                        }

                        Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("type", type);
						bundle.putInt("ways", ways);
                        // MultiMode is read at OK time, so the latest radio click wins.
                        bundle.putBoolean("MultiMode", MultiMode);
						bundle.putInt("max", maxnum);
                        // avc_factory is 0 unless ChooseFactory set it.
                        bundle.putInt("factory_id",avc_factory);
                        bundle.putInt("main_type", 2);
                        if (SupportArea) {
                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                        }
                        else
                            intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);

					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		dbuilder.show();
		
	}

	/**
	 * Click handler for the single-mode radio: unchecks the multi button and clears MultiMode.
	 * ChooseMode must have set the radio fields first.
	 */
	public void onClickSingleButton(View v) {

        radioButton_lighttype_choose2.setChecked(false);
        MultiMode = false;
	}

	/**
	 * Click handler for the multi-mode radio: unchecks the single button and sets MultiMode.
	 */
	public void onClickMultiButton(View v) {

        radioButton_lighttype_choose1.setChecked(false);
        MultiMode = true;
	}
	
	/**
	 * Public-mode request that sends share_sn and share_type as CmdDevSharedCount.
	 * ShareCountHandler handles only failures.
	 */
	private void ShareCount() {

		// Registered under ShareCount on first use.
		if (getHandle("ShareCount") == null)
			pushHandle("ShareCount", getHandle());

		Packet pkt = Packet.clone("CmdDevSharedCount", getHandle("ShareCount"), ShareCountHandler);

		if (pkt != null) {
			sData = new Bundle();
			// Sends the shared device's serial, not the host's.
			sData.putLong("devSn", share_sn);
			sData.putInt("type", share_type);

			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(DeviceActivity.this, getString(R.string.safe_fail_get_log));
			else
				rsThread.add(pkt);
		}	
	}

    /**
     * Sends CmdAlarmLog with the host serial, action, start time, start index, wanted count and an
     * optional log list. Every reply goes to getLogListHandler. Here it is called with action 8
     * for the id list and with action 0 for details. The Logs parameter hides the field of the
     * same name.
     */
    private void getSecurityLogInfo(int action,int start_time,int index,int want_num,ArrayList<DsProtocol.AlarmLog> Logs) {

        // Registered under getloglist on first use.
        if(getHandle("getloglist") == null)
            pushHandle("getloglist", getHandle());

        Packet pkt = Packet.clone("CmdAlarmLog", getHandle("getloglist"), getLogListHandler);

        if (pkt != null) {
            sData = new Bundle();

            // The key is masterSn, written with this capitalization.
            sData.putLong("masterSn", dispatchServer.serialNumber);
            sData.putInt("action", action);
            sData.putInt("query_start_time",start_time);
            sData.putInt("query_start_index",index);
            sData.putInt("query_want_num",want_num);
            // Callers here pass null.
            sData.putSerializable("Logs", Logs);

            if (pkt.makeSendBuffer(sData) != 0)
                AlertToast.showAlert(DeviceActivity.this, getString(R.string.safe_fail_get_log));
            else
                rsThread.add(pkt);
        }
    }
    
    /**
     * Sends CmdAreaConfig with action, area_id and item_num under the getAreaInfo handle; the
     * reply goes to getAreaHandler. gotSlaveDev calls it with action 0 and zeros. The scence
     * argument is not put into sData.
     */
    private void getAreaInfo(int action,int area_id,int item_num,DsProtocol.Scence scence) {

        if(getHandle("getAreaInfo") == null)
            pushHandle("getAreaInfo", getHandle());

        // This clone call passes two extra arguments, true and 10, unlike most requests here.
        Packet pkt = Packet.clone("CmdAreaConfig", getHandle("getAreaInfo"), getAreaHandler, true, 10);

        if (pkt != null) {
            sData = new Bundle();

            // Only these three values go into the request.
            sData.putInt("action", action);
            sData.putInt("area_id", area_id);
            sData.putInt("item_num", item_num);

            if (pkt.makeSendBuffer(sData) != 0)
                AlertToast.showAlert(DeviceActivity.this, getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
            else
                rsThread.add(pkt);
        }
    }
    
    /**
     * Asks for this host's share list with CmdDevSharedInfo and the given action. onResume sends
     * action 0, the only action getSharedDeviceHandler acts on.
     */
    private void getSharedDevice(int action) {

        if(getHandle("getSharedDevice") == null)
            pushHandle("getSharedDevice", getHandle());

        Packet pkt = Packet.clone("CmdDevSharedInfo", getHandle("getSharedDevice"), getSharedDeviceHandler, true, 10);

        if (pkt != null) {
            sData = new Bundle();

            // Sends the host serial, so the list describes this host's shares.
            sData.putLong("devSn", dispatchServer.serialNumber);
            sData.putInt("action", action);

            if (pkt.makeSendBuffer(sData) != 0)
                AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_getusrerr));
            else
                rsThread.add(pkt);
        }
    }


	/**
	 * Caches the row's child views. bmObj is the cache reference for a camera bitmap this row
	 * currently shows.
	 * Cached views for one device row. bar carries the long-press listener, and title supplies the
	 * dialog title and, for remote devices, the name handed to rename.
	 */
	public final class ViewHolder {

		/**
		 * Root of the device image area, the same view that bar looks up.
		 */
		View view_device;
		/**
		 * Device or tile image.
		 */
		ImageView img;
		/**
		 * Background behind the image, hidden for tiles.
		 */
		ImageView img_bk;
		/**
		 * Row title.
		 */
		TextView title;
		/**
		 * Lamp-way grid, which getView only hides, in the tile branches.
		 */
		GridView rf_lamp;
		/**
		 * Online state icon, hidden for rows without status and for remotes 150, 152 and 153.
		 */
		ImageView status;
		/**
		 * Badge shown for shared devices and repeater remotes.
		 */
		ImageView share;
		/**
		 * Starts null and is set only while the row shows a cached camera bitmap.
		 */
		ImageCache.BitmapRefenceObject bmObj;
		/**
		 * Looked up by the same id as view_device, so both name one view.
		 */
		View bar;
	}

	/**
	 * Draws mDataDevice rows and binds the tap and long-press handlers for each row. It reads the
	 * map keys directly, so device rows need type and dev, and tiles with a null img or the qrcode
	 * img need click.
	 */
	private class DeciceAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * The context given at construction; the tap handler starts screens with it.
		 */
		private Context context;

		public DeciceAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * One grid cell for each row in mDataDevice.
		 */
		public int getCount() {
			return mDataDevice.size();

		}

		/**
		 * Returns the row map itself.
		 */
		public Object getItem(int position) {
			return mDataDevice.get(position);

		}

		/**
		 * The position doubles as the id.
		 */
		public long getItemId(int position) {
			return position;

		}

		/**
		 * Reply to RFControlClick. Only errors are shown; a success keeps the lamp change the tap
		 * already drew.
		 */
		protected Handler RemoteCtrlHandler = new MyActivity.MyHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (getError(msg) != 0) {
					AlertToast.showAlert(DeviceActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
				}
			}
		};

		/**
		 * Binds one row, reusing the holder of a recycled view. A null img is a tile with its own
		 * click, the qrcode img is the scan tile, and anything else is a device row with the
		 * standard click. Then the share badge, status icon, camera snapshot and repeater badge
		 * are set, and a cached bitmap the row no longer shows is released.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;

			// A new cell inflates the layout and caches its views in a holder.
			if (convertView == null) {

				holder = new ViewHolder();

				// Inflated without a parent.
				convertView = mInflater.inflate(R.layout.menustyle, null);
				// view_device and bar below are the same view.
				holder.view_device = convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_img);
				holder.img_bk = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_bk);

				/* 加载设备标题 */
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_menustyle_img);
				holder.status = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_status);

				// bar receives both click listeners.
				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);

				holder.share = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_shared);
				holder.rf_lamp = (GridView) convertView
						.findViewById(R.id.GridView_menustyle_ways);
				// A new holder starts without a cached bitmap.
				holder.bmObj = null;
				// The holder rides on the view for reuse.
				convertView.setTag(holder);

			} else {

				// A recycled view brings back its holder, including any bmObj from its previous
				// row.
				holder = (ViewHolder) convertView.getTag();
			}
			// Hidden first because views are recycled; later steps turn it on again where needed.
			holder.share.setVisibility(View.GONE);

			// Tile branch: the image views are hidden, and the title and click come from the map.
			if (mDataDevice.get(position).get("img") == null) {
				holder.img.setVisibility(View.GONE);
				holder.rf_lamp.setVisibility(View.GONE);
				holder.img_bk.setVisibility(View.GONE);
				holder.title.setText((String) mDataDevice.get(position).get(
						"title"));
				// The row's own listener replaces any listener the recycled view had.
				holder.bar
						.setOnClickListener((View.OnClickListener) mDataDevice.get(
								position).get("click"));
			
				// The long-press handler returns at once for rows with click.
				addLongClickListener(holder,position);

			} else {
				// The qrcode resource id marks the scan tile.
				if ((Integer) mDataDevice.get(position).get("img") == R.drawable.qrcode) {

					holder.img.setVisibility(View.VISIBLE);
					holder.rf_lamp.setVisibility(View.GONE);
					holder.img_bk.setVisibility(View.GONE);

					holder.img.setImageResource(R.drawable.qrcode);

					holder.title.setText((String) mDataDevice.get(position)
							.get("title"));
					holder.bar
							.setOnClickListener((View.OnClickListener) mDataDevice
									.get(position).get("click"));
					addLongClickListener(holder, position);
				} else {

					// Device rows show all their image views again, since a recycled tile view may
					// have hidden them.
					holder.img.setVisibility(View.VISIBLE);
					holder.img_bk.setVisibility(View.VISIBLE);
					holder.title.setVisibility(View.VISIBLE);

					if (mDataDevice.get(position).get("img") != null)
						holder.img.setImageResource((Integer) mDataDevice.get(
								position).get("img"));
					else
						holder.img
								.setImageResource(R.drawable.device_electric_light);

						holder.title.setText((String) mDataDevice.get(
								position).get("title"));

					
								// Standard tap routing by type, sub_type and status.
								addClickListener(holder,position);
							
								// Long-press menus for device rows.
								addLongClickListener(holder,position);
							
				

				}

			}
			
			
			
			/** 设备在共享列表中时，显示共享标签 */
			if(!isPublic){
				// Outside public mode, a device row whose sn appears in SharedDevice gets the
				// badge, but only for sub_type 3 or 8 or module_id 0.
				if(SharedDevice != null){
					if((Integer)mDataDevice.get(position).get("type") == 1){
						DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get(
								"dev");
						for (int i = 0; i < SharedDevice.size(); i++) {
							if(SharedDevice.get(i).sn == ij_dev.sn){
								// The first matching entry decides, and the loop stops once the
								// badge is shown.
								if(ij_dev.sub_type == 3 || ij_dev.sub_type == 8 || ij_dev.module_id == 0){
									holder.share.setVisibility(View.VISIBLE);
									break;
								}
							}
						}
					}
				}	
			}

			
			// Stays true unless this row shows a camera image; while true, any bitmap held by the
			// holder is released at the end.
			Boolean need_release_bmpobj = true;

			// Rows with a status: device rows and remotes with bit 2 of ability clear.
			if (mDataDevice.get(position).get("status") != null) {
				/* online-ij,offline-ij */
				if((Integer)mDataDevice.get(position).get("type") == 1)
				{					
					DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get(
							"dev");
					// First the row's own status image.
					holder.status.setImageResource((Integer) mDataDevice.get(position)
							.get("status"));
					// Status 1 with a nonzero Exflag replaces it with the binding error icon.
					if(ij_dev.status == 1 && ij_dev.Exflag != 0){
						holder.status.setImageResource(R.drawable.device_binding_error);
					}					
					//摄像头图片处理
					if((ij_dev.sub_type == 3 || ij_dev.sub_type==201)&&(ij_dev.status == 3 || ij_dev.status ==2)){
						// The cache instance comes from ImageCache.createCache.
						ImageCache mImageCache = ImageCache.createCache(); 
						need_release_bmpobj = false;
						//不同的设备，需要将原来的释放					
						if(holder.bmObj != null && !mImageCache.isSameBitmapObj(ij_dev.sn+"", holder.bmObj)){
							mImageCache.releaseBitmapFromMem(holder.bmObj);
							holder.bmObj = null;
						}
						
						// Without a cached reference, the bitmap is looked up in memory by the sn
						// string.
						if(holder.bmObj == null){
							ImageCache.BitmapRefenceObject refObj = mImageCache.getBitmapFromMem(ij_dev.sn+"");
							// Found in memory: the holder keeps the reference and shows the
							// bitmap.
							if(refObj != null){
								//在同一个设备里，则不需要做其他动作，
								holder.bmObj = refObj;
								holder.img.setImageBitmap(holder.bmObj.bitmap);
							}else{
								//在内存里没有的话，尝试从本地读取图片，并放到内存里。
								Bitmap bitmap_local = SetCameraImg(dispatchServer.serialNumber, ij_dev.sn, ij_dev.sub_type);
								// No file means the type icon is shown.
								if(bitmap_local == null){
									holder.img.setImageResource(getDeviceImg(ij_dev.sub_type,ij_dev.isNew007));
								}else{
									// Scaled to 170 by 170 with filtering before caching.
									bitmap_local = Bitmap.createScaledBitmap(bitmap_local, 170, 170, true);
									// If the cache refuses the bitmap, the type icon is shown and
									// no reference is kept.
									if(mImageCache.addBitmapToCache(ij_dev.sn+"", bitmap_local) == null){
										holder.img.setImageResource(getDeviceImg(ij_dev.sub_type,ij_dev.isNew007));
									}else{
										refObj = mImageCache.getBitmapFromMem(ij_dev.sn+"");
										holder.bmObj = refObj;
										holder.img.setImageBitmap(holder.bmObj.bitmap);									
									}
								}								
							}
						} else{
							// Same device as before: reuses the held bitmap.
							holder.img.setImageBitmap(holder.bmObj.bitmap);					
						}						
						
					}else{
						// Non-camera devices and cameras in other states show the type icon.
						holder.img.setImageResource(getDeviceImg(ij_dev.sub_type,ij_dev.isNew007));
					}
					
					// Device rows with a status always show the icon.
					holder.status.setVisibility(View.VISIBLE);
					
				} else {
					// 对于无线开关，需要隐藏在线/离线勾勾
					DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice
							.get(position).get("dev");
					// Remote types 153, 152 and 150 hide the status icon.
					if (remote_dev.dev_type == 153
							|| remote_dev.dev_type == 152
							|| remote_dev.dev_type == 150) {
						holder.status.setVisibility(View.GONE);
					} else {

						holder.status
								.setImageResource((Integer) mDataDevice.get(
										position).get("status"));
						holder.status.setVisibility(View.VISIBLE);
					}

				}
			}else{
				//没有状态时，设置默认图片并隐藏状态图标
				if((Integer)mDataDevice.get(position).get("img") != null){
					holder.img.setImageResource((Integer) mDataDevice.get(
							position).get("img"));
				}
				// Also hides the icon for tiles.
				holder.status
								.setVisibility(View.GONE);
				
			}

			// isReporter true reuses the share badge view to mark a repeater remote.
			if (mDataDevice.get(position).get("isReporter") != null) {

				if ((Boolean) mDataDevice.get(position).get("isReporter")) {
					holder.share.setVisibility(View.VISIBLE);
				}
			}
			
			// Rows that did not show a camera here release the bitmap left by the view's previous
			// row.
			if(need_release_bmpobj == true && holder.bmObj != null){
				ImageCache mImageCache = ImageCache.createCache(); 
				mImageCache.releaseBitmapFromMem(holder.bmObj);
				holder.bmObj = null;
				need_release_bmpobj = false;
				
			}

			// The recycled or new view, now bound to this position.
			return convertView;
		}
    	
		/**
		 * Standard tap. Device rows open a screen by sub_type when sub_type is 280 or status is 2;
		 * otherwise status 0 and 1 open the edit screen and status 3 shows an offline notice.
		 * Remote rows pass their attributes and a state map and open a control screen by dev_type,
		 * except type 150, which toggles in place.
		 */
		private void addClickListener(ViewHolder holder, final int position)
		{
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// type decides whether dev is a SubDevice or a RemoteAttri.
					if ((Integer)mDataDevice.get(position).get("type") == 1)
					{	// IJ设备
						DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mDataDevice.get(position).get("dev");
						
						// sn, name, moduleid and flag go to every screen in this branch; each case
						// adds its own extras.
						if (ij_dev.sub_type == 280
								|| ij_dev.status == 2) {
							bundle.putLong("sn", ij_dev.sn);
							bundle.putString("name", ij_dev.name);
							bundle.putInt("moduleid", ij_dev.module_id);
							bundle.putInt("flag", ij_dev.flag);
						    // sub_type values without a case, 280 among them, open nothing.
						    switch (ij_dev.sub_type)
						    {
						    	case 3:		// 摄像头
						    		bundle.putInt("moduleid", ij_dev.module_id);
						    		// The camera gets the current noCameraProbe.
						    		bundle.putBoolean("noCameraProbe", noCameraProbe);
						    		intent.putExtras(bundle);
					            	intent.setClass(context, VideoActivity.class);
					            	startActivity(intent);
					            	break;
								// Type 1: the host itself opens GatewayInfoActivity, any other
								// device opens Device001EListActivity.
								case 1:
				                    intent.putExtras(bundle);
				                    // Compared with the host serial from dispatchServer.
				                    if (ij_dev.sn == dispatchServer.serialNumber) {
				                        intent.setClass(context, GatewayInfoActivity.class);
				                    } else {
				                        intent.setClass(context, Device001EListActivity.class);
				                    }
				                    startActivity(intent);
				                    break;
						    	case 201:
					            	bundle.putBoolean("noCameraProbe", noCameraProbe);
					            	intent.putExtras(bundle);
					            	intent.setClass(context, VideoActivity.class);
					            	startActivity(intent);
					            	break;
			            		// Types 0, 6 and 9 open GatewayInfoActivity.
			            		case 0:
				        			intent.putExtras(bundle);
									intent.setClass(context, GatewayInfoActivity.class);
									startActivity(intent);
			        				break;
		        				case 6:
		        					intent.putExtras(bundle);
		        					intent.setClass(context, GatewayInfoActivity.class);
        							startActivity(intent);
		        					break;
		        				// Type 8 depends on module_id.
		        				case 8:
		        					intent.putExtras(bundle);
		        					if (ij_dev.module_id == 0)//只有转发器，跳转网关页面
		        						intent.setClass(context, GatewayInfoActivity.class);
		        					else	// 具有插座
		        						intent.setClass(context, PlugActivity.class);
		        					
		        					startActivity(intent);
		        					break;
		        				case 9:
		        					intent.putExtras(bundle);
		        					intent.setClass(context, GatewayInfoActivity.class);
		        					startActivity(intent);
					        		break;		
						    	case 202:// 插座
						    		intent.putExtras(bundle);
						    		intent.setClass(context, PlugActivity.class);
                			    	startActivity(intent);
			        				break;
		        				case 203:// 早教机
		        					// Education screen gets the method value as it stands, and
		        					// isHaveGnet true.
		        					bundle.putInt("method", -1879048191);
		        					bundle.putBoolean("isHaveGnet", true);
		        					intent.putExtras(bundle);
			                    	intent.setClass(context, EducationListActivity.class);
			                    	startActivity(intent);
		        					break;
	        					case 204:// 血压计
	        						bundle.putBoolean("isHaveBelter", true);
	        						bundle.putBoolean("firstpageIn", true);//第一次进入列表界面
	        						intent.putExtras(bundle);
					              	intent.setClass(context, HealthListActivity.class);
					              	startActivity(intent);
									break;
						    	// Type 214 opens the infrared TV screen outside learning mode.
						    	case 214:
	                                bundle.putBoolean("LearnPage", false);
	                                intent.putExtras(bundle);
	                                intent.setClass(context, DeviceInfraredTVActivity.class);
	                                startActivity(intent);
	                                break;
						    	default:
			                    	break;
						    }
						} else {
							// Devices not open for control: status picks the edit screen or a
							// notice; other statuses do nothing.
							switch (ij_dev.status)
							{
								// The title text is sent as name, so a renamed row passes its
								// current title.
								case 0: //已绑定, 传出的是修改或更换绑定
									Bundle bundle_unbind=new Bundle();
									bundle_unbind.putLong("sn", ij_dev.sn);
									bundle_unbind.putString("name", holder.title.getText().toString());
									bundle_unbind.putInt("devtype", ij_dev.sub_type);
									bundle_unbind.putInt("status", ij_dev.status);
									bundle_unbind.putInt("Exflag", ij_dev.Exflag);
									// itv and flag come from the module list.
									boolean itv_support = false;
									int flag = 0;
									// Scans module_count entries; itv is true when any module has
									// id 200, and flag takes the last such module's flag.
									for (int i = 0; i < ij_dev.module_count; i++) {
										if (ij_dev.modules.get(i).id == 200) {
											itv_support = true;
											flag = ij_dev.modules.get(i).flag;
									    }
									}
									bundle_unbind.putBoolean("itv", itv_support);
									bundle_unbind.putInt("flag", flag);
									Intent intent_unbind=new Intent();
									intent_unbind.setClass(DeviceActivity.this, DeviceEditActivity.class);
									intent_unbind.putExtras(bundle_unbind);
									startActivity(intent_unbind);
									break;
								// Status 1 always sends itv false and flag 0.
								case 1:
									Bundle bundle_binding=new Bundle();
									bundle_binding.putLong("sn", ij_dev.sn);
									bundle_binding.putString("name", holder.title.getText().toString());
									bundle_binding.putInt("devtype", ij_dev.sub_type);
									bundle_binding.putInt("status", ij_dev.status);
									bundle_binding.putInt("Exflag", ij_dev.Exflag);
									// No module scan for status 1.
									bundle_binding.putBoolean("itv", false);
									bundle_binding.putInt("flag", 0);
									Intent intent_binding = new Intent();
									intent_binding.setClass(DeviceActivity.this, DeviceEditActivity.class);
									intent_binding.putExtras(bundle_binding);
									startActivity(intent_binding);
									break;
								// Status 3 only shows the offline text.
								case 3:
									AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_bind_offline));
									break;
								default:
									break;
							
							}
						}
					} else {	// 透传设备
						// Remote rows need a RemoteAttri under dev.
						DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri)mDataDevice.get(position).get("dev");
						// the RF light toggle is exempt from the double-click guard
						if (MyUtils.isFastDoubleClick() && remote_dev.dev_type != 0x96)
							return;
						
						// Every remote screen gets the full attribute set below.
						bundle.putLong("masterSn", dispatchServer.serialNumber);
						bundle.putLong("bind_sn", remote_dev.bind_sn);// 绑定序列号
						bundle.putString("name", remote_dev.name);// 设备名称
						bundle.putInt("local_id", remote_dev.local_id);// 本地ID
						bundle.putInt("ir_id", remote_dev.ir_id);// 红外遥控器号
						bundle.putInt("factory_id", remote_dev.factory_id);// 厂商号
						bundle.putInt("ability", remote_dev.ability);// 设备能力
						bundle.putInt("area_id", remote_dev.area_id);// AD_ID
						bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
						bundle.putInt("ir_addr", remote_dev.ir_addr);
						bundle.putInt("alarm_flag", remote_dev.alarm_flag);// 报警状态
						bundle.putInt("type", remote_dev.dev_type);// 设备类型
						// States become a map from state_id to value; when an id repeats, the
						// later value wins.
						Map<Integer, Integer> state = new HashMap<Integer, Integer>();
						for (int i = 0; i < remote_dev.States.size(); i++) {
							state.put(remote_dev.States.get(i).state_id, remote_dev.States.get(i).state_value);
						}
						bundle.putSerializable("state", (Serializable)state);// 设备状态
						// Unlisted dev_type values do nothing.
						switch (remote_dev.dev_type)
						{
							case 1: // 红外
							case 2:		// 红外
								// Bit 0x02 of ability chooses the cloud control screen; otherwise
								// the manufacturer picker opens with local_id and device_name.
								if ((remote_dev.ability & 0x02) != 0) {	// 云库控件
									intent.putExtras(bundle);
									intent.setClass(context, DeviceInfraredTVActivity.class);
									startActivity(intent);
								} else {	// 本地控件
									// local_id is put again along with device_name for the picker.
									bundle.putInt("local_id", remote_dev.local_id);
									bundle.putString("device_name", remote_dev.name);
									intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
								break;
							case 3:
								if ((remote_dev.ability & 0x02) != 0) {
									intent.putExtras(bundle);
									intent.setClass(context, DeviceInfraredAir1Activity.class);
									startActivity(intent);
								} else {
									bundle.putInt("local_id", remote_dev.local_id);
									bundle.putString("device_name", remote_dev.name);
									intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
								break;
							// Types 10 to 13 match the dev_type values made by ChooseInfraredType.
							case 10:
								intent.setClass(context, DeviceInfraredTV2Activity.class);
								intent.putExtras(bundle);
								startActivity(intent);
								break;
							case 11:
								intent.setClass(context, DeviceInfraredTVBoxActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
								break;
							case 12:
				    			intent.setClass(DeviceActivity.this, DeviceInfraredAir2Activity.class);
				    			intent.putExtras(bundle);
			        			startActivity(intent);
								break;
							case 13:
								intent.setClass(context, DeviceDIY2ControlActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
								break;
							// 129 and 132 open the curtain and plug control screens.
							case 129: // 485 curtain
				                intent.putExtras(bundle);
				    			intent.setClass(context, DeviceCurtainControlActivity.class);
								startActivity(intent);
				    			break;
							case 132: // 485 socket
								intent.putExtras(bundle);
			    				intent.setClass(context, DevicePlugControlActivity.class);
								startActivity(intent);
								break;
							// 0x85 is 133, the light type from the add flow; 0x86 is 134, the
							// alarm type.
							case 0x85:
								intent.putExtras(bundle);
			    				intent.setClass(context, DeviceRFLightControlActivity.class);
			        	    	startActivity(intent);
			        	    	break;
							case 0x86:
								intent.putExtras(bundle);
			    				intent.setClass(context, DeviceSecurityActivity.class);
			        	    	startActivity(intent);
			        	    	break;
							// 135 and 136 share the DIY control screen.
							case 135:
								intent.putExtras(bundle);
			    				intent.setClass(context, DeviceDIY2ControlActivity.class);
			        	    	startActivity(intent);
			        	    	break;
							case 136:
								intent.putExtras(bundle);
			    				intent.setClass(context, DeviceDIY2ControlActivity.class);
			        	    	startActivity(intent);
			        	    	break;
							// 0x96 is 150, the lamp type built in gotSlaveDev. isOn 0 sends on (1)
							// and isOn 1 sends off (0), as state 11 with key 1. The same value is
							// written into the matching remote's state 12 and into the row, and
							// the grid redraws before any reply arrives.
							case 0x96: // rf light
								int isOn;
				                ArrayList<DsProtocol.RemoteState> RemoteState1;
				                DsProtocol.RemoteState Attri1;
				                int img_ret = 0;
				                int on_off = 0;
				                int key_id = 1;
				                
    		                	RemoteState1 = new ArrayList<DsProtocol.RemoteState>();
								// isOn was put by gotSlaveDev for every 150 row.
								isOn = (Integer)mDataDevice.get(position).get("isOn");
								// Any isOn other than 0 or 1 leaves on_off 0 and img_ret 0.
								if (isOn == 0) {
	    		                	img_ret = R.drawable.device_rf_light_on;
	    		                	on_off = 1;// 打开
    		                    } else if (isOn == 1) {
	    		                	img_ret = R.drawable.device_rf_light_off;
	    		                	on_off = 0;// 关闭
    		                    }
								// The control state is 11, while the stored lamp state below is
								// 12.
								Attri1 = proto.newRemoteState(11, on_off);
								RemoteState1.add(Attri1);
								// Sent before the local state changes.
								RFControlClick(remote_dev.local_id, key_id, RemoteState1);
								
								// Updates the first remote with the same local_id, and only its
								// first state 12.
								for (int i = 0; i < RemoteList.size(); i++) {
									DsProtocol.RemoteAttri Rdev = RemoteList.get(i);
									if (Rdev.local_id == remote_dev.local_id) {
										for (int j = 0; j < Rdev.States.size(); j++) {
											DsProtocol.RemoteState Attri = Rdev.States.get(j);
											if (Attri.state_id == 12) {
												Attri.state_value = on_off;// 修改设备状态
												break;
											}
										}
										break;
									}
								}
								
			        			// The row changes at once, so the next tap toggles the other way.
			        			mDataDevice.get(position).put("img", img_ret);
			        			mDataDevice.get(position).put("isOn", on_off);
			        			// Redraws the whole grid.
			        			DeviceAdapter.notifyDataSetChanged();
			        			GridViewDevice.setScrollingCacheEnabled(true);
			        			break;
							case 152: // 射频窗帘
								intent.putExtras(bundle);
								intent.setClass(context, DeviceRFCurtainControlActivity.class);
								startActivity(intent);
								break;
							case 153: // 射频报警
		        		        bundle.putBoolean("is_rf_alaram", true);
		        		        intent.putExtras(bundle);
		        		        intent.setClass(context, DeviceSecurityActivity.class);
		        		        startActivity(intent);
								break;
							case 254:
								intent.putExtras(bundle);
		        	    		// In effect, factory_id 1 to 4 choose a dedicated screen and every
		        	    		// other case ends at DeviceDIY2ControlActivity. For example,
		        	    		// hasForward true with factory_id 0 falls to the inner else.
		        	    		if (hasForward || remote_dev.factory_id != 0) {
			        	    		if (remote_dev.factory_id == 1) {
			    	    				intent.setClass(context, DeviceInfraredTV2Activity.class);	// 视频点播select
			    	    			} else if (remote_dev.factory_id == 2) {
			    	    				intent.setClass(context, DeviceInfraredTVBoxActivity.class);	// video box
			    	    			} else if (remote_dev.factory_id == 3) {	// air condition
			    	    				intent.setClass(context, DeviceInfraredAir2Activity.class);
			    	    			} else if (remote_dev.factory_id == 4) {
			        						intent.setClass(context, DeviceDIY2ControlActivity.class);
			        	    			} else {
			        						intent.setClass(context, DeviceDIY2ControlActivity.class);
			        	    			}
			        	    			startActivity(intent);
		        	    		} else {
		        	    			intent.setClass(context, DeviceDIY2ControlActivity.class);
		        	    			startActivity(intent);
		        	    		}
								break;
							default:
								break;
						}
					}
				}
			});
		}
		
        /**
         * Sends CmdRemoteCtrl for one key of one remote, with repeat 0 and the given state list,
         * under the RemoteCtrl handle. RemoteCtrlHandler shows only failures.
         */
        protected void RFControlClick(int local_id, int key_id, ArrayList<DsProtocol.RemoteState> RemoteState)
        {
        	// Registered under RemoteCtrl on first use.
        	if (getHandle("RemoteCtrl") == null) {
				int iHandle = getHandle();
				pushHandle("RemoteCtrl", iHandle);
			}
        	
			Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
			
			if (pkt != null) {
				sData = new Bundle();
				sData.putInt("local_id", local_id);
				sData.putInt("key_id", key_id);
				// repeat is always 0 here.
				sData.putInt("repeat", 0);
				sData.putSerializable("RemoteState", RemoteState);
				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(DeviceActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				} else {
					rsThread.add(pkt);
				}
			}
        }

        /**
         * Long-press menu builder. Rows with click, and public mode or rows without img, return
         * true without a menu. Device rows get menus chosen by sub_type, area support, status,
         * flag bit 0x4, reboot support and share state; remote rows get rename, area, repeater and
         * delete entries. Each handler re-reads dev at click time.
         */
        private void addLongClickListener(final ViewHolder holder, final int position) {
            holder.bar.setOnLongClickListener(
                    new android.view.View.OnLongClickListener() {
                        public boolean onLongClick(View v) {
                            // The add and scan tiles carry their own click and have no menu.
                            if (mDataDevice.get(position).get("click") != null)
                                return true;
                            // Only non-public rows with an image get a menu.
                            if (mDataDevice.get(position).get("img") != null && !isPublic) {
                                // Device row branch; the else further down handles remotes.
                                if (((Integer) mDataDevice.get(position).get("type")).intValue() == 1) {
                                    int k;
                                    final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                    // The host entry with status 3 gets no menu.
                                    if (ij_dev.sn == dispatchServer.serialNumber && ij_dev.status == 3)
                                        return true;
                                    // Types 204, 214 and 203 get no menu and reach the final
                                    // return.
                                    if (ij_dev.sub_type != 204 && ij_dev.sub_type != 214 && ij_dev.sub_type != 203) {
                                        // Cameras; the next check splits them by area support.
                                        if (ij_dev.sub_type == 3) {
                                            // Cameras with area support also get the area entry.
                                            if (ij_dev.supportArea) {
                                                // A share list exists and status is 2.
                                                if (SharedDevice != null && ij_dev.status == 2) {
                                                    String str_share = getString(R.string.share_device);
                                                    // The share entry reads modify when this camera is
                                                    // already shared.
                                                    for (k = 0; k < SharedDevice.size(); k++) {
                                                        if (ij_dev.sn == SharedDevice.get(k).sn) {
                                                            str_share = getString(R.string.modify_share_info);
                                                            break;
                                                        }
                                                    }
                                                    // The full list: info, edit, area, share, then timer
                                                    // and motion when flag bit 0x4 is set, then reboot
                                                    // when supported.
                                                    if (ij_dev.status == 2) {
                                                        String[] items;
                                                        // Bit 0x4 of flag adds the recording timer and
                                                        // motion detection entries.
                                                        if ((ij_dev.flag & 0x4) != 0) {
                                                            if (ij_dev.supportReboot) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area), str_share, getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area), str_share, getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting)};
                                                            }
                                                        } else {
                                                            if (ij_dev.supportReboot) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area), str_share, getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area), str_share};
                                                            }
                                                        }
                                                        // the only shared device is this host and the item is another device: no share entry
                                                        if (SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber && ij_dev.sn != dispatchServer.serialNumber) {
                                                            if ((ij_dev.flag & 0x4) != 0) {
                                                                if (ij_dev.supportReboot) {
                                                                    items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                            getString(R.string.device_mod_area), getString(R.string.rec_timer_set),
                                                                            getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                                } else {
                                                                    items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device),
                                                                            getString(R.string.device_mod_area), getString(R.string.rec_timer_set),
                                                                            getString(R.string.motion_detection_setting)};
                                                                }
                                                            } else if (ij_dev.supportReboot)
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                            else
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                        }
                                                        // Indexes fit the full list, and the share test is
                                                        // repeated where the list without share shifts. With
                                                        // share: 3 share, 4 timer or reboot, 5 motion, 6
                                                        // reboot. Without share: 3 timer or reboot, 4 motion
                                                        // or reboot.
                                                        new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                                .setItems(items, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // Re-reads the row's device at click time.
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");

                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        // Info opens GatewayInfoActivity with sn only.
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        // Edit sends type, name, status and Exflag to
                                                                        // DeviceEditActivity.
                                                                        if (which == 1) {
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        // Area change needs checkLoginType; a refusal
                                                                        // returns before dismiss.
                                                                        if (which == 2) {
                                                                            if (checkLoginType()) {
                                                                                bundle.putInt("action", 4);
                                                                                bundle.putInt("obj_type", 1);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putInt("area_id", ij_dev.area_id);
                                                                                intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            } else return;
                                                                        }
                                                                        // Index 3: share when the share entry is present,
                                                                        // otherwise timer or reboot.
                                                                        if (which == 3) {
                                                                            if (checkLoginType()) {
                                                                                // The share entry is present unless the only share
                                                                                // is the host and this device is another one.
                                                                                if ((SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) || (ij_dev.sn == dispatchServer.serialNumber)) {
                                                                                    boolean isShared = false;
                                                                                    String name = ij_dev.name, desc = "";
                                                                                    int province_id = 0, town_id = 0, category_id = 0;
                                                                                    // Fills the share form from the matching entry;
                                                                                    // otherwise from the device name, with an empty
                                                                                    // description and zero ids.
                                                                                    for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                            isShared = true;
                                                                                            name = SharedDevice.get(k).name;
                                                                                            desc = SharedDevice.get(k).desc;
                                                                                            province_id = SharedDevice.get(k).province_id;
                                                                                            town_id = SharedDevice.get(k).town_id;
                                                                                            category_id = SharedDevice.get(k).category_id;
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                                    bundle.putString("name", name);
                                                                                    bundle.putString("desc", desc);
                                                                                    bundle.putInt("province_id", province_id);
                                                                                    bundle.putInt("town_id", town_id);
                                                                                    bundle.putInt("category_id", category_id);
                                                                                    bundle.putInt("status", ij_dev.status);
                                                                                    bundle.putBoolean("isShared", isShared);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    // No share entry: without bit 0x4 index 3 is reboot
                                                                                    // if supported; otherwise it is the timer.
                                                                                    if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot)
                                                                                        StartReboot(ij_dev.sn);
                                                                                    else {
                                                                                        bundle.putString("name", ij_dev.name);
                                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                                        intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                        intent.putExtras(bundle);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 4) {
                                                                            // Index 4 without the share entry is motion
                                                                            // detection.
                                                                            if (checkLoginType()) {
                                                                                // Same share test as index 3.
                                                                                if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    // With the share entry, index 4 is reboot when bit
                                                                                    // 0x4 is clear and reboot is supported; otherwise it
                                                                                    // is the timer.
                                                                                    if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot)
                                                                                        StartReboot(ij_dev.sn);
                                                                                    else {
                                                                                        bundle.putString("name", ij_dev.name);
                                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                                        intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                        intent.putExtras(bundle);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 5) {
                                                                            // Index 5: motion in the full list; reboot in the
                                                                            // list without share when bit 0x4 and reboot are
                                                                            // both present.
                                                                            if (checkLoginType()) {
                                                                                // List without share.
                                                                                if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                    // Without share, bit 0x4 and reboot put reboot at
                                                                                    // index 5.
                                                                                    if ((ij_dev.flag & 0x4) != 0 && ij_dev.supportReboot)
                                                                                        StartReboot(ij_dev.sn);
                                                                                    else {
                                                                                        bundle.putString("name", ij_dev.name);
                                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                                        intent.putExtras(bundle);
                                                                                        intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                        startActivity(intent);
                                                                                    }
                                                                                } else {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 6) {
                                                                            // Index 6 exists only in the full list with reboot.
                                                                            if (checkLoginType())
                                                                                StartReboot(ij_dev.sn);
                                                                            else return;
                                                                        }
                                                                        // Reached after any option that did not return
                                                                        // early.
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                                    } else {
                                                        // Not status 2: no info entry, so the list starts
                                                        // with edit.
                                                        String[] items;
                                                        // Bit 0x4 adds timer and motion after share.
                                                        if ((ij_dev.flag & 0x4) != 0)
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share, getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                        else
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                        // Without the share entry the list is edit, area,
                                                        // then timer and motion.
                                                        if (SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber && ij_dev.sn != dispatchServer.serialNumber) {
                                                            if ((ij_dev.flag & 0x4) != 0)
                                                                items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                            else
                                                                items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                        }
                                                        new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                                .setItems(items, new DialogInterface.OnClickListener() {
                                                                    // Indexes: 0 edit, 1 area, 2 share or timer, 3 timer
                                                                    // or motion, 4 motion.
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // Edit needs no login check here.
                                                                        if (which == 0) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        // Area change.
                                                                        if (which == 1) {
                                                                            if (checkLoginType()) {
                                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("action", 4);
                                                                                bundle.putInt("obj_type", 1);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putInt("area_id", ij_dev.area_id);
                                                                                intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            } else return;
                                                                        }
                                                                        // Index 2: share when present, otherwise the timer.
                                                                        if (which == 2) {
                                                                            if (checkLoginType()) {
                                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                                // Same share test as in the list building.
                                                                                if ((SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) || (ij_dev.sn == dispatchServer.serialNumber)) {
                                                                                    boolean isShared = false;
                                                                                    String name = ij_dev.name, desc = "";
                                                                                    int province_id = 0, town_id = 0, category_id = 0;
                                                                                    for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                            isShared = true;
                                                                                            name = SharedDevice.get(k).name;
                                                                                            desc = SharedDevice.get(k).desc;
                                                                                            province_id = SharedDevice.get(k).province_id;
                                                                                            town_id = SharedDevice.get(k).town_id;
                                                                                            category_id = SharedDevice.get(k).category_id;
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    Intent intent = new Intent();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                                    bundle.putLong("devSn", ij_dev.sn);
                                                                                    bundle.putString("name", name);
                                                                                    bundle.putString("desc", desc);
                                                                                    bundle.putInt("province_id", province_id);
                                                                                    bundle.putInt("town_id", town_id);
                                                                                    bundle.putInt("category_id", category_id);
                                                                                    bundle.putInt("status", ij_dev.status);
                                                                                    bundle.putBoolean("isShared", isShared);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    // No share entry: index 2 is the timer.
                                                                                    Intent intent = new Intent();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                    intent.putExtras(bundle);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 3) {
                                                                            // Index 3: motion without share, timer with share.
                                                                            if (checkLoginType()) {
                                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                                // The list without share puts motion at index 3.
                                                                                if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                    Intent intent = new Intent();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    Intent intent = new Intent();
                                                                                    Bundle bundle = new Bundle();
                                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                    intent.putExtras(bundle);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else return;
                                                                        } else if (which == 4) {
                                                                            // Index 4 exists only with share and bit 0x4:
                                                                            // motion.
                                                                            if (checkLoginType()) {
                                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else return;
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                                    }
                                                } else if (ij_dev.status == 2) {
                                                    // Status 2 with a null share list: no share entry at
                                                    // all.
                                                    String[] items;
                                                    // Bit 0x4 adds timer and motion; reboot goes last
                                                    // when supported.
                                                    if ((ij_dev.flag & 0x4) != 0) {
                                                        if (ij_dev.supportReboot)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                    } else {
                                                        if (ij_dev.supportReboot)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    }
                                                    // Indexes: 0 info, 1 edit, 2 area, 3 timer or
                                                    // reboot, 4 motion, 5 reboot.
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                    // Re-reads the device at click time.
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");

                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();

                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    // Info opens GatewayInfoActivity.
                                                                    if (which == 0) {
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    } else if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    } else if (which == 3) {
                                                                        if (checkLoginType()) {
                                                                            // Index 3 is the timer when bit 0x4 is set or reboot
                                                                            // is unsupported, otherwise reboot.
                                                                            if ((ij_dev.flag & 0x4) != 0 || !(ij_dev.supportReboot)) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            } else StartReboot(ij_dev.sn);
                                                                        } else return;
                                                                    } else if (which == 4) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    } else if (which == 5) {
                                                                        // Index 5 is reboot in the list with bit 0x4.
                                                                        if (checkLoginType())
                                                                            StartReboot(ij_dev.sn);
                                                                        else return;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                } else {
                                                    // Not status 2 and no share list: edit, area, then
                                                    // timer and motion with bit 0x4.
                                                    String[] items;
                                                    if ((ij_dev.flag & 0x4) != 0)
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                    else
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    // Indexes: 0 edit, 1 area, 2 timer, 3 motion.
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    // Edit needs no login check.
                                                                    if (which == 0) {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    } else if (which == 1) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    } else if (which == 2) {
                                                                        // Timer.
                                                                        if (checkLoginType()) {
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    } else if (which == 3) {
                                                                        if (checkLoginType()) {
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                }
                                            } else if (SharedDevice != null && ij_dev.status == 2) {
                                                // Cameras without area support, status 2 and a share
                                                // list: the same menus without the area entry.
                                                String str_share = getString(R.string.share_device);
                                                for (k = 0; k < SharedDevice.size(); k++) {
                                                    if (ij_dev.sn == SharedDevice.get(k).sn) {
                                                        str_share = getString(R.string.modify_share_info);
                                                        break;
                                                    }
                                                }
                                                // The full list here is info, edit, share, then
                                                // timer and motion with bit 0x4, then reboot.
                                                if (ij_dev.status == 2) {
                                                    String[] items;
                                                    // Bit 0x4 adds timer and motion before reboot.
                                                    if ((ij_dev.flag & 0x4) != 0) {
                                                        if (ij_dev.supportReboot)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                    } else if (ij_dev.supportReboot)
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.device_reboot_desp)};
                                                    else
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share};
                                                    // The only share is the host and this is another
                                                    // device: the share entry is left out.
                                                    if (SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber && ij_dev.sn != dispatchServer.serialNumber) {
                                                        if ((ij_dev.flag & 0x4) != 0) {
                                                            if (ij_dev.supportReboot)
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                            else
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                        } else if (ij_dev.supportReboot)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                    }
                                                    // Indexes fit the full list: 0 info, 1 edit, 2
                                                    // share, 3 timer or reboot, 4 motion or reboot, 5
                                                    // reboot. The share test is repeated where the list
                                                    // without share shifts.
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    if (which == 0) {
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            // Index 2 without share is timer or reboot, as in
                                                                            // the area version.
                                                                            if ((SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) || (ij_dev.sn == dispatchServer.serialNumber)) {
                                                                                boolean isShared = false;
                                                                                String name = ij_dev.name, desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                        isShared = true;
                                                                                        name = SharedDevice.get(k).name;
                                                                                        desc = SharedDevice.get(k).desc;
                                                                                        province_id = SharedDevice.get(k).province_id;
                                                                                        town_id = SharedDevice.get(k).town_id;
                                                                                        category_id = SharedDevice.get(k).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", isShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot) {
                                                                                // Reboot when bit 0x4 is clear and reboot is
                                                                                // supported.
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 3) {
                                                                        if (checkLoginType()) {
                                                                            // Index 3 without share is motion.
                                                                            if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 4) {
                                                                        if (checkLoginType()) {
                                                                            // Index 4 without share is reboot when bit 0x4 and
                                                                            // reboot are both present, otherwise motion.
                                                                            if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                if ((ij_dev.flag & 0x4) != 0 && ij_dev.supportReboot)
                                                                                    StartReboot(ij_dev.sn);
                                                                                else {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 5) {
                                                                        if (checkLoginType())
                                                                            StartReboot(ij_dev.sn);
                                                                        else return;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                } else {
                                                    // Not status 2: edit, share, then timer and motion
                                                    // with bit 0x4.
                                                    String[] items;
                                                    if ((ij_dev.flag & 0x4) != 0)
                                                        items = new String[]{getString(R.string.edit_device), str_share, getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                    else
                                                        items = new String[]{getString(R.string.edit_device), str_share};
                                                    // Without the share entry: edit, then timer and
                                                    // motion.
                                                    if (SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber && ij_dev.sn != dispatchServer.serialNumber) {
                                                        if ((ij_dev.flag & 0x4) != 0)
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                        else
                                                            items = new String[]{getString(R.string.edit_device)};
                                                    }
                                                    // Indexes: 0 edit, 1 share or timer, 2 timer or
                                                    // motion, 3 motion.
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (which == 0) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        if (checkLoginType()) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            // Index 1 is share when the share entry is present.
                                                                            if ((SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) || (ij_dev.sn == dispatchServer.serialNumber)) {
                                                                                boolean isShared = false;
                                                                                String name = ij_dev.name, desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                        isShared = true;
                                                                                        name = SharedDevice.get(k).name;
                                                                                        desc = SharedDevice.get(k).desc;
                                                                                        province_id = SharedDevice.get(k).province_id;
                                                                                        town_id = SharedDevice.get(k).town_id;
                                                                                        category_id = SharedDevice.get(k).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putLong("devSn", ij_dev.sn);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", isShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            // Index 2 without share is motion.
                                                                            if ((SharedDevice.size() == 1 && SharedDevice.get(0).sn == dispatchServer.serialNumber) && (ij_dev.sn != dispatchServer.serialNumber)) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else return;
                                                                    } else if (which == 3) {
                                                                        if (checkLoginType()) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else return;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            }).show();
                                                }
                                            } else if (ij_dev.status == 2) {
                                                // Non-area camera, status 2, no share list: info,
                                                // edit, then timer and motion with bit 0x4, then
                                                // reboot.
                                                String[] items;
                                                if ((ij_dev.flag & 0x4) != 0) {
                                                    if (ij_dev.supportReboot)
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting), getString(R.string.device_reboot_desp)};
                                                    else
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                } else if (ij_dev.supportReboot)
                                                    items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                else
                                                    items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                // Indexes: 0 info, 1 edit, 2 timer or reboot, 3
                                                // motion, 4 reboot.
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(items, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                Intent intent = new Intent();
                                                                Bundle bundle = new Bundle();
                                                                bundle.putLong("sn", ij_dev.sn);
                                                                if (which == 0) {
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                                if (which == 1) {
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                    startActivity(intent);
                                                                } else if (which == 2) {
                                                                    if (checkLoginType()) {
                                                                        // Index 2 is reboot when bit 0x4 is clear and reboot
                                                                        // is supported, otherwise the timer.
                                                                        if ((ij_dev.flag & 0x4) == 0 && ij_dev.supportReboot) {
                                                                            StartReboot(ij_dev.sn);
                                                                        } else {
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else return;
                                                                } else if (which == 3) {
                                                                    if (checkLoginType()) {
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                        startActivity(intent);
                                                                    } else return;
                                                                } else if (which == 4) {
                                                                    if (checkLoginType())
                                                                        StartReboot(ij_dev.sn);
                                                                    else return;
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                            } else {
                                                // Non-area camera, other status, no share list:
                                                // edit, then timer and motion.
                                                String[] items;
                                                if ((ij_dev.flag & 0x4) != 0)
                                                    items = new String[]{getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
                                                else
                                                    items = new String[]{getString(R.string.edit_device)};
                                                // Indexes: 0 edit, 1 timer, 2 motion.
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(items, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                    startActivity(intent);
                                                                } else if (which == 1) {
                                                                    if (checkLoginType()) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                        intent.putExtras(bundle);
                                                                        startActivity(intent);
                                                                    } else return;
                                                                } else if (which == 2) {
                                                                    if (checkLoginType()) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                        startActivity(intent);
                                                                    } else return;
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                            }
                                        } else if (ij_dev.sub_type == 1) {
                                            // Type 1 devices: info and reboot only with status 2,
                                            // area only with supportArea; edit is always offered.
                                            String[] items;
                                            // Status 2 adds info first and reboot last when
                                            // supported.
                                            if (ij_dev.status == 2) {
                                                if (ij_dev.supportArea) {
                                                    if (ij_dev.supportReboot)
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                    else
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                } else {
                                                    if (ij_dev.supportReboot)
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                    else
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                }

                                            } else if (ij_dev.supportArea) {
                                                items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                            } else {
                                                items = new String[]{getString(R.string.edit_device)};
                                            }
                                            // The handler decides by status and supportArea
                                            // because indexes move. With status 2: 0 info, 1 edit,
                                            // 2 area or reboot, 3 reboot. Otherwise: 0 edit, 1
                                            // area.
                                            new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                    .setItems(items, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                            Intent intent = new Intent();
                                                            Bundle bundle = new Bundle();
                                                            bundle.putLong("sn", ij_dev.sn);
                                                            // Index 0 is info for status 2, otherwise edit.
                                                            if (which == 0) {
                                                                // Status 2 opens GatewayInfoActivity with Exflag.
                                                                if (ij_dev.status == 2) {
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                    startActivity(intent);
                                                                } else if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                    // Host modules with module_id above 0 edit through
                                                                    // ModuleEditActivity; other devices through
                                                                    // DeviceEditActivity.
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                } else {
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                            // Index 1 is edit for status 2, otherwise area.
                                                            if (which == 1) {
                                                                // Status 2: index 1 edits.
                                                                if (ij_dev.status == 2) {
                                                                    if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                        startActivity(intent);
                                                                    } else {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                } else {
                                                                    // Not status 2: index 1 is the area change, without
                                                                    // a login check.
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    startActivity(intent);
                                                                }
                                                            } else if (which == 2) {
                                                                // Index 2 with status 2: area when supported,
                                                                // otherwise reboot.
                                                                if (checkLoginType()) {
                                                                    // supportArea puts area at index 2.
                                                                    if (ij_dev.supportArea) {
                                                                        bundle.putInt("action", 4);
                                                                        bundle.putInt("obj_type", 1);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("area_id", ij_dev.area_id);
                                                                        intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                        intent.putExtras(bundle);
                                                                        startActivity(intent);
                                                                    } else if (ij_dev.supportReboot) {
                                                                        StartReboot(ij_dev.sn);
                                                                    }
                                                                }
                                                            } else if (which == 3 && checkLoginType()) {
                                                                // Index 3 is reboot after area.
                                                                StartReboot(ij_dev.sn);
                                                            }
                                                        }
                                                    }).show();
                                        } else if (ij_dev.sub_type != 2 && ij_dev.sub_type != 3 && ij_dev.sub_type != 6
                                                && ij_dev.sub_type != 0 && ij_dev.sub_type != 9 && ij_dev.sub_type != 8) {
                                            // Types outside 0, 1, 2, 3, 6, 8 and 9 get a single
                                            // edit entry that opens ModuleEditActivity.
                                            if (ij_dev.supportArea) {
                                                // With area support the edit needs no login check.
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(new String[]{getString(R.string.edit_device)}, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                } else if (which == 1 && checkLoginType()) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).show();
                                            } else {
                                                // Without area support the edit checks login first.
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(new String[]{getString(R.string.edit_device)}, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The only entry, index 0.
                                                                if (which == 0 && checkLoginType()) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).show();
                                            }
                                        } else {
                                            // Here sub_type is 0, 2, 6, 8 or 9. The items are
                                            // chosen first, then a handler is chosen by status,
                                            // reboot support and area support.
                                            String[] items;
                                            // Host module rows (host serial, module_id above 0)
                                            // never get a share entry.
                                            if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                // Status 2 adds info and reboot; supportArea adds
                                                // area after edit.
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                    } else {
                                                        if (ij_dev.supportArea)
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                        else
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea)
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    else
                                                        items = new String[]{getString(R.string.edit_device)};
                                                }
                                            } else if (SharedDevice != null && ij_dev.status == 2) {
                                                // Other share lists: the share entry is offered
                                                // unless the only share is the host itself.
                                                if (SharedDevice.size() != 1 || SharedDevice.get(0).sn != dispatchServer.serialNumber) {
                                                    // The share entry reads modify when this device is
                                                    // shared.
                                                    String str_share = getString(R.string.share_device);
                                                    for (k = 0; k < SharedDevice.size(); k++) {
                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                            str_share = getString(R.string.modify_share_info);
                                                            break;
                                                        }
                                                    }
                                                    // Status 2 here: info, edit, optional area, share,
                                                    // optional reboot.
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share, getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.device_reboot_desp)};
                                                            }
                                                        } else {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share};
                                                            }
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                        } else {
                                                            items = new String[]{getString(R.string.edit_device), str_share};
                                                        }
                                                    }
                                                } else if (ij_dev.sn == dispatchServer.serialNumber) {
                                                    // The only share is the host and this row is the
                                                    // host: the host keeps its share entry.
                                                    String str_share = getString(R.string.share_device);
                                                    for (k = 0; k < SharedDevice.size(); k++) {
                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                            str_share = getString(R.string.modify_share_info);
                                                            break;
                                                        }
                                                    }
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share, getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.device_reboot_desp)};
                                                            }
                                                        } else {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share};
                                                            }
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                        } else {
                                                            items = new String[]{getString(R.string.edit_device), str_share};
                                                        }
                                                    }
                                                } else if (ij_dev.status == 2) {
                                                    // The only share is the host and this is another
                                                    // device: no share entry.
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                        }
                                                    } else if (ij_dev.supportArea) {
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    } else {
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                    }
                                                } else if (ij_dev.supportArea) {
                                                    items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                } else {
                                                    items = new String[]{getString(R.string.edit_device)};
                                                }
                                            } else if (SharedDevice != null) {
                                                // Not status 2 with a share list: the share entry
                                                // appears only as modify, when the device is already
                                                // shared.
                                                boolean isFound = false;
                                                String str_share = getString(R.string.share_device);
                                                for (k = 0; k < SharedDevice.size(); k++) {
                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                        str_share = getString(R.string.modify_share_info);
                                                        isFound = true;
                                                        break;
                                                    }
                                                }
                                                // Only a device already in the list gets the entry.
                                                if (isFound) {
                                                    // Status is not 2 on this path, so the shorter lists
                                                    // apply.
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share, getString(R.string.device_reboot_desp)};
                                                            } else {
                                                                items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share, getString(R.string.device_reboot_desp)};
                                                            }
                                                        } else if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), str_share};
                                                        }
                                                    } else if (ij_dev.supportArea) {
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area), str_share};
                                                    } else {
                                                        items = new String[]{getString(R.string.edit_device), str_share};
                                                    }
                                                } else if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                        }
                                                    } else if (ij_dev.supportArea) {
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    } else {
                                                        items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                    }
                                                } else if (ij_dev.supportArea) {
                                                    items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                } else {
                                                    items = new String[]{getString(R.string.edit_device)};
                                                }
                                            } else {
                                                // No share list: no share entry.
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area), getString(R.string.device_reboot_desp)};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_reboot_desp)};
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                        } else {
                                                            items = new String[]{getString(R.string.device_item_info), getString(R.string.edit_device)};
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        items = new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)};
                                                    } else {
                                                        items = new String[]{getString(R.string.edit_device)};
                                                    }
                                                }
                                            }

                                            // The handler is chosen by status, reboot support and
                                            // area support, matching the item shapes with the
                                            // share entry.
                                            if (ij_dev.status == 2) {
                                                // Status 2 with reboot.
                                                if (ij_dev.supportReboot) {
                                                    // Shape: info, edit, area, share, reboot.
                                                    if (ij_dev.supportArea)
                                                        new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                                .setItems(items, new DialogInterface.OnClickListener() {
                                                                    // Indexes: 0 info, 1 edit, 2 area, 3 share, 4
                                                                    // reboot.
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        // Info sends Exflag as well.
                                                                        if (which == 0) {
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        // Edit for host modules goes to ModuleEditActivity,
                                                                        // otherwise to DeviceEditActivity.
                                                                        if (which == 1) {
                                                                            // Host module test: not a camera, host serial,
                                                                            // module_id above 0.
                                                                            if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            if (checkLoginType()) {
                                                                                bundle.putInt("action", 4);
                                                                                bundle.putInt("obj_type", 1);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putInt("area_id", ij_dev.area_id);
                                                                                intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            // Share needs a login check and fills the form from
                                                                            // SharedDevice.
                                                                            if (checkLoginType()) {
                                                                                // Without a matching entry the form gets the device
                                                                                // name, an empty description and zero ids.
                                                                                boolean isShared = false;
                                                                                String name = ij_dev.name, desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                        isShared = true;
                                                                                        name = SharedDevice.get(k).name;
                                                                                        desc = SharedDevice.get(k).desc;
                                                                                        province_id = SharedDevice.get(k).province_id;
                                                                                        town_id = SharedDevice.get(k).town_id;
                                                                                        category_id = SharedDevice.get(k).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                bundle.putBoolean("isShared", isShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                                // Returns after starting the share screen.
                                                                                return;
                                                                            }
                                                                        } else if (which == 4 && checkLoginType()) {
                                                                            // Reboot last.
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                    }
                                                                }).show();
                                                    else
                                                        new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                                .setItems(items, new DialogInterface.OnClickListener() {
                                                                    // Shape without area: 0 info, 1 edit, 2 share, 3
                                                                    // reboot.
                                                                    public void onClick(DialogInterface dialog, int which) {

                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        // Edit here checks login first.
                                                                        if (which == 1) {
                                                                            if (checkLoginType()) {
                                                                                if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                    startActivity(intent);
                                                                                } else {
                                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("status", ij_dev.status);
                                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            }
                                                                        } else if (which == 2) {
                                                                            // Share at index 2.
                                                                            if (checkLoginType()) {
                                                                                boolean isShared = false;
                                                                                String name = ij_dev.name, desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int k = 0; k < SharedDevice.size(); k++) {
                                                                                    if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                        isShared = true;
                                                                                        name = SharedDevice.get(k).name;
                                                                                        desc = SharedDevice.get(k).desc;
                                                                                        province_id = SharedDevice.get(k).province_id;
                                                                                        town_id = SharedDevice.get(k).town_id;
                                                                                        category_id = SharedDevice.get(k).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                bundle.putBoolean("isShared", isShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                                return;
                                                                            }
                                                                        } else if (which == 3 && checkLoginType()) {
                                                                            // Reboot at index 3.
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                    }
                                                                }).show();
                                                } else if (ij_dev.supportArea) {
                                                    // Status 2 without reboot, with area: 0 info, 1
                                                    // edit, 2 area, 3 share.
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                // Info has no login check.
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (which == 0) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        // Host modules check login before
                                                                        // ModuleEditActivity; other devices edit without a
                                                                        // check.
                                                                        if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                            if (checkLoginType()) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else if (which == 2) {
                                                                        if (checkLoginType()) {
                                                                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else if (which == 3 && checkLoginType()) {
                                                                        // Share at index 3.
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        boolean isShared = false;
                                                                        String name = ij_dev.name, desc = "";
                                                                        int province_id = 0, town_id = 0, category_id = 0;
                                                                        for (int k = 0; k < SharedDevice.size(); k++) {
                                                                            if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                isShared = true;
                                                                                name = SharedDevice.get(k).name;
                                                                                desc = SharedDevice.get(k).desc;
                                                                                province_id = SharedDevice.get(k).province_id;
                                                                                town_id = SharedDevice.get(k).town_id;
                                                                                category_id = SharedDevice.get(k).category_id;
                                                                                break;
                                                                            }
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", name);
                                                                        bundle.putString("desc", desc);
                                                                        bundle.putInt("province_id", province_id);
                                                                        bundle.putInt("town_id", town_id);
                                                                        bundle.putInt("category_id", category_id);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        bundle.putBoolean("isShared", isShared);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                        startActivity(intent);
                                                                        return;
                                                                    }
                                                                }
                                                            }).show();
                                                } else {
                                                    // Status 2 without reboot or area: 0 info, 1 edit, 2
                                                    // share.
                                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                                // Indexes as in the shape above.
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    if (which == 0) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                    if (which == 1) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        // Host module edit checks login.
                                                                        if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                            if (checkLoginType()) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else if (which == 2 && checkLoginType()) {
                                                                        // Share at index 2.
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        boolean isShared = false;
                                                                        String name = ij_dev.name, desc = "";
                                                                        int province_id = 0, town_id = 0, category_id = 0;
                                                                        for (int k = 0; k < SharedDevice.size(); k++) {
                                                                            if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                                isShared = true;
                                                                                name = SharedDevice.get(k).name;
                                                                                desc = SharedDevice.get(k).desc;
                                                                                province_id = SharedDevice.get(k).province_id;
                                                                                town_id = SharedDevice.get(k).town_id;
                                                                                category_id = SharedDevice.get(k).category_id;
                                                                                break;
                                                                            }
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", name);
                                                                        bundle.putString("desc", desc);
                                                                        bundle.putInt("province_id", province_id);
                                                                        bundle.putInt("town_id", town_id);
                                                                        bundle.putInt("category_id", category_id);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        bundle.putBoolean("isShared", isShared);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                        startActivity(intent);
                                                                        return;
                                                                    }
                                                                }
                                                            }).show();
                                                }
                                            } else if (ij_dev.supportArea) {
                                                // Not status 2, with area: 0 edit, 1 area, 2 share.
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(items, new DialogInterface.OnClickListener() {
                                                            // No info entry, so edit is index 0.
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    // Host modules check login before
                                                                    // ModuleEditActivity.
                                                                    if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                        if (checkLoginType()) {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else {
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                } else if (which == 1) {
                                                                    if (checkLoginType()) {
                                                                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("action", 4);
                                                                        bundle.putInt("obj_type", 1);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("area_id", ij_dev.area_id);
                                                                        intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                        intent.putExtras(bundle);
                                                                        startActivity(intent);
                                                                    }
                                                                } else if (which == 2 && checkLoginType()) {
                                                                    // Share at index 2.
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    boolean isShared = false;
                                                                    String name = ij_dev.name, desc = "";
                                                                    int province_id = 0, town_id = 0, category_id = 0;
                                                                    for (int k = 0; k < SharedDevice.size(); k++) {
                                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                            isShared = true;
                                                                            name = SharedDevice.get(k).name;
                                                                            desc = SharedDevice.get(k).desc;
                                                                            province_id = SharedDevice.get(k).province_id;
                                                                            town_id = SharedDevice.get(k).town_id;
                                                                            category_id = SharedDevice.get(k).category_id;
                                                                            break;
                                                                        }
                                                                    }
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", name);
                                                                    bundle.putString("desc", desc);
                                                                    bundle.putInt("province_id", province_id);
                                                                    bundle.putInt("town_id", town_id);
                                                                    bundle.putInt("category_id", category_id);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putBoolean("isShared", isShared);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                    startActivity(intent);
                                                                    return;
                                                                }
                                                            }
                                                        }).show();
                                            } else {
                                                // Not status 2, no area: 0 edit, 1 share.
                                                new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                                        .setItems(items, new DialogInterface.OnClickListener() {
                                                            // Indexes as in the shape above.
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
                                                                        if (checkLoginType()) {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else {
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                } else if (which == 1 && checkLoginType()) {
                                                                    // Share at index 1.
                                                                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    boolean isShared = false;
                                                                    String name = ij_dev.name, desc = "";
                                                                    int province_id = 0, town_id = 0, category_id = 0;
                                                                    for (int k = 0; k < SharedDevice.size(); k++) {
                                                                        if (SharedDevice.get(k).sn == ij_dev.sn) {
                                                                            isShared = true;
                                                                            name = SharedDevice.get(k).name;
                                                                            desc = SharedDevice.get(k).desc;
                                                                            province_id = SharedDevice.get(k).province_id;
                                                                            town_id = SharedDevice.get(k).town_id;
                                                                            category_id = SharedDevice.get(k).category_id;
                                                                            break;
                                                                        }
                                                                    }
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", name);
                                                                    bundle.putString("desc", desc);
                                                                    bundle.putInt("province_id", province_id);
                                                                    bundle.putInt("town_id", town_id);
                                                                    bundle.putInt("category_id", category_id);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putBoolean("isShared", isShared);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                    startActivity(intent);
                                                                    return;
                                                                }
                                                            }
                                                        }).show();
                                            }
                                        }
                                    }
                                } else {
                                    // Remote rows. dev_type 136 gets no menu. Items start with
                                    // rename and end with delete. Area follows rename when
                                    // SupportArea is set; the 001E entry appears for IR types 10
                                    // to 13 when infrared or forwarding is available; the repeater
                                    // toggle appears for RF types 150 to 152.
                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                                    // Label of the toggle when the remote is not a repeater; the
                                    // literal at the second assignment replaces it when isReporter
                                    // is true.
                                    String str_reporter = "\u8bbe\u7f6e\u4e3a\u4e2d\u7ee7\u5668";
                                    // RF types 150 to 152 get the repeater toggle.
                                    boolean isRF = false;
                                    if (remote_dev.dev_type >= 150 && remote_dev.dev_type <= 152) {
                                        isRF = true;
                                    }
                                    // isReporter true switches to the other label; false keeps the
                                    // same literal.
                                    if (mDataDevice.get(position).get("isReporter") != null
                                            && (Boolean) mDataDevice.get(position).get("isReporter")) {
                                        str_reporter = "\u53d6\u6d88\u4f5c\u4e3a\u4e2d\u7ee7\u5668";
                                    } else if (mDataDevice.get(position).get("isReporter") != null
                                            && !(Boolean) mDataDevice.get(position).get("isReporter")) {
                                        str_reporter = "\u8bbe\u7f6e\u4e3a\u4e2d\u7ee7\u5668";
                                    }
                                    // 136 remotes have no menu.
                                    if (remote_dev.dev_type == 136) {
                                        return true;
                                    }
                                    String[] items;
                                    // Area support adds the area entry after rename.
                                    if (SupportArea) {
                                        // The 001E entry is left out unless infrared or forwarding
                                        // is available and dev_type is 10 to 13.
                                        if (!spport_ir && !hasForward || remote_dev.dev_type < 10 || remote_dev.dev_type > 13) {
                                            if (isRF) {
                                                items = new String[]{getString(R.string.rename_device), getString(R.string.device_mod_area), str_reporter, getString(R.string.delete_device)};
                                            } else {
                                                items = new String[]{getString(R.string.rename_device), getString(R.string.device_mod_area), getString(R.string.delete_device)};
                                            }
                                        } else if (isRF) {
                                            items = new String[]{getString(R.string.rename_device), getString(R.string.device_mod_area), getString(R.string.device_connect_001e), str_reporter, getString(R.string.delete_device)};
                                        } else {
                                            items = new String[]{getString(R.string.rename_device), getString(R.string.device_mod_area), getString(R.string.device_connect_001e), getString(R.string.delete_device)};
                                        }
                                    } else if (!spport_ir && !hasForward || remote_dev.dev_type < 10 || remote_dev.dev_type > 13) {
                                        // No area, no 001E entry: rename, optional toggle, delete.
                                        if (isRF) {
                                            items = new String[]{getString(R.string.rename_device), str_reporter, getString(R.string.delete_device)};
                                        } else {
                                            items = new String[]{getString(R.string.rename_device), getString(R.string.delete_device)};
                                        }
                                    } else if (isRF) {
                                        items = new String[]{getString(R.string.rename_device), getString(R.string.device_connect_001e), str_reporter, getString(R.string.delete_device)};
                                    } else {
                                        items = new String[]{getString(R.string.rename_device), getString(R.string.device_connect_001e), getString(R.string.delete_device)};
                                    }
                                    // The title shows the row's current text.
                                    new AlertDialog.Builder(DeviceActivity.this).setIcon(null).setTitle(holder.title.getText().toString())
                                            .setItems(items, new DialogInterface.OnClickListener() {
                                                // Each index re-tests the conditions used to build
                                                // the list. Example: SupportArea false with lamp 150
                                                // gives rename, toggle, delete; index 1 calls
                                                // RFReporter and index 2 reaches DelRemoteDevice.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Re-reads the remote at click time.
                                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                                                    // Same RF range as when the list was built.
                                                    boolean is_rf = false;
                                                    boolean is_set_repot = false;
                                                    if (remote_dev.dev_type >= 150 && remote_dev.dev_type <= 152) {
                                                        is_rf = true;
                                                    }
                                                    // True when the row is not a repeater, so the toggle
                                                    // sets it.
                                                    if (mDataDevice.get(position).get("isReporter") != null
                                                            && !(Boolean) mDataDevice.get(position).get("isReporter")) {
                                                        is_set_repot = true;
                                                    }
                                                    // Index 0 is always rename.
                                                    if (which == 0) {
                                                        if (checkLoginType()) {
                                                            // The remote takes the row title as its name before
                                                            // the rename dialog opens.
                                                            remote_dev.name = holder.title.getText().toString();
                                                            // position lets the dialog update this row's title.
                                                            showChangeRemoteName(remote_dev, position);
                                                        }
                                                    } else if (which == 1) {
                                                        // Index 1 depends on the list shape.
                                                        if (checkLoginType()) {
                                                            // With area support index 1 is the area change.
                                                            if (SupportArea) {
                                                                Intent intent = new Intent();
                                                                Bundle bundle = new Bundle();
                                                                bundle.putInt("action", 4);
                                                                bundle.putInt("obj_type", 2);
                                                                bundle.putInt("local_id", remote_dev.local_id);
                                                                bundle.putInt("area_id", remote_dev.area_id);
                                                                intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                intent.putExtras(bundle);
                                                                startActivity(intent);
                                                            } else if (!spport_ir && !hasForward || remote_dev.dev_type < 10 || remote_dev.dev_type > 13) {
                                                                // No area and no 001E entry: index 1 is the toggle
                                                                // for RF, otherwise delete.
                                                                if (is_rf) {
                                                                    RFReporter(remote_dev, is_set_repot);
                                                                } else {
                                                                    DelRemoteDevice();
                                                                }
                                                            } else {
                                                                // With the 001E entry, index 1 opens the repeater
                                                                // change.
                                                                ChangeIrRepeater();
                                                            }
                                                        }
                                                    } else if (which == 2) {
                                                        // Index 2 depends on the shape.
                                                        if (checkLoginType()) {
                                                            // Without the 001E entry.
                                                            if (!spport_ir && !hasForward || remote_dev.dev_type < 10 || remote_dev.dev_type > 13) {
                                                                // With area, index 2 is the toggle for RF; otherwise
                                                                // it is delete.
                                                                if (is_rf && SupportArea) {
                                                                    RFReporter(remote_dev, is_set_repot);
                                                                } else {
                                                                    DelRemoteDevice();
                                                                }
                                                            } else {
                                                                ChangeIrRepeater();
                                                            }
                                                        }
                                                    } else if (which == 3) {
                                                        // Index 3.
                                                        if (checkLoginType()) {
                                                            // Only the area, 001E and RF shape puts the toggle
                                                            // at index 3; every other shape puts delete there.
                                                            if (is_rf && (spport_ir || hasForward)
                                                                    && remote_dev.dev_type >= 10 && remote_dev.dev_type <= 13
                                                                    && SupportArea) {
                                                                RFReporter(remote_dev, is_set_repot);
                                                            } else {
                                                                DelRemoteDevice();
                                                            }
                                                        }
                                                    } else if (which == 4 && checkLoginType()) {
                                                        // Index 4 is delete in the longest shape.
                                                        DelRemoteDevice();
                                                    }
                                                }

                                                // Clearing appends state 17 with 0 and sends
                                                // bind_action 4; setting appends 17 with 1 and sends
                                                // bind_action 3. Then sendRFSearch goes out with the
                                                // remote's local_id and the row's isReporter flips.
                                                // Appending can leave several state 17 entries;
                                                // gotSlaveDev reads the last one.
                                                private void RFReporter(DsProtocol.RemoteAttri remote_dev, boolean is_set_reporter) {
                                                    int bind_action;
                                                    // Clears when is_set_reporter is false and the row
                                                    // has an isReporter value.
                                                    if (!is_set_reporter && mDataDevice.get(position).get("isReporter") != null) {
                                                        remote_dev.States.add(proto.newRemoteState(17, 0));
                                                        bind_action = 4;
                                                    } else {
                                                        remote_dev.States.add(proto.newRemoteState(17, 1));
                                                        bind_action = 3;
                                                    }
                                                    // The request carries the remote's local_id.
                                                    sendRFSearch(bind_action, remote_dev.local_id);
                                                    // The row shows the new value before any reply.
                                                    mDataDevice.get(position).put("isReporter", is_set_reporter);
                                                    DeviceAdapter.notifyDataSetChanged();
                                                }

                                                // Opens DeviceIrRepeaterListActivity in change mode
                                                // with the remote's attributes.
                                                private void ChangeIrRepeater() {
                                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                                                    Intent intent = new Intent();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("area_id", remote_dev.area_id);
                                                    bundle.putInt("local_id", remote_dev.local_id);
                                                    bundle.putInt("dev_type", remote_dev.dev_type);
                                                    bundle.putInt("ability", remote_dev.ability);
                                                    bundle.putInt("ir_id", remote_dev.ir_id);
                                                    bundle.putInt("factory_id", remote_dev.factory_id);
                                                    bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
                                                    bundle.putString("name", remote_dev.name);
                                                    bundle.putInt("ir_addr", remote_dev.ir_addr);
                                                    // version is always 1 here.
                                                    bundle.putInt("version", 1);
                                                    // A null module_name is sent as an empty model_name.
                                                    if (remote_dev.module_name == null) {
                                                        bundle.putString("model_name", "");
                                                    } else {
                                                        bundle.putString("model_name", remote_dev.module_name);
                                                    }
                                                    bundle.putLong("bind_sn", remote_dev.bind_sn);
                                                    bundle.putInt("alarm_flag", remote_dev.alarm_flag);
                                                    // Marks the screen as a change rather than an add.
                                                    bundle.putBoolean("ChangeIrRepeater", true);
                                                    intent.setClass(DeviceActivity.this, DeviceIrRepeaterListActivity.class);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }

                                                // After a confirm it saves the remote in DelRemote,
                                                // sends RemoteConfig action 3, removes it from
                                                // RemoteList and gcfg, and removes the row. If a
                                                // refreshed list still holds the remote, gotSlaveDev
                                                // drops it again by way of DelRemote.
                                                private void DelRemoteDevice() {
                                                    if (checkLoginType()) {
                                                        // Opens the confirm dialog only when checkLoginType
                                                        // passes.
                                                        new AlertDialog.Builder(DeviceActivity.this)
                                                                .setTitle(R.string.prompt_latelyrecord)
                                                                .setMessage(R.string.sure_delete_device)
                                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialoginterface, int i) {
                                                                        // Re-reads the remote at confirm time.
                                                                        DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                                                                        // gotSlaveDev matches DelRemote by time_stamp_id and
                                                                        // local_id.
                                                                        DelRemote = remote_dev;
                                                                        // RemoteConfig gets action 3 with this remote.
                                                                        RemoteConfig(3, remote_dev);
                                                                        // Removes the first match by time_stamp_id and
                                                                        // local_id and stores the list in gcfg.
                                                                        for (int j = 0; j < RemoteList.size(); j++) {
                                                                            if (remote_dev.time_stamp_id == RemoteList.get(j).time_stamp_id
                                                                                    && remote_dev.local_id == RemoteList.get(j).local_id) {
                                                                                RemoteList.remove(j);
                                                                                gcfg.put("RemoteList", RemoteList);
                                                                                break;
                                                                            }
                                                                        }
                                                                        // Removes by the position captured when the listener
                                                                        // was bound.
                                                                        mDataDevice.remove(position);
                                                                        DeviceAdapter.notifyDataSetChanged();
                                                                    }
                                                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialoginterface, int i) {
                                                                    }
                                                                }).show();
                                                    }
                                                }
                                            }).show();
                                }
                            } else return true;
                            // Runs after any menu is shown; area support is read again from gcfg.
                            String isSupportArea = (String) gcfg.get("isSupportArea");
                            if (isSupportArea != null && isSupportArea.equals("true"))
                                SupportArea = true;

                            // The menu paths return false, while the early exits above return
                            // true.
                            return false;
                        }
                    });
        }

	}
	
	/**
	 * Non-cancelable notice of unread alarm logs. Every "1" in the message template is replaced by
	 * count, for example 4. The negative button opens SecurityLogActivity; the positive button
	 * only closes.
	 */
	private void showPushDialogCount(int count){
		new AlertDialog.Builder(DeviceActivity.this).setCancelable(false).setTitle(getString(R.string.safe_noread_count))
				.setMessage(getString(R.string.safe_noread_count_desp).replace("1", count+""))
				.setCancelable(false)
				.setPositiveButton(R.string.ok_latelyrecord,null)
				.setNegativeButton(getString(R.string.safe_to_detail),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the log list with no extras.
						Intent intent = new Intent();
						intent.setClass(DeviceActivity.this, SecurityLogActivity.class);
						DeviceActivity.this.startActivity(intent);						
					}
				}).show();
	}
		
	/**
	 * After a confirm, sends CmdDevReboot for dev_sn with version 0 and flag 0 under the getreboot
	 * handle. getRebootHandler shows the outcome. Cancel sends nothing.
	 */
	private void StartReboot(final long dev_sn){
		new AlertDialog.Builder(this).setTitle(R.string.prompt_latelyrecord)
		.setMessage(this.getString(R.string.sure_to_reboot))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Packet pkt = null;
				// Registered under getreboot on first use.
				if (getHandle("getreboot") == null) {
					pushHandle("getreboot", getHandle());
				}
				// intValue unboxes the stored handle.
				pkt = Packet.clone("CmdDevReboot",
						getHandle("getreboot").intValue(), getRebootHandler);
				if (pkt != null) {
					sData = new Bundle();

					sData.putLong("sn", dev_sn);
					// version and flag are always 0.
					sData.putInt("version", 0);
					sData.putInt("flag", 0);
					if (pkt.makeSendBuffer(sData) != 0) {
						AlertToast.showAlert(
								DeviceActivity.this,
								getErrStr(pkt.getErrNo(),
										getString(R.string.info_getusrerr)));
					} else {
						rsThread.add(pkt);
					}

				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).show();
	}
	
	/**
	 * Loads a saved snapshot. sqlite gives the file name for the master and slave pair, FileHelper
	 * must read the file, and the same file is then decoded from the SD path at half size. Returns
	 * null when there is no name, no data, or decoding fails.
	 */
	private Bitmap SetCameraImg(long master_serialNumber,long slave_serialNumber,int devtype) {
		Bitmap bm =null;
		// Same folder as PATH_IMG_LAST_CAMERA.
		String filePath = "ihome/camera_last_img/";
		// The file name is looked up by the master and slave serials.
		String filename = sqlite.get_camera_img(context, master_serialNumber, slave_serialNumber);
		// No stored name returns null.
		if(filename!=null){
			FileHelper fileHelper = new FileHelper(DeviceActivity.this);
			filePath += filename;
			// The read only checks that the file has data; the bitmap is decoded from the path
			// below.
			byte[] data = fileHelper.readSDFile(filePath);
			if(data!=null){
				BitmapFactory.Options opts = new BitmapFactory.Options();					
				// inSampleSize 2 halves each side, so a 640x480 file decodes to 320x240 before
				// getView scales it to 170 by 170.
				opts.inSampleSize = 2;
				// decodeFile returns null when the file cannot be decoded.
				bm = BitmapFactory.decodeFile(
					fileHelper.getSDPATH() + "/"	+ filePath, opts);				
			}			
		}
		// null or the half-size bitmap.
		return bm;
	}	
	
	/**
	 * Rename dialog for a remote. OK rejects an empty name, an unchanged name, and a name that is
	 * twelve digits once spaces are removed. Otherwise it sets the new name, sends RemoteConfig
	 * action 2 and updates the row title.
	 */
	private void showChangeRemoteName(final DsProtocol.RemoteAttri remote_dev,final int position){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.changenick, null);
		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		// Name field with a text watcher and an input filter.
		final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
		// DeviceNameTextWatcher watches each edit.
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
		edt_nickname.setFilters(new InputFilter[]{ new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString())}); 
		text.setText(getString(R.string.changenick_input_title));
		// Prefills the current name.
		edt_nickname.setText(remote_dev.name);
		// Puts the cursor at the end of the name.
		edt_nickname.setSelection(edt_nickname.getText().length());
		
			AlertDialog.Builder dbuilder = new AlertDialog.Builder(DeviceActivity.this);
			dbuilder.setView(layout);

			// Non-cancelable, so it closes only through the buttons.
			dbuilder.setCancelable(false);

			dbuilder.setPositiveButton(getString(R.string.modify),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Example: "1234 5678 9012" becomes twelve digits after the spaces are
							// removed and is rejected, while "12345678901" has eleven and passes.
							String newName = edt_nickname.getText().toString();
							
							//名称不能为空
							if(newName.equals("")){
								AlertToast.showAlert(DeviceActivity.this,getString(R.string.device_no_name));
							}else if(newName.equals(remote_dev.name)){
								// An unchanged name sends nothing.
								AlertToast.showAlert(DeviceActivity.this,getString(R.string.info_samenick));
							}else if(newName.replaceAll(" ","").length() == 12 && newName.replaceAll(" ","").matches("[0-9]+")){
								AlertToast.showAlert(DeviceActivity.this,getString(R.string.info_illegal_nick));
							}else{
								// The name changes in memory before RemoteConfig action 2 sends
								// it.
								remote_dev.name= edt_nickname.getText().toString();
								// Action 2 carries the changed remote.
								RemoteConfig(2, remote_dev);
								// The row title shows the new name without waiting for a reply.
								mDataDevice.get(position).put("title", edt_nickname.getText().toString());
								DeviceAdapter.notifyDataSetChanged();
							}
							
						}
					});

			dbuilder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		
			dbuilder.show();

	}

    /**
     * Adapter over mDataRFLamp that shows one image per row from its img key, reusing views
     * through ViewRFHolder.
     */
    private class RFLampAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater mInflater;

        public RFLampAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One cell for each row in mDataRFLamp.
            return mDataRFLamp.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataRFLamp.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New cells inflate the lamp layout and cache the image view; recycled ones reuse it.
            ViewRFHolder holder;
            if (convertView == null) {
                holder = new ViewRFHolder();
                convertView = mInflater.inflate(R.layout.controller_light_grid, null);
                holder.img = (ImageView) convertView.findViewById(R.id.imageView_controllerlight_light);
                convertView.setTag(holder);
            } else {
                holder = (ViewRFHolder) convertView.getTag();
            }
            // Each row must hold an img drawable id.
            holder.img.setImageResource((Integer) mDataRFLamp.get(position).get("img"));
            return convertView;
        }
    }

    /**
     * Holds the lamp image view of one RFLampAdapter cell.
     */
    public final class ViewRFHolder {
        ImageView img;
    }
}
