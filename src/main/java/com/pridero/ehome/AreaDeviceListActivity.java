/*
 * Lists the devices assigned to one area and opens a control or detail screen for the one tapped.
 * onCreate reads the area and flags from the intent extras, and onStart calls getSlaveDevList each
 * time the activity starts. When gotSlaveDev runs with both lists present in gcfg, getDevlist
 * rebuilds mData, a list of row maps with the keys img, title, type (1 for a SubDevice, 2 for a
 * RemoteAttri) and dev, plus isOn for dev_type 150. It then sets a fresh MyListAdapter, which
 * reads mData live. A tap either starts an activity with a Bundle built from the row's device or,
 * for dev_type 150, toggles the light through RFControlClick and patches RemoteList and the row in
 * place.
 */
package com.pridero.ehome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.RemoteAttri;
import com.pridero.ehome.proto.DsProtocol.RemoteState;
import com.pridero.ehome.proto.DsProtocol.SubDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaDeviceListActivity extends SlaveListActivity 
{
	/**
	 * Makes the empty-area toast appear at most once per activity instance; getDevlist sets it to
	 * false after the first empty build.
	 */
	private boolean isFirstData = true;
	/**
	 * Stays 0 when no extras arrive. It is matched against the flag of a module with id 286 and
	 * against RemoteAttri.area_id.
	 */
	private int area_id;
	private String area_name;
	private ListView List;
	/**
	 * Shared between getDevlist, the adapter and the click listeners. It is cleared and refilled
	 * in place rather than replaced, so an adapter still attached reads the new rows.
	 */
	private List<Map<String, Object>> mData;
	private TextView text_title;
	/**
	 * Saved by the scroll listener and handed to setSelectionFromTop after each new adapter, so a
	 * rebuild keeps the user's place.
	 */
	private int scrollPos;
	private int scrollTop;
	private Bundle params;
	private boolean newAddDevice;
	
	/**
	 * Receives the reply to packets sent by RFControlClick. It reacts only when getError returns
	 * nonzero, showing an alert built from errNo with R.string.info_getusrerr as the second
	 * argument.
	 */
	protected Handler RemoteCtrlHandler = new MyHandler() 
	{
        @Override
        public void handleMessage(Message msg) 
        {
            if(getError(msg) != 0)
            	AlertToast.showAlert(AreaDeviceListActivity.this, getErrStr(errNo,getString(R.string.info_getusrerr)));
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		
		Intent intent = getIntent();
		params = intent.getExtras();
		// Without extras, area_id stays 0, area_name stays null and both flags keep their
		// defaults. noCameraProbe is an inherited field that is later forwarded to VideoActivity.
		if(params != null)
		{
			area_id = params.getInt("area_id", 0);
			area_name = params.getString("area_name");
			noCameraProbe = params.getBoolean("noCameraProbe", false);
			newAddDevice = params.getBoolean("newAddDevice", false);
		}
		
		getViews();
	}
	
	@Override
    public void onStart()
	{
        super.onStart();
        // Runs on every start, not only on create, so the device list is requested again whenever
        // the activity returns to the foreground.
        getSlaveDevList();
    }
    
    public void onResume()
    {
        super.onResume();
    }

    public void onStop()
    {
        super.onStop();
    }
	
	private void getViews()
	{
		text_title = (TextView)findViewById(R.id.text_pagestyle2list_title);
		text_title.setText(area_name);
		List = (ListView)findViewById(R.id.listview_pagestyle2list_list);
		// scrollPos is updated only when scrolling settles. scrollTop is the pixel top of the
		// first visible child, which is negative when that row is partly scrolled off. For
		// example, row 4 shown with 30 px hidden gives scrollPos 4 and scrollTop -30.
		List.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
                	scrollPos = List.getFirstVisiblePosition();
                
                // The null check skips saving an offset before the first build. A missing child
                // gives an offset of 0.
                if(mData != null)
                {
	                View v = List.getChildAt(0);
	                scrollTop = (v == null) ? 0 : v.getTop();
                }
            }
            public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {}
        });
	}
	
	/**
	 * Does nothing until gcfg holds both "RemoteList" and "devList". getDevlist then reads devList
	 * from gcfg but uses the RemoteList field.
	 */
	protected  void gotSlaveDev()
	{
		if(gcfg.get("RemoteList") == null || gcfg.get("devList") == null)
			return;
		getDevlist();
	}
	
	/**
	 * Rebuilds mData with matching sub-devices first and matching remote devices after, so
	 * sub-device rows always come before remote rows.
	 */
	private void getDevlist()
	{
		devList = (ArrayList<SubDevice>) gcfg.get("devList");
		if(devList == null || RemoteList == null)
			return;
		if(mData == null)
			mData = new ArrayList<Map<String, Object>>();
		else
			mData.clear();
		SubDevice dev;
		RemoteAttri Attri;
		Map<String, Object> map;
		boolean isAddDeivce;
		// The module scan also writes into the shared SubDevice objects. A device joins this area
		// when a module with id 286 has a flag equal to area_id. module_id takes the id of the
		// last module below 140 and keeps its old value if there is none. flag becomes the largest
		// module flag, floored at 0. Example: modules (286, flag 3) and (12, flag 5) with area_id
		// 3 make the device a row, with module_id 12 and flag 5.
		for(int i=0; i<devList.size(); i++)
		{
			isAddDeivce = false;
			dev = devList.get(i);
			int temp_flag = 0;
			// module_count must not exceed modules.size(), or get throws.
			for(int j=0; j<dev.module_count; j++)
			{
				if (dev.modules.get(j).id == 286 && area_id == dev.modules.get(j).flag) 
				{
					isAddDeivce = true;
				}
				if (dev.modules.get(j).id < 140)
				{
					dev.module_id = dev.modules.get(j).id;
				}
				if (temp_flag < dev.modules.get(j).flag) 
				{
					temp_flag = dev.modules.get(j).flag;
				}
			}
			dev.flag = temp_flag;
			
			if(isAddDeivce)
			{
				map = new HashMap<String, Object>();
				// type 1 marks the dev value as a SubDevice for getView and the click listener.
				map.put("img", getDeviceImg(dev.sub_type,dev.isNew007));
				map.put("title", dev.name);
				map.put("status", getStateImg(dev.status));
				map.put("type", 1);
				map.put("dev", dev);
				mData.add(map);
			}
		}
		for(int i=0; i<RemoteList.size(); i++)
		{
			Attri = RemoteList.get(i);
			// Only remote devices whose area_id equals this area become rows.
			if(area_id == Attri.area_id)
			{
				map = new HashMap<String, Object>();
				// dev_type 134 and 153 pick their image by factory_id, 150 builds an on/off image
				// from its states, and every other type uses getRemoteDeviceImg.
				if(Attri.dev_type == 134 || Attri.dev_type == 153)
				{
					map.put("img", getRemoteDeviceSecurityImg(Attri.factory_id));
				}else if(Attri.dev_type == 150)
				{
					int img_ret=0;
					int rf_is_on=0;
					int every_lamp_state = 0,ways=1;
					// state_id 12 supplies the per-way bit mask and 16 the way count, which
					// defaults to 1. If a state_id repeats, the last one wins. Example: mask 4
					// (binary 100) with ways 3 finds bit 2 set, giving isOn 1. The same mask with
					// ways 2 gives isOn 0.
					for(int j=0; j<Attri.States.size(); j++)
					{
						if(Attri.States.get(j).state_id == 12) {
							every_lamp_state=Attri.States.get(j).state_value;
						}else if(Attri.States.get(j).state_id == 16){
							ways=Attri.States.get(j).state_value;
						}
					}
					// The row shows on, with isOn 1, as soon as any way's bit is set; otherwise it
					// shows off. If ways is 0 or less the loop does not run and both stay 0.
					for (int j = 0; j < ways; j++) {
						if ((every_lamp_state&(1 << j)) != 0) {
							img_ret = R.drawable.device_rf_light_on;
							rf_is_on = 1;			
							break;
						}else{
							img_ret = R.drawable.device_rf_light_off;
							rf_is_on = 0;		
						}
					}
					// isOn is what the click handler later reads to decide which way to toggle.
					map.put("isOn", rf_is_on);
					map.put("img", img_ret);
					// Stores the device's own States list in the map, not a separate copy.
					map.put("lamp_state", Attri.States);
				}else{
					map.put("img", getRemoteDeviceImg(Attri.dev_type,RemoteList.get(i).factory_id));
				}
				map.put("title", Attri.name);
				// type 2 marks the dev value as a RemoteAttri.
				map.put("type", 2);
				map.put("dev", RemoteList.get(i));
				mData.add(map);
			}
		}
		// An empty result shows the toast only the first time, and always resets the adapter so
		// the list matches the cleared mData.
		if(mData.size() == 0)
		{
			if(isFirstData)
			{
				AlertToast.showAlert(context, getString(R.string.area_no_device));
				isFirstData = false;
			}
			List.setDivider(null);
			List.setAdapter(new MyListAdapter(this));
			List.setSelectionFromTop(scrollPos,scrollTop);
			return;
		}
		// A new adapter is attached on every build, so the saved offsets are reapplied to restore
		// the scroll position.
		List.setDivider(null);
		List.setAdapter(new MyListAdapter(this));
		List.setSelectionFromTop(scrollPos,scrollTop);
	}
	
	/**
	 * Caches a row's child views and is stored as the row view's tag, so a recycled view skips
	 * findViewById.
	 */
	public class Holder
	{
		ImageView img_device;
		TextView text_deviceName;
		View img_arrow;
		View imgup;//未使用
		View device_bar;
	}
	
	/**
	 * Reads rows by position straight from the activity's mData, so its count and content follow
	 * any change made to that list.
	 */
	public class MyListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		private Context context;
		
		public MyListAdapter(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() 
		{
			return mData.size();
		}

		public Object getItem(int arg0) 
		{
			return null;
		}

		public long getItemId(int arg0) 
		{
			return 0;
		}

		/**
		 * A null convertView inflates the row layout and builds a Holder. Otherwise the Holder is
		 * taken from the recycled view's tag.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final Holder holder;
			
			if (convertView == null) 
			{
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.liststyle_deviceoperate, null);
				holder.img_device = (ImageView) convertView.findViewById(R.id.img_deviceOperate_list_title);
				holder.text_deviceName = (TextView) convertView.findViewById(R.id.text_deviceOperate_list_title);
				holder.img_arrow = (ImageView) convertView.findViewById(R.id.imageView_deviceOperate_more);
				holder.device_bar = convertView.findViewById(R.id.RelativeLayout_list_deviceOperate);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder) convertView.getTag();
			}

			// The img value must be an Integer drawable id and title a String, or these casts
			// throw.
			holder.img_device.setImageResource((Integer)mData.get(position).get("img"));
			holder.text_deviceName.setText((String)mData.get(position).get("title"));
			// The arrow is hidden only for remote dev_type 150, whose tap toggles the light in
			// place instead of opening a screen.
			if((Integer)mData.get(position).get("type") == 2)
			{
				RemoteAttri remote_dev = (RemoteAttri)mData.get(position).get("dev");
				if(remote_dev.dev_type == 150) 
				{
					holder.img_arrow.setVisibility(View.GONE);
				}else{
					holder.img_arrow.setVisibility(View.VISIBLE);
				}
			}else
				holder.img_arrow.setVisibility(View.VISIBLE);
			
			// The listener is set again on every bind, so a recycled view acts on its current
			// position.
			addClickListener(holder, position);
			return convertView;
		}
		
		/**
		 * The listener captures position and looks up mData only when the tap happens, so it acts
		 * on whatever row is at that index then.
		 */
		private void addClickListener(final Holder holder, final int position)
		{
			holder.device_bar.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					
					// Any type other than 1 is treated as a RemoteAttri row.
					if((Integer)mData.get(position).get("type") != 1)
					{
						RemoteAttri remote_dev = (RemoteAttri)mData.get(position).get("dev");
						bundle.putLong("masterSn", dispatchServer.serialNumber);
						bundle.putString("name", remote_dev.name);
						bundle.putInt("local_id", remote_dev.local_id);
						bundle.putInt("ir_id", remote_dev.ir_id);
						bundle.putInt("factory_id", remote_dev.factory_id);
						bundle.putInt("ability", remote_dev.ability);
						bundle.putInt("area_id", remote_dev.area_id);
						bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
						bundle.putInt("ir_addr", remote_dev.ir_addr);
						bundle.putInt("alarm_flag", remote_dev.alarm_flag);
						bundle.putInt("type", remote_dev.dev_type);
						// Flattens the state list into state_id to state_value. A repeated
						// state_id keeps its last value, and the HashMap goes into the bundle as
						// Serializable.
						Map<Integer, Integer> state = new HashMap<Integer, Integer>();
						for(int i=0; i<remote_dev.States.size(); i++)
							state.put(remote_dev.States.get(i).state_id, remote_dev.States.get(i).state_value);
						bundle.putSerializable("state", (Serializable)state);
						
						// A dev_type with no case here does nothing on tap.
						switch (remote_dev.dev_type) 
						{
							case 1:
								// Types 1, 2 and 3 open their control screen only when ability bit
								// value 2 is set. Otherwise they go to SelectManufacturerActivity,
								// with local_id put again with the same value and device_name
								// added.
								if((remote_dev.ability & 2) != 0)
								{
									intent.putExtras(bundle);
									intent.setClass(context, DeviceInfraredTVActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
								}else{
									bundle.putInt("local_id", remote_dev.local_id);
									bundle.putString("device_name", remote_dev.name);
			
									intent.setClass(AreaDeviceListActivity.this, SelectManufacturerActivity.class);
									intent.putExtras(bundle);
									AreaDeviceListActivity.this.startActivity(intent);
								}
								break;
								
							case 3: 
								if((remote_dev.ability & 2) != 0)
								{
									intent.putExtras(bundle);
									intent.setClass(context, DeviceInfraredAir1Activity.class);
									AreaDeviceListActivity.this.startActivity(intent);
								}else{
									bundle.putInt("local_id", remote_dev.local_id);
									bundle.putString("device_name", remote_dev.name);
			
									intent.setClass(AreaDeviceListActivity.this, SelectManufacturerActivity.class);
									intent.putExtras(bundle);
									AreaDeviceListActivity.this.startActivity(intent);
								}
								break;
							case 2: 
								if((remote_dev.ability & 2) != 0)
								{
									intent.putExtras(bundle);
									intent.setClass(context, DeviceInfraredTVActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
								}else{
									bundle.putInt("local_id", remote_dev.local_id);
									bundle.putString("device_name", remote_dev.name);
			
									intent.setClass(AreaDeviceListActivity.this, SelectManufacturerActivity.class);
									intent.putExtras(bundle);
									AreaDeviceListActivity.this.startActivity(intent);
								}
								break;
							case 10:
								intent.setClass(context, DeviceInfraredTV2Activity.class);
								intent.putExtras(bundle);
								AreaDeviceListActivity.this.startActivity(intent);
								break;
							case 11:
								intent.setClass(context, DeviceInfraredTVBoxActivity.class);
								intent.putExtras(bundle);
								AreaDeviceListActivity.this.startActivity(intent);
								break;		
							case 12:
								intent.setClass(AreaDeviceListActivity.this, DeviceInfraredAir2Activity.class);
								intent.putExtras(bundle);
								AreaDeviceListActivity.this.startActivity(intent);
								break;	
							case 13:
								intent.putExtras(bundle);
								intent.setClass(context, DeviceDIY2ControlActivity.class);
								AreaDeviceListActivity.this.startActivity(intent);
								break;	
							case 129:
								intent.putExtras(bundle);
								intent.setClass(context, DeviceCurtainControlActivity.class);
								AreaDeviceListActivity.this.startActivity(intent);
								break;
							case 152:
								intent.putExtras(bundle);
								intent.setClass(context, DeviceRFCurtainControlActivity.class);
								AreaDeviceListActivity.this.startActivity(intent);
								break;
							case 132:
								intent.putExtras(bundle);
								intent.setClass(context, DevicePlugControlActivity.class);
								AreaDeviceListActivity.this.startActivity(intent);
								break;
							case 133:
								intent.putExtras(bundle);
								intent.setClass(context, DeviceRFLightControlActivity.class);
								AreaDeviceListActivity.this.startActivity(intent);
								break;
							case 134:
								intent.putExtras(bundle);
								intent.setClass(context, DeviceSecurityActivity.class);
								AreaDeviceListActivity.this.startActivity(intent);
								break;
							
							case 153:
								bundle.putBoolean("is_rf_alaram", true);
								intent.putExtras(bundle);
								intent.setClass(context, DeviceSecurityActivity.class);
								AreaDeviceListActivity.this.startActivity(intent);
								break;
							// Depends on gcfg holding the string "true" under "spport_forward".
							// With it, factory_id 1, 2 and 3 choose a screen and any other
							// factory_id uses DeviceDIY2ControlActivity. Without it, only
							// factory_id 0 opens DeviceDIY2ControlActivity and every other value
							// shows a toast.
							case 254:
								intent.putExtras(bundle);
								if(gcfg.get("spport_forward") != null && gcfg.getString("spport_forward").equals("true"))
								{
									
									if(remote_dev.factory_id == 1)
										intent.setClass(context, DeviceInfraredTV2Activity.class);
									else if(remote_dev.factory_id == 2)
										intent.setClass(context, DeviceInfraredTVBoxActivity.class);
									else if(remote_dev.factory_id == 3)
										intent.setClass(context, DeviceInfraredAir2Activity.class);
									else if(remote_dev.factory_id == 4)
										intent.setClass(context, DeviceDIY2ControlActivity.class);
									else
										intent.setClass(context, DeviceDIY2ControlActivity.class);
									
									AreaDeviceListActivity.this.startActivity(intent);
									
								}else{
									if(remote_dev.factory_id == 0)
									{
										intent.setClass(context, DeviceDIY2ControlActivity.class);
										AreaDeviceListActivity.this.startActivity(intent);
									}
									else
										AlertToast.showAlert(context,getString(R.string.device_info_nosppoort_infr));
								}
								break;
							// Toggles the light. isOn 0 sends state 11 with value 1 and isOn 1
							// sends value 0, using key id 1. The row and RemoteList change right
							// after the send call, without waiting for RemoteCtrlHandler.
							case 150:
								{
									int rf_key_id = 1;
									int ctr_state = 0;
									ArrayList<RemoteState> RemoteState1 = new ArrayList<RemoteState>();
									int rf_lamp_state = 0;
									int img_ret =0;
									
									rf_lamp_state = (Integer)mData.get(position).get("isOn");
									if(rf_lamp_state == 0)
									{
										img_ret = R.drawable.device_rf_light_on;//开
										ctr_state = 1;				
									}else if(rf_lamp_state == 1){
										img_ret = R.drawable.device_rf_light_off;//关
										ctr_state = 0;				
									}
									RemoteState1.add(proto.newRemoteState(11, ctr_state));
									RFControlClick(remote_dev.local_id,rf_key_id,RemoteState1);
									// Writes ctr_state over the whole state-12 mask of the first
									// RemoteList entry with the same local_id. For example, a mask
									// of 4 (on) becomes 0 after a tap, and a later rebuild then
									// shows it off.
									for(int i=0; i<RemoteList.size(); i++)
									{
										RemoteAttri Rdev = RemoteList.get(i);
										if(Rdev.local_id == remote_dev.local_id)
										{
											for(int j=0; j<Rdev.States.size(); j++)
											{
												RemoteState Attri = Rdev.States.get(j);
												if(Attri.state_id == 12)
												{
													Attri.state_value = ctr_state;
													break;
												}
											}
											break;
										}
									}
									// Patching the row map and setting a new adapter redraws the
									// image at once while keeping the scroll offsets.
									mData.get(position).put("img",img_ret);
									mData.get(position).put("isOn",ctr_state);
									List.setDivider(null);
									List.setAdapter(new MyListAdapter(AreaDeviceListActivity.this));
									List.setSelectionFromTop(scrollPos,scrollTop);
									
								}
							break;
						}
					}else{
						SubDevice ij_dev = (SubDevice)mData.get(position).get("dev");
						// Sub-devices other than sub_type 280 that are not in status 2 are routed
						// by status. The rest are routed by sub_type in the else branch.
						if (ij_dev.sub_type != 280 && ij_dev.status != 2)/*非网关、未被其他人绑定*/ 
						{
							switch (ij_dev.status) 
							{
								case 0:{/*已绑定*/
										Bundle bundle_unbind = new Bundle();
										bundle_unbind.putLong("sn", ij_dev.sn);
										// The name comes from the row's TextView, which getView
										// filled from the title key.
										bundle_unbind.putString("name", holder.text_deviceName.getText().toString());
										bundle_unbind.putInt("devtype", ij_dev.sub_type);
										bundle_unbind.putInt("status", ij_dev.status);
										bundle_unbind.putInt("Exflag", ij_dev.Exflag);
										boolean itv_support = false;
										int flag = 0;
										// itv and flag come from a module with id 200. If several
										// match, the last one wins.
										for(int i=0; i<ij_dev.module_count; i++)
										{
											if (ij_dev.modules.get(i).id == 200) 
											{
												itv_support = true;
												flag = ij_dev.modules.get(i).flag;
											}
										}
										bundle_unbind.putBoolean("itv", itv_support);
										bundle_unbind.putInt("flag", flag);
										
										Intent intent_unbind = new Intent();
										intent_unbind.setClass(AreaDeviceListActivity.this, DeviceEditActivity.class);
										intent_unbind.putExtras(bundle_unbind);
										AreaDeviceListActivity.this.startActivity(intent_unbind);
									}
							    	break;
							    	
							    // Status 1 sends fixed itv false and flag 0 instead of scanning
							    // modules.
							    case 1:{/*未绑定*/
							    		Bundle bundle_binding = new Bundle();
										bundle_binding.putLong("sn", ij_dev.sn);
										bundle_binding.putString("name", holder.text_deviceName.getText().toString());
										bundle_binding.putInt("devtype", ij_dev.sub_type);
										bundle_binding.putInt("status", ij_dev.status);
										bundle_binding.putInt("Exflag", ij_dev.Exflag);
										bundle_binding.putBoolean("itv", false);
										bundle_binding.putInt("flag", 0);
										
										Intent intent_binding = new Intent();
										intent_binding.setClass(AreaDeviceListActivity.this, DeviceEditActivity.class);
										intent_binding.putExtras(bundle_binding);
										AreaDeviceListActivity.this.startActivity(intent_binding);
									}
							    	break;
							    	
							    // Status 3 only shows a toast, and any other status does nothing.
							    case 3:{/*离线设备*/
										AlertToast.showAlert(AreaDeviceListActivity.this, getString(R.string.info_bind_offline));
									}
							    	break;
							    default:
							    	break;
							}
						}else{/*网关或已被其他人绑定*/
							// moduleid and flag are the values getDevlist wrote into this
							// SubDevice. A sub_type with no case here, including 280, opens
							// nothing.
							bundle.putLong("sn", ij_dev.sn);
			 				bundle.putString("name", ij_dev.name);
			 				bundle.putInt("moduleid", ij_dev.module_id);
		 	  				bundle.putInt("flag", ij_dev.flag);
		 	  				switch (ij_dev.sub_type)
		 	  				{
								case 3:
								case 201:/*摄像头*/
									bundle.putBoolean("noCameraProbe", noCameraProbe);
									bundle.putBoolean("newAddDevice", newAddDevice);
									intent.putExtras(bundle);
									intent.setClass(context, VideoActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
									break;
								case 202:
									intent.putExtras(bundle);
									
									intent.setClass(context, PlugActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
									break;

								case 6:
									intent.putExtras(bundle);
									
									intent.setClass(context, GatewayInfoActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
									break;
			 	  				case 214:/*DSP 学习模式*/
			 	  					bundle.putBoolean("LearnPage", false);
			 	  					intent.putExtras(bundle);
			 	  					intent.setClass(context, DeviceInfraredTVActivity.class);
			 	  					AreaDeviceListActivity.this.startActivity(intent);
			 	  					break;
									
				 				// module_id 0 opens GatewayInfoActivity and any other value opens
				 				// PlugActivity.
				 				case 8:
									intent.putExtras(bundle);
									if(ij_dev.module_id == 0) {
										intent.setClass(context, GatewayInfoActivity.class);
									}else{
										intent.setClass(context, PlugActivity.class);
									}
									AreaDeviceListActivity.this.startActivity(intent);
									break;
								
								case 9:
									intent.putExtras(bundle);
									intent.setClass(context, GatewayInfoActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
									break;
								
								case 0:/*网关*/
									intent.putExtras(bundle);
									
									intent.setClass(context, GatewayInfoActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
									break;
									
								case 203:
									bundle.putInt("method", -1879048191);
									bundle.putBoolean("isHaveGnet", true);
									intent.putExtras(bundle);
									intent.setClass(context, EducationListActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
									break;
								case 204:
									bundle.putBoolean("isHaveBelter", true);
									bundle.putBoolean("firstpageIn", true);
									intent.putExtras(bundle);
									intent.setClass(context, HealthListActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
									break;
									
								case 1:
									intent.putExtras(bundle);
									intent.setClass(context, Device001EListActivity.class);
									AreaDeviceListActivity.this.startActivity(intent);
									break;
		 	  				}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Closes this activity, returning to the screen below it on the back stack.
	 */
	public void onClickBk(View v)
    {
        finish();
    }
	

	
	/**
	 * Registers the "RemoteCtrl" handle from getHandle() on first use, then clones a
	 * "CmdRemoteCtrl" packet whose reply goes to RemoteCtrlHandler. A null packet returns without
	 * sending or alerting. The inherited sData is replaced on each call. A nonzero makeSendBuffer
	 * result shows the packet's error, and otherwise the packet is queued on rsThread.
	 */
	protected void RFControlClick(int local_id,int key_id,ArrayList<RemoteState> remoteState)
	{
		
		if (getHandle("RemoteCtrl") == null) {
			pushHandle("RemoteCtrl", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
		if (pkt == null)
			return;
		sData = new Bundle();
		sData.putInt("local_id", local_id);
		sData.putInt("key_id", key_id);
		sData.putInt("repeat", 0);
		sData.putSerializable("RemoteState", remoteState);
		
		if (pkt.makeSendBuffer(sData) != 0) 
			AlertToast.showAlert(AreaDeviceListActivity.this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
		else
			rsThread.add(pkt);  
	}
	
}
