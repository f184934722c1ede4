/*
 * Lets the user pick the keys (actions) of one device and hands them back to the calling screen as
 * a result. onCreate reads the extras; deviceType 1 takes the switch path, filled locally by
 * initSwitchKey, and deviceType 2 takes the remote path. On that path the key list comes from the
 * GKeyList cache or from a CmdRemoteKeyConfig request answered in RemoteKeyHandler, and
 * initKeyInfo builds it. KeyAttri feeds the grid of available keys and ChoosedKeyAttri feeds the
 * horizontal strip and the result; tapping the grid adds to the strip and tapping the strip
 * removes. onClickSave returns the chosen keys with RESULT_FIRST_USER, while back returns
 * RESULT_CANCELED.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;
import com.pridero.ehome.proto.DsProtocol.RemoteAttri;
import com.pridero.ehome.proto.DsProtocol.RemoteKeyAttri;
import com.pridero.ehome.proto.DsProtocol.RemoteState;

import java.util.ArrayList;
import java.util.Map;

public class ChooseKeyActivity extends SlaveListActivity {

	/**
	 * When true, initKeyInfo skips rebuilding the previously saved keys into the chosen list.
	 */
	private boolean isAddPage;
	/**
	 * 1 selects the switch path (ij_ fields, initSwitchKey), 2 the remote path (masterSn,
	 * local_id, server key list); any other value, including the 0 default when there are no
	 * extras, falls into initSwitchKey in onStart.
	 */
	private int deviceType;
	private KeyGridAdapter keyGridAdapter;
	/**
	 * Not used here except to be copied unchanged into the result bundle, together with AC_action.
	 */
	private int AC_position;
	private int AC_action;
	private Map<Integer, Integer> States;
	private long ij_sn;
	private long masterSn;
	/**
	 * Chooses the branch in initSwitchKey: 282, the range 121 to 140, or the range 11 to 50; any
	 * other value leaves the grid empty.
	 */
	private int ij_moduleid;
	/**
	 * Bit mask read by initSwitchKey: bit value 1 and bit value 4 each add a pair of on/off keys
	 * for module ids 121 to 140.
	 */
	private int ij_flag;
	private String ij_name;
	private String name;
	/**
	 * Id of the remote device; matched against RemoteList entries, used as the GKeyList cache key
	 * and sent in every key request.
	 */
	private int local_id;
	private Bundle params;
	private boolean ij_action;
	protected boolean hasAlarm = false;
	private boolean isModePage;
	/**
	 * On a mode page, picks which half of an on/off pair is preselected: true picks the valid (on)
	 * key, false the other.
	 */
	private boolean ij_action_mode;
	/**
	 * Shared between initKeyInfo, the grid's getView and getKeyIcon; the grid rewrites it for each
	 * row it binds, so icons follow the last row's device.
	 */
	private int dev_type;
	/**
	 * The three key_id fields carry the keys saved earlier; initKeyInfo turns them back into
	 * preselected entries on a mode page.
	 */
	private int key_id_num;
	private int[] key_id_array;
	private String[] key_id_names;
	private HorizontalKeyAdapter KeyAdapter;
	private Button btn_bk;

	private TextView text_title;
	private GridView GridViewSecurity;
	private int factory_id;
	private int image_id;
	private int scence_id;
	private String scence_name;
	/**
	 * KeyAttri backs the grid and ChoosedKeyAttri backs the strip and the saved result; both
	 * adapters hold no copies and read these lists directly.
	 */
	private ArrayList<RemoteState> RemoteState = new ArrayList<RemoteState>();
	private ArrayList<RemoteKeyAttri> GetKeyAttri = new ArrayList<RemoteKeyAttri>();
	private ArrayList<RemoteKeyAttri> KeyAttri = new ArrayList<RemoteKeyAttri>();
	private ArrayList<RemoteKeyAttri> ChoosedKeyAttri = new ArrayList<RemoteKeyAttri>();
	protected ArrayList<RemoteAttri> RemoteList = new ArrayList<RemoteAttri>();
	private HorizontialListView KeyHorizontialList;
	private int time_stamp_id;
	private int event_num;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_choose_key);
		final Intent intent = getIntent();
		// With no extras, every field keeps its default, so deviceType stays 0 and the title is
		// left untouched.
		params = intent.getExtras();
		if (params != null) {
			isAddPage = params.getBoolean("isAddPage", false);
			deviceType = params.getInt("deviceType", 0);
			isModePage = params.getBoolean("isModePage", false);
			AC_position = params.getInt("AC_position", 0);
			AC_action = params.getInt("AC_action", 0);
			if (deviceType == 1) {
				// Falls back to the connected server's serial number when the caller did not pass
				// one.
				ij_sn = params.getLong("ij_sn", dispatchServer.serialNumber);
				ij_name = params.getString("ij_name");
				ij_moduleid = params.getInt("ij_moduleid", 0);
				ij_flag = params.getInt("ij_flag", 0);
				if (isModePage) {
					ij_action_mode = params.getBoolean("ij_action", false);
				}

			} else if (deviceType == 2) {
				masterSn = params.getLong("masterSn",
						dispatchServer.serialNumber);
				name = params.getString("name");
				local_id = params.getInt("local_id");
				States = (Map<Integer, Integer>) params
						.getSerializable("state");
				dev_type = params.getInt("dev_type", 0);

				if (isModePage) {
					key_id_num = params.getInt("key_id_num", 0);
					// The sized arrays are replaced by the ones from the extras, so their lengths
					// follow the extras rather than key_id_num.
					key_id_array = new int[key_id_num];
					key_id_names = new String[key_id_num];
					key_id_array = params.getIntArray("key_id_array");
					key_id_names = params.getStringArray("key_id_names");
				}
			}

		}
		// Runs after the extras are read because the title text uses ij_name or name.
		getViews();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onStart() {
		super.onStart();
		// May be null; initKeyInfo then skips all device-specific handling, the delay key and the
		// grid refresh.
		RemoteList = (ArrayList<RemoteAttri>) gcfg.get("RemoteList");
		if (deviceType == 2) {
			// GKeyList is keyed by local_id as a string, e.g. local_id 5 looks up "5". On a miss
			// the background task is run with "getkey"; the list then arrives through
			// RemoteKeyHandler, which calls initKeyInfo.
			if (GKeyList.get("" + local_id) == null) {
				myTask.execute("getkey");
			} else {
				GetKeyAttri = GKeyList.get("" + local_id);
				this.initKeyInfo(GetKeyAttri);
			}
		} else {
			initSwitchKey();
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

	/**
	 * Processing data
	 **/
	@Override
	protected void getData() {
		// Only the remote path asks the server for keys; action 0 with no key attributes requests
		// the key list for local_id.
		if (deviceType == 2) {
			RemoteKey(0, null);
		}

	}

	public void getViews() {
		text_title = (TextView) findViewById(R.id.text_pagesence_title);
		if (deviceType == 1) {
			// Title is the "choose" string, the device name, then the "button" string.
			text_title.setText(getString(R.string.chooosekey_choose) + ij_name
					+ getString(R.string.chooosekey_btn));
		} else if (deviceType == 2) {
			text_title.setText(getString(R.string.chooosekey_choose) + name
					+ getString(R.string.chooosekey_btn));
		}
		GridViewSecurity = (GridView) findViewById(R.id.GridView_page_key_list);
		keyGridAdapter = new KeyGridAdapter(this);
		GridViewSecurity.setAdapter(keyGridAdapter);

		KeyHorizontialList = (HorizontialListView) findViewById(R.id.HorizontialListView_choosekey);
		KeyAdapter = new HorizontalKeyAdapter(this);
		// clickHandler has an empty handleMessage, so messages from the strip are ignored.
		KeyHorizontialList.setHandle(clickHandler);
		KeyHorizontialList.setAdapter(KeyAdapter);
	}

	public void initKeyInfo(ArrayList<RemoteKeyAttri> KeyAttriInfo) {
		// Only entries flagged valid enter the grid; the list is appended to, not cleared first.
		for (int i = 0; i < KeyAttriInfo.size(); i++) {
			if (KeyAttriInfo.get(i).valid) {
				KeyAttri.add(KeyAttriInfo.get(i));
			}
		}
		if (RemoteList != null) {
			for (int i = 0; i < RemoteList.size(); i++) {
				DsProtocol.RemoteAttri rAtti = RemoteList.get(i);
				// Only the matching device's entry can replace the list with the fixed keys below.
				if (rAtti.local_id == local_id) {
					// For types 134 and 153 the server keys are discarded and replaced by two
					// keys: key_id 0 valid (alarm on) first, then key_id 1 not valid (alarm off).
					if (rAtti.dev_type == 134 || rAtti.dev_type == 153) {
						dev_type = rAtti.dev_type;
						KeyAttri.clear();
						DsProtocol.RemoteKeyAttri alarm_key = proto
								.newRemoteKeyAttri(1, local_id, false,
										getString(R.string.scenceedit_alarm_off));
						DsProtocol.RemoteKeyAttri alarm_key1 = proto
								.newRemoteKeyAttri(0, local_id, true,
										getString(R.string.scenceedit_alarm_on));
						KeyAttri.add(alarm_key1);
						KeyAttri.add(alarm_key);
					} else if (rAtti.dev_type == 150) {
						dev_type = 150;
						KeyAttri.clear();
						DsProtocol.RemoteKeyAttri alarm_key = proto
								.newRemoteKeyAttri(51, local_id, true,
										"\u5f00");
						DsProtocol.RemoteKeyAttri alarm_key1 = proto
								.newRemoteKeyAttri(52, local_id, false,
										"\u5173");
						KeyAttri.add(alarm_key);
						KeyAttri.add(alarm_key1);
					}
				}
			}
			// Preselection happens only when editing an existing entry (not the add page) and only
			// on a mode page.
			if (!isAddPage) {
				if (isModePage) {
					if (dev_type == 134 || dev_type == 153) {
						DsProtocol.RemoteKeyAttri chooseKey = null;
						// These types keep a single chosen key, so only the first saved id is
						// read: 0 rebuilds the on key, 1 the off key.
						if (key_id_array[0] == 0) {
							chooseKey = proto.newRemoteKeyAttri(key_id_array[0],
									local_id, true,
									getString(R.string.scenceedit_alarm_on));
						} else if (key_id_array[0] == 1) {
							chooseKey = proto.newRemoteKeyAttri(key_id_array[0],
									local_id, false,
									getString(R.string.scenceedit_alarm_off));
						}
						ChoosedKeyAttri.add(chooseKey);

					} else {
						// Each saved id is paired with the name at the same index in key_id_names,
						// so both arrays must have the same length.
						for (int i = 0; i < key_id_array.length; i++) {
							DsProtocol.RemoteKeyAttri chooseKey = proto
									.newRemoteKeyAttri(key_id_array[i],
											local_id, false, key_id_names[i]);
							ChoosedKeyAttri.add(chooseKey);
						}
					}
				}
			}
			// Appended after the device keys, so the delay entry shows last in the grid.
			addDelay();
			keyGridAdapter.notifyDataSetChanged();
			GridViewSecurity.setScrollingCacheEnabled(true);
		}
	}

	private void addDelay() {

		if (KeyAttri != null) {
			for (int i = 0; i < KeyAttri.size(); i++) {
				// The bare base id marks the grid's delay entry; finding it stops a second one
				// being added on repeated calls.
				if (KeyAttri.get(i).key_id == 0x20000000) {
					return;
				}
			}
			// Delay entry uses local_id 0; tapping it opens the delay dialog instead of being
			// chosen directly.
			DsProtocol.RemoteKeyAttri key = proto.newRemoteKeyAttri(
					0x20000000, 0, true, getString(R.string.scenceedit_delay));
			KeyAttri.add(key);
			return;
		}
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_CANCELED with "send" set to "ERROR" so the caller can tell the user left
		// without choosing.
		Intent backIntent = new Intent(this, DeviceListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("send", "ERROR");
		backIntent.putExtras(bundle);
		setResult(RESULT_CANCELED, backIntent);
		finish();
	}

	public void onClickSave(View v) {
		// Saving with nothing chosen only shows a toast and keeps the screen open.
		if (ChoosedKeyAttri.size() == 0) {
			AlertToast.showAlert(context, getString(R.string.chooosekey_inf_nochoose));
		} else {
			int key_id_array[] = new int[ChoosedKeyAttri.size()];
			String key_id_name[] = new String[ChoosedKeyAttri.size()];
			// Builds parallel arrays: index i holds the key id and the name of the i-th chosen
			// key.
			for (int i = 0; i < ChoosedKeyAttri.size(); i++) {
				key_id_array[i] = ChoosedKeyAttri.get(i).key_id;
				key_id_name[i] = ChoosedKeyAttri.get(i).name;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isKeyPage", true);
			bundle.putInt("deviceType", deviceType);
			bundle.putInt("AC_position", AC_position);
			bundle.putInt("AC_action", AC_action);
			if (deviceType == 1) {
				bundle.putLong("ij_sn", ij_sn);
				bundle.putString("ij_name", ij_name);
				// The switch path keeps at most one chosen key, so only entry 0 is returned.
				bundle.putString("key_name", ChoosedKeyAttri.get(0).name);
				bundle.putInt("ij_moduleid", ij_moduleid);
				// ij_flag is returned from the chosen key's local_id, which initSwitchKey set to
				// the flag bit; e.g. a motion key for module 125 returns 4.
				bundle.putInt("ij_flag", ChoosedKeyAttri.get(0).local_id);
				bundle.putBoolean("ij_action", ChoosedKeyAttri.get(0).valid);

			} else {
				// Uses the current server's serial number, not the masterSn received in the
				// extras.
				bundle.putLong("masterSn", dispatchServer.serialNumber);
				bundle.putString("name", name);
				bundle.putInt("local_id", local_id);
				bundle.putInt("key_id_num", key_id_array.length);
				bundle.putIntArray("key_id_array", key_id_array);
				bundle.putStringArray("key_id_name", key_id_name);
			}
			intent.putExtras(bundle);
			// RESULT_FIRST_USER tells the caller that keys were chosen, as opposed to the
			// cancelled result from back.
			setResult(RESULT_FIRST_USER, intent);
			ChooseKeyActivity.this.finish();
		}

	}

	/**
	 * Grid of available keys, reading KeyAttri; taps add entries to ChoosedKeyAttri.
	 */
	private class KeyGridAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public KeyGridAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return KeyAttri.size();
		}

		public Object getItem(int position) {
			return KeyAttri.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Standard holder reuse: a recycled row keeps its looked-up views in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.menustyle_key, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_menustyle_img);
				holder.bar = (View) convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.img.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);

			// Finds the row's device by local_id and stores its dev_type and factory_id in the
			// shared fields before getKeyIcon reads them; when no device matches, the previous
			// row's values remain.
			if (RemoteList != null) {
				for (int i = 0; i < RemoteList.size(); i++) {
					if (RemoteList.get(i).local_id == KeyAttri.get(position).local_id) {
						dev_type = RemoteList.get(i).dev_type;
						factory_id = RemoteList.get(i).factory_id;
						break;
					}
				}
			}
			holder.img.setImageResource(getKeyIcon(KeyAttri.get(position)));
			// Switch keys get an on/off suffix after the name; the plug name gets plug-specific
			// suffixes.
			if (deviceType == 1) {
				if (KeyAttri.get(position).name
						.equals(getString(R.string.scenceedit_plug))) {
					if (KeyAttri.get(position).valid) {
						holder.title.setText(KeyAttri.get(position).name
								+ getString(R.string.scenceedit_plug_on));
					} else {
						holder.title.setText(KeyAttri.get(position).name
								+ getString(R.string.scenceedit_plug_off));
					}
				} else {
					if (KeyAttri.get(position).valid) {
						holder.title.setText(KeyAttri.get(position).name
								+ getString(R.string.scenceedit_on));
					} else {
						holder.title.setText(KeyAttri.get(position).name
								+ getString(R.string.scenceedit_off));
					}
				}
			} else {
				// names of the form "english\tchinese"
				if (KeyAttri.get(position).name.contains("\t")	&& KeyAttri.get(position).name.split("\t").length == 2){
					// Only "zh" and "en" set the text; for any other language a recycled row keeps
					// its old label.
					if (language.equals("zh")) {
						holder.title.setText(KeyAttri.get(position).name.split("\t")[1]);
					} else if (language.equals("en")) {
						holder.title.setText(KeyAttri.get(position).name.split("\t")[0]);
					}
				} else {
					// For factory 10000 the names "51" to "58" become a channel number and an
					// action: channel = (n - 51) / 2 + 1, odd n open, even n close; e.g. "54"
					// gives "2" plus the close string.
					if(dev_type == 133 && factory_id == 10000){
						if (KeyAttri.get(position).name.equals("51")) {
							// The new name is written back into the shared entry, so later binds,
							// the strip and the saved result all see it, and the rewrite matches
							// only once.
							KeyAttri.get(position).name = "1"+getString(R.string.way_open);
						} else if (KeyAttri.get(position).name.equals("52")) {
							KeyAttri.get(position).name = "1"+getString(R.string.way_close);
						} else if (KeyAttri.get(position).name.equals("53")) {
							KeyAttri.get(position).name = "2"+getString(R.string.way_open);
						} else if (KeyAttri.get(position).name.equals("54")) {
							KeyAttri.get(position).name = "2"+getString(R.string.way_close);
						} else if (KeyAttri.get(position).name.equals("55")) {
							KeyAttri.get(position).name = "3"+getString(R.string.way_open);
						} else if (KeyAttri.get(position).name.equals("56")) {
							KeyAttri.get(position).name = "3"+getString(R.string.way_close);
						} else if (KeyAttri.get(position).name.equals("57")) {
							KeyAttri.get(position).name = "4"+getString(R.string.way_open);
						} else if (KeyAttri.get(position).name.equals("58")) {
							KeyAttri.get(position).name = "4"+getString(R.string.way_close);
						}
					}else if(dev_type == 132 && factory_id == 10000){
						if (KeyAttri.get(position).name.equals("51")) {
							KeyAttri.get(position).name = "1"+getString(R.string.way_power_on);
						} else if (KeyAttri.get(position).name.equals("52")) {
							KeyAttri.get(position).name = "1"+getString(R.string.way_power_off);
						} else if (KeyAttri.get(position).name.equals("53")) {
							KeyAttri.get(position).name = "2"+getString(R.string.way_power_on);
						} else if (KeyAttri.get(position).name.equals("54")) {
							KeyAttri.get(position).name = "2"+getString(R.string.way_power_off);
						} else if (KeyAttri.get(position).name.equals("55")) {
							KeyAttri.get(position).name = "3"+getString(R.string.way_power_on);
						} else if (KeyAttri.get(position).name.equals("56")) {
							KeyAttri.get(position).name = "3"+getString(R.string.way_power_off);
						} else if (KeyAttri.get(position).name.equals("57")) {
							KeyAttri.get(position).name = "4"+getString(R.string.way_power_on);
						} else if (KeyAttri.get(position).name.equals("58")) {
							KeyAttri.get(position).name = "4"+getString(R.string.way_power_off);
						} 
					}else if(dev_type == 129 && factory_id == 10000){
						if (KeyAttri.get(position).name.equals("1")) {
							KeyAttri.get(position).name = getString(R.string.open);
						} else if (KeyAttri.get(position).name.equals("2")) {
							KeyAttri.get(position).name = getString(R.string.close);
						} else if (KeyAttri.get(position).name.equals("3")) {
							KeyAttri.get(position).name = getString(R.string.stop);
						}
					}
					holder.title.setText(KeyAttri.get(position).name);
				}
			}
			// A new listener is attached on every bind so the position captured matches the
			// current row.
			addClickListener(holder, position);
			return convertView;
		}

		/**
		 * Adds the tapped key to the chosen keys.
		 * 
		 * @param holder
		 * @param position
		 */
		private void addClickListener(final ViewHolder holder,
				final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Switch path is single choice: first tap chooses, tapping the chosen key
					// again shows a toast, any other key replaces it.
					if (deviceType == 1) {
						if (ChoosedKeyAttri.size() == 0) {
							ChoosedKeyAttri.add(KeyAttri.get(position));
						} else {
							// contains relies on RemoteKeyAttri's equals to recognise the already
							// chosen entry.
							if (ChoosedKeyAttri.contains(KeyAttri.get(position))) {
								AlertToast.showAlert(context,getString(R.string.chooosekey_btn_exist));
							} else {
								ChoosedKeyAttri.clear();
								ChoosedKeyAttri.add(KeyAttri.get(position));
							}
						}
					} else if (deviceType == 2) {
						// The delay entry is never chosen directly; the dialog builds a separate
						// delay key with the seconds encoded in its id.
						if (KeyAttri.get(position).key_id == 0x20000000) {
							showDelaySetDialog(null);
						} else {
							if (ChoosedKeyAttri.contains(KeyAttri
									.get(position))) {
								if (KeyAttri.get(position).key_id == 0x20000000) {
									ChoosedKeyAttri.add(KeyAttri.get(position));
								} else {
									AlertToast.showAlert(context, getString(R.string.chooosekey_btn_exist));
								}
							} else {
								// These types allow one chosen key, replaced on each new tap,
								// matching the single preselected key in initKeyInfo.
								if (dev_type == 134||dev_type == 153||dev_type == 150) {
									if (ChoosedKeyAttri.size() == 0) {
										ChoosedKeyAttri.add(KeyAttri.get(position));
									} else {
										if (ChoosedKeyAttri.contains(KeyAttri.get(position))) {
											AlertToast.showAlert(context,getString(R.string.chooosekey_btn_exist));
										} else {
											ChoosedKeyAttri.clear();
											ChoosedKeyAttri.add(KeyAttri.get(position));
										}
									}
								} else {
									// Other remote types allow many keys, but a key whose key_id
									// is already chosen is rejected with a toast.
									boolean isExist = false;
									for (int i = 0; i < ChoosedKeyAttri.size(); i++) {
										if (ChoosedKeyAttri.get(i).key_id == KeyAttri.get(position).key_id) {
											isExist = true;
											AlertToast.showAlert(context,getString(R.string.chooosekey_btn_exist));
										}
									}
									if (!isExist) {
										ChoosedKeyAttri.add(KeyAttri.get(position));
									}
								}

							}
						}
					}
					// Refreshes the strip only; the grid itself does not change.
					KeyAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	public final class ViewHolder {
		View bar;
		ImageView img;
		TextView title;
		ImageView status;
	}

	public final class ViewKeyHolder {
		View key_bar;
		ImageView key_img;
		TextView key_name;
		ImageView delete_img;
	}

	/**
	 * Adapter for the horizontal list of chosen keys.
	 */
	public class HorizontalKeyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public HorizontalKeyAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return ChoosedKeyAttri.size();
		}

		public Object getItem(int position) {

			return ChoosedKeyAttri.get(position);
		}

		public long getItemId(int position) {

			// Every item reports id 0, so the strip does not rely on stable ids.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewKeyHolder holder;
			if (convertView == null) {
				holder = new ViewKeyHolder();
				convertView = mInflater.inflate(
						R.layout.choose_key_horizontalimage2, null);
				holder.key_name = (TextView) convertView
						.findViewById(R.id.choose_key_text);
				holder.key_img = (ImageView) convertView
						.findViewById(R.id.choose_image);
				holder.key_bar = (View) convertView
						.findViewById(R.id.RelativeLayout_choosed_key);
				holder.delete_img = (ImageView) convertView
						.findViewById(R.id.choose_image_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewKeyHolder) convertView.getTag();
			}
			if (deviceType == 1) {
				if (ChoosedKeyAttri.get(position).name
						.equals(getString(R.string.scenceedit_plug))) {
					if (ChoosedKeyAttri.get(position).valid) {
						holder.key_name.setText(ChoosedKeyAttri.get(position).name+ getString(R.string.scenceedit_plug_on));
					} else {
						holder.key_name.setText(ChoosedKeyAttri.get(position).name+ getString(R.string.scenceedit_plug_off));
					}
				} else {
					if (ChoosedKeyAttri.get(position).valid) {
						holder.key_name.setText(ChoosedKeyAttri.get(position).name+ getString(R.string.scenceedit_on));
					} else {
						holder.key_name.setText(ChoosedKeyAttri.get(position).name+ getString(R.string.scenceedit_off));
					}
				}
			} else {
				// Same tab-separated name split as the grid; no numeric renaming here because the
				// grid already rewrote the shared entries.
				if (ChoosedKeyAttri.get(position).name.contains("\t")&& ChoosedKeyAttri.get(position).name.split("\t").length == 2){
					if (language.equals("zh")) {
						holder.key_name.setText(ChoosedKeyAttri.get(position).name.split("\t")[1]);
					} else if (language.equals("en")) {
						holder.key_name
								.setText(ChoosedKeyAttri.get(position).name.split("\t")[0]);
					}
				} else {
					holder.key_name.setText(ChoosedKeyAttri.get(position).name);
				}
			}
			// Icon uses the dev_type last set by the grid binding, not a per-key device lookup.
			holder.key_img.setImageResource(getKeyIcon(ChoosedKeyAttri.get(position)));
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(final ViewKeyHolder holder,
				final int position) {
			holder.key_bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Removes by bound position; the refresh rebinds all items so the remaining
					// positions are renumbered.
					ChoosedKeyAttri.remove(position);
					KeyAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Handles the reply to the remote key config request.
	 */
	private Handler RemoteKeyHandler = new MyHandler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {

			// A non-zero error code shows the server error text; the background task is not
			// cancelled on that path.
			if (getError(msg) != 0) {
				AlertToast.showAlert(ChooseKeyActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
				ArrayList<RemoteKeyAttri> Key = (ArrayList<RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				// Only action 0 (list request) fills the grid; replies to other actions are
				// ignored here.
				int action = rData.getInt("action");
				if (action == 0) {
					initKeyInfo(Key);
				}
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
			}
		};
	};

	/**
	 * Click handler for the HorizontialListView
	 * */
	private Handler clickHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

		}
	};

	/**
	 * Sends a remote key config request.
	 * */
	private void RemoteKey(final int action, final RemoteKeyAttri Attri) {
		// Registers the handle under "RemoteAutoKey" once and reuses it on later requests.
		if (getHandle("RemoteAutoKey") == null)
			pushHandle("RemoteAutoKey", getHandle());
		// Packet.clone returns null when no packet is made for the command; nothing is sent then.
		final Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteAutoKey"), RemoteKeyHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			// Key fields are added only for requests about a single key; a list request sends just
			// serial, action and local_id.
			if (Attri != null) {
				sData.putInt("key_id", Attri.key_id);// 按键的ID
				sData.putBoolean("valid", Attri.valid);// 1开启0关闭
				sData.putString("name", Attri.name);
			}

			// A non-zero return means the payload could not be built, so the packet is not queued
			// and a toast shows the error.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	@Override
	public void onClickBk(View v) {
		// Finishes without setting a result, so the caller receives the default cancelled result
		// with no data.
		finish();

	}

	// Builds the on/off keys for a switch device
	private void initSwitchKey() {
		if (KeyAttri != null) {
			// Clears the grid list so each onStart rebuilds the switch keys from scratch.
			KeyAttri.clear();
		}

		if (ij_moduleid == 282) {
			// Module 282 gets an alarm on/off pair only when bit 1 of ij_flag is set; the keys
			// carry the whole ij_flag as local_id.
			if ((ij_flag & 1) != 0) {
				DsProtocol.RemoteKeyAttri ijKeyAttri = proto
						.newRemoteKeyAttri(ij_moduleid, ij_flag, true,
								getString(R.string.scenceedit_alarm));
				DsProtocol.RemoteKeyAttri ijKeyAttri1 = proto
						.newRemoteKeyAttri(ij_moduleid, ij_flag, false,
								getString(R.string.scenceedit_alarm));
				KeyAttri.add(ijKeyAttri);
				KeyAttri.add(ijKeyAttri1);
				if (ij_action_mode && isModePage) {
					ChoosedKeyAttri.add(ijKeyAttri);
				} else if (!ij_action_mode && isModePage) {
					ChoosedKeyAttri.add(ijKeyAttri1);
				}
			}
		} else if (ij_moduleid >= 121 && ij_moduleid <= 140) {
			// Modules 121 to 140 get a record pair (local_id 1) when bit 1 is set; on a mode page
			// the motion pair (local_id 4) is added too, so both kinds can be offered.
			if ((ij_flag & 1) != 0) {
				DsProtocol.RemoteKeyAttri ijKeyAttri = proto
						.newRemoteKeyAttri(ij_moduleid, 1, true,
								getString(R.string.scenceedit_ij_rec));
				DsProtocol.RemoteKeyAttri ijKeyAttri1 = proto
						.newRemoteKeyAttri(ij_moduleid, 1, false,
								getString(R.string.scenceedit_ij_rec));
				KeyAttri.add(ijKeyAttri);
				KeyAttri.add(ijKeyAttri1);
				if (isModePage) {
					DsProtocol.RemoteKeyAttri ijKeyAttri2 = proto
							.newRemoteKeyAttri(ij_moduleid, 4, true,
									getString(R.string.scenceedit_ij_motion));
					DsProtocol.RemoteKeyAttri ijKeyAttri3 = proto
							.newRemoteKeyAttri(ij_moduleid, 4, false,
									getString(R.string.scenceedit_ij_motion));
					KeyAttri.add(ijKeyAttri2);
					KeyAttri.add(ijKeyAttri3);
				}
				if (ij_action_mode && isModePage) {
					ChoosedKeyAttri.add(ijKeyAttri);
				} else if (!ij_action_mode && isModePage) {
					ChoosedKeyAttri.add(ijKeyAttri1);
				}
			}
			// Bit 4 adds a motion pair and, on a mode page, a record pair; e.g. ij_flag 5 on a
			// mode page runs both blocks and yields eight keys and two preselected ones.
			if ((ij_flag & 4) != 0) {
				DsProtocol.RemoteKeyAttri ijKeyAttri = proto
						.newRemoteKeyAttri(ij_moduleid, 4, true,
								getString(R.string.scenceedit_ij_motion));
				DsProtocol.RemoteKeyAttri ijKeyAttri1 = proto
						.newRemoteKeyAttri(ij_moduleid, 4, false,
								getString(R.string.scenceedit_ij_motion));
				KeyAttri.add(ijKeyAttri);
				KeyAttri.add(ijKeyAttri1);
				if (isModePage) {
					DsProtocol.RemoteKeyAttri ijKeyAttri2 = proto
							.newRemoteKeyAttri(ij_moduleid, 1, true,
									getString(R.string.scenceedit_ij_rec));
					DsProtocol.RemoteKeyAttri ijKeyAttri3 = proto
							.newRemoteKeyAttri(ij_moduleid, 1, false,
									getString(R.string.scenceedit_ij_rec));
					KeyAttri.add(ijKeyAttri2);
					KeyAttri.add(ijKeyAttri3);
				}
				if (ij_action_mode && isModePage) {
					ChoosedKeyAttri.add(ijKeyAttri);
				} else if (!ij_action_mode && isModePage) {
					ChoosedKeyAttri.add(ijKeyAttri1);
				}
			}
		} else if (ij_moduleid >= 11 && ij_moduleid <= 50) {
			DsProtocol.RemoteKeyAttri ijKeyAttri = proto.newRemoteKeyAttri(
					ij_moduleid, ij_flag, true, getString(R.string.scenceedit_plug));
			DsProtocol.RemoteKeyAttri ijKeyAttri1 = proto.newRemoteKeyAttri(
					ij_moduleid, ij_flag, false, getString(R.string.scenceedit_plug));
			KeyAttri.add(ijKeyAttri);
			KeyAttri.add(ijKeyAttri1);
			if (ij_action_mode && isModePage) {
				ChoosedKeyAttri.add(ijKeyAttri);
			} else if (!ij_action_mode && isModePage) {
				ChoosedKeyAttri.add(ijKeyAttri1);
			}
		}
	}

	// Dialog for adding a delay step of 1 to 300 seconds
	private void showDelaySetDialog(final View v) {

		// Reuses the nickname layout, relabelled and limited to numeric single-line input.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changenick, null);
		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_delay = (EditText) layout.findViewById(R.id.edt_device_nickname);
		edt_delay.addTextChangedListener(new SnTextWatcher());
		text.setText(getString(R.string.chooosekey_delay_hint));
		edt_delay.setText("");
		edt_delay.setHint(getString(R.string.chooosekey_delay_hint));
		edt_delay.setInputType(InputType.TYPE_CLASS_NUMBER);
		edt_delay.setSingleLine();
		edt_delay.setSelection(edt_delay.getText().length());
		edt_delay.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), edt_delay.getText().toString()) });

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String str_delay = edt_delay.getText().toString().trim();
				// Accepts 1 to 3 characters, then 1 to 300 seconds; e.g. "0" and "301" show the
				// range toast, "1000" fails the length check.
				if (str_delay.length() <= 3 && str_delay.length() >= 1) {
					int delay = Integer.parseInt(str_delay);
					if (delay <= 300 && delay >= 1) {
						// The seconds are added to the base delay id, e.g. 45 gives 0x2000002D and
						// a name of delay string, 45, second string; the key goes straight into
						// the chosen list, not the grid.
						RemoteKeyAttri delay_key = proto.newRemoteKeyAttri(0x20000000 + delay, local_id, true, getString(R.string.scenceedit_delay)+ delay + getString(R.string.scenceedit_second));
						if (ChoosedKeyAttri != null) {
							ChoosedKeyAttri.add(delay_key);
							if (KeyAdapter != null) {
								KeyAdapter.notifyDataSetChanged();
							}
						}
					} else {
						AlertToast.showAlert(context, getString(R.string.chooosekey_delay_info));
					}
				} else {
					AlertToast.showAlert(context, getString(R.string.chooosekey_delay_info));
				}

			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dbuilder.show();
	}

	/**
	 * Returns the icon resource for a key.
	 * */
	public int getKeyIcon(RemoteKeyAttri remoteKeyAttri) {
		int ret = 0;
		// Switch keys show on or off artwork depending only on valid.
		if (deviceType == 1) {
			if (remoteKeyAttri.valid) {
				ret = R.drawable.scence_switch_on;
			} else {
				ret = R.drawable.scence_switch_off;
			}
		} else {
			switch (dev_type) {
			case 1:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;
			case 2:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;
			case 3:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;
			case 8:
				ret = R.drawable.device_electric_plug;
				break;
			case 10:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;
			case 11:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;
			case 12:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;
			case 13:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;
			case 129:
				ret = R.drawable.device_electric_windowmid;
				break;
			case 132:
				ret = R.drawable.device_electric_plug1;
				break;
			case 133:
				ret = R.drawable.device_electric_light;
				break;
			case 134:
				if (remoteKeyAttri.valid) {
					ret = R.drawable.scence_switch_on;
				} else {
					ret = R.drawable.scence_switch_off;
				}
				break;
			case 150:
				ret = R.drawable.device_electric_light;
				break;
			case 152:
				ret = R.drawable.device_electric_windowmid;
				break;
			case 153:
				if (remoteKeyAttri.valid) {
					ret = R.drawable.scence_switch_on;
				} else {
					ret = R.drawable.scence_switch_off;
				}
				break;
			// Type 0x0fe depends on factory_id: 1 to 3 use the remote image lookup with that
			// factory, any other value uses the generic button icon.
			case 0x0fe:
				switch (factory_id) {
				case 0:
					ret = R.drawable.device_diy_btn;
					break;
				case 1:
					ret = getRemoteImg(dev_type, remoteKeyAttri.key_id,factory_id);
					break;
				case 2:
					ret = getRemoteImg(dev_type, remoteKeyAttri.key_id,factory_id);
					break;
				case 3:
					ret = getRemoteImg(dev_type, remoteKeyAttri.key_id,factory_id);
					break;
				case 4:
					ret = R.drawable.device_diy_btn;
					break;
				default:
					ret = R.drawable.device_diy_btn;
					break;
				}

				break;
			default:
				break;
			}
			// delay keys: 0x20000000 plus 0..300 seconds
			if (remoteKeyAttri.key_id >= 0x20000000
					&& remoteKeyAttri.key_id <= 0x2000012C) {
				ret = R.drawable.scence_code_delaybefore;
			}
		}
		return ret;
	}
}
