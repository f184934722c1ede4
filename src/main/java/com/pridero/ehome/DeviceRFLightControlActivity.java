/*
 * Shows a remote-controlled light switch as a grid of one button per way, built from a per-lamp
 * bitmask and key names, and sends key-config, control and state requests to the device as packets
 * queued on rsThread. onCreate reads the device extras and builds the rows, and onStart asks for
 * the key list and the current lamp state. The three Handler fields fold each reply back into the
 * shared KeyAttri, RemoteState, every_lamp_state and mData, and then the adapter redraws. A key
 * that is unknown or not yet valid leads to LearnGuideActivity, after a confirmation dialog
 * outside learn mode, while a valid key sends a control command. Toggling a way updates the
 * bitmask at once and holds off state-driven redraws until the control reply succeeds.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceRFLightControlActivity extends MyActivity {
	private TextView text_light_controller;							//名字
	private GridView gridview_ways;									//网格界面
	/**
	 * Device state values keyed by state id, taken from the "state" extra; ids 16, 15 and 12 are
	 * read in onCreate.
	 */
	private Map<Integer , Integer> States;
	private MyLightControlAdapter MyAdapter;
	private int ways=1;												//路数	
	private int factory_id;
	/**
	 * Bit i set means way i+1 is on, so 5 (binary 101) marks ways 1 and 3 on and way 2 off.
	 */
	private int every_lamp_state;									//每灯状态
	private int local_id;		
	private long masterSn;
	private String name;											//名字
	private boolean isLearnPage;									//是否是按钮学习界面过来的
	/**
	 * First key id of the grid; row i uses key id keybase+i.
	 */
	private int keybase;											//按键基址
	private View view_open_all;
	private View view_close_all;
	private int mode;
	/**
	 * Key records for this device as last returned by the key-config request; a key_id found here
	 * with valid set is controlled directly instead of learned.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri=new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * One map per row holding img, isOn, name, key_id and barclick; the adapter reads it and the
	 * key handlers write names into it.
	 */
	private List<Map<String, Object>> mData=new ArrayList<Map<String,Object>>();
	/**
	 * State list that requests send and the state reply replaces; the toggle handler clears it and
	 * adds the single state it sends.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState=new ArrayList<DsProtocol.RemoteState>();
	private boolean isRename=false;
	/**
	 * When false, state replies rebuild the rows but skip the redraw; a local toggle clears it and
	 * a successful control reply sets it again.
	 */
	private boolean isFreshSate=true;
	private Bundle params;
	/**
	 * Reads the target device from the extras, with masterSn defaulting to the dispatch server's
	 * serial. The state map must be present, because ways, mode and the lamp bitmask are read from
	 * it before the views and rows are built. Missing ids fall back to 1 way, mode 0 and all lamps
	 * off.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_light);
		Intent intent = this.getIntent();
		params = intent.getExtras();
		if(params!=null){
			masterSn = params.getLong("masterSn",dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id");
			States = (Map<Integer, Integer>) params.getSerializable("state");
			factory_id = params.getInt("factory_id",0);
			isLearnPage=params.getBoolean("LearnPage", false);
		}
		ways=(States.get(16)==null ? 1:States.get(16));//按键数
		mode=(States.get(15)==null ? 0:States.get(15));//所用模式
	    every_lamp_state = (States.get(12)==null ? 0:States.get(12));//每灯状态
		getViews();
		initData(false);	
	}
	/**
	 * Each start requests the key list through the task and the live lamp state, so the rows
	 * refresh again after another activity has been on top.
	 */
	@Override
	public void onStart(){
		super.onStart();
		// 从服务器端获取按键列表
		myTask.execute("getkey");
		this.getRemoteState();
	}
	
	@Override
	public void onClickBk(View v){
		this.finish();
	}
	
	/**
	 * Decides what tapping key_id does. A key not in KeyAttri is first added as not valid (action
	 * 1) and then learned. A key that is present but not valid, or any key reached in learn mode,
	 * is learned. A present, valid key outside learn mode sends the control command. Outside learn
	 * mode, learning is offered in a confirmation dialog that also needs checkLoginType and
	 * refuses shared (isPublic) access.
	 */
	public void onControlClick(int key_id,String name) 
	{
		boolean isFind=false;
		boolean isValid=false;
		for (int i=0; i<KeyAttri.size(); i++){
			if(KeyAttri.get(i).key_id==key_id){
				isFind=true;
				isValid=KeyAttri.get(i).valid;
				String name1=KeyAttri.get(i).name;
				break;
			}
		}
		if(isFind){
			if(isLearnPage||!isValid){
				if(isLearnPage){
					LearnKey(key_id,"");
				}else{
					new AlertDialog.Builder(this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)) 
					.setTitle(getString(R.string.is_learn))
					.setMessage(getString(R.string.nocode_islearn).replace("X", name))
					.setPositiveButton(getString(R.string.yes), 
							new android.content.DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(checkLoginType()){
								if(isPublic){
									AlertToast.showAlert(DeviceRFLightControlActivity.this, getString(R.string.info_share_cannt_learn));
								}else{
									LearnKey(key_id,name);
								}
							}
						}
					}).setNegativeButton(getString(R.string.no), null).show();
				}
			}else{				
				// Valid key outside learn mode: the control goes out with the current RemoteState
				// list.
				RemoteCtrl(key_id,RemoteState);	
			}
		}else{
			if(isLearnPage){
				DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id, false, name);
				RemoteKey(1,Attri);						
				LearnKey(key_id,name);				
			}else{
				new AlertDialog.Builder(this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)) 
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), 
						new android.content.DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(checkLoginType()){
							if(isPublic){
								AlertToast.showAlert(DeviceRFLightControlActivity.this, getString(R.string.info_share_cannt_learn));
							}else{
								DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id, false, name);
								RemoteKey(1,Attri);						
								LearnKey(key_id,name);	
							}
						}
					}
				}).setNegativeButton(getString(R.string.no), null).show();
			}
		}
	}
	
	/**
	 * Opens the learning guide for this key with type 133 plus the device identity, factory and
	 * mode. isLearnPage is cleared afterwards so the next tap on a valid key controls it instead
	 * of learning again.
	 */
	public void LearnKey(int key_id,String name)
	{ 
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", 133);
		bundle.putInt("key_id", key_id);
		bundle.putInt("factory_id", factory_id);
		bundle.putInt("mode", mode);
		intent.setClass(DeviceRFLightControlActivity.this, LearnGuideActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		isLearnPage=false;
	}
	
	/**
	 * Open-all and close-all use the fixed key ids 101 and 102, which lie outside the per-way
	 * ranges starting at 1 or 51.
	 */
	public void onClickAllOpen(View v){
		onControlClick(101, getString(R.string.controllerlight_open_all));
	}
	
	public void onClickAllClose(View v){
		onControlClick(102,getString(R.string.controllerlight_close_all));
	}
	
	/**
	 * Action 0 asks for this device's key list, which RemoteKeyHandler's action-0 branch stores.
	 */
	@Override
	protected void getData(){
		RemoteKey(0,null);
	}
	
	@Override
	protected void doTaskOk(){
		MyAdapter.notifyDataSetChanged();
	}
	
	
	private void getViews(){
		text_light_controller=(TextView) findViewById(R.id.text_controllerlight_title);
		text_light_controller.setText(name);//设置控制中心名字
		
		gridview_ways=(GridView)findViewById(R.id.GridView_controllight_ways);//按路数选择NumColumns
		// Bit 2 of mode selects key ids starting at 51 and always two columns; for example mode 3
		// gives 3&2=2, so a three-way device uses keys 51, 52 and 53. Otherwise keys start at 1,
		// and only a single way gets one column.
		if ((mode & 2)!= 0){//新型模式
			keybase=51;
			gridview_ways.setNumColumns(2);
		}else{
			keybase=1;
			if(ways==1){
				gridview_ways.setNumColumns(1);
			}else{
				gridview_ways.setNumColumns(2);
			}
		}
		
		
		AlertDialog.Builder temp=new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.learn_start));
		MyAdapter=new MyLightControlAdapter(this);//按钮的adapter
		gridview_ways.setAdapter(MyAdapter);
		view_open_all=(View)findViewById(R.id.relativeLayout_show_light0);
		view_close_all=(View)findViewById(R.id.relativeLayout_show_lightclose0);
		// Both the all-on and all-off panels are hidden, though their long-click learn menus are
		// still attached below.
		view_open_all.setVisibility(View.GONE);
		view_close_all.setVisibility(View.GONE);
		
		// The long-click menu has one learn item; choosing it sets isLearnPage so that
		// onControlClick learns key 101 instead of sending it.
		view_open_all.setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {//学习openall对话框
		        new AlertDialog.Builder(DeviceRFLightControlActivity.this).setIcon(null)
		        .setTitle(getString(R.string.device_btn_longtitle))
		        .setItems(new String[] { getString(R.string.device_btn_longac)},
		        new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        if (which==0){
				        	if(checkLoginType()){
				        		isLearnPage=true;
								onControlClick(101,getString(R.string.controllerlight_open_all));
				        	}
				        }
			        }
		        }).show();
		        return false;
	        }
        });
		
		view_close_all.setOnLongClickListener(new View.OnLongClickListener() {
	        @Override
	        public boolean onLongClick(View v) {//学习closeall对话框
		        new AlertDialog.Builder(DeviceRFLightControlActivity.this).setIcon(null)
		        .setTitle(getString(R.string.device_btn_longtitle))
		        .setItems(new String[] { getString(R.string.device_btn_longac)},
		        new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        if (which==0){
				        	if(checkLoginType()){
				        		isLearnPage=true;
								onControlClick(102,getString(R.string.controllerlight_close_all));
				        	}
				        }
			        }
		        }).show();
		        return false;
	        }
        });		
	}
	
	/**
	 * Rebuilds mData from scratch using ways and every_lamp_state. With isfresh false every row
	 * gets a numbered default name. With true, row i takes the name of KeyAttri entry i by list
	 * position, not by key_id, and falls back to the default when the list is shorter.
	 */
	private void initData(boolean isfresh){
		if(mData!=null){
			mData.clear();//调用clear()即可清空mData
		}
		int count=ways;
		for(int i=0;i<count;i++){
			Map<String, Object> map=new HashMap<String, Object>();
			int img_ret,isOn=0;
			// For example every_lamp_state 6 (binary 110) leaves i=0 off and turns i=1 and i=2 on.
			if((every_lamp_state & (1<<i)) != 0){
				img_ret = R.drawable.device_light_open;
				isOn = 1;//开灯
			}
			else {
				img_ret = R.drawable.device_light_close;
			}
			map.put("img", img_ret);
			map.put("isOn", isOn);
			if(!isfresh){
				map.put("name", String.valueOf(i+1)+getString(R.string.way_switch));
			}else{
				if(KeyAttri.size()<=i){
					map.put("name", String.valueOf(i+1)+getString(R.string.way_switch));
				}else{
					map.put("name", KeyAttri.get(i).name);//显示设备名字
				}
			}
			// Key ids run consecutively from keybase, and the handlers match rows to KeyAttri
			// entries through this value.
			map.put("key_id", keybase+i);			
			map.put("barclick", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
			mData.add(map);
		}
	}
	
	/**
	 * The reply handle is registered once under "RemoteState" and then reused. The request carries
	 * action 0 and the current RemoteState list; a packet that fails to build shows an error and
	 * is not queued.
	 */
	public void getRemoteState(){
		if (getHandle("RemoteState") == null){
			pushHandle("RemoteState", getHandle());
		}		
		Packet pkt = Packet.clone("CmdRemoteState", getHandle("RemoteState"), RemoteStateHandler, true, 2);
		if(pkt != null){
			Bundle sData=new Bundle();
			sData.putInt("action", 0);
			sData.putInt("local_id", local_id);
			sData.putLong("masterSn", masterSn);
			sData.putSerializable("State", RemoteState);
			if (pkt.makeSendBuffer(sData) != 0){
				System.out.println("makeSendBuffer err");
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * As the callers here use it, action 0 fetches the key list, 1 adds the given key and 2
	 * updates an existing one; only actions 1 and 2 pass key fields. The serial sent comes from
	 * the dispatch server, not from the masterSn extra.
	 */
	private void RemoteKey(int action,DsProtocol.RemoteKeyAttri Attri) {
		if (getHandle("RemoteKey") == null){
			pushHandle("RemoteKey", getHandle());
		}		
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);
		if(pkt != null){
			sData=new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if(Attri!=null){
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			if (pkt.makeSendBuffer(sData) != 0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}	
	}
	//调用处理
	private Handler RemoteKeyHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// On success both action branches read the reply's KeyAttri list, and the running task
			// is cancelled at the end whichever action it was.
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceRFLightControlActivity.this, getErrStr(errNo,getString(R.string.info_getusrerr)));
			} else {
				@SuppressWarnings("unchecked")
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				// Action 0 replaces the key list, caches it in GKeyList under the local id as a
				// string and stores that map in gcfg. It then copies each key's name onto the row
				// with the same key_id.
				if(rData.getInt("action")==0){
					KeyAttri=Key;
					GKeyList.put(local_id+"", Key);
					gcfg.put("KeyList", GKeyList);
					for(int i=0;i<mData.size();i++){
						for (int j=0;j<KeyAttri.size();j++){
							if (((Integer)mData.get(i).get("key_id")).intValue()==KeyAttri.get(j).key_id){
								// For factory 10000 the names 51 to 58 become a way number plus
								// open or close, two codes per way with the odd code opening: 53
								// shows way 2 open and 58 shows way 4 close. Any other name is
								// shown unchanged.
								if(factory_id == 10000){
									if (KeyAttri.get(j).name.equals("51")) {
										mData.get(i).put("name", "1"+getString(R.string.way_open));
									} else if (KeyAttri.get(j).name.equals("52")) {
										mData.get(i).put("name", "1"+getString(R.string.way_close));
									} else if (KeyAttri.get(j).name.equals("53")) {
										mData.get(i).put("name", "2"+getString(R.string.way_open));
									} else if (KeyAttri.get(j).name.equals("54")) {
										mData.get(i).put("name", "2"+getString(R.string.way_close));
									} else if (KeyAttri.get(j).name.equals("55")) {
										mData.get(i).put("name", "3"+getString(R.string.way_open));
									} else if (KeyAttri.get(j).name.equals("56")) {
										mData.get(i).put("name", "3"+getString(R.string.way_close));
									} else if (KeyAttri.get(j).name.equals("57")) {
										mData.get(i).put("name", "4"+getString(R.string.way_open));
									} else if (KeyAttri.get(j).name.equals("58")) {
										mData.get(i).put("name", "4"+getString(R.string.way_close));
									} else
									mData.get(i).put("name", KeyAttri.get(j).name);
								}else{
									mData.get(i).put("name", KeyAttri.get(j).name);
								}
							}
						}
					}
					MyAdapter.notifyDataSetChanged();
				}else if(rData.getInt("action")==1){
					// Action 1 appends the returned keys, so onControlClick and getView can find
					// the newly added key.
					for(int i=0;i<Key.size();i++){
						KeyAttri.add(Key.get(i));
					}
				}
				if (!myTask.isCancelled()){
					myTask.setCancel(true);
				}
			}		
		}
	};
	
	/**
	 * Sends key_id with repeat 0 and the given state list; the reply handler only checks for
	 * success or failure.
	 */
	protected void RemoteCtrl(int key_id,ArrayList<DsProtocol.RemoteState> Rs) {
		
			if (getHandle("RemoteCtrl") == null){
				pushHandle("RemoteCtrl", getHandle());
			}		
			Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
			if(pkt != null){				
				sData=new Bundle();
				sData.putLong("mastersn", masterSn);
				sData.putInt("local_id", local_id);
				sData.putInt("key_id", key_id);
				sData.putInt("repeat", 0);
				sData.putSerializable("RemoteState", Rs);
				if (pkt.makeSendBuffer(sData) != 0){
					AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
				}
				else
				{
					rsThread.add(pkt);
				}
			}
	}

	protected Handler RemoteCtrlHandler = new MyHandler()
	{//只判断成功否
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceRFLightControlActivity.this, getErrStr(errNo,getString(R.string.info_getusrerr)));
				return;
			}
			// Success re-enables redraws from later state replies, which the toggle handler had
			// turned off.
			AlertToast.showAlert(context, getString(R.string.device_tuning_control_ok));
			isFreshSate=true;
		}
	};
	
	private Handler RemoteStateHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// For message 142 with error 42, the request named by arg1 is removed from rsThread
			// instead of staying queued.
			if(getError(msg)!=0){
				AlertToast.showAlert(DeviceRFLightControlActivity.this, getErrStr(errNo,getString(R.string.info_getdataerr)));
				if(msg.what==142 && errNo==42)
				{
					rsThread.remove(msg.arg1);
				}
				return;
			}
			
			// The reply replaces the shared RemoteState list, and state id 12 carries the lamp
			// bitmask. The rows are rebuilt, and redrawn when isFreshSate allows, inside the loop
			// for each entry, so an empty list leaves the grid unchanged.
			RemoteState=(ArrayList<DsProtocol.RemoteState>) rData.getSerializable("RemoteState");
			//取出每灯状态并刷新界面
			for(int i=0;i<RemoteState.size();i++){
				if(RemoteState.get(i).state_id==12){
					every_lamp_state=RemoteState.get(i).state_value;
				}
				initData(true);
				if(isFreshSate){
					MyAdapter.notifyDataSetChanged();
				}									
			}
		}
	};
	
	/**
	 * Edits the name of the row at position. key is the matching KeyAttri entry, or null for an
	 * unregistered key; key_id is used only to create an entry in the null case.
	 */
	private void showChangeKeyName(final DsProtocol.RemoteKeyAttri key,final int position,final int key_id){//修改按键名字
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.changenick, null);
		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
		text.setText(getString(R.string.changenick_input_title));
		edt_nickname.setText((String) mData.get(position).get("name"));		
		edt_nickname.setSelection(edt_nickname.getText().toString().length());
		edt_nickname.setFilters(new InputFilter[] {new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString())});	
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(DeviceRFLightControlActivity.this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = edt_nickname.getText().toString();
				// Rejects an empty name, an unchanged name, and a name that is exactly 12 digits
				// once spaces are removed, such as "1234 5678 9012".
				if(newName.equals("")) {
					AlertToast.showAlert(DeviceRFLightControlActivity.this, getString(R.string.device_no_name));
					return;
				} else if(newName.equals((String)mData.get(position).get("name"))) {
					AlertToast.showAlert(DeviceRFLightControlActivity.this, getString(R.string.info_samenick));
					return;
				}
				else if (newName.replaceAll(" ", "").length()==12&&newName.replaceAll(" ", "").matches("[0-9]+"))
				{
					AlertToast.showAlert(DeviceRFLightControlActivity.this, getString(R.string.info_illegal_nick));
					return;
				}
				DsProtocol.RemoteKeyAttri Attri;
				// An existing key is renamed in place and sent with action 2. An unregistered key
				// is added with action 1 as not valid, so it still needs learning before it can be
				// controlled.
				if(key!=null){
					key.name=edt_nickname.getText().toString();
					RemoteKey(2,key);
				}else{
					Attri=proto.newRemoteKeyAttri(key_id, local_id, false, edt_nickname.getText().toString());
					isRename=true;
					RemoteKey(1,Attri);					
				}
				// The row shows the new name at once, without waiting for the server reply.
				mData.get(position).put("name", edt_nickname.getText().toString());
				MyAdapter.notifyDataSetChanged();
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	
	/**
	 * Row views cached on each recycled grid cell through the cell's tag.
	 */
	public final class ViewHolder {
        TextView name;								//按键名字
        ImageView img;								//灯图片，显示是否打开
        View bar;									//按键区域
    }
	
	public class MyLightControlAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		
		public MyLightControlAdapter(Context context) {
			this.context = context;
			// 根据context上下文加载布局
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
        public int getCount() {
            return mData.size();
        }
		
		@Override
        public Object getItem(int position) {
            return mData.get(position);
        }
		
		@Override
        public long getItemId(int position) {
            return position;
        }
		
		/**
		 * Binds the row's image and name, then looks up the row's key_id in KeyAttri so that the
		 * tap handler follows the key's current registration. Handlers are set again on every
		 * call, so a recycled cell does not keep the handlers of an earlier row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
            if (convertView == null) {
                holder=new ViewHolder();  
                convertView = mInflater.inflate(R.layout.controller_light_waystyle, null);  
                holder.name=(TextView)convertView.findViewById(R.id.text_controllerlight_light);			
                holder.img = (ImageView)convertView.findViewById(R.id.imageView_controllerlight_light);
                holder.bar=(View) convertView.findViewById(R.id.relativeLayout_controllerlight_lightstyle);
                convertView.setTag(holder);
              }else {  
                holder = (ViewHolder)convertView.getTag();  
            } 
            holder.img.setImageResource((Integer)mData.get(position).get("img"));
            holder.name.setText((String)mData.get(position).get("name"));
            boolean isValid = false, isFind=false;
            for(int i=0;i<KeyAttri.size();i++){
            	if (KeyAttri.get(i).key_id == (Integer)mData.get(position).get("key_id")){
            		isValid=KeyAttri.get(i).valid;
            		isFind=true;
            		break;
            	}
            }
            addOnClickListener(isFind, isValid, holder, (Integer)mData.get(position).get("key_id"),position);
			return convertView;
		}
		/**
		 * Sets the tap handler by the same three cases as onControlClick, using the row's name,
		 * and then the long-click rename menu. The case is chosen at bind time, so a change to
		 * KeyAttri only takes effect after the adapter redraws.
		 */
		private void addOnClickListener(boolean isFind,boolean isValid,final ViewHolder holder,final int key_id,final int position){
			if (!isFind){
				holder.bar.setOnClickListener(new View.OnClickListener(){
					@Override	
					public void onClick(View view) {
						if(isLearnPage){
							DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id, false, (String)mData.get(position).get("name"));
							RemoteKey(1,Attri);						
							LearnKey(key_id,(String)mData.get(position).get("name"));				
						}else{
							new AlertDialog.Builder(DeviceRFLightControlActivity.this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)) 
							.setTitle(getString(R.string.is_learn))
							.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
							.setPositiveButton(getString(R.string.yes), 
									new android.content.DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(checkLoginType()){
										if(isPublic){
											AlertToast.showAlert(DeviceRFLightControlActivity.this, getString(R.string.info_share_cannt_learn));
										}else{
											DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id, false, (String)mData.get(position).get("name"));
											RemoteKey(1,Attri);						
											LearnKey(key_id,(String)mData.get(position).get("name"));	
										}
									}
								}
							}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});			
			}else{
				if(isLearnPage||!isValid){
					holder.bar.setOnClickListener(new View.OnClickListener(){
						@Override	
						public void onClick(View view) {
							if(isLearnPage){
								LearnKey(key_id,(String)mData.get(position).get("name"));
							}else{
								new AlertDialog.Builder(DeviceRFLightControlActivity.this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)) 
								.setTitle(getString(R.string.is_learn))
								.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
								.setPositiveButton(getString(R.string.yes), 
										new android.content.DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(checkLoginType()){
											if(isPublic){
												AlertToast.showAlert(DeviceRFLightControlActivity.this, getString(R.string.info_share_cannt_learn));
											}else{
												LearnKey(key_id,(String)mData.get(position).get("name"));
											}
										}
									}
								}).setNegativeButton(getString(R.string.no), null).show();
							}
						}
					});
				}else{
					holder.bar.setOnClickListener(new View.OnClickListener(){
						@Override	
						public void onClick(View view) {
							// Builds a one-entry state list with id 11 set to the opposite of the
							// row's isOn, so an off row sends 1.
							if(RemoteState==null){
								RemoteState=new ArrayList<DsProtocol.RemoteState>();
							}else{
								RemoteState.clear();
							}
							int ctr_state=0,tmp;
							tmp=(Integer)mData.get(position).get("isOn");
							if(tmp==0){
								ctr_state=1;
							}else if(tmp==1){
								ctr_state=0;
							}
							RemoteState.add(proto.newRemoteState(11, ctr_state));
							RemoteCtrl(key_id,RemoteState);	
							// This row's bit flips at once, so position 1 with every_lamp_state 1
							// gives 3. isFreshSate is cleared so that state replies do not redraw
							// the grid until the control reply succeeds.
							if((every_lamp_state & (1<<position)) != 0){
								every_lamp_state &=~(1<<position);
							}else{
								every_lamp_state |=(1<<position);
							}
							initData(true);
							isFreshSate=false;
							MyAdapter.notifyDataSetChanged();	
						}
					});
				}
			}
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Shared access consumes the long-click without showing the rename menu.
					if(isPublic){
						return true;
					}
					String[] items = {getString(R.string.rename_device)};
					
							new AlertDialog.Builder(DeviceRFLightControlActivity.this).setTitle(holder.name.getText().toString())
									.setItems(items, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
											int which) {
											if (which==0){
												// The key and its row are found by key_id;
												// rename_key stays null for an unregistered key, and
												// pos stays 0 if no row matches.
												DsProtocol.RemoteKeyAttri rename_key=null;
												int pos=0;
												for(int i=0;i<KeyAttri.size();i++){
													if(KeyAttri.get(i).key_id == key_id){
														rename_key=KeyAttri.get(i);
														break;
													}
												}
												for(int i=0;i<mData.size();i++){
													if((Integer)mData.get(i).get("key_id") == key_id){
														pos=i;
														break;
													}
												}
												showChangeKeyName(rename_key,pos,key_id);
											}else if(which==1){
												isLearnPage=true;
												LearnKey(key_id,(String)mData.get(position).get("name"));
											}
										}
									}).show();
					return true;
				}
			});
		}
	}
}
