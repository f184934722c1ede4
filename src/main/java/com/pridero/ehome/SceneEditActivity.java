/*
 * Edits one home scene: its name, its icon, its optional timers and its list of events, each of
 * which either switches a device or sends remote keys. onCreate reads the scene's id, name, image
 * id and create time from the launching intent. onResume then does one of two things: it loads the
 * scene's events from the server, or it applies a choice that onActivityResult copied from a child
 * screen. TaskAdapter draws ScenceEvents and opens ChooseKeyActivity or DeviceListActivity to edit
 * or add a row. Saving sends a CmdScenceConfig request with action 1; its reply submits the timer
 * list, stores the icon file and finishes. Scene ids 3 and 4 keep a fixed name and icon, and their
 * rows are toggled with checkboxes.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocol.PlugTimer;
import com.pridero.ehome.proto.DsProtocol.RemoteAttri;
import com.pridero.ehome.proto.DsProtocol.RemoteKeyAttri;
import com.pridero.ehome.proto.DsProtocol.ScenceEvent;
import com.pridero.ehome.proto.DsProtocol.SubDevice;
import com.pridero.ehome.proto.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * gcfg, proto, rsThread, sData, rData, GKeyList, language, context and the getHandle/pushHandle
 * registry are not declared in this class, so they come from SlaveListActivity; every network
 * request here passes through them.
 */
public class SceneEditActivity extends SlaveListActivity{
	private AlertDialog dialog;
	/**
	 * Holds either JPEG bytes from a cropped camera photo or PNG bytes captured from the icon view
	 * in onClickSave. It is written to external storage only after a successful save reply.
	 */
	private byte[] photodata;
	private boolean hasSD;
	private File sdcardTempFile;
	/**
	 * Serves as the camera capture target under the external storage root. Its name is built once,
	 * from the time the activity object is created, so every camera capture in this instance
	 * overwrites the same file.
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(),getPhotoFileName());
	private String fName;
	private FileHelper fileHelper;
	/**
	 * Pixel size used for both outputX and outputY in both crop requests; together with aspect 1:1
	 * it gives square icons.
	 */
	private int crop = 170;
	/**
	 * Holds the rows shown and sent. With no real events it holds one placeholder from
	 * proto.newScenceEvent() and isNoEvent is true, so the adapter draws only the add bar.
	 * getScenceHandler may replace the reference itself with the server's list.
	 */
	private ArrayList<ScenceEvent> ScenceEvents = new ArrayList<ScenceEvent>();
	/**
	 * Receives the list from a load reply; a non-empty one becomes ScenceEvents by reference.
	 */
	private ArrayList<ScenceEvent> receiveEvents = new ArrayList<ScenceEvent>();
	private ArrayList<RemoteKeyAttri> ChoosedKeyAttri = new ArrayList<RemoteKeyAttri>();
	protected ArrayList<SubDevice> devList = new ArrayList<SubDevice>();
	protected ArrayList<RemoteAttri> RemoteList = new ArrayList<RemoteAttri>();
	/**
	 * Key attributes of the remote being drawn. It is looked up in GKeyList by local_id and is the
	 * same list object that GKeyList holds.
	 */
	private ArrayList<RemoteKeyAttri> KeyAttriList = new ArrayList<RemoteKeyAttri>();
	private Map<Integer, Integer> States;
	
	private Bundle params;
	/**
	 * True while ScenceEvents holds only the placeholder. onClickSave then sends item_num 0, and
	 * getView shows only the add bar.
	 */
	private boolean isNoEvent = true;
	/**
	 * Set when a child screen returns resultCode 0, and once a returned choice has been applied.
	 * onResume then neither reloads the scene nor applies a stale choice.
	 */
	private boolean isBack = false;
	private TaskAdapter taskAdapter;
	/**
	 * Set per row in getView from the last remote whose local_id matches; true selects the alarm
	 * key texts instead of the key-name lookup.
	 */
	private boolean isAlarmType = false;
	private boolean hasDelay = false;
	/**
	 * Guards against double submission. It is reset on a failed reply, an unsent save request or an empty name; after a
	 * successful save the screen finishes.
	 */
	private boolean allowSave = true; 
	public static final int PHOTO_ZOOM = 100;
	public static final int TAKE_PHOTO = 101;
	public static final int PHOTO_RESULT = 102;
	public final static String PATH_IMG_SCENCE = "ihome/scence_imgs/";
	private static final int PHOTO_REQUEST_CUT = 3;
	//进入界面初始传入值
	private int deviceType;
	private int scence_id;
	private int create_time;
	private int image_id;
	private String scence_name;
	//选择KEY页面传入值
	private boolean isKeyPage;
	private long ij_sn;
	private int ij_flag;
	private boolean ij_action;
	private String ij_key_name;
	private int ij_moduleid;
	private long masterSn;
	private String name;
	private int local_id; 
	private int key_id_array[];
	private String[] key_id_name;
	//返回页面传回数值
	private int AC_action;
	private int AC_position;
	private String ij_name;
	private ListView list_task;
	private TextView text_event_desp;
	private TextView text_name;
	private TextView text_nexttimer_desp;
	private TextView text_title;
	private ImageView image_icon;
	private Button btn_save;
	/**
	 * Copied from the last alarm remote matched in getView. Its low two bits pick the description
	 * text for scenes 3 and 4, e.g. 0x05 & 0x03 = 1.
	 */
	private int alarm_flag = 0;
	private int event_num;
	/**
	 * scrollPos and scrollTop are saved by the scroll listener and restored after each
	 * notifyDataSetChanged, so a redraw does not jump the list back to the top.
	 */
	private int scrollPos = 0;
	private int scrollTop = 0;
	private boolean spp_scene_timer = false;
	private ScenceEvent item_event;
	private int dev_type = 0;

