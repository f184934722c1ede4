/*
 * Shows the device's scenes as a grid that ends with an "add" tile, and lets the user run, edit,
 * add or delete them. onStart checks that the master device is online and supports scenes, then
 * getScenceInfo queues a CmdScenceConfig packet whose reply arrives in getScenceHandler. The
 * reply's action value decides whether the list is replaced, a deleted scene's image is cleaned
 * up, or, after a scene was run, the scene list and slave devices are fetched again. The adapter
 * counts newScences but reads tile data from Scences; after the first list reply both fields hold
 * the same list, whose last entry is the add tile. Editing and adding are handed to
 * SceneEditActivity through Intent extras.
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

public class SceneActivity extends SlaveListActivity {
	private Button btn_bk;
	private TextView text_title;
	private GridView GridViewScence;
	private TextView connect_scene_text;
	private ScenceAdapter scenceAdapter;
	/**
	 * Create time of the scene whose delete request is pending; the action 2 reply uses it to find
	 * the scene's stored image.
	 */
	private int del_create_time;

	protected boolean hasAlarm = false;
	/**
	 * Set in onStart when the config value "support_alarm" is the string "true".
	 */
	boolean support_alarm = false;// 支持防区报警
	// 场景数据集
	private ArrayList<DsProtocol.Scence> Scences = new ArrayList<DsProtocol.Scence>();
	/**
	 * Backs the grid; its last entry is the add tile appended by the action 0 reply.
	 */
	private ArrayList<DsProtocol.Scence> newScences = new ArrayList<DsProtocol.Scence>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		getViews();
	};

	@Override
	public void onStart() {
		super.onStart();
		// A missing "is_mater_online" entry counts as offline, and then no scene request is sent
		// at all.
		if (gcfg.get("is_mater_online") == null || (Boolean)gcfg.get("is_mater_online") == false) {
			AlertToast.showAlert(context, getString(R.string.err_dev_offline));
		} else {
			if (gcfg.get("support_alarm") != null
					&& gcfg.getString("support_alarm").equals("true")) {
				support_alarm = true;
			}

			// Scene support is stored as a string, so only the exact text "true" enables the
			// request.
			String isSupportScence = (String) gcfg.get("isSupportScence");
			if ((isSupportScence != null)
					&& (isSupportScence.equals("true"))) {
				getScenceInfo(0, 0, 0, null);
			} else {
				AlertToast.showAlert(context,
						getString(R.string.learnguide_scence_no));
			}
		}
		
		// 把未读安全日志数通知安全日志界面
		if (ObjectMap.getInstance().get("SecurityLogRemind") != null) {
			int unRead_count = (Integer) ObjectMap.getInstance().get(
					"SecurityLogRemind");

			// Sends what 0 with the unread count in arg1, whether or not the master device is
			// online.
			Message LogMsg = new Message();
			LogMsg.what = 0;
			LogMsg.arg1 = unRead_count;

			((Handler) gcfg.get("SecurityLog")).sendMessage(LogMsg);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void getViews() {
		connect_scene_text = (TextView) findViewById(R.id.connect_scene_text);
		btn_bk = (Button) findViewById(R.id.button_pagestyle_back);
		// The back button is hidden; onClickBk still finishes the activity if it is called.
		btn_bk.setVisibility(Button.GONE);

		GridViewScence = (GridView) findViewById(R.id.GridView_pagestyle_list);
		// The adapter is attached before any data arrives, so getCount returns 0 and the grid is
		// empty until the first list reply.
		scenceAdapter = new ScenceAdapter(this);
		GridViewScence.setAdapter(scenceAdapter);
		text_title = (TextView) findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_sence));
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}

	public void onClickConnectScene() {
	}

	private class ScenceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public ScenceAdapter(Context c) {
			context = c;
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return newScences.size();
		}

		public Object getItem(int position) {
			return newScences.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertview,
				ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their child views in a ViewHolder tag, so findViewById runs once
			// per inflated row.
			if (convertview == null) {
				holder = new ViewHolder();
				convertview = mInflater.inflate(R.layout.menustyle, null);
				holder.img = (ImageView) convertview
						.findViewById(R.id.imageView_menustyle_img);
				holder.img_bk = (ImageView) convertview
						.findViewById(R.id.imageView_menustyle_bk);
				holder.img_last_exe = (ImageView) convertview
						.findViewById(R.id.imageView_menustyle_status);

				holder.title = (TextView) convertview
						.findViewById(R.id.textView_menustyle_img);
				holder.bar = convertview
						.findViewById(R.id.RelativeLayout_menustyle_img);
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}

			// The last position is always the add tile, rendered with only its title text and the
			// add listeners.
			if (position == newScences.size() - 1) {
				holder.img.setVisibility(View.GONE);
				holder.img_bk.setVisibility(View.GONE);
				holder.img_last_exe.setVisibility(View.GONE);
				holder.title.setText(getString(R.string.add));

				addClickAddListener(holder, position);
			} else {
				// Bit 0x01 of flag shows the last-executed marker; for example flag 5 (0b101)
				// shows it, flag 4 hides it.
				if ((Scences.get(position).flag & 0x01) == 0)
					holder.img_last_exe.setVisibility(View.GONE);
				else {
					holder.img_last_exe
							.setImageResource(R.drawable.device_bound_online);
					holder.img_last_exe.setVisibility(View.VISIBLE);
				}

				// A recycled row may come from the add tile, whose images were hidden, so they are
				// made visible again here.
				holder.img.setVisibility(View.VISIBLE);
				holder.img_bk.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);

				// A stored picture is looked up by image_id and create_time; when none is found, a
				// default resource chosen from the same two values is used.
				Bitmap bitmap_local_scene = ScenceImg(
						Scences.get(position).image_id,
						Scences.get(position).create_time);
				if (bitmap_local_scene == null)
					holder.img
							.setImageResource(getSceneDefaultImg(
									Scences.get(position).image_id,
									Scences.get(position).create_time));
				else {
					// The stored picture is scaled to 170 by 170 pixels before it is shown.
					Bitmap webPic = Bitmap.createScaledBitmap(
							bitmap_local_scene, 170, 170, true);
					holder.img.setImageBitmap(webPic);
				}

				holder.title.setText(Scences.get(position).name);

				addClickListener(holder, position);
			}
			return convertview;
		}

		private void addClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Bit 0x04 of flag decides the tap: when clear, the user is told the scene
					// cannot run and the editor opens instead of the run dialog.
					if ((Scences.get(position).flag & 0x04) == 0) {
						AlertToast
								.showAlert(
										context,
										getString(R.string.learnguide_scence_noexe));

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("scence_id", Scences.get(position).scene_id);
						bundle.putInt("image_id", Scences.get(position).image_id);
						bundle.putInt("action", 1);
						bundle.putInt("create_time",
								Scences.get(position).create_time);
						bundle.putString("scence_name",
								Scences.get(position).name);

						intent.setClass(SceneActivity.this,
								SceneEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						// 提示场景是否执行
						new AlertDialog.Builder(SceneActivity.this)
								.setIcon(
										getResources()
												.getDrawable(
														android.R.drawable.ic_dialog_alert))
								.setTitle(
										getString(R.string.learnguide_scence_isexe)
												+ "“"
												+ Scences.get(position).name
												+ "“?")

								// 设置确定按钮
								.setPositiveButton(
										getString(R.string.learnguide_scence_exe),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// 执行场景
												getScenceInfo(
														9,
														Scences.get(position).scene_id,
														Scences.get(position).ScenceEvents
																.size(), null);
											}
										})

								.setNegativeButton(getString(R.string.cancel),
										null).show();
					}
				}
			});

			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					String name = Scences.get(position).name;
					String[] ss = {
							getString(R.string.ac_modify) + "“" + name + "”",
							getString(R.string.ac_delete) + "“" + name + "”" };
					String[] items;
					// Scenes with scene_id 4 or less offer only the modify item, so which can only
					// be 0 for them; for example scene_id 3 lists one item, scene_id 7 lists two.
					if (Scences.get(position).scene_id <= 4)
						items = new String[] { getString(R.string.ac_modify)
								+ "“" + name + "”" };
					else
						items = new String[] {
								getString(R.string.ac_modify) + "“" + name
										+ "”",
								getString(R.string.ac_delete) + "“" + name
										+ "”" };

					new AlertDialog.Builder(SceneActivity.this)
							.setIcon(null)
							.setTitle(holder.title.getText().toString())
							.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (which == 0) {
												// 修改场景
												Intent intent = new Intent();
												Bundle bundle = new Bundle();
												bundle.putInt("scence_id",
														Scences.get(position).scene_id);
												bundle.putInt("image_id",
														Scences.get(position).image_id);
												bundle.putInt("action", 1);
												bundle.putInt(
														"create_time",
														Scences.get(position).create_time);
												bundle.putString(
														"scence_name",
														Scences.get(position).name);

												intent.setClass(
														SceneActivity.this,
														SceneEditActivity.class);
												intent.putExtras(bundle);
												startActivity(intent);
											} else if (which == 1) {
												// 删除场景
												// 验证用户权限
												if (!checkLoginType()) {
													return;
												}
												
												// Saved before the request so the reply handler can
												// find this scene's image record after the list
												// entry is gone.
												del_create_time = Scences.get(position).create_time;
												getScenceInfo(2,
														Scences.get(position).scene_id,
														0, null);
												// Taken out of the shared list at once, before the
												// device replies; the grid is redrawn at once.
												newScences.remove(position);
												scenceAdapter.notifyDataSetChanged();
											}
											dialog.dismiss();
										}
									}).show();
					// Returning true consumes the press, so the click listener does not run
					// when the finger lifts.
					return true;
				}
			});
		}

		private void addClickAddListener(final ViewHolder holder,
				final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any "scene_timerlist" entry left in gcfg is dropped before the editor is
					// opened for a new scene.
					if (gcfg.get("scene_timerlist") != null)
						gcfg.remove("scene_timerlist");
					// Scences includes the add tile, so 33 entries means 32 real scenes and blocks
					// adding.
					if (Scences.size() >= 33)
						AlertToast
								.showAlert(context, getString(R.string.scence_max));
					else {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("action", 1);
						// Unlike the edit path, no scene id, image id or name is passed and
						// create_time is 0.
						bundle.putInt("create_time", 0);

						intent.setClass(SceneActivity.this,
								SceneEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});

			// A long press on the add tile does the same as a tap and consumes the press.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (gcfg.get("scene_timerlist") != null)
						gcfg.remove("scene_timerlist");
					if (Scences.size() >= 33)
						AlertToast
								.showAlert(context, getString(R.string.scence_max));
					else {
						// 添加场景
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("action", 1);
						bundle.putInt("create_time", 0);

						intent.setClass(SceneActivity.this,
								SceneEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					return true;
				}
			});
		}
	}

	/**
	 * Caches one grid cell's views; bar is the clickable area that receives the tap and long-press
	 * listeners.
	 */
	public final class ViewHolder {
		ImageView img;// 场景图片
		ImageView img_bk;// 场景图片边框
		ImageView img_last_exe;// 情景最后执行成功策略标识
		TextView title;// 场景名称
		View bar;
	}

	private Handler getScenceHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// Any non-zero error from the reply shows an error toast, and no branch below runs.
			if (getError(msg) != 0) {
				AlertToast.showAlert(SceneActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				int action = rData.getInt("action", 0);
				if (action == 0) {
					// After the first reply newScences and Scences are the same list, so this
					// clear empties both before the new list replaces them.
					if (newScences != null)
						newScences.clear();
					Scences = (ArrayList<DsProtocol.Scence>) rData.getSerializable("Scences");
					
					// An empty scene from proto.newScence is appended as the add tile, making both
					// fields refer to one list ending with it.
					DsProtocol.Scence addScence = proto.newScence();
					newScences = Scences;
					newScences.add(addScence);
					
					if (Scences.size() > 0) {
						scenceAdapter.notifyDataSetChanged();
					}
				} else if (action == 2) {
					// 删除场景背景图片
					String filename = sqlite.remove_scence_img(context,
							del_create_time,
							dispatchServer.serialNumber);
					// Only when the database had an image for this create time is its file deleted
					// from the SD card folder ihome/scence_imgs.
					if (filename != null) {
						FileHelper filehelper = new FileHelper(context);
						filehelper.deleteSDFile("ihome/scence_imgs/"
								+ filename);
						Log.d("Delete a scence image, file name = "
								+ filename);
					}
					
					scenceAdapter.notifyDataSetChanged();
				} else if (action == 9) {
					getScenceInfo(0, 0, 0, null);   //同时更新场景界面

					getSlaveDevList();   //刷新主界面
				}
				// Runs after every successful reply, whichever action it carried.
				GridViewScence.setScrollingCacheEnabled(true);
			}
		}
	};

	private void getScenceInfo(int action, int scene_id, int item_num,
			DsProtocol.Scence scence) {
		// The handle is created once and cached under "getScenceInfo", so every scene request
		// reuses the same handle number.
		if (getHandle("getScenceInfo") == null) {
			pushHandle("getScenceInfo", getHandle());
		}
		
		//获取pkt
		Packet pkt = Packet.clone("CmdScenceConfig",
				getHandle("getScenceInfo").intValue(), getScenceHandler, true,
				10);

		// If no packet can be cloned, nothing is sent and the user sees no message.
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("scene_id", scene_id);
			sData.putInt("item_num", item_num);

			// A non-zero result from building the buffer shows an error toast and the packet is
			// not queued; otherwise rsThread sends it and its reply goes to getScenceHandler.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getdataerr)));
			} else
				rsThread.add(pkt);
		}
	}

}
