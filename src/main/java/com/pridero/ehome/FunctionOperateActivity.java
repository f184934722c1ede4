/*
 * Lists the devices of one category, chosen by the "index" extra, mixing sub-devices from devList
 * with remote devices from RemoteList, and opens a device's page when its row is tapped. onStart
 * asks for the device list, and gotSlaveDev rebuilds mData through acceptDevice and acceptRemote,
 * then refreshes the adapter. Each row map holds "img", "title", "type" (1 for a sub-device, 2 for
 * a remote) and "dev", which getView and the click listener read back. Tapping a remote of type
 * 150 switches the RF light in place through toggleRFLight, which then calls gotSlaveDev again to
 * redraw the row.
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

/**
 * Devices of one CategoryActivity entry ("index" 0 video, 1 education, 2 plug, 3 health,
 * 4 appliance, 5 safety). Rows open the device pages as the device tab does.
 */
public class FunctionOperateActivity extends SlaveListActivity {
	/**
	 * Indexed by the "index" extra; an index outside 0..5 leaves the layout's own title text.
	 */
	private static final int[] TITLES = { R.string.function_vedio, R.string.function_education,
			R.string.function_plug, R.string.function_health, R.string.function_appliance,
			R.string.function_safety };

	protected Bundle params;
	protected int index;
	protected TextView text_title;
	private MyListAdapter adapter;
	/**
	 * Makes the "no device" toast appear only for the first empty rebuild, so later empty rebuilds
	 * stay silent.
	 */
	private boolean isFirstData = true;
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	/**
	 * Only failures of the RF light command are reported; on success nothing is done, because
	 * toggleRFLight has already updated the cached state.
	 */
	private Handler RemoteCtrlHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0)
				AlertToast.showAlert(FunctionOperateActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);

		params = getIntent().getExtras();
		// With no extras an empty Bundle is used, so index falls back to 0, the video category.
		if (params == null)
			params = new Bundle();
		index = params.getInt("index", 0);
		// The device tab's remote list serves until the remote list reply arrives.
		if (GRemoteList != null)
			RemoteList = GRemoteList;

		text_title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		if (index >= 0 && index < TITLES.length)
			text_title.setText(getString(TITLES[index]));
		ListView listView = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		listView.setDivider(null);
		adapter = new MyListAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The device list reply also queries the remote list when a remote module exists.
		getSlaveDevList();
	}

	/**
	 * Sub-device filter per category: 0 takes sub_type 3 or 201, 1 takes 203, 2 takes 202 or
	 * sub_type 8 with a nonzero module_id, and 3 takes 204. Categories 4 and 5 take no
	 * sub-devices, so their rows come only from remotes.
	 */
	protected boolean acceptDevice(SubDevice dev) {
		switch (index) {
		case 0:
			return dev.sub_type == 3 || dev.sub_type == 201;
		case 1:
			return dev.sub_type == 203;
		case 2:
			return (dev.sub_type == 8 && dev.module_id != 0) || dev.sub_type == 202;
		case 3:
			return dev.sub_type == 204;
		default:
			return false;
		}
	}

	/**
	 * Remote filter per category: 2 takes only type 132; 4 takes every type that is neither 132
	 * nor the security types 134/153; 5 takes only 134/153. Categories 0, 1 and 3 take no remotes.
	 * For example, a remote of type 153 appears only when index is 5.
	 */
	protected boolean acceptRemote(RemoteAttri remote) {
		boolean safe = remote.dev_type == 134 || remote.dev_type == 153;
		if (index == 2)
			return remote.dev_type == 132;
		if (index == 4)
			return !safe && remote.dev_type != 132;
		return index == 5 && safe;
	}

	@Override
	protected void gotSlaveDev() {
		// Clearing first makes each call a full rebuild; sub-device rows always come before remote
		// rows.
		mData.clear();
		if (devList != null) {
			for (int i = 0; i < devList.size(); i++) {
				SubDevice dev = devList.get(i);
				if (!acceptDevice(dev))
					continue;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img", getDeviceImg(dev.sub_type, dev.isNew007));
				map.put("title", dev.name);
				map.put("type", 1);
				map.put("dev", dev);
				mData.add(map);
			}
		}
		// Until the remote list reply arrives, this may be the device tab's GRemoteList copied in
		// onCreate.
		if (RemoteList != null) {
			for (int i = 0; i < RemoteList.size(); i++) {
				RemoteAttri remote = RemoteList.get(i);
				if (!acceptRemote(remote))
					continue;
				Map<String, Object> map = new HashMap<String, Object>();
				// Security remotes choose their image by factory_id and RF lights (150) by their
				// on state; every other type uses its type and factory_id.
				if (remote.dev_type == 134 || remote.dev_type == 153)
					map.put("img", getRemoteDeviceSecurityImg(remote.factory_id));
				else if (remote.dev_type == 150)
					map.put("img", isRFLightOn(remote) ? R.drawable.device_rf_light_on : R.drawable.device_rf_light_off);
				else
					map.put("img", getRemoteDeviceImg(remote.dev_type, remote.factory_id));
				map.put("title", remote.name);
				map.put("type", 2);
				map.put("dev", remote);
				mData.add(map);
			}
		}
		if (mData.size() == 0 && isFirstData) {
			isFirstData = false;
			AlertToast.showAlert(context, getString(R.string.applicationlist_no_device));
		}
		adapter.notifyDataSetChanged();
	}

	// As in the area list, any way's bit of state 12 tells that an RF light is on.
	private boolean isRFLightOn(RemoteAttri remote) {
		// ways defaults to 1 when there is no state 16, so only bit 0 of state 12 counts. With
		// ways 3 the mask is 0b111: lamp 0b0010 reads as on, while lamp 0b1000 reads as off. A
		// ways value of 0 or less always reads as off.
		int lamp = 0, ways = 1;
		for (int j = 0; j < remote.States.size(); j++) {
			if (remote.States.get(j).state_id == 12)
				lamp = remote.States.get(j).state_value;
			else if (remote.States.get(j).state_id == 16)
				ways = remote.States.get(j).state_value;
		}
		return ways > 0 && (lamp & ((1 << ways) - 1)) != 0;
	}

	/**
	 * When sub_type is 280 or status is 2, the category page is opened by the switch below.
	 * Otherwise status 3 shows an offline toast, status 0 or 1 opens DeviceEditActivity, and any
	 * other status does nothing.
	 */
	private void openDevice(SubDevice ij_dev) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("sn", ij_dev.sn);
		bundle.putString("name", ij_dev.name);
		if (ij_dev.sub_type != 280 && ij_dev.status != 2) {
			if (ij_dev.status == 3) {
				AlertToast.showAlert(this, getString(R.string.info_bind_offline));
			} else if (ij_dev.status == 0 || ij_dev.status == 1) {
				bundle.putInt("devtype", ij_dev.sub_type);
				bundle.putInt("status", ij_dev.status);
				bundle.putInt("Exflag", ij_dev.Exflag);
				intent.setClass(this, DeviceEditActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			return;
		}
		// Only the category pages receive moduleid and flag.
		bundle.putInt("moduleid", ij_dev.module_id);
		bundle.putInt("flag", ij_dev.flag);
		switch (ij_dev.sub_type) {
		case 3:
		case 201:
			bundle.putBoolean("noCameraProbe", noCameraProbe);
			intent.setClass(this, VideoActivity.class);
			break;
		case 8:
		case 202:
			intent.setClass(this, PlugActivity.class);
			break;
		case 203:
			bundle.putInt("method", -1879048191);
			bundle.putBoolean("isHaveGnet", true);
			intent.setClass(this, EducationListActivity.class);
			break;
		case 204:
			bundle.putBoolean("isHaveBelter", true);
			bundle.putBoolean("firstpageIn", true);
			intent.setClass(this, HealthListActivity.class);
			break;
		// Sub-types without a category page, 280 included, open nothing.
		default:
			return;
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Copies the remote's fields and its state list into the extras, then chooses the control page
	 * by dev_type. Types 150, 254 and unknown types may toast, toggle or return without starting
	 * anything.
	 */
	private void openRemote(RemoteAttri remote_dev) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", dispatchServer.serialNumber);
		bundle.putLong("bind_sn", remote_dev.bind_sn);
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
		// A state_id that appears twice keeps its later value in the map.
		Map<Integer, Integer> state = new HashMap<Integer, Integer>();
		for (int i = 0; i < remote_dev.States.size(); i++)
			state.put(remote_dev.States.get(i).state_id, remote_dev.States.get(i).state_value);
		bundle.putSerializable("state", (Serializable) state);

		Class<?> cls;
		switch (remote_dev.dev_type) {
		case 1:
		case 2:
		case 3:
			// When bit value 2 of ability is set, types 1 and 2 open the TV page and type 3 opens
			// the air page. Otherwise the user first picks a manufacturer on
			// SelectManufacturerActivity.
			if ((remote_dev.ability & 2) != 0) {
				cls = remote_dev.dev_type == 3 ? DeviceInfraredAir1Activity.class : DeviceInfraredTVActivity.class;
			} else {
				bundle.putString("device_name", remote_dev.name);
				cls = SelectManufacturerActivity.class;
			}
			break;
		case 10:
			cls = DeviceInfraredTV2Activity.class;
			break;
		case 11:
			cls = DeviceInfraredTVBoxActivity.class;
			break;
		case 12:
			cls = DeviceInfraredAir2Activity.class;
			break;
		case 13:
		case 135:
		case 136:
			cls = DeviceDIY2ControlActivity.class;
			break;
		case 129:
			cls = DeviceCurtainControlActivity.class;
			break;
		case 132:
			cls = DevicePlugControlActivity.class;
			break;
		case 133:
			cls = DeviceRFLightControlActivity.class;
			break;
		// There is no break here: type 153 sets is_rf_alaram and then falls through to the type
		// 134 security page.
		case 153:
			bundle.putBoolean("is_rf_alaram", true);
		case 134:
			cls = DeviceSecurityActivity.class;
			break;
		case 152:
			cls = DeviceRFCurtainControlActivity.class;
			break;
		case 150:
			toggleRFLight(remote_dev);
			return;
		case 254:
			// The page follows factory_id only when gcfg holds "spport_forward" equal to "true".
			// Without it, only factory_id 0 opens the DIY page, and every other factory_id shows
			// an unsupported toast.
			if (gcfg.get("spport_forward") != null && gcfg.getString("spport_forward").equals("true")) {
				if (remote_dev.factory_id == 1)
					cls = DeviceInfraredTV2Activity.class;
				else if (remote_dev.factory_id == 2)
					cls = DeviceInfraredTVBoxActivity.class;
				else if (remote_dev.factory_id == 3)
					cls = DeviceInfraredAir2Activity.class;
				else
					cls = DeviceDIY2ControlActivity.class;
			} else if (remote_dev.factory_id == 0) {
				cls = DeviceDIY2ControlActivity.class;
			} else {
				AlertToast.showAlert(context, getString(R.string.device_info_nosppoort_infr));
				return;
			}
			break;
		// Unlisted remote types open nothing.
		default:
			return;
		}
		intent.setClass(this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// Key 1 with state 11 switches an RF light; the cached state 12 follows at once.
	private void toggleRFLight(RemoteAttri remote) {
		// Sends the opposite of the current reading: 0 when the light reads on, 1 when it reads
		// off.
		int on_off = isRFLightOn(remote) ? 0 : 1;
		ArrayList<RemoteState> states = new ArrayList<RemoteState>();
		states.add(proto.newRemoteState(11, on_off));
		// The "RemoteCtrl" handle is registered once and reused for every later toggle.
		if (getHandle("RemoteCtrl") == null)
			pushHandle("RemoteCtrl", getHandle());
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
		// If the packet cannot be built or its buffer fails, the cached state is left as it was.
		if (pkt == null)
			return;
		sData = new Bundle();
		sData.putInt("local_id", remote.local_id);
		sData.putInt("key_id", 1);
		sData.putInt("repeat", 0);
		sData.putSerializable("RemoteState", states);
		if (pkt.makeSendBuffer(sData) != 0) {
			AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			return;
		}
		// The cached state 12 is written once the packet is queued, before any reply, and only the
		// first state 12 entry is changed. A remote with no state 12 keeps showing the same image.
		rsThread.add(pkt);
		for (int j = 0; j < remote.States.size(); j++) {
			if (remote.States.get(j).state_id == 12) {
				remote.States.get(j).state_value = on_off;
				break;
			}
		}
		gotSlaveDev();
	}

	/**
	 * Caches the row's views in the convertView tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	public final class ViewHolder {
		ImageView img;
		TextView title;
		View arrow;
		View bar;
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds the row at position from mData. The click listener is replaced on every bind, so a
		 * recycled view always acts on its current row.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_deviceoperate, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img_deviceOperate_list_title);
				holder.title = (TextView) convertView.findViewById(R.id.text_deviceOperate_list_title);
				holder.arrow = convertView.findViewById(R.id.imageView_deviceOperate_more);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_list_deviceOperate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> row = mData.get(position);
			holder.img.setImageResource((Integer) row.get("img"));
			holder.title.setText((String) row.get("title"));
			boolean isRemote = (Integer) row.get("type") == 2;
			// RF light rows (remote type 150) hide the arrow, since tapping them toggles the light
			// instead of opening a page.
			holder.arrow.setVisibility(isRemote && ((RemoteAttri) row.get("dev")).dev_type == 150 ? View.GONE
					: View.VISIBLE);
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if ((Integer) row.get("type") == 1)
						openDevice((SubDevice) row.get("dev"));
					else
						openRemote((RemoteAttri) row.get("dev"));
				}
			});
			return convertView;
		}
	}
}
