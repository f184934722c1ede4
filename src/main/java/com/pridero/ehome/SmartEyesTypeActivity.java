/*
 * Shows either the towns of one province or the device categories, each row with a name and an
 * online-devices figure, and opens SmartEyesDeviceActivity for the tapped row. Extras in the
 * launching intent choose the town mode and carry the province id and title; without extras the
 * category list is loaded. Each start sends the matching request and attaches a new adapter. The
 * reply handler replaces mdata, which the adapter reads directly, and notifies the adapter. TYPE,
 * set in onStart, decides whether a row click passes the id as tid or as cid.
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
import android.widget.ListView;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmartEyesTypeActivity extends MyActivity {
	private Bundle params;
	public TextView head_title;
	private ListView class_list;
	private String TYPE = "";
	private List<Map<String, Object>> mdata = new ArrayList<Map<String, Object>>();
	private MyListAdapter mySimpleAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classify);
		getViews();

		Intent intent = getIntent();
		params = intent.getExtras();
	}

	@Override
	public void onStart() {
		super.onStart();
		// params is null when the intent has no extras, as with the device tab of
		// SmartEyesTabHost, which shows this activity in category mode.
		if (params != null) {
			TYPE = "city";
			head_title.setText(params.getString("procince") + "");
			getCityList(params.getInt("pid"));
		} else {
			TYPE = "classify";
			getTypeList(0);
		}
		
		
		// A new adapter is made on every start; it keeps no rows of its own, so the rows it shows
		// come from whatever mdata holds until the handler replaces it.
		mySimpleAdapter = new MyListAdapter(this);
		class_list.setAdapter(mySimpleAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void getViews() {
		class_list = (ListView) findViewById(R.id.listview_classify);
		head_title = (TextView) findViewById(R.id.text_pagestyle3_title);
		class_list.setDivider(null);
	}

	public void getCityList(int pid) {
		// Only pid is sent with GetTown here, and the reply list is shown as received with no
		// unlimited entry added, so each row position matches a server entry.
		final HttpPacket pkt = HttpPacket.clone(SmartEyesTypeActivity.this,
				"GetTown", getCityListHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("pid", pid);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	protected Handler getCityListHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// On error the old mdata and rows are kept and errMsgInner is shown.
			if (getError(msg) != 0) {
				AlertToast.showAlert(SmartEyesTypeActivity.this, errMsgInner);
			} else {
				mdata = (ArrayList<Map<String, Object>>) rData
						.getSerializable("TownList");
				mySimpleAdapter.notifyDataSetChanged();
			}
		}
	};

	private void getTypeList(int denpatr_id) {
		final HttpPacket pkt = HttpPacket.clone(this, "GetCategory",
				getTypeListHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("scid", denpatr_id);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	protected Handler getTypeListHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) == 0) {
				mdata = (ArrayList<Map<String, Object>>) rData
						.getSerializable("CategoryList");
				mySimpleAdapter.notifyDataSetChanged();
			} else {
				AlertToast.showAlert(SmartEyesTypeActivity.this, errMsgInner);
			}
		}
	};

	public final class ViewHolder {
		public TextView sub_title;

		TextView title;
		View bar;
	}

	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// getSerializable gives null when the reply Bundle lacks the key, and this null check
			// keeps that case as an empty list.
			return mdata != null ? mdata.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its views are found once, then stored
			// in the tag so later binds skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_lassify,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.list_style8_title1);
				holder.sub_title = (TextView) convertView
						.findViewById(R.id.list_style8_sub_title);
				holder.bar = (View) convertView
						.findViewById(R.id.RelativeLayout_list_style8);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) mdata.get(position).get("name"));
			// The online_devices text is joined with the entry's number value exactly as it comes
			// from the reply.
			holder.sub_title.setText(getString(R.string.online_devices) + mdata.get(position).get("number"));

			// The listener is set again on every bind because a recycled row can show a new
			// position; the closure captures this call's position.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(final ViewHolder holder,
				final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("type", TYPE);
					// TYPE was fixed in onStart, so town rows send tid and category rows send cid,
					// together with the row name as the title.
					if (TYPE.equals("city")) {
						bundle.putInt("tid", (Integer) mdata.get(position).get("id"));
					} else {
						bundle.putInt("cid", (Integer) mdata.get(position).get("id"));
					}
					bundle.putString("name", (String) mdata.get(position).get("name"));
					
					Intent intent = new Intent();
					intent.setClass(SmartEyesTypeActivity.this,
							SmartEyesDeviceActivity.class);
					intent.putExtras(bundle);
					SmartEyesTypeActivity.this.startActivity(intent);
				}
			});
		}
	}
}
