/*
 * Each time the screen starts it requests the province list with a "GetProvince" GET (pid 0), and
 * its handler fills the list when the reply arrives. The handler replaces mdata with the received
 * list and adds a "desp" text to every row. The click listener reads the name and id from that
 * same mdata by position, so the rows and the data must stay in the same order.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pridero.ehome.net.http.HttpPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "area" tab of the public camera browser: the province list. A tapped province opens its
 * town list in SmartEyesTypeActivity, which leads on to the devices.
 */
public class SmartEyesZoneActivity extends MyActivity {
	private ListView zone_list;
	/**
	 * Starts empty and is replaced by each reply. Until the first reply no adapter is set, so no
	 * row can be tapped.
	 */
	private List<Map<String, Object>> mdata = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classify);
		zone_list = (ListView) findViewById(R.id.listview_classify);
		zone_list.setDivider(null);
		zone_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putString("procince", (String) mdata.get(position).get("name"));
				// The cast assumes the reply stores "id" as an Integer; any other type throws
				// ClassCastException here.
				bundle.putInt("pid", (Integer) mdata.get(position).get("id"));
				Intent intent = new Intent();
				intent.setClass(SmartEyesZoneActivity.this, SmartEyesTypeActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs in onStart, so the list is fetched again every time the screen comes back into
		// view.
		getProvinceList();
	}

	private void getProvinceList() {
		// When clone returns null, nothing is sent and the list keeps its current rows.
		final HttpPacket pkt = HttpPacket.clone(this, "GetProvince", getProvinceHandler);
		if (pkt != null) {
			// A fresh Bundle, so no keys from an earlier request go along.
			sData = new Bundle();
			sData.putInt("pid", 0);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	protected Handler getProvinceHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(SmartEyesZoneActivity.this, getString(R.string.no_provinces_info));
				return;
			}
			mdata = (ArrayList<Map<String, Object>>) rData.getSerializable("ProvinceList");
			// Each row shows the province and its number of online devices, as the town rows do.
			for (int i = 0; i < mdata.size(); i++)
				mdata.get(i).put("desp", getString(R.string.online_devices) + mdata.get(i).get("number"));
			// A new adapter is set on every reply. For example, a row with number 5 shows the
			// online_devices text followed by "5" under its name.
			zone_list.setAdapter(new SimpleAdapter(SmartEyesZoneActivity.this, mdata, R.layout.liststyle_lassify,
					new String[] { "name", "desp" }, new int[] { R.id.list_style8_title1, R.id.list_style8_sub_title }));
		}
	};
}
