/*
 * Builds the device picker of a scene event from two lists cached in gcfg: sub-device modules
 * under "devList" and remotes under "RemoteList". Each row keeps the Bundle that ChooseKeyActivity
 * will receive, with deviceType 1 for a module and 2 for a remote. A tap starts that activity for
 * a result, and gotSlaveDev rebuilds all rows and the adapter from the cache on every onStart.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pridero.ehome.proto.DsProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device picker of a scene's "add event": lists the switch modules ChooseKeyActivity handles (282
 * alarm, 121..140 camera, 11..50 plug) and the remotes, opens ChooseKeyActivity for the tapped one
 * and hands its result back to SceneEditActivity.
 */
public class DeviceListActivity extends SlaveListActivity {
	private ListView List;
	/**
	 * One map per row: "img" and "title" feed the SimpleAdapter, and "bundle" is read back by
	 * position on a tap, so the row order is the adapter order.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		((TextView) findViewById(R.id.text_pagestyle2list_title)).setText(getString(R.string.sc_devicelist_title));
		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		List.setDivider(null);
		List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(DeviceListActivity.this, ChooseKeyActivity.class);
				intent.putExtras((Bundle) mData.get(position).get("bundle"));
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without a stored remote list one is requested; RemoteConfigHandler then calls gotSlaveDev.
		if (gcfg.get("RemoteList") == null)
			RemoteConfig(0, proto.newRemoteAttri());
		// Runs at once so cached devices appear even while the remote list is still being
		// requested.
		gotSlaveDev();
	}

	@Override
	protected void gotSlaveDev() {
		// Cleared first because this runs again on each onStart; without it rows would repeat.
		mData.clear();
		ArrayList<DsProtocol.SubDevice> devs = (ArrayList<DsProtocol.SubDevice>) gcfg.get("devList");
		for (int i = 0; devs != null && i < devs.size(); i++) {
			DsProtocol.SubDevice dev = devs.get(i);
			// Only sub-devices with status 2 are listed; any other status skips all of that
			// device's modules.
			if (dev.status != 2)
				continue;
			for (int j = 0; j < dev.modules.size(); j++) {
				DsProtocol.Module m = dev.modules.get(j);
				int img;
				// A module with no name of its own is shown under its device's name.
				String name = (m.name != null && m.name.length() > 0) ? m.name : dev.name;
				// Module 282 needs flag bit 0, and modules 121..140 need bit 0 or bit 2, so flag 4
				// passes and flag 2 does not. Modules 11..50 pass with any flag, and every other
				// id is left out.
				if (m.id == 282 && (m.flag & 1) != 0) {
					img = getDeviceImg(dev.sub_type, dev.isNew007);
				} else if (m.id >= 121 && m.id <= 140 && (m.flag & 5) != 0) {
					img = getModuleImg(3, 0);
					name = dev.name;
				} else if (m.id >= 11 && m.id <= 50) {
					img = getModuleImg(8, 0);
				} else {
					continue;
				}
				Bundle bundle = new Bundle();
				bundle.putBoolean("isAddPage", true);
				bundle.putInt("deviceType", 1);
				bundle.putLong("ij_sn", dev.sn);
				bundle.putString("ij_name", name);
				bundle.putInt("ij_moduleid", m.id);
				bundle.putInt("ij_flag", m.flag);
				addRow(img, name, bundle);
			}
		}
		ArrayList<DsProtocol.RemoteAttri> remotes = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");
		for (int i = 0; remotes != null && i < remotes.size(); i++) {
			DsProtocol.RemoteAttri r = remotes.get(i);
			// States are flattened into an id-to-value map so they fit a Serializable extra; a
			// repeated state id keeps its last value.
			Map<Integer, Integer> state = new HashMap<Integer, Integer>();
			for (int j = 0; j < r.States.size(); j++)
				state.put(r.States.get(j).state_id, r.States.get(j).state_value);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isAddPage", true);
			bundle.putInt("deviceType", 2);
			bundle.putLong("masterSn", dispatchServer.serialNumber);
			bundle.putString("name", r.name);
			bundle.putInt("local_id", r.local_id);
			bundle.putSerializable("state", (Serializable) state);
			bundle.putInt("dev_type", r.dev_type);
			// Remote types 134 and 153 take an image from the security set by factory id; the
			// others are looked up by type and factory id.
			addRow((r.dev_type == 134 || r.dev_type == 153) ? getRemoteDeviceSecurityImg(r.factory_id)
					: getRemoteDeviceImg(r.dev_type, r.factory_id), r.name, bundle);
		}
		// A new adapter is set on each rebuild so the view picks up the refilled mData.
		List.setAdapter(new SimpleAdapter(this, mData, R.layout.liststyle_deviceoperate,
				new String[] { "img", "title" }, new int[] { R.id.img_deviceOperate_list_title, R.id.text_deviceOperate_list_title }));
	}

	private void addRow(int img, String title, Bundle bundle) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", img);
		map.put("title", title);
		map.put("bundle", bundle);
		mData.add(map);
	}

	/**
	 * ChooseKeyActivity answers RESULT_FIRST_USER with the chosen keys, which go up unchanged; its
	 * back press (RESULT_CANCELED) leaves this list open for another choice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_FIRST_USER) {
			setResult(RESULT_FIRST_USER, data);
			finish();
		}
	}

	public void onClickBk(View v) {
		finish();
	}
}