	private int sur_local_id;
	/**
	 * Lets only the first of several consecutive failed timer replies show a toast and the red
	 * text; a successful reply sets it back to true.
	 */
	private boolean isShowNextTimerDialog = true;
	/**
	 * Scene id returned by the save reply. getSceneTimer sends it as scene_id when a new scene
	 * (scence_id 0) is being created.
	 */
	private int sence_id_new = 0;
	private int time_stamp_id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.page_sence);
		
		Intent intent = this.getIntent();
		params = intent.getExtras();
		// Extras are optional; without them scence_id stays 0 and the screen edits a new scene.
		if(params != null){
			create_time = params.getInt("create_time",0);
			// isKeyPage is assigned only in onActivityResult, so here it still holds its default
			// false and the scene fields are read.
			if(!isKeyPage){
				scence_id = params.getInt("scence_id",0);
				image_id = params.getInt("image_id",0);
				scence_name = params.getString("scence_name");
			}
			
		}
		// The flag is stored in gcfg as a Boolean; a missing entry leaves spp_scene_timer false
		// and the timer row hidden.
		if(gcfg.get("isSupportSceneTimer") != null && (Boolean)gcfg.get("isSupportSceneTimer") == true){
			spp_scene_timer = true;
		}
		
		// Must run after the extras are read, because getViews uses scence_id, scence_name,
		// image_id and create_time to pick the title, icon and header text.
		getViews();
	}
	@Override
	public void onStart(){
		super.onStart();
		// Both lists are re-read from gcfg on every start so rows match the latest devices and
		// remotes. RemoteList may be null; getView then requests the remote configuration.
		this.devList = (ArrayList<SubDevice>)gcfg.get("devList");
		this.RemoteList = (ArrayList<RemoteAttri>)gcfg.get("RemoteList");
	}
	@Override
	public void onResume() {
		super.onResume();

		// For an existing scene the server is asked for its timers (action 0), and getTimerHandler
		// fills the text. A new scene has no server id yet, so only the pending list in gcfg
		// "scene_timerlist" is counted, with its size put in place of "X", e.g. 2 pending timers
		// give "2".
		if(spp_scene_timer){
			if(scence_id != 0){
				getSceneTimer(0, null);
			}else{
				ArrayList<PlugTimer> timer_source = new ArrayList<PlugTimer>();
				if(gcfg.get("scene_timerlist") != null){
					timer_source = (ArrayList<PlugTimer>) gcfg.get("scene_timerlist");
				}
				if(timer_source != null && timer_source.size()>0){
					TextView text_next_title = (TextView)findViewById(R.id.text_next_title);
					text_next_title.setText(getString(R.string.scene_timer_name));
					String str_nexttimer_desp = getString(R.string.scene_timer_new).replace("X", String.valueOf(timer_source.size()));
					text_nexttimer_desp.setText(str_nexttimer_desp);
				}
			}
		}


		// When isOutApp is set, the next applied choice is treated as an in-place edit of row
		// AC_position (AC_action 2).
		if(isOutApp == true){
			AC_action = 2;
			isOutApp = false;
		}

		// With no pending choice (isKeyPage false, isBack false) the scene is reloaded from the
		// server, or a new scene starts with one placeholder. Otherwise a choice returned with
		// isBack false is applied once. A child screen that returned 0 leaves the list as it is.
		if(!isKeyPage && !isBack){
			if(scence_id != 0){
				getScenceInfo(3, scence_id , 0,image_id,scence_name,null );
			}else{
				if(ScenceEvents != null){
					ScenceEvents.clear();
				}
				// The placeholder gives the adapter one row to draw, and that row carries the add
				// bar.
				ScenceEvents.add(proto.newScenceEvent());
				taskAdapter.notifyDataSetChanged();
				list_task.setDivider(null);
	        	list_task.setSelectionFromTop(scrollPos,scrollTop);
			}
		}else{
			// deviceType 0 means the child returned no device, so nothing is applied.
			if(ScenceEvents != null && deviceType != 0 ){
				// A first row with obj_type 100 is dropped before the choice is applied, so the
				// new event does not sit next to it.
				if(ScenceEvents.get(0).obj_type == 100){
					ScenceEvents.clear();
				}
				if(!isBack){
					// AC_action 2 overwrites the row at AC_position; any other value appends a new
					// event with event_id 0.
					if(AC_action == 2 ){
						// item_event now points at the edited row, so the next two assignments
						// keep that row's event_id and obj_type until the type-specific fields
						// below set obj_type to 1 or 2.
						item_event = ScenceEvents.get(AC_position);
						ScenceEvents.get(AC_position).event_id = item_event.event_id;
						ScenceEvents.get(AC_position).obj_type = item_event.obj_type;
						// deviceType 1 fills scenceSwitchDevice from the ij_ fields. deviceType 2
						// fills scenceCodeDevice with local_id and the key arrays, with key_num
						// taken from the array length, e.g. three keys give key_num 3.
						if(deviceType == 1){
							ScenceEvents.get(AC_position).name = ij_name;
							ScenceEvents.get(AC_position).obj_type = 1;
							ScenceEvents.get(AC_position).scenceSwitchDevice.key_name = ij_key_name;
							ScenceEvents.get(AC_position).scenceSwitchDevice.device_sn = ij_sn;
							ScenceEvents.get(AC_position).scenceSwitchDevice.mode_id = ij_moduleid;
							ScenceEvents.get(AC_position).scenceSwitchDevice.flag = ij_flag;
							ScenceEvents.get(AC_position).scenceSwitchDevice.action = ij_action;
						}else if(deviceType == 2){
							ScenceEvents.get(AC_position).name = name;
							ScenceEvents.get(AC_position).obj_type = 2;
							ScenceEvents.get(AC_position).scenceCodeDevice.local_id = local_id;
							ScenceEvents.get(AC_position).scenceCodeDevice.key_num = key_id_array.length;
							ScenceEvents.get(AC_position).scenceCodeDevice.array_key_id = key_id_array;
							ScenceEvents.get(AC_position).scenceCodeDevice.array_key_name = key_id_name;
						}
					}else{
						ScenceEvent scenceEvent = proto.newScenceEvent();
						scenceEvent.event_id = 0;
						// obj_type is first copied from item_event, the last row getView drew, and
						// is then overwritten with 1 or 2 for the two known device types.
						scenceEvent.obj_type = item_event.obj_type;
						if(deviceType == 1){
							scenceEvent.name = ij_name;
							scenceEvent.obj_type = 1;
							scenceEvent.scenceSwitchDevice.key_name = ij_key_name;
							scenceEvent.scenceSwitchDevice.device_sn = ij_sn;
							scenceEvent.scenceSwitchDevice.mode_id = ij_moduleid;
							scenceEvent.scenceSwitchDevice.flag = ij_flag;
							scenceEvent.scenceSwitchDevice.action = ij_action;
						}else if(deviceType == 2){
							scenceEvent.name = name;
							scenceEvent.obj_type = 2;
							scenceEvent.scenceCodeDevice.local_id = local_id;
							scenceEvent.scenceCodeDevice.key_num = key_id_array.length;
							scenceEvent.scenceCodeDevice.array_key_id = key_id_array;
							scenceEvent.scenceCodeDevice.array_key_name = key_id_name;
						}
						ScenceEvents.add(scenceEvent);
					}
					// isBack true stops the same returned choice from being applied again on the
					// next onResume; isNoEvent false makes the adapter show real rows.
					isNoEvent = false;
					isBack = true;
				}
			}
		}
		// Every path ends with a redraw and a scroll restore, including the one that changes
		// nothing.
		taskAdapter.notifyDataSetChanged();
		list_task.setDivider(null);
		list_task.setSelectionFromTop(scrollPos,scrollTop);
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	public void getViews() {
		// The adapter is created before list_task is bound to it.
		taskAdapter = new TaskAdapter(this);
		View view_icon = (View) this.findViewById(R.id.RelativeLayout_pagesence_img);
		View view_timer = (View) this.findViewById(R.id.RelativeLayout_pagesence_time);
		// When timers are supported, the icon row uses the middle background because the timer row
		// follows it; otherwise the icon row is the last row.
		if(spp_scene_timer){
			view_icon.setBackgroundResource(R.drawable.list_mid_nor);
			view_timer.setVisibility(View.VISIBLE);
		}else{
			view_icon.setBackgroundResource(R.drawable.list_below_nor);
			view_timer.setVisibility(View.GONE);
		}

		text_title = (TextView) this.findViewById(R.id.text_pagesence_title);
		text_name = (TextView) this.findViewById(R.id.txt_sence_name);
		btn_save = (Button) this.findViewById(R.id.button_pagesence_save);
		if(scence_name!="" && scence_name!=null ){
			text_name.setText(scence_name);
			text_title.setText(scence_name);
		}
		image_icon = (ImageView) this.findViewById(R.id.img_sence);
		// An existing scene shows its stored icon from ScenceImg; if there is none, a default
		// chosen by image_id and create_time is shown. A new scene always shows the fixed default
		// drawable.
		if(scence_id!=0){	
			Bitmap bitmap_local_scene = ScenceImg(image_id,create_time );
			if(bitmap_local_scene == null){
				image_icon.setImageResource(getSceneDefaultImg(image_id,create_time));
			}else{				
				image_icon.setImageBitmap(bitmap_local_scene);
			}			
		}else{
			image_icon.setImageResource(R.drawable.scence_img);
		}
		
		text_nexttimer_desp = (TextView) this.findViewById(R.id.txt_sence_time);
		text_event_desp = (TextView) this.findViewById(R.id.txt_list);
		// Scenes 3 and 4 get fixed list headers instead of the layout's default.
		if(scence_id==3){
			text_event_desp.setText(getString(R.string.scenceedit_safe_on));
		}else if(scence_id==4){
			text_event_desp.setText(getString(R.string.scenceedit_safe_off));
		}
		
		list_task = (ListView) this.findViewById(R.id.list_sence_task);
		list_task.setAdapter(taskAdapter);
		list_task.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first visible position is recorded only once scrolling stops. The first
				// child's top offset is recorded on every state change, and is 0 when no child is
				// laid out.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
		        	scrollPos = list_task.getFirstVisiblePosition();
		        }
				if(ScenceEvents != null){
					View v = list_task.getChildAt(0);
		            scrollTop =	(v == null) ? 0 : v.getTop();		            
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	@Override
	protected void gotSlaveDev() {
		// Called when the sub-device list arrives, so switch rows can pick their icons from
		// devList.
		taskAdapter.notifyDataSetChanged();
		list_task.setSelectionFromTop(scrollPos,scrollTop);
	}
	private Handler getScenceHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// One handler serves both load (action 3) and save (action 1) replies. On an error the
			// save button and allowSave are re-enabled so the user can retry.
			if (getError(msg) != 0) {
				btn_save.setClickable(true);
				allowSave = true;
				AlertToast.showAlert(SceneEditActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			}
			else {
				int ac_action = rData.getInt("action");
				// A load reply is ignored while isKeyPage is set, so a choice waiting to be
				// applied is not overwritten by server data.
				if(ac_action == 3){
					if(!isKeyPage){
						if(ScenceEvents != null){
				    		ScenceEvents.clear();
				    	}
				    	receiveEvents = (ArrayList<ScenceEvent>) rData.getSerializable("scenceEvents");
				    	// An empty server list becomes a single placeholder; otherwise the
				    	// received list object itself becomes ScenceEvents.
				    	if(receiveEvents.size() == 0){
				    		ScenceEvents.add(proto.newScenceEvent());
				    		isNoEvent = true;
				    	}else{
				    		ScenceEvents = receiveEvents;
				    		isNoEvent = false;
				    	}
						taskAdapter.notifyDataSetChanged();
						list_task.setDivider(null);
		            	list_task.setSelectionFromTop(scrollPos,scrollTop);
					}
				}else if(ac_action == 1){
					// Save reply. The timer list is submitted with action 1 for a new scene, which
					// uses sence_id_new as scene_id, or with action 4 for an existing scene.
					sence_id_new = rData.getInt("scene_id");
					ArrayList<PlugTimer> newTimer = new ArrayList<PlugTimer>();
					if(gcfg.get("scene_timerlist") != null){
						newTimer = (ArrayList<PlugTimer>) gcfg.get("scene_timerlist");
					}					
					if(scence_id==0){						
						getSceneTimer(1, newTimer);
					}else{
						getSceneTimer(4, newTimer);
					}					
					
					//场景信息 保存成功后提交场景图片。图片命名规则：序列号_时间戳.jpg
					int create_time = rData.getInt("create_time");
					
					// The old image name stored for this serial and create_time is looked up so
					// that its file can be deleted before the new one is written.
					String filename = sqlite.get_scence_img(context, dispatchServer.serialNumber,create_time);
					
					String path = PATH_IMG_SCENCE;
					FileHelper filehelper = new FileHelper(context);
					fileHelper = new FileHelper(context);
					if(filename != null){
						filehelper.deleteSDFile(path+"/" +filename);
					}
					if(photodata != null){
						// The file name is the formatted serial, then "_", then create_time, then
						// ".jpg"; a create_time of 1000 gives "<serial>_1000.jpg".
						fName = DsProtocol.getInstance().formatSn(dispatchServer.serialNumber)+"_"+ create_time + ".jpg";
						path = path + fName;
						try {
							fileHelper.createSDFile(path);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// writeToFile writes the bytes, and set_scence_img records the name under
						// the serial and create_time so the icon can be found again by the same
						// pair.
						writeToFile(photodata, path);
						sqlite.set_scence_img(context, dispatchServer.serialNumber,create_time,fName);
					}
					
					// The activity finishes right after queuing the timer request, so
					// getTimerHandler may run after this screen has closed.
					finish();
				}
			}
		}
	};
	/**
	 * The handle is registered once under "getSceneNextTimer" and reused. Action 0 only queries;
	 * any other action also sends timerList. The reply goes to getTimerHandler.
	 */
	private void getSceneTimer(int action, ArrayList<PlugTimer> timerList){
		if(getHandle("getSceneNextTimer") == null) {
			pushHandle("getSceneNextTimer", getHandle());
		}

		Packet pkt = Packet.clone("CmdSceneTimerQ", getHandle("getSceneNextTimer"), getTimerHandler, true, 60);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			// A new scene has no scence_id, so the id from the save reply is sent instead; before
			// any save this is 0.
			if(scence_id != 0){
				sData.putInt("scene_id", scence_id);
			}else{
				sData.putInt("scene_id", sence_id_new);
			}
			if(action != 0){
				sData.putSerializable("Timer", timerList);
			}
			
			// If the buffer cannot be built the user gets a toast and nothing is queued; otherwise
			// rsThread sends the packet.
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(SceneEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			else
				rsThread.add(pkt);
		}
	}
	/**
	 * Builds one CmdScenceConfig request; action 3 loads a scene and action 1 saves it. The
	 * ScenceEvents parameter shadows the field, so the list that is sent is the one the caller
	 * passes in.
	 */
	private void getScenceInfo(int action,int scene_id, int item_num,int image_id,String scence_name, ArrayList<ScenceEvent> ScenceEvents){
		if(getHandle("getScenceInfo") == null) {
			pushHandle("getScenceInfo", getHandle());
		}

		Packet pkt = Packet.clone("CmdScenceConfig", getHandle("getScenceInfo"), getScenceHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("scene_id", scene_id);
			sData.putInt("item_num", item_num);
			sData.putInt("image_id", image_id);
			// create_time is stamped once, in whole seconds, and then reused for later requests
			// and for the image file name; for example, 1234567890123 ms becomes 1234567890.
			if(create_time==0){
				create_time = (int) (System.currentTimeMillis()/1000);
			}
			sData.putInt("create_time", create_time);
			sData.putString("scence_name", scence_name);
			sData.putSerializable("ScenceEvents", ScenceEvents);
			// When a save request cannot be built or cloned, allowSave is reset so the user can
			// press save again; load failures only show a toast.
			if (pkt.makeSendBuffer(sData) != 0) {
				if(action == 1){
					allowSave = true;
				}
				AlertToast.showAlert(SceneEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			} else
				rsThread.add(pkt);
		}else if(action == 1){
			allowSave = true;
		}
	}

	@Override
	public void onClickBk(View v) {
		// Leaves without saving; edits that were not sent are lost.
		finish();
	}
	/**
	 * checkLoginType runs first, then allowSave blocks a second tap while a save is in flight. It
	 * is reset by a failed reply, a request that could not be sent, or an empty name.
	 */
	public void onClickSave(View v) {
		if(!checkLoginType()){
			return;
		}
		if(!allowSave){
			return;
		}
		allowSave = false;
		if(text_name.getText().toString().equals("")){
			btn_save.setClickable(true);
			allowSave = true;
			AlertToast.showAlert(context, getString(R.string.scenceedit_info_name));
		}else{
			// With no new photo, the icon view's drawing cache is compressed to PNG so that a
			// successful save always has image bytes to store.
			if(photodata == null){
				image_icon.setDrawingCacheEnabled(true);
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		        image_icon.getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, baos);
		        photodata = baos.toByteArray(); 
			}
			
	        // With only the placeholder present, item_num 0 is sent along with the one-element
	        // list.
	        if(isNoEvent){
	        	getScenceInfo(1, scence_id , 0 , image_id, text_name.getText().toString(),ScenceEvents);
	        }else{
	        	ArrayList<ScenceEvent> ChoosedScenceEvents = new ArrayList<ScenceEvent>();
	        	// For scenes 3 and 4, only events whose first key id matches are sent: 0 for scene
	        	// 3 and 1 for scene 4. item_num is the filtered count, not the full list size.
	        	// Events without key ids are skipped.
	        	if(scence_id == 3){
	        		for(int i = 0;i<ScenceEvents.size();i++){
	        			if(ScenceEvents.get(i).scenceCodeDevice.array_key_id != null && ScenceEvents.get(i).scenceCodeDevice.array_key_id[0] == 0){
	        				ChoosedScenceEvents.add(ScenceEvents.get(i));
	        			}
	        		}
	        	}else if(scence_id == 4){
	        		for(int i = 0;i<ScenceEvents.size();i++){
	        			if(ScenceEvents.get(i).scenceCodeDevice.array_key_id != null && ScenceEvents.get(i).scenceCodeDevice.array_key_id[0] == 1){
	        				ChoosedScenceEvents.add(ScenceEvents.get(i));
	        			}
	        		}
	        	}

	        	// For scenes 3 and 4 only the filtered events are sent, with their count as
	        	// item_num; every other scene sends all rows.
	        	if(scence_id==3 || scence_id==4){
	        		getScenceInfo(1, scence_id , ChoosedScenceEvents.size() , image_id,text_name.getText().toString(), ChoosedScenceEvents);
	        	}else{
	        		getScenceInfo(1, scence_id , ScenceEvents.size() , image_id,text_name.getText().toString(), ScenceEvents);
	        	}
	        			
	        }
		}
	}
	public void onCLickSetName(View v){
		// Scenes 3 and 4 cannot be renamed, so they only show a toast.
		if(scence_id==3){
			AlertToast.showAlert(context, getString(R.string.scenceedit_cannot_name_on));
		}else if(scence_id==4){
			AlertToast.showAlert(context, getString(R.string.scenceedit_cannot_name_off)); 
		}else{
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.changenick, null);
	        final TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
	        final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
	        text.setText(getString(R.string.scenceedit_info_name));
	        edt_nickname.setHint(getString(R.string.scenceedit_info_name));
	        edt_nickname.setText(scence_name);
	        edt_nickname.setSelection(edt_nickname.getText().length());
	        // The dialog cannot be dismissed with back. OK copies the raw text into text_name,
	        // which onClickSave reads, and the trimmed text into scence_name; cancel changes
	        // nothing.
	        edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString()) });
	        edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
	        edt_nickname.setSingleLine();
	        AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
	        dbuilder.setView(layout);
	        dbuilder.setCancelable(false);
	        dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
				    text_name.setText(edt_nickname.getText().toString());
				    scence_name = edt_nickname.getText().toString().trim();
	            }
	        })
	       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
               }
           });
	       dbuilder.show();
		}
	}
	public void onClickSetIcon(View v){
		// Scenes 3 and 4 keep their fixed icon.
		if(scence_id==3){
			AlertToast.showAlert(context, getString(R.string.nonsupport_change_icon_on));
		}else if(scence_id==4){
			AlertToast.showAlert(context, getString(R.string.nonsupport_change_icon_off)); 
		}else{
			// 判断SD卡状态
			hasSD = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			// Both image sources write files, so mounted external storage is required before the
			// dialog opens.
			if (!hasSD) {
				AlertToast.showAlert(SceneEditActivity.this,
						getString(R.string.SD_no));
			} else {
				fileHelper = new FileHelper(SceneEditActivity.this);
				String path = PATH_IMG_SCENCE;
				fileHelper.createSDDir(path);
				// Each tap makes a new target named serial_millis.jpg inside PATH_IMG_SCENCE. The
				// cached dialog still uses it, because its listener reads the field at click time.
				this.sdcardTempFile = new File(fileHelper.getSDPATH() + "/"
						+ path,
						DsProtocol.getInstance().formatSn(dispatchServer.serialNumber) +"_"+ System.currentTimeMillis() + ".jpg");
				// The chooser dialog is built once and reused. Item 0 captures with the camera
				// into tempFile (TAKE_PHOTO); item 1 picks from the gallery with 1:1 crop extras,
				// output to sdcardTempFile (PHOTO_ZOOM).
				if (dialog == null) {
					dialog = new AlertDialog.Builder(SceneEditActivity.this)
							.setItems(
									new String[] {
											getString(R.string.scenceedit_img_camera),
											getString(R.string.scenceedit_img_imgs) },
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (which == 0) {
												try {
													Intent cameraintent = new Intent(
															MediaStore.ACTION_IMAGE_CAPTURE);
													cameraintent
															.putExtra(
																	MediaStore.EXTRA_OUTPUT,
																	Uri.fromFile(tempFile));
													startActivityForResult(
															cameraintent,
															TAKE_PHOTO);
												} catch (Exception e) {
													e.printStackTrace();
												}
											} else {
												try {
													Intent intent1 = new Intent(
															Intent.ACTION_PICK);
													intent1.setDataAndType(
															MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
															"image/*");
													intent1.putExtra(
															MediaStore.EXTRA_OUTPUT,
															Uri.fromFile(sdcardTempFile));
													intent1.putExtra("crop",
															"true");
													intent1.putExtra("aspectX",
															1);
													intent1.putExtra("aspectY",
															1);
													intent1.putExtra("outputX",
															crop);
													intent1.putExtra("outputY",
															crop);
													startActivityForResult(
															intent1,
															PHOTO_ZOOM);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
									}).create();
				}

				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		}
	}
	public void onClickTime(View v){
		if(!checkLoginType()){
			return;
		}
		// For an existing scene any pending timer list is dropped from gcfg, so the timer screen
		// starts from the server's timers. Action 1 tells it the scene is new and action 2 that it
		// exists.
		if(scence_id != 0 && gcfg.get("scene_timerlist") != null){
			gcfg.remove("scene_timerlist");
		}
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if(scence_id == 0){
			bundle.putInt("action", 1);
		}else{
			bundle.putInt("action", 2);
		}
		bundle.putInt("scene_id", scence_id);
		intent.setClass(this, SceneTimerListActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/**
	 * Photo requests are handled by request code; the choice from a child screen is handled by
	 * resultCode and runs after them for every request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PHOTO_ZOOM) {
			// The cropped gallery file is only shown here; photodata is not set, so save captures
			// the icon through the drawing cache.
			Bitmap bmp = BitmapFactory.decodeFile(this.sdcardTempFile
					.getAbsolutePath());
			if (bmp != null) {
				image_icon.setImageBitmap(bmp);
			}
		} else if (requestCode == TAKE_PHOTO) {
			// A successful capture goes on to a crop of tempFile, whose result returns as
			// PHOTO_RESULT.
			if (resultCode == RESULT_OK) {
				startPhotoZoom(Uri.fromFile(tempFile));
			}
		}else if(requestCode == PHOTO_RESULT){
			if (data != null) {
				sentPicToNext(data);
			}
		} 
		// RESULT_CANCELED is 0, so a cancelled photo flow also sets isBack; RESULT_OK is -1 and
		// matches neither branch.
		if(resultCode == 0){
			isBack = true;
		}else if(resultCode == 1){
			// resultCode 1 carries a chosen device. These fields are read by onResume, which
			// applies them because isBack is set to false below.
			Bundle bundle = data.getExtras();
			isKeyPage = bundle.getBoolean("isKeyPage", false);
			deviceType = bundle.getInt("deviceType", 0);  //0为未选择设备，1为智能插座，2为红外遥控
			AC_position = bundle.getInt("AC_position", 0);
			AC_action = bundle.getInt("AC_action", 0);
			if(deviceType == 1){   //智能插座 
				ij_sn = bundle.getLong("ij_sn", dispatchServer.serialNumber);
				ij_name = bundle.getString("ij_name");
				ij_key_name = bundle.getString("key_name");
				ij_moduleid = bundle.getInt("ij_moduleid", 0);
				ij_flag = bundle.getInt("ij_flag", 0);
				ij_action = bundle.getBoolean("ij_action", false);	
			}else if(deviceType == 2){    //红外遥控
				masterSn = bundle.getLong("masterSn", dispatchServer.serialNumber);
				name = bundle.getString("name");
				local_id = bundle.getInt("local_id");
				int key_id_num = bundle.getInt("key_id_num", 0);
				// The bundle's arrays then replace these sized arrays, so key_num in onResume
				// comes from the bundle array's length.
				key_id_array = new int [key_id_num];
				key_id_name = new String [key_id_num];
				key_id_array = bundle.getIntArray("key_id_array");
				key_id_name = bundle.getStringArray("key_id_name");
			}
			isBack = false;
		}
	}
	private void startPhotoZoom(Uri uri) {
		// return-data makes the crop result carry the bitmap in the "data" extra, which
		// sentPicToNext reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", crop);
		intent.putExtra("outputY", crop);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, PHOTO_RESULT);
	}
	/**
	 * Shows the cropped bitmap and re-encodes it as JPEG at quality 100 into photodata, which
	 * replaces any PNG captured earlier at save time.
	 */
	private void sentPicToNext(Intent picdata) {
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");
			if (photo != null) {
				image_icon.setImageBitmap(photo);
			}
			ByteArrayOutputStream baos = null;
			try {
				baos = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				photodata = baos.toByteArray();

			} catch (Exception e) {
				e.getStackTrace();
			} finally {
				if (baos != null) {
					try {
						baos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}
	private void writeToFile( byte[] jpgdata, String fname) {
		try {
			// Writes nothing when storage is not available; an IOException is only logged, so the
			// save flow still finishes.
			if (fileHelper.hasSD()) {
				File file = fileHelper.createSDFile(fname);
				FileOutputStream outStream = new FileOutputStream(file);
				try {
					outStream.write(jpgdata);
					outStream.flush();
				} finally {
					outStream.close();
				}
			}
		} catch (IOException e) {
			Log.v(e.getMessage());
		}
	}
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted IMG is a literal, so names follow IMG_yyyyMMdd_HHmmss.jpg and change once per
		// second.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"\'IMG\'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	/**
	 * Draws ScenceEvents and attaches the listeners that send the user to the key, device and
	 * delete flows.
	 */
	public class TaskAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context context;

        public TaskAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * A null list yields zero rows instead of an exception.
         */
        public int getCount() {
            return ScenceEvents != null ? ScenceEvents.size() : 0;
        }

        public Object getItem(int position) {
            return ScenceEvents.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
        	ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.liststyle_sence_task, null);
                holder.img = (ImageView) convertView.findViewById(R.id.list_sence_task_title_img);
                holder.title = (TextView) convertView.findViewById(R.id.list_sence_task_title);
                holder.desp = (TextView) convertView.findViewById(R.id.list_sence_task_desp);
                holder.bar = (View) convertView.findViewById(R.id.RelativeLayout_list_sence_task);
                holder.bar_add = (View) convertView.findViewById(R.id.RelativeLayout_sence_task);
                holder.line = (ImageView) convertView.findViewById(R.id.imageView2);
                holder.arrow = (ImageView) convertView.findViewById(R.id.list_sence_task_right_arrow);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.list_sence_task_right_checkbox);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // With no events only the add bar shows; the last real row shows both its bar and the
            // add bar; other rows hide the add bar.
            if(isNoEvent){
        		holder.bar.setVisibility(View.GONE);
        		holder.bar_add.setVisibility(View.VISIBLE);
        	}else{
        		if(position == ScenceEvents.size() - 1){
            		holder.bar.setVisibility(View.VISIBLE);
            		holder.bar_add.setVisibility(View.VISIBLE);
            	}else{
            		holder.bar.setVisibility(View.VISIBLE);
            		holder.line.setVisibility(View.VISIBLE);
            		holder.bar_add.setVisibility(View.GONE);
            	}
        	}
        	int img_ret = 0;
        	int factory_id = 0;
        	String event_desp = "";
        	// item_event is reassigned on every bind, so it ends up as the most recently drawn
        	// row. onResume points it at the edited row for an in-place edit, and copies its
        	// obj_type for an append.
        	item_event = ScenceEvents.get(position);
        	// Switch rows take their icon from the devList entry whose sn matches; if several
        	// match, the last one wins, and with no match img_ret stays 0.
        	if(ScenceEvents.get(position).obj_type == 1){
        		for(int i = 0;i<devList.size();i++){ 
            		if(ScenceEvents.get(position).scenceSwitchDevice.device_sn == devList.get(i).sn){
            			img_ret = getDeviceImg(devList.get(i).sub_type,devList.get(i).isNew007);
            		}
            	}
        		// mode_id 121 to 140 is described by flag bits 0x01 and 0x04, with 0x04 winning
        		// when both are set; 11 to 50 uses the plug text. The on/off suffix then follows
        		// action, e.g. mode_id 30 with action true gets the plug text and then plug_on.
        		if(ScenceEvents.get(position).scenceSwitchDevice.mode_id>=121 && ScenceEvents.get(position).scenceSwitchDevice.mode_id<=140 ){
        			if((ScenceEvents.get(position).scenceSwitchDevice.flag & 0x01) != 0){
        				event_desp = getString(R.string.scenceedit_ij_rec);
        			}
            		if((ScenceEvents.get(position).scenceSwitchDevice.flag & 0x04) != 0){
            			event_desp = getString(R.string.scenceedit_ij_motion);
            		}
            	}else if(ScenceEvents.get(position).scenceSwitchDevice.mode_id >=11 && ScenceEvents.get(position).scenceSwitchDevice.mode_id <=50){
            		event_desp = getString(R.string.scenceedit_plug);
            	}
            	if(ScenceEvents.get(position).scenceSwitchDevice.action){
            		if(ScenceEvents.get(position).scenceSwitchDevice.mode_id >=11 && ScenceEvents.get(position).scenceSwitchDevice.mode_id <=50){
            			event_desp += getString(R.string.scenceedit_plug_on);
            		}else{
            			event_desp += getString(R.string.scenceedit_on);
            		}
            	}
            	else{
            		if(ScenceEvents.get(position).scenceSwitchDevice.mode_id >=11 && ScenceEvents.get(position).scenceSwitchDevice.mode_id <=50){
            			event_desp += getString(R.string.scenceedit_plug_off);
            		}else{
            			event_desp += getString(R.string.scenceedit_off);
            		}
            	}
        		isAlarmType = false;
        	}else if(ScenceEvents.get(position).obj_type == 2){
        		// Without a remote list a configuration query is sent and the row is drawn with no
        		// icon for now.
        		if(RemoteList == null){
       				 RemoteConfig(0, proto.newRemoteAttri());
        		}else {
       			 for(int i = 0;i<RemoteList.size();i++){ 
                		if(ScenceEvents.get(position).scenceCodeDevice.local_id == RemoteList.get(i).local_id){
                			// dev_type 134 and 153 take the alarm path, which records alarm_flag
                			// and uses the security icon; other types record dev_type and
                			// factory_id for the key lookup below.
                			if(RemoteList.get(i).dev_type != 134 && RemoteList.get(i).dev_type != 153 ){
                				dev_type = RemoteList.get(i).dev_type;
                    			factory_id = RemoteList.get(i).factory_id;
                    			img_ret = getRemoteDeviceImg(RemoteList.get(i).dev_type,RemoteList.get(i).factory_id);
                    			isAlarmType = false;
                			}else{
                				alarm_flag = RemoteList.get(i).alarm_flag;
                				img_ret = getRemoteDeviceSecurityImg(RemoteList.get(i).factory_id);
                				isAlarmType = true;
                			}
                		}
                	}
       		 	 }                	
            	// Alarm rows append one text per key id: 1 gives alarm_off and 0 gives alarm_on;
            	// other ids add nothing.
            	if(isAlarmType){
            		for(int i = 0;i<ScenceEvents.get(position).scenceCodeDevice.array_key_id.length;i++){
            			if(ScenceEvents.get(position).scenceCodeDevice.array_key_id[i] == 1){
            				event_desp += " "+getString(R.string.scenceedit_alarm_off);
            			}else if(ScenceEvents.get(position).scenceCodeDevice.array_key_id[i] == 0){
            				event_desp += " "+getString(R.string.scenceedit_alarm_on);
            			}
            		}
            	}else{
            		// Keys are cached in GKeyList under local_id as a string. When none are
            		// cached, RemoteKey fetches them and RemoteKeyHandler redraws, so this branch
            		// fills in on a later bind.
            		KeyAttriList = GKeyList.get( ScenceEvents.get(position).scenceCodeDevice.local_id + "");
            		if( KeyAttriList != null){
            			int n = ScenceEvents.get(position).scenceCodeDevice.array_key_id.length;
            			String[] key_id_names = new String[n]; 
                		for(int a = 0;a < n ;a++){
                			for( int j = 0;j<KeyAttriList.size(); j++){
                    			if(KeyAttriList.get(j).local_id == ScenceEvents.get(position).scenceCodeDevice.local_id){
                    				if(dev_type == 150){
                    					// For dev_type 150, key id k maps to key (k-51)/2+1 and
                    					// its parity picks the appended literal. For example, 53
                    					// gives (2)/2+1 = 2 with parity 1, and 54 gives (3)/2+1 =
                    					// 2 with parity 0.
                    					if(KeyAttriList.get(j).key_id == (ScenceEvents.get(position).scenceCodeDevice.array_key_id[a] - 51) / 2 +1  ){
                                			switch(ScenceEvents.get(position).scenceCodeDevice.array_key_id[a] % 2 ){
                                			case 0:
                                				event_desp += "关";
                                				key_id_names[a] = "关";
                                				break;
                                			case 1:
                                				event_desp += "开";
                                				key_id_names[a] = "开";
                                				break;
                                			}
                                		}
                    				}
                    				if(KeyAttriList.get(j).key_id == ScenceEvents.get(position).scenceCodeDevice.array_key_id[a] ){
                                		// A name holding one tab is split into two parts: part 1
                                		// is shown for "zh" and part 0 for "en". Other languages
                                		// append nothing and leave the entry in key_id_names null.
                                		if(KeyAttriList.get(j).name.contains("\t") && KeyAttriList.get(j).name.split("\t").length == 2){
                                			if(language.equals("zh")){
                                				key_id_names[a] = KeyAttriList.get(j).name.split("\t")[1];
                                				event_desp += " "+ KeyAttriList.get(j).name.split("\t")[1];
                                			}else if(language.equals("en")){
                                				key_id_names[a] = KeyAttriList.get(j).name.split("\t")[0];
                                				event_desp += " "+ KeyAttriList.get(j).name.split("\t")[0];
                                			}                                			
                                		}else{
                                			key_id_names[a] = KeyAttriList.get(j).name;
                                			// For factory_id 10000 and dev_type 133, 132 or 129,
                                			// numeric names are rewritten in the shared
                                			// KeyAttriList, so later binds see the new label.
                                			// key_id_names[a] was assigned before the rewrite and
                                			// keeps the name as it was at the start of this bind.
                                			if(dev_type == 133 && factory_id == 10000 ){
                                				if(KeyAttriList.get(j).name.equals("51")){
                                					KeyAttriList.get(j).name = "1路开";
                                				}else if(KeyAttriList.get(j).name.equals("52")){
                                					KeyAttriList.get(j).name = "1路关";
                                				}else if(KeyAttriList.get(j).name.equals("53")){
                                					KeyAttriList.get(j).name = "2路开";
                                				}else if(KeyAttriList.get(j).name.equals("54")){
                                					KeyAttriList.get(j).name = "2路关";
                                				}else if(KeyAttriList.get(j).name.equals("55")){
                                					KeyAttriList.get(j).name = "3路开";
                                				}else if(KeyAttriList.get(j).name.equals("56")){
                                					KeyAttriList.get(j).name = "3路关";
                                				}else if(KeyAttriList.get(j).name.equals("57")){
                                					KeyAttriList.get(j).name = "4路开";
                                				}else if(KeyAttriList.get(j).name.equals("58")){
                                					KeyAttriList.get(j).name = "4路关";
                                				}
                                			}else if(dev_type == 132 && factory_id == 10000 ){
                                				if(KeyAttriList.get(j).name.equals("51")){
                                					KeyAttriList.get(j).name = "1路通电";
                                				}else if(KeyAttriList.get(j).name.equals("52")){
                                					KeyAttriList.get(j).name = "1路断电";
                                				}else if(KeyAttriList.get(j).name.equals("53")){
                                					KeyAttriList.get(j).name = "2路通电";
                                				}else if(KeyAttriList.get(j).name.equals("54")){
                                					KeyAttriList.get(j).name = "2路断电";
                                				}else if(KeyAttriList.get(j).name.equals("55")){
                                					KeyAttriList.get(j).name = "3路通电";
                                				}else if(KeyAttriList.get(j).name.equals("56")){
                                					KeyAttriList.get(j).name = "3路断电";
                                				}else if(KeyAttriList.get(j).name.equals("57")){
                                					KeyAttriList.get(j).name = "4路通电";
                                				}else if(KeyAttriList.get(j).name.equals("58")){
                                					KeyAttriList.get(j).name = "4路断电";
                                				}
                                			}else if(dev_type == 129 && factory_id == 10000 ){
                                				if(KeyAttriList.get(j).name.equals("1")){
                                					KeyAttriList.get(j).name = "开";
                                				}else if(KeyAttriList.get(j).name.equals("2")){
                                					KeyAttriList.get(j).name = "关";
                                				}else if(KeyAttriList.get(j).name.equals("3")){
                                					KeyAttriList.get(j).name = "停";
                                				}
                                			}
                                			event_desp += " "+ KeyAttriList.get(j).name;
                                		}
                                	}
                    			}
                			}
                			// 该范围内的key_id表示延时秒数
                			if(ScenceEvents.get(position).scenceCodeDevice.array_key_id[a] >= 0x20000000 && ScenceEvents.get(position).scenceCodeDevice.array_key_id[a] <= 0x2000012c ){
                				// Example: 0x2000000A is 10 seconds past the base and shows the
                				// delay text for 10 seconds; the upper bound 0x2000012c is 300
                				// seconds.
                				event_desp += getString(R.string.scenceedit_delay)+(ScenceEvents.get(position).scenceCodeDevice.array_key_id[a] - 0x20000000)+getString(R.string.scenceedit_second);
                				key_id_names[a] = getString(R.string.scenceedit_delay)+(ScenceEvents.get(position).scenceCodeDevice.array_key_id[a] - 0x20000000)+getString(R.string.scenceedit_second);
                			}
                		}
                		// The names built for this row are stored on the event, so they go out
                		// with the save and are passed to ChooseKeyActivity.
                		ScenceEvents.get(position).scenceCodeDevice.array_key_name = key_id_names;
            		}else{
            			// Remembered as the fallback local_id in case the key reply does not carry
            			// one.
            			sur_local_id = ScenceEvents.get(position).scenceCodeDevice.local_id;
            			RemoteKey(0, null, ScenceEvents.get(position).scenceCodeDevice.local_id);
            		}
            	}
        	}
        	holder.img.setImageResource(img_ret);
        	holder.title.setText(ScenceEvents.get(position).name);
        	// The title follows the same tab rule as key names; for other languages the full name
        	// set just above stays.
        	if(ScenceEvents.get(position).name.contains("\t") && ScenceEvents.get(position).name.split("\t").length == 2){
        		if(language.equals("zh")){
        			holder.title.setText(ScenceEvents.get(position).name.split("\t")[1]);
        		}else if(language.equals("en")){
        			holder.title.setText(ScenceEvents.get(position).name.split("\t")[0]);
        		}
        		
        	}else{
            	holder.title.setText(ScenceEvents.get(position).name);
        	}
        	holder.desp.setText(event_desp.trim());
        	// Scene 3 shows a checkbox instead of the arrow and add bar. Key id 0 means checked
        	// and 1 unchecked, and the text depends on alarm_flag & 0x03 equalling 1 or 2. A row
        	// with no key ids hides its line and toasts on every bind.
        	if(scence_id==3){
        		holder.bar_add.setVisibility(View.GONE);
        		holder.arrow.setVisibility(View.GONE);
        		holder.checkbox.setVisibility(View.VISIBLE);
        		if(ScenceEvents.get(position).scenceCodeDevice.array_key_id == null){
        			holder.line.setVisibility(View.GONE);
        			AlertToast.showAlert(context, getString(R.string.scenceedit_safe_nodevice));
        		}else{
        			for(int ii = 0 ; ii < ScenceEvents.get(position).scenceCodeDevice.array_key_id.length ; ii++){
            			if(ScenceEvents.get(position).scenceCodeDevice.array_key_id[ii] == 1){
            				holder.checkbox.setChecked(false);
            				if((alarm_flag & 0x03) == 1){
            					holder.desp.setText(getString(R.string.scenceedit_safe_on1));
                			}else{
                				holder.desp.setText(getString(R.string.scenceedit_safe_off1)); 
                			}
        				}else if(ScenceEvents.get(position).scenceCodeDevice.array_key_id[ii] == 0){
        					holder.checkbox.setChecked(true);
        					if((alarm_flag & 0x03) == 2){
        					holder.desp.setText(getString(R.string.scenceedit_safe_off2));
        					}else{
        						holder.desp.setText(getString(R.string.scenceedit_safe_on3));
        					}
        				}
            		}
            		addClickCheckBoxListener(holder, position);
        		}
        		
        	}else if(scence_id==4){
        		// Scene 4 uses the opposite mapping: key id 1 means checked and 0 unchecked, with
        		// its own set of texts.
        		holder.bar_add.setVisibility(View.GONE);
        		holder.arrow.setVisibility(View.GONE);
        		holder.checkbox.setVisibility(View.VISIBLE);
            	if(ScenceEvents.get(position).scenceCodeDevice.array_key_id == null){
            		holder.line.setVisibility(View.GONE);
        			AlertToast.showAlert(context, getString(R.string.scenceedit_safe_nodevice));
        			
        		}else{
        			for(int ii = 0 ; ii < ScenceEvents.get(position).scenceCodeDevice.array_key_id.length ; ii++){
            			if(ScenceEvents.get(position).scenceCodeDevice.array_key_id[ii] == 1){
            				holder.checkbox.setChecked(true);
            				if((alarm_flag & 0x03) == 1){
            					holder.desp.setText(getString(R.string.scenceedit_safe_on2));
                			}else{
                				holder.desp.setText(getString(R.string.scenceedit_safe_off3)); 
                			}
        				}else if(ScenceEvents.get(position).scenceCodeDevice.array_key_id[ii] == 0){
        					holder.checkbox.setChecked(false);
        					if((alarm_flag & 0x03) == 2){
        					holder.desp.setText(getString(R.string.scenceedit_safe_off1));
        					}else{
        						holder.desp.setText(getString(R.string.scenceedit_safe_on1));
        					}
        				}
            		}
            		addClickCheckBoxListener(holder, position);
        		}
        	}else{
        		// Rows of other scenes are edited by tap, extended through the add bar and deleted
        		// by long press; no checkbox listener is attached.
        		addClickListener(holder, position);
           		addClickAddListener(holder, position);
               addLongClickListener(holder, position);
        	}
            return convertView;
        }
        /**
         * The checkbox writes array_key_id[0] directly; the first-key filter in onClickSave then
         * decides which rows are sent. The text is updated by swapping one literal word for
         * another instead of redrawing the row.
         */
        private void addClickCheckBoxListener(final ViewHolder holder,final int position){
        	holder.checkbox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(scence_id == 3){
					if( holder.checkbox.isChecked()){
						ScenceEvents.get(position).scenceCodeDevice.array_key_id[0] = 0;
						holder.desp.setText(holder.desp.getText().toString().replace("忽略", "布防"));
					}else{
						ScenceEvents.get(position).scenceCodeDevice.array_key_id[0] = 1;
						holder.desp.setText(holder.desp.getText().toString().replace(":布防", ":忽略"));
					}
				}else if(scence_id == 4){
					if( holder.checkbox.isChecked()){
						ScenceEvents.get(position).scenceCodeDevice.array_key_id[0] = 1;
						holder.desp.setText(holder.desp.getText().toString().replace("忽略", "撤防"));
					}else{
						ScenceEvents.get(position).scenceCodeDevice.array_key_id[0] = 0;
						holder.desp.setText(holder.desp.getText().toString().replace(":撤防", ":忽略"));
					}
				}
			}
		});
        }
        /**
         * A tap opens ChooseKeyActivity with AC_action 2 and the row's position, so the returned
         * choice overwrites this row. Request code 0 is shared with the add bar, and the outcome
         * is told apart by resultCode.
         */
        private void addClickListener(final ViewHolder holder,final int position) {
            holder.bar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
            		Intent intent = new Intent();
                	Bundle bundle = new Bundle();
                	bundle.putBoolean("isModePage", true);
                	bundle.putInt( "AC_position", position);
                	bundle.putInt("AC_action", 2);
                	if(ScenceEvents.get(position).obj_type == 1){
                		bundle.putInt("deviceType", 1);
                    	bundle.putLong("ij_sn", ScenceEvents.get(position).scenceSwitchDevice.device_sn);
                    	bundle.putString("ij_name", ScenceEvents.get(position).name);
                    	bundle.putInt("ij_moduleid", ScenceEvents.get(position).scenceSwitchDevice.mode_id);
                    	bundle.putInt("ij_flag", ScenceEvents.get(position).scenceSwitchDevice.flag);
                    	bundle.putBoolean("ij_action", ScenceEvents.get(position).scenceSwitchDevice.action);
                	}else if(ScenceEvents.get(position).obj_type == 2){
                		// dev_type comes from the last remote whose local_id matches, and stays 0
                		// when RemoteList is null or nothing matches.
                		int row_dev_type = 0;
                		if(RemoteList != null){
                			for(int i = 0;i<RemoteList.size();i++){
                				if(RemoteList.get(i).local_id == ScenceEvents.get(position).scenceCodeDevice.local_id){
                					row_dev_type = RemoteList.get(i).dev_type;
                				}
                			}
                		}
                		bundle.putInt("dev_type", row_dev_type);
                		bundle.putInt("deviceType", 2);
                		bundle.putString("name", ScenceEvents.get(position).name);
                		bundle.putInt("local_id", ScenceEvents.get(position).scenceCodeDevice.local_id);
                		bundle.putInt("key_id_num", ScenceEvents.get(position).scenceCodeDevice.key_num);
                		bundle.putIntArray("key_id_array", ScenceEvents.get(position).scenceCodeDevice.array_key_id);
                		bundle.putStringArray("key_id_names", ScenceEvents.get(position).scenceCodeDevice.array_key_name);

                	}
                	intent.putExtras(bundle);
                	intent.setClass(SceneEditActivity.this, ChooseKeyActivity.class);
					startActivityForResult(intent, 0);
					 
                }
            });
        }
        private void addClickAddListener(final ViewHolder holder,final int position) {
            holder.bar_add.setOnClickListener(new View.OnClickListener() {
 
                @Override
                public void onClick(View v) {
                	// The cap counts the list as it stands, so 32 rows block any further addition;
                	// the placeholder alone counts as 1.
                	if(ScenceEvents.size() >= 32){
                		AlertToast.showAlert(context, getString(R.string.scenceedit_max_event));
                	}else{
                		Intent intent = new Intent();
    	    	    	intent.setClass(SceneEditActivity.this, DeviceListActivity.class);
    	    	    	startActivityForResult(intent , 0);
                	}
					 
                }
            });
        }
        /**
         * position is captured when the row is bound and is used to remove that index when the
         * first item is chosen.
         */
        private void addLongClickListener(final ViewHolder holder,final int position){
        	holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
        		
                @Override
                public boolean onLongClick(View v) {
                	String[] items = { getString(R.string.ac_delete)+"“"+ScenceEvents.get(position).name+"”"
                    		+ getString(R.string.scenceedit_all_event)};
                    new AlertDialog.Builder(SceneEditActivity.this).setIcon(null).setTitle(holder.title.getText().toString()).setItems(items, 
                            new DialogInterface.OnClickListener() 
                            {                            
                                public void onClick(DialogInterface dialog, int which) 
                                {     
                                	 if(which == 0){
                                     	ScenceEvents.remove(position);
                                     	// Removing the last real row puts a placeholder back and
                                     	// sets isNoEvent, so the add bar stays reachable.
                                     	if(ScenceEvents.size() == 0){
                                     		ScenceEvents.add(proto.newScenceEvent());
                                     		isNoEvent = true;
                                     	}
                                     	taskAdapter.notifyDataSetChanged();
                                 		list_task.setDivider(null);
                     		        	list_task.setSelectionFromTop(scrollPos,scrollTop);
                                     }
                                    
                                    dialog.dismiss();
                                }
                            }).show();
                    	   
                    // Returning true consumes the long press, so the row's click listener does
                    // not run on release.
                    return true;
                }
            });
        }
    }
	/**
	 * Action 0 queries the key list of the remote local_id under the master serial; Attri, when
	 * given, adds one key's id, valid flag and name. Replies go to RemoteKeyHandler.
	 */
	private void RemoteKey(int action, RemoteKeyAttri Attri,int local_id) {
		if(getHandle("RemoteKey") == null) {
			pushHandle("RemoteKey", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if (Attri != null){
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(SceneEditActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else {
				rsThread.add(pkt);
			}
		}
	}
	private Handler RemoteKeyHandler = new MyHandler() {
		public void handleMessage(Message msg) {
				if (getError(msg) != 0)
					AlertToast.showAlert(SceneEditActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
				else {
					ArrayList<RemoteKeyAttri> Key = (ArrayList<RemoteKeyAttri>) rData.getSerializable("KeyAttri");
					if (rData.getInt("action") == 0){
						// Keys are stored under the reply's local_id, or under sur_local_id when
						// the reply has none, in the same string form that getView looks up. gcfg
						// is updated too, and the redraw makes the rows use the keys.
						GKeyList.put(rData.getInt("local_id", sur_local_id) + "",Key);
						gcfg.put("KeyList", GKeyList);
						KeyAttriList = Key;
						taskAdapter.notifyDataSetChanged();
						list_task.setDivider(null);
		            	list_task.setSelectionFromTop(scrollPos,scrollTop);
					}
				}
		}
	};
	private Handler getTimerHandler = new MyHandler(){
        public void handleMessage(Message msg){
        	// The save button is made clickable again by any timer reply, whether it succeeded or
        	// failed.
        	btn_save.setClickable(true);
        	if (getError(msg) != 0){
				if(isShowNextTimerDialog){
					AlertToast.showAlert( SceneEditActivity.this ,getErrStr(errNo, getString(R.string.info_getdataerr)));
					text_nexttimer_desp.setText(getString(R.string.scene_timer_fail));
					text_nexttimer_desp.setTextColor(Color.rgb(0xff, 0, 0));
				}
				isShowNextTimerDialog = false;
				// For this particular what/errNo pair, the pending request identified by arg1 is
				// removed from rsThread.
				if (msg.what == 142 && errNo == 42)
					rsThread.remove(msg.arg1);
			}else {
				// A next_timer of 0 means no countdown, so the text shows the timer count or a
				// no-timer message. Any other value is formatted by TimeFormat as the time
				// remaining, and the text colour is reset from the error red.
				int next_timer = rData.getInt("next_timer", 0);
				ArrayList<PlugTimer> timer = new ArrayList<PlugTimer>();
				if(timer!=null)timer.clear();
				timer = (ArrayList<PlugTimer>) rData.getSerializable("Timer");
				String str_nexttimer_desp;
				if(next_timer == 0){
					if(timer.size()>0){
						TextView text_next_title = (TextView)findViewById(R.id.text_next_title);
						text_next_title.setText(getString(R.string.scene_timer_name));
						str_nexttimer_desp = getString(R.string.scene_timer_new).replace("X", String.valueOf(timer.size()));					
					}else{
						// The generic timer word in the no-timer message is replaced with the
						// scene timer name.
						str_nexttimer_desp = getString(R.string.next_no_timer).replace(getString(R.string.timer_name), getString(R.string.scene_timer_name));
					}
				}else{
					text_nexttimer_desp.setTextColor(Color.rgb(0x1d, 0x3c, 0x6d));
					str_nexttimer_desp = getString(R.string.scene_timer_remain)+TimeFormat.getInstance(SceneEditActivity.this).durationFormat(next_timer, true);
				}
				
				text_nexttimer_desp.setText(str_nexttimer_desp);
				isShowNextTimerDialog = true;
				
			}
		}
	};
	
	/**
	 * Caches a row's child views so that recycled rows skip findViewById; getView fills it once
	 * per inflated row.
	 */
	public final class ViewHolder {
        ImageView img;
        TextView title;
        TextView desp;
        View bar;
        View bar_add;
        ImageView status;
        ImageView line;
        ImageView arrow;
        CheckBox checkbox;
    }
	

}
