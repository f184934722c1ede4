/*
 * Shows the areas configured on the master device as a grid, and lets the user open, edit, add or
 * delete an area. onStart checks the online and area-support flags in gcfg, then getAreaInfo
 * queues a CmdAreaConfig packet whose reply arrives in getAreaHandler. On a list reply (action 0)
 * the handler replaces the area list, appends a placeholder entry that the grid draws as the add
 * tile, and refreshes AreaAdapter. On a delete reply (action 2) it drops the area and its stored
 * image. After the first list reply, Areas and newAreas point at one list, so the adapter can
 * index either one.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.Log;

import java.util.ArrayList;

public class AreaActivity extends SlaveListActivity {
	public static final String PATH_IMG_AREA = "ihome/area_imgs/";
	private GridView GridViewArea;
	private TextView text_title;
	private Button btn_bk;
	private AreaAdapter areaAdapter;// 定义我的适配器
	
	/**
	 * Creation time of the area being deleted. It is saved before the delete request so the reply
	 * handler can find that area's image record, and only one pending delete is tracked at a time.
	 */
	private int del_create_time;
	protected boolean hasAlarm = false;
	private boolean newAddDevice;
	

	/**
	 * Before the first reply these are two separate empty lists, so the grid shows no cells, not
	 * even the add tile.
	 */
	private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
	private ArrayList<DsProtocol.Areas> newAreas = new ArrayList<DsProtocol.Areas>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			bundle.getBoolean("noCameraProbe");
			noCameraProbe = bundle.getBoolean("noCameraProbe", false);
			newAddDevice = bundle.getBoolean("newAddDevice", false);
		}

		getViews();
	}
	
	public void onStart() {
		super.onStart();
		// The flag is stored as a Boolean object, so the null check keeps a missing entry from
		// failing on unboxing. Area support, by contrast, is stored as the string "true".
		if (gcfg.get("is_mater_online") != null && (Boolean) gcfg.get("is_mater_online")) {
			String isSupportArea = (String)gcfg.get("isSupportArea");
			if (isSupportArea != null && isSupportArea.equals("true")) {
				getAreaInfo(0, 0, 0, null);
			} else {
				AlertToast.showAlert(context, getString(R.string.area_no_support));
			}
		} else {
			AlertToast.showAlert(context, getString(R.string.err_dev_offline));
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();
	}
	public void getViews() {
		btn_bk = (Button) findViewById(R.id.button_pagestyle_back);
		btn_bk.setVisibility(View.GONE);

		GridViewArea = (GridView) findViewById(R.id.GridView_pagestyle_list);
		areaAdapter = new AreaAdapter(this);
		GridViewArea.setAdapter(areaAdapter);
		GridViewArea.setScrollingCacheEnabled(true);

		text_title = (TextView) super.findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_area));
	}

	public void onClickBk(View source) {
		finish();
	}

	public final class ViewHolder {
		ImageView img;
		ImageView img_bk;
		ImageView img_last_exe;
		TextView title;
		View bar;
	}

	private class AreaAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public AreaAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return newAreas.size();
		}

		public Object getItem(int position) {
			return newAreas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Positions 0 through size-2 are real areas and the last position is the placeholder. For
		 * three areas, getCount returns 4 and position 3 is drawn as the add tile.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.menustyle, null);
				holder.img = (ImageView) convertView.findViewById(R.id.imageView_menustyle_img);
				holder.img_bk = (ImageView) convertView.findViewById(R.id.imageView_menustyle_bk);
				holder.img_last_exe = (ImageView) convertView.findViewById(R.id.imageView_menustyle_status);
				holder.title = (TextView) convertView.findViewById(R.id.textView_menustyle_img);
				holder.bar = (View) convertView.findViewById(R.id.RelativeLayout_menustyle_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// the last cell is the "add area" tile
			if(position == newAreas.size() - 1){
				// Only the images are hidden here; the title view is reused to show the add label.
				holder.img.setVisibility(View.GONE);
				holder.img_bk.setVisibility(View.GONE);
				holder.img_last_exe.setVisibility(View.GONE);
				holder.title.setText(getString(R.string.add));
				addClickAddListener(holder, position);
			}else{
				// A recycled view may have been the add tile, so the images and title are made
				// visible again.
				holder.img_last_exe.setVisibility(View.GONE);
			
				holder.img.setVisibility(View.VISIBLE);
				holder.img_bk.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				// Area id 0 always uses the built-in drawable. Other areas try a locally stored
				// image keyed by image_id and create_time, scale it to 170x170, and fall back to a
				// default image chosen from the same keys.
				if(Areas.get(position).area_id == 0){
					holder.img.setImageResource(R.drawable.img_area);
				}else{
					Bitmap bitmap_area_local = AreaImg(Areas.get(position).image_id, Areas.get(position).create_time);
					if(bitmap_area_local != null){
						holder.img.setImageBitmap(Bitmap.createScaledBitmap(bitmap_area_local, 170, 170, true));
					}else{
						holder.img.setImageResource(getAreaDefaultImg(Areas.get(position).image_id, Areas.get(position).create_time));
					}
				}

				holder.title.setText(Areas.get(position).name);
				addClickListener(holder, position);
			}
			return convertView;
		}

		private void addClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("area_id", Areas.get(position).area_id);
					bundle.putString("area_name", Areas.get(position).name);
					bundle.putBoolean("noCameraProbe", noCameraProbe);
					bundle.putBoolean("newAddDevice", newAddDevice);

					intent.setClass(AreaActivity.this, AreaDeviceListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

			// A long press offers modify or delete; item 0 opens the editor with the area's
			// fields, and item 1 sends a delete request.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				//长按的
				public boolean onLongClick(View v) {
					String name = Areas.get(position).name;
					final String[] items = new String[] { getString(R.string.ac_modify) + "“" + name + "”",
							getString(R.string.ac_delete) + "“" + name + "”" };
					new AlertDialog.Builder(AreaActivity.this)
							.setIcon(null)
							.setTitle(holder.title.getText().toString())
							.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putInt("area_id", Areas.get(position).area_id);
								bundle.putInt("image_id", Areas.get(position).image_id);
								bundle.putInt("action", 1);
								bundle.putInt("create_time", Areas.get(position).create_time);
								bundle.putString("area_name", Areas.get(position).name);
								
								intent.setClass(AreaActivity.this, AreaEditActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);

							} else if (which == 1) {
								// A delete is sent only when checkLoginType returns true;
								// otherwise the dialog just closes.
								if(checkLoginType() == false)return;
								del_create_time = Areas.get(position).create_time;
								getAreaInfo(2, Areas.get(position).area_id, 0,null);
								// The row is removed from the list and the grid redrawn only
								// when the delete reply reaches the handler.
							}
							dialog.dismiss();
						}
					}).show();

					return true;
				}
			});
		}

		private void addClickAddListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Because Areas includes the placeholder entry, a size of 32 here means 31
					// real areas.
					if (Areas.size() >= 32) {
						AlertToast.showAlert(context, getString(R.string.area_max));
					} else {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("action", 1);
						// Unlike the modify path, this passes no area_id and a create_time of 0.
						bundle.putInt("create_time", 0);
						
						intent.setClass(AreaActivity.this, AreaEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);	
					}
				}
			});

			// A long press on the add tile behaves the same as a tap.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (Areas.size() >= 32) {
						AlertToast.showAlert(context, getString(R.string.area_max));
					} else {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("action", 1);
						bundle.putInt("create_time", 0);

						intent.setClass(AreaActivity.this, AreaEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}

					return true;
				}
			});
		}

	}

	private Handler getAreaHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// A non-zero result from getError shows a toast built from errNo, with the generic
			// data error text as fallback.
			if (getError(msg) != 0) {
				AlertToast.showAlert(AreaActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				int action = rData.getInt("action", 0);
				if (action == 0) {
					if (Areas != null) {
						Areas.clear();
					}
					// clear() empties the old list object, which is also the old newAreas, before
					// the reference is swapped for the list deserialized from the reply.
					Areas = (ArrayList<DsProtocol.Areas>) rData.getSerializable("Areas");
					gcfg.put("Areas", Areas);
				
					DsProtocol.Areas Add = proto.newAreas();

					// newAreas becomes the same object as Areas, so the placeholder added next is
					// also counted in Areas.
					newAreas = Areas;
					newAreas.add(Add);
					
					areaAdapter.notifyDataSetChanged();
				} else if (action == 2) {
					// The image record is looked up by the saved creation time and the device
					// serial number; a returned filename is deleted under PATH_IMG_AREA.
					String filename = sqlite.remove_scence_img(context, del_create_time, dispatchServer.serialNumber);
			       	if(filename != null){
			    		FileHelper filehelper = new FileHelper(context);
			    		filehelper.deleteSDFile(PATH_IMG_AREA + filename);
			    		Log.d("Delete a scence image, file name = "+filename);
			       	}
					// The loop stops before the last index, so the placeholder tile is never
					// removed. A reply without area_id compares against -1.
					for (int i = 0; i < newAreas.size() - 1; i++) {
						if (newAreas.get(i).area_id == rData.getInt("area_id", -1)) {
							newAreas.remove(i);
							break;
						}
					}
					areaAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Sends a CmdAreaConfig request with the given action (0 fetches the list, 2 deletes area_id).
	 * The reply is routed to getAreaHandler, which acts on the action value echoed back in the
	 * reply.
	 */
	private void getAreaInfo(int action, int area_id, int item_num, DsProtocol.Scence scence) {
		// The handle is registered under the "getAreaInfo" key on the first call and reused by
		// later requests.
		if (getHandle("getAreaInfo") == null) {
			pushHandle("getAreaInfo", getHandle());
		}
		Packet pkt = Packet.clone("CmdAreaConfig", getHandle("getAreaInfo"), getAreaHandler, true, 10);
		// When no packet can be cloned, nothing is sent and no message is shown.
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("area_id", area_id);
			sData.putInt("item_num", item_num);
			// A non-zero result from building the buffer shows the packet's error instead of
			// queuing it on rsThread.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
}
