/*
 * Shows a grid of switch keys for a multi-way plug controller and lets the user send, learn or
 * rename each key. onCreate reads the device identity and a state map from the launching intent.
 * getViews sizes the grid from the way count and mode bit, and initData builds one row map per
 * cell holding an icon, a label and a key id. getData sends an action-0 query through RemoteKey;
 * RemoteKeyHandler stores the reply in KeyAttri and overwrites the labels, and doTaskOk redraws
 * the grid. A tap either sends a CmdRemoteCtrl packet for a known, valid key or opens
 * LearnGuideActivity, first registering an unknown key with action 1.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePlugControlActivity extends MyActivity {
	private AlertDialog LearnDialog;
	/**
	 * Key attributes reported for this local_id. An action-0 reply replaces the whole list and an
	 * action-1 reply appends to it; every tap and every getView looks keys up here by key_id, and
	 * the first match wins.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Sent unchanged as the RemoteState extra of each CmdRemoteCtrl packet; no code in this class
	 * adds entries to it.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();

	private Bundle params;
	private View page;
	private long masterSn;
	private boolean spport_forward;
	private boolean spport_tuning;
	private int time_stamp_id;
	private int which;
	private int max;
	private int offset;

	private String DialogDesp;

	private int temp_key_id;
	private String temp_key_name;
	private boolean temp_is_add_key;

	private byte[] code;
	private byte[] new_code;
	private int code_type;

	private long bind_sn;
	private GridView gridview_ways;
	private TextView text_plug_controller;// 标题
	private int local_id;
	/**
	 * ways comes from state key 16 and mode from state key 15; bit value 2 of mode selects two-key
	 * mode, with separate on and off keys for each way.
	 */
	private int ways = 1, mode, get_code_type;
	/**
	 * When true, a tap on a key starts learning instead of control. Long-press menus set it, and
	 * LearnKey clears it, so only the next learn action is affected.
	 */
	private boolean isLearnPage;// 是否是学习按钮页面
	private int factory_id;
	private View root;
	private View root_tuning;
	private PopupWindow mPop;
	private PopupWindow mPop_tuning;
	private String name;
	private ImageView img_open_all, img_close_all;
	private View view_open_all, view_close_all;

	private MyPlugControlAdapter MyAdapter;

	/**
	 * State map passed in the intent under "state"; only keys 15 and 16 are read.
	 */
	private Map<Integer, Integer> States;
	/**
	 * One map per grid cell in display order, holding "img", "name", "key_id" and "barclick"; the
	 * adapter reads cells by position.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private boolean isRename = false;
	private boolean isTuningTest = false;
	private boolean isFirstTuningQuery = true;
	private boolean flag_gen = false;
	/**
	 * First key id of the grid: 51 in two-key mode, otherwise 1. It is set by getViews and read by
	 * initData.
	 */
	private int keybase;
	private int key_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_light);

		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id");
			States = (Map<Integer, Integer>) params.getSerializable("state");
			isLearnPage = params.getBoolean("LearnPage", false);
			time_stamp_id = params.getInt("time_stamp_id", 0);
			factory_id = params.getInt("factory_id", 0);
			bind_sn = params.getLong("bind_sn", 0);
		}

		// The intent must carry a "state" map; without extras or that key, States is null and this
		// line throws NullPointerException. A missing key 16 means one way, e.g. {16:3} gives
		// three switch cells.
		ways = States.get(16) == null ? 1 : States.get(16);

		mode = States.get(15) == null ? 0 : States.get(15);

		// getViews must run first because it sets keybase, which initData uses for key ids, and it
		// creates the adapter that displays mData.
		getViews();
		initData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not only after onCreate, so the task is executed again when the
		// user returns from LearnGuideActivity.
		myTask.execute("getkey");
	}

	// 标题返回
	@Override
	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Picks the action for a tap by looking key_id up in KeyAttri. A known, valid key outside
	 * learn mode is sent as a control command, and in learn mode the key goes straight to
	 * learning. Otherwise the user is asked whether to learn it, and an unknown key is first
	 * registered with action 1 and valid=false.
	 */
	public void onControlClick(int key_id, String name) {

		boolean isFind = false;
		boolean isValid = false;
		String name1 = "";
		for (int i = 0; i < KeyAttri.size(); i++) {
			if (KeyAttri.get(i).key_id == key_id) {
				isFind = true;
				isValid = KeyAttri.get(i).valid;
				name1 = KeyAttri.get(i).name;
				break;
			}
		}

		if (isFind) {
			if (!isLearnPage && isValid)
				RemoteCtrl(key_id, RemoteState);
			else if (isLearnPage)
				LearnKey(key_id, name);
			else {
				new AlertDialog.Builder(this)
						.setIcon(
								getResources().getDrawable(
										android.R.drawable.ic_dialog_alert))
						.setTitle(getString(R.string.is_learn))
						.setMessage(
								getString(R.string.nocode_islearn).replace(
										"X", name))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Learning needs a passing login check, and it is refused
										// on a shared device (isPublic) with a toast.
										if (!checkLoginType())
											return;

										if (isPublic) {
											AlertToast
													.showAlert(DevicePlugControlActivity.this,
															getString(R.string.info_share_cannt_learn));
											return;
										}
										LearnKey(key_id, name);
									}
								}).setNegativeButton(getString(R.string.no),
								null).show();
			}
		} else {// 没有找到key设置按键属性的情况
			if (isLearnPage) {
				DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(
						key_id, local_id, false, name);
				// The registration packet is only queued here; LearnKey then starts the learn
				// screen without waiting, and RemoteKeyHandler appends the reply to KeyAttri
				// whenever it arrives.
				RemoteKey(1, Attri);
				LearnKey(key_id, name);
			} else {
				new AlertDialog.Builder(this)
						.setIcon(
								getResources().getDrawable(
										android.R.drawable.ic_dialog_alert))
						.setTitle(getString(R.string.is_learn))
						.setMessage(
								getString(R.string.nocode_islearn).replace(
										"X", name))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										if (!checkLoginType())
											return;

										if (isPublic) {
											AlertToast
													.showAlert(DevicePlugControlActivity.this,
															getString(R.string.info_share_cannt_learn));
											return;
										}

										DsProtocol.RemoteKeyAttri Attri = proto
												.newRemoteKeyAttri(key_id,
														local_id, false, name);
										RemoteKey(1, Attri);
										LearnKey(key_id, name);
									}
								}).setNegativeButton(getString(R.string.no),
								null).show();
			}
		}
	}

	// 学习按键key_id,name
	public void LearnKey(int key_id, String name) {
		// Hands the device serials, local_id, key_id, mode and the fixed type 132 to
		// LearnGuideActivity.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", 132);
		bundle.putInt("key_id", key_id);
		bundle.putInt("factory_id", factory_id);
		bundle.putLong("bind_sn", bind_sn);
		bundle.putInt("mode", mode);

		intent.setClass(this, LearnGuideActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		// Clears learn mode so that later taps on this screen send control commands again.
		isLearnPage = false;
	}

	// 全部打开
	public void onClickAllOpen(View v) {
		// Key id 101 is the open-all key and 102 is the close-all key; both go through the same
		// lookup and learn logic as the grid cells.
		onControlClick(101, getString(R.string.controllerlight_open_all));
	}

	// 全部关闭
	public void onClickAllClose(View v) {
		onControlClick(102, getString(R.string.controllerlight_close_all));
	}

	@Override
	protected void getData() {
		// Action 0 with no attribute asks for the whole key list of this local_id.
		RemoteKey(0, null);
	}

	@Override
	protected void doTaskOk() {
		// Redraws the grid so that labels and click behavior reflect the latest KeyAttri and
		// mData.
		MyAdapter.notifyDataSetChanged();
	}

	private void getViews() {
		text_plug_controller = (TextView) findViewById(R.id.text_controllerlight_title);
		text_plug_controller.setText(name);

		img_open_all = (ImageView) findViewById(R.id.imageView_show_lightopen0);
		img_close_all = (ImageView) findViewById(R.id.imageView_show_lightclose0);
		img_open_all.setImageResource(R.drawable.device_plug_open);
		img_close_all.setImageResource(R.drawable.device_plug_close);
		gridview_ways = (GridView) findViewById(R.id.GridView_controllight_ways);

		// 双键模式：每路一个开键和一个关键，键号从51开始
		if ((mode & 2) != 0) {
			keybase = 51;
			gridview_ways.setNumColumns(2);
		} else {
			keybase = 1;
			// Four ways are laid out as a 2x2 grid; any other count gets a single row with one
			// column per way, e.g. 3 ways gives 3 columns.
			if (ways == 4)
				gridview_ways.setNumColumns(ways / 2);
			else
				gridview_ways.setNumColumns(ways);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setMessage(getString(R.string.learn_start));
		LearnDialog = builder.create();

		MyAdapter = new MyPlugControlAdapter(this);
		gridview_ways.setAdapter(MyAdapter);

		view_open_all = findViewById(R.id.relativeLayout_show_light0);
		view_close_all = findViewById(R.id.relativeLayout_show_lightclose0);

		// For factory_id 10000 the open-all and close-all rows are hidden; RemoteKeyHandler also
		// relabels keys differently for this id.
		if (factory_id == 10000) {
			view_open_all.setVisibility(View.GONE);
			view_close_all.setVisibility(View.GONE);
		}

		// The long-press menu offers a single item; choosing it sets learn mode before calling
		// onControlClick, so the key goes to LearnKey, or to registration and then LearnKey if it
		// is unknown.
		view_open_all.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DevicePlugControlActivity.this).setIcon(null)
						.setTitle(getString(R.string.device_btn_longtitle))
						.setItems(new String[] { getString(R.string.device_btn_longac) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											if (!checkLoginType())
												return;

											isLearnPage = true;
											onControlClick(101, getString(R.string.controllerlight_open_all));
										}
									}
								})
						.show();
				return true;
			}
		});

		view_close_all.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DevicePlugControlActivity.this).setIcon(null)
						.setTitle(getString(R.string.device_btn_longtitle))
						.setItems(new String[] { getString(R.string.device_btn_longac) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											if (!checkLoginType())
												return;

											isLearnPage = true;
											onControlClick(102, getString(R.string.controllerlight_close_all));
										}
									}
								})
						.show();
				return true;
			}
		});
	}

	private void initData() {
		int count = 0;
		// Two-key mode doubles the cells. For example, ways 3 with mode 2 gives 6 cells with ids
		// 51 to 56, icons item1, item1, item2, item2, item3, item3 and labels "1" on, "1" off, "2"
		// on, and so on.
		if ((mode & 2) != 0)
			count = ways * 2;
		else
			count = ways;

		for (int i = 0; i < count; i++) {
			Map<String, Object> map = new HashMap<String, Object>();

			// 设置图标
			int way_mod;
			if ((mode & 2) != 0)
				way_mod = i / 2;
			else
				way_mod = i;

			int img_ret;
			switch (way_mod) {
			case 0:
				img_ret = R.drawable.device_plug_item1;
				break;
			case 1:
				img_ret = R.drawable.device_plug_item2;
				break;
			case 2:
				img_ret = R.drawable.device_plug_item3;
				break;
			case 3:
				img_ret = R.drawable.device_plug_item4;
				break;
			default:
				// Ways beyond the fourth share the generic icon.
				img_ret = R.drawable.device_plug_item;
				break;
			}

			map.put("img", img_ret);

			if ((mode & 2) != 0) {
				if ((i % 2) == 0)
					map.put("name", (i / 2 + 1) + getString(R.string.way_power_on));
				else
					map.put("name", (i / 2 + 1) + getString(R.string.way_power_off));
			} else
				map.put("name", (i + 1) + getString(R.string.way_switch));

			// Ids run keybase, keybase+1 and so on, so in two-key mode way n has on key 49+2n and
			// off key 50+2n.
			map.put("key_id", keybase + i);

			map.put("barclick", new View.OnClickListener() {
				public void onClick(final View v) {

				}
			});

			mData.add(map);
		}
	}

	/**
	 * Sends a CmdRemoteKeyConfig packet. The actions used here are 0 to query, 1 to add a key and
	 * 2 to modify a key. The handle is saved under "RemoteKey" on first use so later packets reuse
	 * it, and replies go to RemoteKeyHandler.
	 */
	private void RemoteKey(int action,
			DsProtocol.RemoteKeyAttri Attri) {
		if (getHandle("RemoteKey") == null)// 保存接口的Handle
			pushHandle("RemoteKey", getHandle());

		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle(
				"RemoteKey").intValue(), RemoteKeyHandler);
		// If Packet.clone returns null nothing is sent and no message is shown; if building the
		// buffer fails an error toast is shown; otherwise the packet is queued on rsThread.
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if (Attri != null) {
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}

			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(DevicePlugControlActivity.this, getErrStr(
						pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	/**
	 * Handles every RemoteKey reply. Errors show a toast and leave the task running. Action 0
	 * replaces KeyAttri, caches the list in GKeyList under the local_id string and in gcfg, and
	 * then relabels each cell whose key_id matches.
	 */
	private Handler RemoteKeyHandler = new MyActivity.MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DevicePlugControlActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData
						.getSerializable("KeyAttri");
				if (rData.getInt("action") == 0) {

					KeyAttri = Key;
					GKeyList.put("" + local_id, Key);
					gcfg.put("KeyList", GKeyList);

					for (int i = 0; i < mData.size(); i++)
						for (int j = 0; j < KeyAttri.size(); j++)
							if ((Integer) mData.get(i).get("key_id") == KeyAttri
									.get(j).key_id) {
								// For factory_id 10000, names "51" to "58" become a way number
								// plus an on or off label, e.g. a key named "53" shows as "2"
								// followed by way_power_on. Any other name, or any other factory,
								// shows the stored name as is.
								if (factory_id == 10000) {
									if (KeyAttri.get(j).name.equals("51"))// 一路开
										mData.get(i).put(
												"name",
												"1"
														+ getString(R.string.way_power_on));
									else if (KeyAttri.get(j).name.equals("52"))// 一路关
										mData.get(i).put(
												"name",
												"1"
														+ getString(R.string.way_power_off));
									else if (KeyAttri.get(j).name.equals("53"))// 二路开
										mData.get(i).put(
												"name",
												"2"
														+ getString(R.string.way_power_on));
									else if (KeyAttri.get(j).name.equals("54"))// 二路关
										mData.get(i).put(
												"name",
												"2"
														+ getString(R.string.way_power_off));
									else if (KeyAttri.get(j).name.equals("55"))// 三路开
										mData.get(i).put(
												"name",
												"3"
														+ getString(R.string.way_power_on));
									else if (KeyAttri.get(j).name.equals("56"))// 三路关
										mData.get(i).put(
												"name",
												"3"
														+ getString(R.string.way_power_off));
									else if (KeyAttri.get(j).name.equals("57"))// 四路开
										mData.get(i).put(
												"name",
												"4"
														+ getString(R.string.way_power_on));
									else if (KeyAttri.get(j).name.equals("58"))// 四路关
										mData.get(i).put(
												"name",
												"4"
														+ getString(R.string.way_power_off));
									else
										mData.get(i).put("name",
												KeyAttri.get(j).name);
								} else
									mData.get(i).put("name",
											KeyAttri.get(j).name);
							}

				} else if (rData.getInt("action") == 1) {
					// Action 1 replies are appended, so a newly registered key counts as found on
					// the next tap or redraw.
					for (int i = 0; i < Key.size(); i++) {
						KeyAttri.add(Key.get(i));
					}
				}

				// Any successful reply marks the shared task cancelled.
				if (!myTask.isCancelled())
					myTask.setCancel(true);
			}
		}
	};

	/**
	 * Sends one CmdRemoteCtrl for key_id with repeat 0 to masterSn, reusing the handle saved under
	 * "RemoteCtrl". The reply is only checked for an error.
	 */
	protected void RemoteCtrl(int key_id,
			ArrayList<DsProtocol.RemoteState> RemoteState) {
		if (getHandle("RemoteCtrl") == null)// 保存接口的Handle
			pushHandle("RemoteCtrl", getHandle());

		Packet pkt = Packet.clone("CmdRemoteCtrl",
				getHandle("RemoteCtrl").intValue(), RemoteCtrlHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);

			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(DevicePlugControlActivity.this, getErrStr(
						pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	protected Handler RemoteCtrlHandler = new MyActivity.MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DevicePlugControlActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
			}
		}
	};

	/**
	 * Renames a cell. A non-null key is an existing entry from KeyAttri that is modified in place
	 * and sent with action 2. A null key means the device does not know this key yet, so a new
	 * attribute is added with action 1.
	 */
	private void showChangeKeyName(final DsProtocol.RemoteKeyAttri key,
			final int position, final int key_id) {
		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.changenick, null);

		final TextView text = (TextView) layout
				.findViewById(R.id.text_device_chgnick);
		final EditText edt_nickname = (EditText) layout
				.findViewById(R.id.edt_device_nickname);
		text.setText(getString(R.string.changenick_input_title));
		// Prefills the dialog with the current label and puts the cursor at its end.
		edt_nickname.setText((String) mData.get(position).get("name"));
		edt_nickname.setSelection(edt_nickname.getText().toString().length());
		edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(
				getBaseContext(), edt_nickname.getText().toString()), });
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(
				DevicePlugControlActivity.this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String newName = edt_nickname.getText().toString();

						// Rejects an empty name, an unchanged name, and a name that is 12 digits
						// once spaces are removed, e.g. "1234 5678 9012".
						if (newName.equals(""))
							AlertToast.showAlert(
									DevicePlugControlActivity.this,
									getString(R.string.device_no_name));
						else if (newName.equals(mData.get(position).get("name"))) {
							AlertToast.showAlert(
									DevicePlugControlActivity.this,
									getString(R.string.info_samenick));
						} else if (newName.replaceAll(" ", "").length() == 12
								&& newName.replaceAll(" ", "").matches(
										"[0-9]+")) {
							AlertToast.showAlert(
									DevicePlugControlActivity.this,
									getString(R.string.info_illegal_nick));
						} else {
							if (key != null) {
								key.name = edt_nickname.getText().toString();

								RemoteKey(2, key);

							} else {
								DsProtocol.RemoteKeyAttri newkey = proto
										.newRemoteKeyAttri(key_id, local_id,
												false, edt_nickname.getText()
														.toString());

								isRename = true;
								RemoteKey(1, newkey);
							}
							// The cell label changes right away, without waiting for the device
							// reply.
							mData.get(position).put("name",
									edt_nickname.getText().toString());
							MyAdapter.notifyDataSetChanged();
						}
					}
				}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * Binds mData cells to grid items, and attaches click and long-press listeners that depend on
	 * whether the key is in KeyAttri and is valid.
	 */
	public class MyPlugControlAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public MyPlugControlAdapter(Context context) {
			super();
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled views keep their ViewHolder in the tag, so findViewById runs only when a
			// view is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.controller_light_waystyle, null);
				holder.name = (TextView) convertView.findViewById(R.id.text_controllerlight_light);
				holder.img = (ImageView) convertView.findViewById(R.id.imageView_controllerlight_light);
				holder.bar = convertView.findViewById(R.id.relativeLayout_controllerlight_lightstyle);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// 设置图标
			holder.img.setImageResource((Integer) mData.get(position).get("img"));
			holder.name.setText((String) mData.get(position).get("name"));

			boolean isValid = false;
			boolean isFind = false;
			for (int i = 0; i < KeyAttri.size(); i++)
				if (KeyAttri.get(i).key_id == (Integer) mData.get(position).get("key_id")) {
					isValid = KeyAttri.get(i).valid;
					isFind = true;
					break;
				}

			final int key_id = (Integer) mData.get(position).get("key_id");
			// Listeners are rebuilt on every bind because the key's found and valid state can
			// change after a key-list reply.
			addOnClickListener(isFind, isValid, holder, key_id, position);

			return convertView;
		}

		/**
		 * Mirrors onControlClick for grid cells. The branch is chosen when the row is bound, so a
		 * later change to KeyAttri or isLearnPage takes effect only after the grid is redrawn.
		 * Inside the first and last branches isLearnPage is read again at click time.
		 */
		private void addOnClickListener(boolean isFind, boolean isValid, final ViewHolder holder,
				final int key_id, final int position) {
			if (!isFind) {
				holder.bar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isLearnPage) {
							DsProtocol.RemoteKeyAttri Attri = proto
									.newRemoteKeyAttri(key_id, local_id, false,
											(String) mData.get(position).get(
													"name"));
							RemoteKey(1, Attri);
							LearnKey(key_id, (String) mData.get(position).get(
									"name"));
						} else {
							new AlertDialog.Builder(DevicePlugControlActivity.this)
									.setIcon(getResources().getDrawable(
											android.R.drawable.ic_dialog_alert))
									.setTitle(getString(R.string.is_learn))
									.setMessage(
											getString(R.string.nocode_islearn)
													.replace("X",
															holder.name
																	.getText()
																	.toString()))
									.setPositiveButton(
											getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (!checkLoginType())
														return;

													if (isPublic) {
														AlertToast.showAlert(DevicePlugControlActivity.this,
																getString(R.string.info_share_cannt_learn));
														return;
													}

													DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id,
															local_id, false, (String) mData.get(position).get("name"));
													RemoteKey(1, Attri);
													LearnKey(key_id, (String) mData.get(position).get("name"));
												}
											}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			} else if (!isLearnPage && isValid) {
				holder.bar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						RemoteCtrl(key_id, RemoteState);
					}
				});
			} else {
				holder.bar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isLearnPage)
							LearnKey(key_id, (String) mData.get(position).get("name"));
						else {
							new AlertDialog.Builder(DevicePlugControlActivity.this)
									.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
									.setTitle(getString(R.string.is_learn))
									.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
									.setPositiveButton(getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (!checkLoginType())
														return;

													if (isPublic) {
														AlertToast.showAlert(DevicePlugControlActivity.this,
																getString(R.string.info_share_cannt_learn));
														return;
													}

													LearnKey(key_id,
															(String) mData.get(position).get("name"));
												}
											}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}

			// On a shared device the long press is consumed but shows no menu. Otherwise the menu
			// offers rename and learn.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (!isPublic) {
						String items[] = new String[] { getString(R.string.rename_device),
								getString(R.string.device_btn_longac) };
						new AlertDialog.Builder(DevicePlugControlActivity.this)
								.setTitle(holder.name.getText().toString())
								.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											if (!checkLoginType())
												return;

											// rename_key stays null for a key missing from
											// KeyAttri, which makes showChangeKeyName add the key
											// instead of modifying it; pos stays 0 if no cell
											// matches.
											DsProtocol.RemoteKeyAttri rename_key = null;
											int pos = 0;
											for (int i = 0; i < KeyAttri.size(); i++) {
												if (KeyAttri.get(i).key_id == key_id) {
													rename_key = KeyAttri.get(i);
													break;
												}
											}
											for (int i = 0; i < mData.size(); i++) {
												if ((Integer) mData.get(i).get("key_id") == key_id) {
													pos = i;
													break;
												}
											}
											showChangeKeyName(rename_key, pos, key_id);
										} else if (which == 1) {
											if (isPublic) {
												AlertToast.showAlert(DevicePlugControlActivity.this,
														getString(R.string.info_share_cannt_learn));
												return;
											}
											// Learning from this menu calls LearnKey directly and
											// does not register an unknown key with action 1
											// first.
											isLearnPage = true;
											LearnKey(key_id, (String) mData.get(position).get("name"));
										}
									}
								})
								.show();
						return true;
					} else
						return true;
				}
			});
		}
	}

	/**
	 * Views cached for one recycled grid cell; bar is the area that receives the click and
	 * long-press listeners.
	 */
	public final class ViewHolder {
		ImageView img;
		TextView name;
		View bar;
	}
}
