/*
 * Shows the family's areas as a list so that a device can be placed in one of them. On start it
 * sends a CmdAreaConfig list request (action 0) through rsThread. getAreaHandler swaps in the
 * reply's Areas and refreshes the adapter, and an empty reply moves on with no area after one
 * second. A row tap either sends an action 4 request that binds the device named by obj_type, sn
 * and local_id to that area, whose success closes the screen, or forwards the caller's selection
 * settings to the next add-device screen.
 */
package com.pridero.ehome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;

public class AreaListActivity extends SlaveListActivity{
	private PopupWindow mPopupWindow;
	private TextView text_title;
	private MyListAdapter listAdapter;
	private boolean MultiMode;		//多选(true)或单选(false)
	private boolean isSave=false;	//是否保存
	private DsProtocol.RemoteAttri ctrldev;
	private EditText edt_name;
	/**
	 * Selection settings copied from the caller's extras in onCreate; they are passed on in
	 * toDifferOper or used to build the area event.
	 */
	private int type,ways,max,alarm_type,main_type,factory_id,action,obj_type,local_id,area_id,which;
	private long sn;
	private Bundle params;
	private String name;
	private int scrollPos, scrollTop;
	/**
	 * Starts empty, so the list shows no rows until the first reply arrives; getCount reads this
	 * field each time, so reassigning it takes effect on the next notify.
	 */
	private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
	private ListView List;
	private boolean spport_ir = false;//本家庭是否支持红外转发器
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		Intent intent = this.getIntent();
		params = intent.getExtras();	//这个Bundle表示在本Activity被调用前,上一级调用Activity传递过来的参数
		// Without extras every field keeps its Java default, so max stays 0 rather than the 1 used
		// for a missing key.
		if(params != null){
			type = params.getInt("type",0);
			ways = params.getInt("ways",0);
			name = params.getString("name");
			MultiMode = params.getBoolean("MultiMode",false);
			max = params.getInt("max",1);
			alarm_type=params.getInt("alarm_type",0);
			main_type=params.getInt("main_type", 0);
			factory_id=params.getInt("factory_id", 0);
			action=params.getInt("action", 0);
			obj_type=params.getInt("obj_type", 0);
			sn=params.getLong("sn", 0);
			local_id=params.getInt("local_id", 0);
			area_id=params.getInt("area_id", 0);
		}
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag may be absent from gcfg; it is checked first so the Boolean cast never unboxes
		// null.
		if(gcfg.get("spport_ir")!=null){
			spport_ir = (Boolean)gcfg.get("spport_ir");
		}
		// Runs on every start, so the list reloads whenever the screen becomes visible; action 0
		// with area 0, no items and null events is a plain query.
		getAreaInfo(0, 0, 0, null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	
	//主页面控件初始化
	private void getViews(){
		text_title=(TextView) findViewById(R.id.text_pagestyle2list_title);
		text_title.setText(getString(R.string.arealist_device));
		List = (ListView) this.findViewById(R.id.listview_pagestyle2list_list);
		listAdapter = new MyListAdapter(this);
		List.setAdapter(listAdapter);
		List.setDivider(null);
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first visible row is saved only when scrolling stops, while the top child's
				// pixel offset is saved on every state change, 0 when no rows are attached.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if(Areas != null){
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 :v.getTop();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	//#################################网络请求#########################################
	private Handler getAreaHandler = new MyHandler(){
		public void handleMessage(Message msg){
			// A non-zero error shows errNo's text, falling back to the generic data error string.
			if(getError(msg)!=0){
				AlertToast.showAlert(AreaListActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			}else{
				// The reply's action tells which request it answers: 0 is the list query, 4 the
				// area change.
				int action = rData.getInt("action", 0);
				if(action == 0){
					// The old list is emptied before the field is pointed at the reply's list,
					// then the adapter is told to redraw.
					if(Areas != null) Areas.clear();
					Areas = (ArrayList<DsProtocol.Areas>) rData.getSerializable("Areas");		
					listAdapter.notifyDataSetChanged();
					// With no areas, toDifferOper(0, "") runs after 1000 ms, continuing without an
					// area and closing this screen.
					if(Areas.size() == 0){
						AlertToast.showAlert(context, getString(R.string.device_no_area));
						new Handler().postDelayed(new Runnable() {
			        		
			        		@Override
			        		public void run() {
			        			toDifferOper(0,"");	
			        		}
			        	},1000);
					}
				}else if(action == 4){
					// The area change succeeded, so the screen closes with nothing further to
					// show.
					AlertToast.showAlert(context, getString(R.string.arealist_mod_success));
					finish();
				}
				
			}
		}
	};
	
	private void getAreaInfo(int action,int area_id,int item_num,ArrayList<DsProtocol.AreaEvent> AreaEvent){
		Packet pkt = null;
		// One handle is registered under "getAreaInfo" and reused by every later request.
		if(getHandle("getAreaInfo") == null){
			pushHandle("getAreaInfo", getHandle());
		}
		pkt = Packet.clone("CmdAreaConfig",getHandle("getAreaInfo"), getAreaHandler, true, 10);
		// If no packet can be cloned, nothing is sent and no message is shown.
		if(pkt != null){
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("area_id", area_id);
			sData.putInt("item_num", item_num);
			sData.putSerializable("AreaEvents",AreaEvent);
			// Only a packet that encodes with result 0 is queued; otherwise the encoder's error is
			// shown.
			if(pkt.makeSendBuffer(sData) == 0){
				rsThread.add(pkt);			
			}else{
				AlertToast.showAlert(this,getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
			}
		}
	}
	
	/**
	 * main_type chooses the next screen. For 1 with infrared support, independent mode adds sn and
	 * the 001E flag and opens AddDeviceActivity for type 13, otherwise SelectManufacturerActivity;
	 * non-independent opens DeviceIrRepeaterListActivity. For 1 without infrared, 2 or 3, it opens
	 * AddDeviceActivity. Any other main_type starts nothing, but this screen still finishes.
	 */
	protected void toDifferOper(int area_id, String area_name) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putInt("ways", ways);
		bundle.putBoolean("MultiMode", MultiMode);
		bundle.putInt("max", max);
		bundle.putInt("alarm_type", alarm_type);
		bundle.putInt("factory_id", factory_id);
		bundle.putInt("area_id", area_id);
		bundle.putString("area_name",area_name);
		System.out.println("-----------------main_type: "+main_type);
		if(main_type==1){
			if(spport_ir){
				boolean isIndependent = false;
				if(gcfg.get("independent") != null){
					isIndependent = (Boolean)gcfg.get("independent");
				}
				if(isIndependent){
					bundle.putLong("sn", dispatchServer.serialNumber);
					bundle.putBoolean("001E", true);
					if(type == 13){
						intent.setClass(this, AddDeviceActivity.class);
					}else{
						intent.setClass(this, SelectManufacturerActivity.class);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					intent.setClass(this, DeviceIrRepeaterListActivity.class);			
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}else{		
				intent.setClass(this, AddDeviceActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}else if(main_type==2){
			intent.setClass(this, AddDeviceActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					
		}else if(main_type==3){
			intent.setClass(this, AddDeviceActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					
		}	
		finish();
	}

	
	//控件类定义
	public class Holder{
		/**
		 * Caches a row's views in the row's tag so that recycled rows skip findViewById.
		 */
		ImageView img_device,arrow;
		TextView text_deviceName;
		CheckBox checkbox;
		View device_bar;
		View imgup;
	}
	
	//列表适配器定义
	public class MyListAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater mInflater;		

		public MyListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(this.context);
		}
		@Override
		public int getCount() {
			return Areas.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from Areas by position, so item objects and ids are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Holder holder;

			// A new row is inflated and its holder stored in the tag; a recycled row reuses its
			// holder.
			if(convertView == null){
				holder = new Holder();
				convertView = mInflater.inflate(
						R.layout.liststyle_deviceoperate, null);
				holder.img_device = (ImageView) convertView.findViewById(R.id.img_deviceOperate_list_title);
				holder.text_deviceName=(TextView)convertView.findViewById(R.id.text_deviceOperate_list_title);
				holder.arrow=(ImageView)convertView.findViewById(R.id.imageView_deviceOperate_more);
				holder.checkbox=(CheckBox)convertView.findViewById(R.id.checkbox_deviceOperate_checkbox);
				holder.device_bar=(View)convertView.findViewById(R.id.RelativeLayout_list_deviceOperate);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			// For example, with area_id 5, only the row whose area has id 5 is ticked. When
			// area_id is 0 the arrow and checkbox keep their inflated visibility.
			if(area_id != 0){//已有所属区域时显示勾选框并勾选该区域
				holder.arrow.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				if(area_id == Areas.get(position).area_id) holder.checkbox.setChecked(true);
				else holder.checkbox.setChecked(false);
			}
			
			//设置区域图标	
			Bitmap bitmap_area_local = AreaImg(Areas.get(position).image_id,Areas.get(position).create_time);
			// A stored area picture is scaled to 170x170 pixels; otherwise a built-in image is
			// picked from image_id and create_time.
			if(bitmap_area_local != null){
				Bitmap res = Bitmap.createScaledBitmap(bitmap_area_local, 170, 170, true);
				holder.img_device.setImageBitmap(res);
			}else{	
				holder.img_device.setImageResource(getAreaDefaultImg(Areas.get(position).image_id,Areas.get(position).create_time));
			}			
			holder.text_deviceName.setText(Areas.get(position).name);
			// Listeners are reattached on every bind so that a recycled row acts on its current
			// position.
			addClickListener(holder,position);
			
			return convertView;
		
		}
		private void addClickListener(final Holder holder,final int position){
			holder.device_bar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// action is the activity's value from the extras: 4 moves the device into the
					// tapped area with a one-event request, and any other value continues to the
					// next screen with that area.
					if(action == 4){
						ArrayList<DsProtocol.AreaEvent> modAreaEvents = new ArrayList<DsProtocol.AreaEvent>();
						DsProtocol.AreaEvent modEvent = proto.newAreaEvent();
						modEvent.obj_type = obj_type;
						modEvent.sn = sn;
						modEvent.local_id = local_id;
						modAreaEvents.add(modEvent);
						getAreaInfo(4, Areas.get(position).area_id, 1, modAreaEvents);
					}else{
						toDifferOper(Areas.get(position).area_id,Areas.get(position).name);						
					}
				}
			});
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A CheckBox toggles itself before its click listener runs, so this restores
					// the previous tick. The same action 4 request as a row tap is then sent
					// whatever the activity's action is.
					if(holder.checkbox.isChecked()){
						holder.checkbox.setChecked(false);
					}else {
						holder.checkbox.setChecked(true);
					}
					ArrayList<DsProtocol.AreaEvent> modAreaEvents = new ArrayList<DsProtocol.AreaEvent>();
					DsProtocol.AreaEvent modEvent = proto.newAreaEvent();
					modEvent.obj_type = obj_type;
					modEvent.sn = sn;
					modEvent.local_id = local_id;
					modAreaEvents.add(modEvent);
					getAreaInfo(4, Areas.get(position).area_id, 1, modAreaEvents);										
				}
			});			
		}
	}
	
		@Override
		public void onClickBk(View v) {
			// Back closes the screen without sending any request.
			this.finish();
		}
}
