/*
 * Shows the sub-devices that can serve as infrared repeaters and lets the user pick one, either to
 * start adding a new remote or, in change mode, to rebind an existing remote to another repeater.
 * onStart requests the device list, and slaveDevHandler stores the reply in devList. It then calls
 * gotSlaveDev, which filters the list into mData rows and installs a fresh MyListAdapter. A tapped
 * row reaches clickItem, which either opens the next add-device screen with a bundle built from
 * the extras or sends a CmdRemoteConfig packet through RemoteConfigMod, whose reply handler closes
 * the activity. The ChangeIrRepeater flag read in onCreate decides both the filtering and the
 * click path.
 */
package com.pridero.ehome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceIrRepeaterListActivity extends SlaveListActivity {
	private TextView text_title;
	private ListView List;
	/**
	 * One map per listed repeater module, with keys img, title, status, sn (decimal string),
	 * ir_type, type and dev; gotSlaveDev rebuilds it in place and MyListAdapter reads it by
	 * position.
	 */
	private List<Map<String, Object>> mData;
	private Bundle params;
	/**
	 * scrollPos (first visible row) and scrollTop (that row's pixel offset) are saved by the
	 * scroll listener and reapplied after each adapter rebuild, so a refresh keeps the user's
	 * place.
	 */
	private int scrollPos;
	private int scrollTop;
	private String[] key_id_name;
	private int[] key_id_array;
	private int max;
	private String model_name;
	/**
	 * Device type from the "type" extra; clickItem turns it into the next screen's type and
	 * factory values.
	 */
	private int bind_type;
	private int alarm_flag;
	private int event_num;
	private ArrayList<DsProtocol.RemoteState> State;
	/**
	 * True when an existing remote is being moved to another repeater; then the remote's
	 * attributes are read from the extras and a row tap sends a config change instead of opening
	 * the add flow.
	 */
	private boolean ChangeIrRepeater;
	private int area_id;
	private String area_name;
	
	/*RemoteAttri*/
	private int local_id;
	/**
	 * Attributes of the remote being rebound, filled only in change mode and copied unchanged into
	 * the RemoteAttri built by clickItem.
	 */
	private int dev_type;
	private int ability;
	private int ir_id;
	private int factory_id;
	private int time_stamp_id;
	private int ir_addr;
	private String name;
	private long bind_sn;
	private int scence_id;
	private String scence_name;
	private int image_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		Intent intent = getIntent();
		params = intent.getExtras();
		// Without extras every field keeps its default, so ChangeIrRepeater stays false and the
		// normal add flow is used.
		if (params != null) {
			bind_type = params.getInt("type", 0);
			max = params.getInt("max", 0);
			area_id = params.getInt("area_id", 0);
			area_name = params.getString("area_name");
			ChangeIrRepeater = params.getBoolean("ChangeIrRepeater", false);
			if(ChangeIrRepeater) {
				local_id = params.getInt("local_id", 0);
				dev_type = params.getInt("dev_type", 0);
				ability = params.getInt("ability", 0);
				ir_id = params.getInt("ir_id", 0);
				factory_id = params.getInt("factory_id", 0);
				time_stamp_id = params.getInt("time_stamp_id", 0);
				name = params.getString("name");
				model_name = params.getString("model_name");
				ir_addr = params.getInt("ir_addr", 0);
				bind_sn = params.getLong("bind_sn", 0);
				alarm_flag = params.getInt("alarm_flag", 0);
				// Unchecked cast: the State extra must have been stored as a serializable
				// ArrayList of RemoteState, or a ClassCastException is thrown here.
				State = (ArrayList<DsProtocol.RemoteState>) params.getSerializable("State");
			}
		}
		getViews();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Requested on every onStart, so returning to this screen reloads the list.
		getSlaveDevList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void getViews() {
		text_title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		text_title.setText(getString(R.string.irrepeaterlist_title));
		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state records the first visible row, while the offset is taken on
				// every state change once data exists; with no child at index 0 the offset becomes
				// 0.
				if (scrollState == SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (mData != null) {
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}
	protected ArrayList<DsProtocol.SubDevice> devList = new ArrayList<DsProtocol.SubDevice>();
	@Override
	protected void getSlaveDevList() {
		// The handle is registered once under first_stat and reused by later requests.
		if (getHandle("first_stat") == null) {
			pushHandle("first_stat", getHandle());
		}

		Packet pkt = Packet.clone("GetMisc", getHandle("first_stat"),
				slaveDevHandler, true, 10);
		// If no packet can be created the request is skipped and the list stays as it was.
		if (pkt == null) {
			return;
		}
		int[] types = { proto.MT_AD, proto.MT_DEV_ONLINE,
				proto.MT_CHILD_ONLINE, proto.MT_SLAVE_LIST,
				proto.MT_REMAIN_TIME };
		sData = new Bundle();
		sData.putIntArray("types", types);
		sData.putLong("mastersn", dispatchServer.serialNumber);
		// A nonzero result means the send buffer could not be built, so the error is shown and
		// nothing is queued.
		if (pkt.makeSendBuffer(sData) != 0) {
			AlertToast.showAlert(this,
					getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			return;
		}
		rsThread.add(pkt);
	}
	protected Handler slaveDevHandler = new MyActivity.MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceIrRepeaterListActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
				// For this message and error code pair, the request identified by arg1 is also
				// removed from the send thread.
				if (msg.what == 142 && errNo == 42)
					rsThread.remove(msg.arg1);
				return;
			}
			// The old list is cleared and replaced by the reply's subdevices, and the rows are
			// rebuilt under the handler's lock.
			synchronized (this) {
				if (devList != null)
					devList.clear();
				devList = (ArrayList<DsProtocol.SubDevice>) rData
						.getSerializable("subdevices");
				 gotSlaveDev();
			}
		}

	};
	@Override
	protected void gotSlaveDev() {
		if (mData == null) {
			mData = new ArrayList<Map<String, Object>>();
		} else {
			mData.clear();
		}
		Map<String, Object> map;
		DsProtocol.SubDevice dev;
		for (int i = 0; i < devList.size(); i++) {
			dev = devList.get(i);
			// When isPublic is set no rows are added and the list ends up empty.
			if(!isPublic){
				// Only status 2 and 3 are listed; getView shows 2 as available and 3 as offline.
				if (dev.status == 2
						|| dev.status == 3) {
					for (int j = 0; j < dev.modules.size(); j++) {
						// A device qualifies through each module with id 281 whose flag has bit
						// 0x2 or 0x1 set, and one row is added per such module.
						if (dev.modules.get(j).id == 281
								&& ((dev.modules.get(j).flag & 0x2) != 0
								|| (dev.modules.get(j).flag & 0x1) != 0)){
							//如果是更换红外转发器，就不要再将自己放在列表里了
							if (ChangeIrRepeater
									&& dev.sn == dispatchServer.serialNumber) {
								continue;
								}
							if (ChangeIrRepeater == true
									&& dev.supportIR == false) {
								continue;
							}
							map = new HashMap<String, Object>();
							map.put("img", getDeviceImg(dev.sub_type, dev.isNew007));
							map.put("title", dev.name);
							map.put("status", dev.status);
							// Stored as a decimal string and parsed back with Long.parseLong on
							// click.
							map.put("sn", dev.sn + "");
							// Bit 0x2 wins: a flag of 0x3 gives IR_type and 0x1 alone gives
							// Gen_type; the module test above ensures one of them is set, so
							// ir_type is never null.
							if ((dev.modules.get(j).flag & 0x2) != 0) {
								map.put("ir_type", "IR_type");
							} else if ((dev.modules.get(j).flag & 0x1) != 0) {
								map.put("ir_type", "Gen_type");
							}
							map.put("type", 1);
							map.put("dev", dev);
							mData.add(map);
						}
					}
				}
			}
		}
		// A new adapter is installed on each refresh, then the saved scroll position is reapplied.
		List.setDivider(null);
		List.setAdapter(new MyListAdapter(this));
		List.setSelectionFromTop(scrollPos, scrollTop);
	}

	/**
	 * Binds mData rows to liststyle_deviceoperate views; getItem and getItemId return fixed
	 * placeholders, so rows are addressed only by position.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Inflates and caches the child views once, then reuses them from the tag when a row
			// is recycled.
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater
						.inflate(R.layout.liststyle_deviceoperate, null);
				holder.img_device = (ImageView) convertView
						.findViewById(R.id.img_deviceOperate_list_title);
				holder.img_deviceState = (ImageView) convertView.findViewById(R.id.img_deviceOperate_list_state);
				holder.text_deviceName = (TextView) convertView
						.findViewById(R.id.text_deviceOperate_list_title);
				holder.text_deviceDesp = (TextView) convertView
						.findViewById(R.id.text_deviceOperate_list_desp);
				holder.text_deviceState = (TextView) convertView
						.findViewById(R.id.text_deviceOperate_list_state);
				holder.device_bar = (View) convertView
						.findViewById(R.id.RelativeLayout_list_deviceOperate);
				holder.arrow = (ImageView) convertView
						.findViewById(R.id.imageView_deviceOperate_more);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox_deviceOperate_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			DsProtocol.SubDevice dev = (DsProtocol.SubDevice) mData.get(position).get("dev");
			// In change mode the arrow image serves as a selection mark: only the repeater whose
			// serial equals bind_sn shows as checked.
			if(ChangeIrRepeater){
				holder.checkbox.setVisibility(View.GONE);
				if(bind_sn == dev.sn)
				{
					holder.arrow.setImageResource(R.drawable.device_checkbox_checked);
				}
				else
				{
					holder.arrow.setImageResource(R.drawable.device_checkbox_check);
				}
			}
			else
				holder.arrow.setImageResource(R.drawable.first_right_arrow3);
			// status is always 2 or 3 here because of the filter in gotSlaveDev; each branch sets
			// visibilities explicitly because recycled views keep their previous state.
			if (((Integer) mData.get(position).get("status")) != null) {
				int status = (Integer) mData.get(position).get("status");
				if (status == 2) {
					holder.img_deviceState.setVisibility(View.GONE);
					holder.text_deviceDesp.setVisibility(View.VISIBLE);
					String ir_type = (String) mData.get(position).get(
							"ir_type");
					if (ir_type.equals("Gen_type"))
					{
						holder.text_deviceDesp
								.setText(getString(R.string.needed_001e));
					}
					else if (ir_type.equals("IR_type"))
					{
						holder.text_deviceDesp
								.setText(getString(R.string.support_learn_control));
					}
					holder.text_deviceDesp
							.setTextColor(Color.WHITE);
				}
				else if (status == 3) {
					holder.img_deviceState.setVisibility(View.VISIBLE);
					holder.text_deviceDesp.setVisibility(View.VISIBLE);
					holder.text_deviceDesp
							.setText(getString(R.string.info_irlist_offline));
					holder.text_deviceDesp
							.setTextColor(Color.YELLOW);
				}
			}
			holder.img_device.setImageResource(((Integer) mData.get(position).get("img")));
			holder.text_deviceName.setText((String) mData.get(position).get(
					"title"));
			// Listeners are attached again on every bind so that a recycled view acts on its
			// current position.
			addClickListener(holder, position);
			return convertView;
		}


		private void addClickListener(final Holder holder, final int position) {
			holder.arrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clickItem(holder, position);
				}
			});
			holder.device_bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickItem(holder, position);

				}
			});

		}

		private void clickItem(final Holder holder, final int position) {
			if(ChangeIrRepeater == true)//如果是  更换转发器
			{
				// The chosen repeater's serial becomes the remote's new bind_sn; the other
				// attributes are the ones received in the extras, and action 2 is sent.
				long mData_sn = Long.parseLong((String) mData.get(position).get("sn"));
				DsProtocol.RemoteAttri ctrldev = proto.newRemoteAttri();
				ctrldev.area_id = area_id;
				ctrldev.local_id = local_id;
				ctrldev.dev_type = dev_type;
				ctrldev.ability = ability;
				ctrldev.ir_id = ir_id;
				ctrldev.factory_id = factory_id;
				ctrldev.time_stamp_id = time_stamp_id;
				ctrldev.name = name;
				ctrldev.ir_addr = ir_addr;
				ctrldev.module_name = model_name;
				ctrldev.ir_addr = ir_addr;
				ctrldev.alarm_flag = alarm_flag;
				ctrldev.States = State;
				ctrldev.bind_sn = mData_sn;
				RemoteConfigMod(2,ctrldev);
				
			}
			else
			{
			String ir_type = (String) mData.get(position).get("ir_type");
			if (ir_type.equals("Gen_type"))
			{
				int type = 0;
				int factory_id = 0;
				// bind_type values 10 to 13 map to type 0xFE with factory id 1 to 4 (for example,
				// 12 gives 3); any other value leaves both at 0.
				switch (bind_type) {
				case 10:
					type = 0xFE;
					factory_id = 1;
					break;
				case 11:
					type = 0xFE;
					factory_id = 2;
					break;
				case 12:
					type = 0xFE;
					factory_id = 3;
					break;
				case 13:
					type = 0xFE;
					factory_id = 4;
					break;
				}
				// Gen_type path: no serial is passed (sn 0), isSkip is set and the code list is
				// empty; finish() keeps Back from returning here.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("type", type);
				bundle.putInt("alarm_type", factory_id);
				bundle.putString("factory_name", "");
				bundle.putLong("sn", 0);
				bundle.putBoolean("isSkip", true);
				bundle.putSerializable("code", new ArrayList<Integer>());
				bundle.putInt("max", max);
				bundle.putString("model_name", "");
				bundle.putInt("area_id", area_id);
				bundle.putString("area_name", area_name);
				intent.setClass(DeviceIrRepeaterListActivity.this, AddDeviceActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			} else if (ir_type.equals("IR_type"))
			{
				// Learning repeater: its serial and the 001E flag are passed on; bind_type 13 goes
				// straight to AddDeviceActivity, and other types pick a manufacturer first.
				long mData_sn = Long.parseLong((String) mData.get(position).get("sn"));
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("type", bind_type);
				bundle.putLong("sn", mData_sn);
				bundle.putBoolean("001E", true);
				bundle.putInt("max", max);
				bundle.putInt("area_id", area_id);
				bundle.putString("area_name", area_name);
				if (bind_type == 13) {
					intent.setClass(DeviceIrRepeaterListActivity.this, AddDeviceActivity.class);
				} else {
					intent.setClass(DeviceIrRepeaterListActivity.this, SelectManufacturerActivity.class);
				}
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			   }
			}
		}
	}
	public class Holder {
		ImageView img_device;
		ImageView img_deviceState;
		CheckBox checkbox;
		TextView text_deviceName;
		TextView text_deviceDesp;
		TextView text_deviceState;
		View device_bar;
		ImageView arrow;
		View imgup;
	}
	@Override
	public void onClickBk(View v) {
		finish();
	}
	
	/**
	 * Reply to CmdRemoteConfig: the activity finishes either way; a failure shows the error and
	 * cancels myTask if it is still running, and a success shows a confirmation.
	 */
	private Handler RemoteConfigHandlerMod = new MyActivity.MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceIrRepeaterListActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				finish();
				return;
			}
			AlertToast.showAlert(context, getString(R.string.deviceir_mod_success));
			finish();
		}
	};
	/**
	 * Sends a remote configuration command to the master device; the bundle keys follow the
	 * RemoteAttri fields, plus version 1.
	 */
	protected void RemoteConfigMod(int action, DsProtocol.RemoteAttri ctrldev) {
		if (getHandle("RemoteModConfig") == null) {
			pushHandle("RemoteModConfig", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteConfig", getHandle("RemoteModConfig"),
				RemoteConfigHandlerMod);
		if (pkt == null) {
			return;
		}
		sData = new Bundle();
		sData.putLong("mastersn", dispatchServer.serialNumber);
		sData.putInt("action", action);
		sData.putInt("area_id", ctrldev.area_id);
		sData.putInt("local_id", ctrldev.local_id);
		sData.putInt("dev_type", ctrldev.dev_type);
		sData.putInt("area_id", ctrldev.area_id);
		sData.putInt("ability", ctrldev.ability);
		sData.putInt("ir_id", ctrldev.ir_id);
		sData.putInt("factory_id", ctrldev.factory_id);
		sData.putInt("time_stamp_id", ctrldev.time_stamp_id);
		sData.putString("name", ctrldev.name);
		sData.putInt("ir_addr", ctrldev.ir_addr);
		sData.putInt("version", 1);
		// A null module name is sent as an empty string.
		if (ctrldev.module_name == null) {
			sData.putString("model_name", "");
		} else {
			sData.putString("model_name", ctrldev.module_name);
		}
		sData.putLong("bind_sn", ctrldev.bind_sn);
		sData.putInt("alarm_flag", ctrldev.alarm_flag);
		sData.putSerializable("State", ctrldev.States);
		if (pkt.makeSendBuffer(sData) != 0) {
			AlertToast.showAlert(this,
					getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			return;
		}
		rsThread.add(pkt);
	}
}
