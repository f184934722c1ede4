/*
 * Builds a grid whose first tile opens the alarm log and shows the unread count, followed by one
 * tile per sensor filtered from RemoteList. onStart fills the grid at once from the RemoteList
 * cached in gcfg, then issues RemoteConfig(0, ...) with a fresh RemoteAttri. gotSlaveDev rebuilds
 * alarms and refreshes the grid. Tapping a sensor passes its attributes in a Bundle to
 * DeviceSecurityActivity.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;

/**
 * Security tab: the alarm log tile first, then the alarm sensors (remote types 134 and 153).
 */
public class SecurityActivity extends SlaveListActivity {
	private ArrayList<DsProtocol.RemoteAttri> alarms = new ArrayList<DsProtocol.RemoteAttri>();
	private SafeAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		findViewById(R.id.button_pagestyle_back).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TextView_pagestyle_title)).setText(getString(R.string.menustyle_name_security));
		adapter = new SafeAdapter(this);
		((GridView) findViewById(R.id.GridView_pagestyle_list)).setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cached list fills the grid without waiting for the request below.
		if (gcfg.get("RemoteList") != null) {
			RemoteList = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");
			gotSlaveDev();
		}
		RemoteConfig(0, proto.newRemoteAttri());
		// 未读日志数通知标签栏
		if (gcfg.get("SecurityLogRemind") != null && gcfg.get("SecurityLog") != null) {
			Message LogMsg = new Message();
			// Passes the count stored as SecurityLogRemind in arg1 to the handler kept under
			// SecurityLog.
			LogMsg.arg1 = (Integer) gcfg.get("SecurityLogRemind");
			((Handler) gcfg.get("SecurityLog")).sendMessage(LogMsg);
		}
	}

	@Override
	protected void gotSlaveDev() {
		// Clearing first means repeated calls do not add sensors twice; a null RemoteList leaves
		// only the log tile.
		alarms.clear();
		if (RemoteList != null) {
			for (int i = 0; i < RemoteList.size(); i++) {
				if (RemoteList.get(i).dev_type == 134 || RemoteList.get(i).dev_type == 153)
					alarms.add(RemoteList.get(i));
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void openAlarm(DsProtocol.RemoteAttri dev) {
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", dispatchServer.serialNumber);
		bundle.putString("name", dev.name);
		bundle.putInt("local_id", dev.local_id);
		bundle.putInt("ir_id", dev.ir_id);
		bundle.putInt("factory_id", dev.factory_id);
		bundle.putInt("ability", dev.ability);
		bundle.putInt("area_id", dev.area_id);
		bundle.putInt("time_stamp_id", dev.time_stamp_id);
		bundle.putInt("ir_addr", dev.ir_addr);
		bundle.putInt("alarm_flag", dev.alarm_flag);
		// True only for type 153; type 134 sends false.
		bundle.putBoolean("is_rf_alaram", dev.dev_type == 153);
		Intent intent = new Intent();
		intent.setClass(this, DeviceSecurityActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private class SafeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public SafeAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			// The extra position 0 is the log tile, so position p shows alarms.get(p - 1).
			return alarms.size() + 1;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.menustyle, null);
			ImageView img = (ImageView) convertView.findViewById(R.id.imageView_menustyle_img);
			TextView title = (TextView) convertView.findViewById(R.id.textView_menustyle_img);
			if (position == 0) {
				img.setImageResource(R.drawable.function_safety);
				// getInt reads an absent count as 0. A count of 3 shows as the title followed by "
				// (3)", and 0 adds nothing.
				int unread = gcfg.getInt("SecurityLogRemind");
				title.setText(getString(R.string.safe_log_title) + (unread > 0 ? " (" + unread + ")" : ""));
			} else {
				img.setImageResource(getRemoteDeviceSecurityImg(alarms.get(position - 1).factory_id));
				title.setText(alarms.get(position - 1).name);
			}
			// Set on every call, because a recycled tile may now sit at a different position.
			convertView.findViewById(R.id.RelativeLayout_menustyle_img).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (position == 0) {
						Intent intent = new Intent();
						intent.setClass(SecurityActivity.this, SecurityLogActivity.class);
						startActivity(intent);
					} else {
						openAlarm(alarms.get(position - 1));
					}
				}
			});
			return convertView;
		}
	}
}
