/*
 * Shows the scene list and lets the user tick one scene to link it to the item identified by the
 * local_id extra, or untick it to unlink. onStart sets up the adapter and queues a CmdScenceConfig
 * request, and getScenceHandler replaces Scences with the reply. Tapping a checkbox updates
 * connect_id at once, keeps the previous value in old_connect_id and sends CmdSceneLinkage.
 * sceneLinkageHandle restores old_connect_id when the request or the reply reports an error.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;

public class ConectSceneActivity extends SlaveListActivity {
	private ListView phone_apply_list;
	private TextView page_title;
	private Button addScene;
	private MyListAdapter mySimpleAdapter;
	/**
	 * Replaced whole by each scene-list reply; the adapter reads it for both row count and row
	 * content.
	 */
	private ArrayList<DsProtocol.Scence> Scences = new ArrayList<DsProtocol.Scence>();
	private int local_id;
	/**
	 * Scene id shown as linked: a row is checked when its scene_id equals this, and it becomes 0
	 * after unlinking.
	 */
	private int connect_id;
	/**
	 * Value of connect_id before the latest tap, used both to roll back and as the scene to
	 * unlink.
	 */
	private int old_connect_id;
	private Bundle params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);

		Intent intent = this.getIntent();
		params = intent.getExtras();
		// Without extras both ids stay 0.
		if (params != null) {
			local_id = params.getInt("local_id");
			connect_id = params.getInt("connect_id");
		}
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter exists before the request is queued, since the reply handler calls
		// notifyDataSetChanged on it; each restart refetches the list.
		mySimpleAdapter = new MyListAdapter(this);
		phone_apply_list.setAdapter(mySimpleAdapter);
		getScenceInfo(0, 0, 0, null);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private Handler getScenceHandler = new MyHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			if (getError(msg) != 0) {
				AlertToast.showAlert(ConectSceneActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				// Only action 0 (the list fetch sent by onStart) replaces the list; a missing key
				// also counts as 0.
				int action = rData.getInt("action", 0x0);
				if (action == 0) {
					if (Scences != null) {
						Scences.clear();
					}
					// If the reply lacks "Scences" this becomes null, which getCount turns into an
					// empty list.
					Scences = (ArrayList<DsProtocol.Scence>) rData.getSerializable("Scences");
					mySimpleAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private void getScenceInfo(int action, int scene_id, int item_num, DsProtocol.Scence item) {
		// The handle is registered under this name once and reused by later fetches.
		if (getHandle("getScenceInfo") == null) {
			pushHandle("getScenceInfo", getHandle());
		}

		Packet pkt = Packet.clone("CmdScenceConfig", getHandle("getScenceInfo"), getScenceHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("scene_id", scene_id);
			sData.putInt("item_num", item_num);
			int ret = pkt.makeSendBuffer(sData);
			// A nonzero result means no packet was queued, so no reply will arrive.
			if (ret != 0) {
				AlertToast.showAlert(ConectSceneActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private void getViews() {
		phone_apply_list = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		page_title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		phone_apply_list.setDivider(null);
		page_title.setText(getString(R.string.choose_scene));
	}

	public final class ViewHolder {
		TextView title;
		ImageView arrow_r;
		CheckBox scene_cb;
		ImageView scene_img;
		RelativeLayout bar;
	}

	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			if (Scences != null)
				return Scences.size();
			else
				return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled: a new view stores its ViewHolder as the tag and reused views read it
		 * back.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_deviceoperate, null);
				holder.title = (TextView) convertView.findViewById(R.id.text_deviceOperate_list_title);
				holder.arrow_r = (ImageView) convertView.findViewById(R.id.imageView_deviceOperate_more);
				holder.scene_cb = (CheckBox) convertView.findViewById(R.id.checkbox_deviceOperate_checkbox);
				holder.scene_img = (ImageView) convertView.findViewById(R.id.img_deviceOperate_list_title);
				holder.bar = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout_list_deviceOperate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(new StringBuilder().append(Scences.get(position).name).toString());
			holder.arrow_r.setVisibility(View.GONE);
			holder.scene_cb.setVisibility(View.VISIBLE);

			// A scene's own image is scaled to 170x170, otherwise a default resource chosen from
			// image_id and create_time is used.
			Bitmap bitmap_local_scene = ScenceImg(Scences.get(position).image_id, Scences.get(position).create_time);
			if (bitmap_local_scene == null) {
				holder.scene_img.setImageResource(getSceneDefaultImg(Scences.get(position).image_id, Scences.get(position).create_time));
			} else {
				holder.scene_img.setImageBitmap((Bitmap.createScaledBitmap(bitmap_local_scene, 170, 170, true)));
			}

			// The check state comes from connect_id, not from the tap, so every redraw enforces a
			// single checked row.
			if (connect_id == Scences.get(position).scene_id) {
				holder.scene_cb.setChecked(true);
			} else {
				holder.scene_cb.setChecked(false);
			}
			// The listener is set again on each bind because a recycled row may now show another
			// position.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(ViewHolder holder, final int position) {
			holder.scene_cb.setOnClickListener(new View.OnClickListener() {
				int action;

				@Override
				public void onClick(View v) {
					// Tapping the linked scene unlinks it (3), otherwise links the tapped scene (2)
					if (connect_id == Scences.get(position).scene_id) {
						// Example: linked to 5, tapping scene 5 gives old 5, connect 0, action 3;
						// tapping scene 7 gives old 5, connect 7, action 2.
						old_connect_id = connect_id;
						connect_id = 0;
						action = 3;
					} else {
						old_connect_id = connect_id;
						connect_id = Scences.get(position).scene_id;
						action = 2;
					}
					modifySceneLink(connect_id, action);
					// The list redraws before the server answers; the handler rolls back if
					// needed.
					mySimpleAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void modifySceneLink(int scene_id, int action) {
		if (getHandle("SceneLinkage") == null) {
			pushHandle("SceneLinkage", getHandle());
		}

		Packet pkt = Packet.clone("CmdSceneLinkage", getHandle("SceneLinkage"), sceneLinkageHandle);
		if (pkt != null) {
			ArrayList<DsProtocol.SceneLink> sceneLinks_list = new ArrayList<DsProtocol.SceneLink>();
			DsProtocol.SceneLink sceneLink = proto.new_SceneLink();
			// When unlinking, scene_id arrives as 0 because connect_id was already cleared, so the
			// previous id names the scene.
			if (action == 3) {
				sceneLink.scene_id = old_connect_id;
			} else {
				sceneLink.scene_id = scene_id;
			}

			sceneLink.type = 1;
			sceneLink.len = 1;
			// Cast to short, so only the low 16 bits of local_id are sent.
			sceneLink.alarm_id = (short) local_id;

			sceneLinks_list.add(sceneLink);

			this.sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("count", 1);
			sData.putInt("query_type", 1);
			sData.putInt("len", 1);
			sData.putSerializable("sceneLinks", sceneLinks_list);

			int ret = pkt.makeSendBuffer(sData);
			if (ret != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				// Build failure restores the previous link; no request was queued.
				connect_id = old_connect_id;
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler sceneLinkageHandle = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// On a failed request the previous link is restored and the rows redrawn to match.
			if (getError(msg) != 0) {
				AlertToast.showAlert(ConectSceneActivity.this, getString(R.string.err_param_invalid));
				connect_id = old_connect_id;
				mySimpleAdapter.notifyDataSetChanged();
			} else {
				int err_msg = rData.getInt("err_msg");
				// 0x51 restores the link and refetches the scene list, whose reply redraws the
				// rows.
				if (err_msg == 0x51) { // 81
					AlertToast.showAlert(ConectSceneActivity.this, getString(R.string.invalid_scene));
					connect_id = old_connect_id;
					getScenceInfo(0, 0, 0, null);
				} else if (err_msg == 0x52) { // 82
					AlertToast.showAlert(ConectSceneActivity.this, getString(R.string.invalid_dev));
					finish();
					Intent intent = new Intent();
					intent.setClass(ConectSceneActivity.this, DeviceActivity.class);
					startActivity(intent);
				} else if (err_msg == 0x00) {
					AlertToast.showAlert(ConectSceneActivity.this, getString(R.string.belter_info_config_ok));
				}
			}
		}
	};
}
