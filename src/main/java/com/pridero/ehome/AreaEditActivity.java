/*
 * Edits one area and saves it. onCreate reads the area from the extras, and onStart requests both
 * the sub-device list and the remote list. Each reply calls gotSlaveDev, which rebuilds the
 * checkable rows. Tapping a row toggles membership in sns (sub-device serials) or ids (remote
 * local ids). These two sets are the real selection; the rows' "checked" values are derived from
 * them on every rebuild. onClickSave turns the sets into AreaEvents, sends CmdAreaConfig, and the
 * handler finishes the screen on success.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Creates or edits an area (name, picture, member devices) and saves it with CmdAreaConfig action
 * 1. Members are the sub-devices that support areas and the remotes.
 */
public class AreaEditActivity extends SlaveListActivity {
	/**
	 * create_time 0 means "not set yet"; onClickSave then replaces it with the current time in
	 * seconds.
	 */
	private int area_id, image_id, create_time;
	private boolean isNew;
	private EditText edt_name;
	private ImageView img_area;
	private ListView list;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * sns and ids outlive the row rebuilds, so a user's ticks survive a list that arrives again
	 * later.
	 */
	private HashSet<Long> sns = new HashSet<Long>();
	private HashSet<Integer> ids = new HashSet<Integer>();
	/**
	 * Each flag records whether its list has already seeded the selection from the stored area
	 * membership. This makes the seeding happen at most once per list.
	 */
	private boolean devInit, remoteInit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_area);
		Bundle params = getIntent().getExtras();
		if (params == null)
			params = new Bundle();
		// The "add" tile passes no area_id: a new area.
		isNew = !params.containsKey("area_id");
		area_id = params.getInt("area_id", 0);
		image_id = params.getInt("image_id", 0);
		create_time = params.getInt("create_time", 0);

		edt_name = (EditText) findViewById(R.id.txt_area_name);
		edt_name.setFilters(new InputFilter[] { new EditTextEnterFilter(this, "") });
		edt_name.setText(params.getString("area_name", ""));
		img_area = (ImageView) findViewById(R.id.img_pagearea_img);
		Bitmap bm = AreaImg(image_id, create_time);
		if (bm != null)
			img_area.setImageBitmap(bm);
		else
			img_area.setImageResource(getAreaDefaultImg(image_id, create_time));

		list = (ListView) findViewById(R.id.listview_pagearea_list);
		adapter = new SimpleAdapter(this, mData, R.layout.liststyle_deviceoperate,
				new String[] { "img", "title", "checked" }, new int[] { R.id.img_deviceOperate_list_title,
						R.id.text_deviceOperate_list_title, R.id.checkbox_deviceOperate_checkbox }) {
			// The checkbox is shown but made non-clickable, so the row click listener is the only
			// way to toggle it. The "more" arrow from the shared row layout is hidden.
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				View box = v.findViewById(R.id.checkbox_deviceOperate_checkbox);
				box.setVisibility(View.VISIBLE);
				box.setClickable(false);
				v.findViewById(R.id.imageView_deviceOperate_more).setVisibility(View.GONE);
				return v;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = mData.get(position);
				// A row carries "sn" when it is a sub-device and "local_id" when it is a remote.
				// That key decides which set the toggle updates.
				boolean checked = !(Boolean) map.get("checked");
				map.put("checked", checked);
				if (map.containsKey("sn")) {
					if (checked)
						sns.add((Long) map.get("sn"));
					else
						sns.remove(map.get("sn"));
				} else {
					if (checked)
						ids.add((Integer) map.get("local_id"));
					else
						ids.remove(map.get("local_id"));
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// The members come from fresh lists: both are requested (RemoteConfig drops the stored remote list, the stored
		// device list is dropped here), and each reply calls gotSlaveDev.
		gcfg.remove("devList");
		getSlaveDevList();
		RemoteConfig(0, proto.newRemoteAttri());
	}

	/**
	 * Rebuilds the rows; the current members are taken from the lists only the first time each
	 * list is there, later the user's choice is kept.
	 */
	@Override
	protected void gotSlaveDev() {
		mData.clear();
		ArrayList<DsProtocol.SubDevice> devs = (ArrayList<DsProtocol.SubDevice>) gcfg.get("devList");
		// init is true only on the first call that finds a device list. Later calls keep whatever
		// the user has ticked instead of resetting to the stored membership.
		boolean init = !devInit && devs != null;
		for (int i = 0; devs != null && i < devs.size(); i++) {
			DsProtocol.SubDevice dev = devs.get(i);
			// Devices without area support are neither listed nor ever added to sns.
			if (!dev.supportArea)
				continue;
			// When editing, devices already in this area start ticked; a new area starts with
			// nothing ticked.
			if (init && !isNew && dev.area_id == area_id)
				sns.add(dev.sn);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", getDeviceImg(dev.sub_type, dev.isNew007));
			map.put("title", dev.name);
			map.put("sn", dev.sn);
			map.put("checked", sns.contains(dev.sn));
			mData.add(map);
		}
		devInit |= init;
		ArrayList<DsProtocol.RemoteAttri> remotes = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");
		init = !remoteInit && remotes != null;
		for (int i = 0; remotes != null && i < remotes.size(); i++) {
			DsProtocol.RemoteAttri r = remotes.get(i);
			if (init && !isNew && r.area_id == area_id)
				ids.add(r.local_id);
			Map<String, Object> map = new HashMap<String, Object>();
			// dev_type 134 and 153 take their icon from the security image set; every other type
			// uses the regular remote icon.
			map.put("img", (r.dev_type == 134 || r.dev_type == 153) ? getRemoteDeviceSecurityImg(r.factory_id)
					: getRemoteDeviceImg(r.dev_type, r.factory_id));
			map.put("title", r.name);
			map.put("local_id", r.local_id);
			map.put("checked", ids.contains(r.local_id));
			mData.add(map);
		}
		remoteInit |= init;
		adapter.notifyDataSetChanged();
	}

	public void onClickSetImg(View v) {
		String[] items = { getString(R.string.area_parlor), getString(R.string.area_kitchen),
				getString(R.string.sc_area_balcony), getString(R.string.sc_area_master_lie),
				getString(R.string.sc_area_livingroom), getString(R.string.sc_area_child) };
		new AlertDialog.Builder(this).setTitle(getString(R.string.sc_areaedit_img))
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// image_id 1..6, see getAreaDefaultImg
						image_id = which + 1;
						img_area.setImageResource(getAreaDefaultImg(image_id, 1));
					}
				}).show();
	}

	public void onClickSave(View v) {
		if (!checkLoginType())
			return;
		String name = edt_name.getText().toString().trim();
		int len = 0;
		try {
			// The length is counted in UTF-8 bytes because the limit is on bytes. For example, 21
			// three-byte characters make 63 bytes and pass, while 22 make 66 and are refused.
			len = name.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
		}
		if (len == 0) {
			AlertToast.showAlert(this, getString(R.string.device_no_name));
			return;
		}
		// The name field is 64 bytes and its last byte is read back as 0.
		if (len > 63) {
			AlertToast.showAlert(this, getString(R.string.areaedit_name_desp2));
			return;
		}
		ArrayList<DsProtocol.AreaEvent> events = new ArrayList<DsProtocol.AreaEvent>();
		// Sub-devices are sent as obj_type 1 keyed by sn, and remotes as obj_type 2 keyed by
		// local_id. Event order follows HashSet iteration, so it is not the order in which rows
		// were ticked.
		for (Long sn : sns) {
			DsProtocol.AreaEvent e = proto.newAreaEvent();
			e.obj_type = 1;
			e.sn = sn;
			events.add(e);
		}
		for (Integer local_id : ids) {
			DsProtocol.AreaEvent e = proto.newAreaEvent();
			e.obj_type = 2;
			e.local_id = local_id;
			events.add(e);
		}
		if (create_time == 0)
			create_time = (int) (System.currentTimeMillis() / 1000);

		// The handle is stored under "AreaEdit" on the first save, and later saves reuse it.
		if (getHandle("AreaEdit") == null)
			pushHandle("AreaEdit", getHandle());
		// When clone returns null, nothing is sent and no message is shown.
		Packet pkt = Packet.clone("CmdAreaConfig", getHandle("AreaEdit"), AreaEditHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", 1);
			sData.putInt("area_id", area_id);
			sData.putInt("image_id", image_id);
			sData.putString("area_name", name);
			sData.putInt("create_time", create_time);
			sData.putInt("item_num", events.size());
			sData.putSerializable("AreaEvents", events);
			// A non-zero result means the bundle could not be encoded. The error is shown and the
			// packet is not queued.
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler AreaEditHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// On failure the screen stays open with the user's choices, so saving can be retried.
			if (getError(msg) != 0) {
				AlertToast.showAlert(AreaEditActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
				return;
			}
			AlertToast.showAlert(AreaEditActivity.this, getString(R.string.arealist_mod_success));
			finish();
		}
	};

	public void onClickBk(View v) {
		finish();
	}
}
