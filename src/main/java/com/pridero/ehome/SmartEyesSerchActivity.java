/*
 * Lets the user pick a province, a town in that province and a category as search filters, then
 * opens SmartEyesDeviceActivity with the chosen ids. On the first start it requests the province
 * and category lists together, and their two handlers share recv_cnt so that myTask is ended only
 * once both replies are in. Choosing a province clears the town and starts a town request through
 * a new MyTask, whose reply handler ends that task by itself. Each reply list gets an entry with
 * id 0 put at the front, so id 0 means no filter and a dialog index points straight at the same
 * position in its list.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pridero.ehome.net.http.HttpPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmartEyesSerchActivity extends MyActivity {
	private int province_id = 0;
	private int town_id = 0;
	private int category_id = 0;
	ArrayList<Map<String, Object>> ProvinceList = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> TownList = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> CategoryList = new ArrayList<Map<String, Object>>();
	private TextView text_province;
	private TextView text_town;
	private TextView text_category;
	String[] Provinces;
	String[] Towns;
	String[] Categories;
	/**
	 * Stays true until getData has run once; onStart executes myTask only while it is true, and
	 * getData uses it to choose between the first province-and-category load and a town load.
	 */
	private boolean isFirst = true;
	/**
	 * Counts province and category replies during the first load only; the town handler never
	 * touches it.
	 */
	private int recv_cnt;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_eyes_serch);
		getViews();
		// All three labels start as unlimited to match the initial ids of 0.
		text_province.setText(getString(R.string.unlimited));
		text_town.setText(getString(R.string.unlimited));
		text_category.setText(getString(R.string.unlimited));
		isFirst = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFirst)
			myTask.execute("getdata");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void getData() {
		// The province and category requests go out one after the other; their replies are paired
		// through recv_cnt, which is reset here so a count left from an earlier load cannot end
		// this one early.
		if (isFirst) {
			recv_cnt = 0;
			GetProvince(0);
			GetCategory(0);
			isFirst = false;
		} else {
			// Later runs, such as the get_Town_list task started from the province dialog, load
			// the towns of the province chosen at that moment, always with tid 0.
			GetTown(province_id, 0);
		}
	}

	private void getViews() {
		text_province = (TextView) findViewById(R.id.province_text);
		text_town = (TextView) findViewById(R.id.county_text);
		text_category = (TextView) findViewById(R.id.type_text);
	}

	public void onClickProvince(View v) {
		if (Provinces == null) {
			AlertToast.showAlert(this, getString(R.string.no_provinces_info));
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.select_provinces))
					.setItems(Provinces, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Index 0 is the id-0 entry that GetProvinceHandler puts first, so
							// picking it clears both filters; Towns becomes a one-item array, but
							// onClickTown refuses to open while province_id is 0.
							if (which == 0) {
								text_province
										.setText(getString(R.string.unlimited));
								text_town
										.setText(getString(R.string.unlimited));
								province_id = 0;
								town_id = 0;

								Towns = new String[] { getString(R.string.unlimited) };
							} else {
								province_id = (Integer) ProvinceList
										.get(which).get("id");
								text_province.setText((String) ProvinceList
										.get(which).get("name"));
								text_town
										.setText(getString(R.string.unlimited));
								// town_id goes back to 0 so that GetTownHandler's loop labels the
								// town with the id-0 entry, and Towns is set to null so that
								// onClickTown shows no_city_info until the town reply fills it.
								town_id = 0;
								Towns = null;
								// A new MyTask is built for every province choice, and
								// GetTownHandler ends it when the reply comes.
								myTask = new MyTask(
										context,
										context.getString(R.string.myactivty_get_data));
								myTask.execute("get_Town_list");
							}
						}
					}).show();
		}
	}

	public void onClickTown(View v) {
		if (province_id == 0) {
			AlertToast.showAlert(this, getString(R.string.select_provinces));
		} else if (Towns == null) {
			AlertToast.showAlert(this, getString(R.string.no_city_info));
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.select_city))
					.setItems(Towns, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which indexes TownList directly because Towns was built from it in
							// the same order; entry 0 is the unlimited item with id 0.
							town_id = (Integer) TownList.get(which).get("id");
							text_town.setText((String) TownList.get(which).get(
									"name"));
						}
					}).show();
		}
	}

	public void onClickCategory(View v) {
		if (Categories == null) {
			AlertToast.showAlert(this, getString(R.string.no_category_info));
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.select_category))
					.setItems(Categories, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Same index mapping as the town dialog; choosing entry 0 sets
							// category_id back to 0, meaning no category filter.
							category_id = (Integer) CategoryList.get(which).get(
									"id");
							text_category.setText((String) CategoryList.get(
									which).get("name"));
						}
					}).show();
		}
	}

	// 获取省份信息
	private void GetProvince(int pid) {
		// When clone returns null nothing is sent and sData is left unchanged.
		final HttpPacket pkt = HttpPacket.clone(this, "GetProvince",
				GetProvinceHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("pid", pid);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	protected Handler GetProvinceHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Counted before the error check, so an error reply still counts toward ending the
			// shared task.
			recv_cnt++;
			if (getError(msg) == 0) {
				ProvinceList = (ArrayList<Map<String, Object>>) rData
						.getSerializable("ProvinceList");
				// 插入一个不限选项
				Map<String, Object> tmp_map = new HashMap<String, Object>();
				tmp_map.put("id", 0);
				tmp_map.put("name", getString(R.string.unlimited));
				// For example, a reply of three provinces becomes four entries with unlimited at
				// index 0, and Provinces gets the same four names in the same order for the
				// dialog.
				ProvinceList.add(0, tmp_map);

				Provinces = null;
				Provinces = new String[ProvinceList.size()];

				for (int i = 0; i < ProvinceList.size(); i++) {
					Provinces[i] = (String) ProvinceList.get(i).get("name");
					// Relabels the current choice from the new list; while province_id is 0 it
					// matches the inserted entry and shows unlimited.
					if (province_id == (Integer) ProvinceList.get(i).get("id")) {
						text_province.setText(Provinces[i]);
					}
				}
			}
			// The province and category replies may arrive in either order; whichever is counted
			// second ends myTask and sets the count back to 0.
			if (recv_cnt >= 2) {
				if (!myTask.isCancelled())
					myTask.setCancel(true);
				recv_cnt = 0;
			}
		}
	};

	// 获取城镇信息
	private void GetTown(int pid, int tid) {
		// Sends both pid and tid; getData always passes tid 0.
		final HttpPacket pkt = HttpPacket
				.clone(this, "GetTown", GetTownHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("pid", pid);
			sData.putInt("tid", tid);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	protected Handler GetTownHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) == 0) {
				TownList = (ArrayList<Map<String, Object>>) rData
						.getSerializable("TownList");
				// 插入一个不限选项
				Map<String, Object> tmp_map = new HashMap<String, Object>();
				tmp_map.put("id", 0);
				tmp_map.put("name", getString(R.string.unlimited));
				TownList.add(0, tmp_map);

				Towns = null;
				Towns = new String[TownList.size()];

				for (int i = 0; i < TownList.size(); i++) {
					Towns[i] = (String) TownList.get(i).get("name");
					if (town_id == (Integer) TownList.get(i).get("id")) {
						text_town.setText(Towns[i]);
					}
				}
			}
			// Town replies end the task alone, an error reply as well as a good one.
			if (!myTask.isCancelled())
				myTask.setCancel(true);
		}
	};

	// 获取 分类 信息
	private void GetCategory(int scid) {
		final HttpPacket pkt = HttpPacket.clone(this, "GetCategory",
				GetCategoryHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("scid", scid);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	protected Handler GetCategoryHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Counted before the error check for the same reason as in GetProvinceHandler, and it
			// shares the same counter.
			recv_cnt++;
			if (getError(msg) == 0) {
				CategoryList = (ArrayList<Map<String, Object>>) rData
						.getSerializable("CategoryList");
				// 插入一个不限选项
				Map<String, Object> tmp_map = new HashMap<String, Object>();
				tmp_map.put("id", 0);
				tmp_map.put("name", getString(R.string.unlimited));
				CategoryList.add(0, tmp_map);

				Categories = null;
				Categories = new String[CategoryList.size()];

				for (int i = 0; i < CategoryList.size(); i++) {
					Categories[i] = (String) CategoryList.get(i).get("name");
					// While category_id is 0 this matches the inserted entry at index 0, so the
					// label shows unlimited.
					if (category_id == (Integer) CategoryList.get(i).get("id")) {
						text_category.setText(Categories[i]);
					}
				}
			}
			if (recv_cnt >= 2) {
				if (!myTask.isCancelled())
					myTask.setCancel(true);
				recv_cnt = 0;
			}
		}
	};

	public void onClickserchResult(View v) {
		// Any of the three ids may be 0, the unlimited choice; the ids travel with type "serch"
		// and the search_result title in the extras of the intent that opens
		// SmartEyesDeviceActivity.
		sData = new Bundle();
		sData.putInt("pid", province_id);
		sData.putInt("tid", town_id);
		sData.putInt("cid", category_id);
		sData.putString("type", "serch");
		sData.putString("name", getString(R.string.search_result));
		Intent intent = new Intent();
		intent.putExtras(sData);
		intent.setClass(SmartEyesSerchActivity.this,
				SmartEyesDeviceActivity.class);
		startActivity(intent);
	}
}
