/*
 * Shows one remote's custom keys in a grid and lets the user press, learn, add, rename or delete
 * them. onStart runs myTask with "getkey", and getData asks for the key list by sending
 * CmdRemoteKeyConfig with action 0. RemoteKeyHandler handles each reply: it refills KeyAttri and
 * mData for action 0 or appends to them for action 1, then cancels myTask and redraws the grid.
 * KeyAttri holds the key attributes and mData holds the name and key_id row each cell shows, and
 * the two are matched by key_id. Taps on a learned key send CmdRemoteCtrl, and taps on other keys
 * open LearnGuideActivity. Edits send action 1 when a key is created, 2 after a rename and 3 after
 * a delete.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol.RemoteKeyAttri;
import com.pridero.ehome.proto.DsProtocol.RemoteState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDIY2ControlActivity extends MyActivity
{
	/**
	 * Serial sent in CmdRemoteCtrl and passed on to the learn guide. It defaults to
	 * dispatchServer.serialNumber when the extras omit it, and RemoteKey always sends
	 * dispatchServer.serialNumber instead.
	 */
	private long masterSn;
	private String name;
	/**
	 * local_id identifies the remote in every packet and is the GKeyList key. type 135 and 136
	 * hide the add button and shorten the long-press menu.
	 */
	private int local_id, type;
	private long bind_sn;
	/**
	 * Intent extras, kept so LearnKey can read factory_id later.
	 */
	private Bundle params;
	private GridView gridview;
	private Button btn_add_diy;
	private MyDiyControlAdapter MyAdapter;
	private int ways = 1;
	/**
	 * Key attributes from the device. An action 0 reply replaces this list with the reply's own
	 * list, and later appends and deletes edit that list.
	 */
	private ArrayList<RemoteKeyAttri> KeyAttri = new ArrayList<RemoteKeyAttri>();
	/**
	 * One map per grid cell with "name" (String) and "key_id" (Integer), in grid order.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Stays empty here and is sent as is with every CmdRemoteCtrl.
	 */
	private ArrayList<RemoteState> RemoteState;
	/**
	 * Set by the long-press learn choices and cleared by LearnKey. While true, tapping a key goes
	 * straight to learning without the confirm dialog.
	 */
	private boolean isLearnPage = false;
	private String strNewDIYName = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_diy);

		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null)
		{
			// Missing extras fall back to dispatchServer.serialNumber for masterSn and 0 for type
			// and bind_sn.
			masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id");
			type = params.getInt("type", 0);
			bind_sn = params.getLong("bind_sn", 0);
		}
		RemoteState = new ArrayList<RemoteState>();

		getViews();
	}

	public void onStart()
	{
		super.onStart();
		// onStart also runs when the user comes back from LearnGuideActivity, so the task is
		// started again then.
		myTask.execute("getkey");
	}

	public void onClickBk(View v)
	{
		finish();
	}

	public void onClickAddDIY(View v)
	{
		ShowDialogNewName();
	}

	protected void getData()
	{
		RemoteKey(0, null);
	}

	/**
	 * Asks for a new key name, then creates the key as not yet learned (valid false) and sends it
	 * with action 1.
	 */
	private void ShowDialogNewName()
	{
		View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.changenick,
				null);
		TextView textName = (TextView) layout.findViewById(R.id.text_device_chgnick);
		textName.setText(getString(R.string.diycontrol_input_desp));
		final EditText editName = (EditText) layout.findViewById(R.id.edt_device_nickname);
		editName.setHint(getString(R.string.diycontrol_input_hint));
		editName.setSelection(editName.getText().length());
		editName.addTextChangedListener(new DeviceNameTextWatcher());
		editName.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), editName.getText().toString()) });
		editName.setSingleLine();

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Spaces are removed everywhere in the name, so an input of only spaces becomes
				// empty and nothing is sent.
				strNewDIYName = editName.getText().toString().replace(" ", "");
				if (strNewDIYName.length() != 0)
				{
					// The new key_id is one more than the largest existing id, and never below
					// 257. For example, ids 257 and 300 give 301, and an empty list gives 257.
					int max_id = 256;
					for (int i = 0; i < KeyAttri.size(); i++)
					{
						if (max_id < KeyAttri.get(i).key_id)
						{
							max_id = KeyAttri.get(i).key_id;
						}
					}
					RemoteKeyAttri Attri = proto.newRemoteKeyAttri(max_id + 1, local_id, false, strNewDIYName);
					RemoteKey(1, Attri);
				}
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	protected void doTaskOk()
	{
		// Redraws the grid from mData and KeyAttri.
		MyAdapter.notifyDataSetChanged();
	}

	private void getViews()
	{
		TextView text_title = (TextView) findViewById(R.id.text_controller_diy_title);
		text_title.setText(name);
		gridview = (GridView) findViewById(R.id.GridView_control_diy);
		btn_add_diy = (Button) findViewById(R.id.btn_control_diy_add);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setMessage(getString(R.string.learn_start));

		// The adapter reads mData and KeyAttri at draw time, so they must be filled before
		// notifyDataSetChanged is called.
		MyAdapter = new MyDiyControlAdapter(this);
		gridview.setAdapter(MyAdapter);

		/** Remote types 135 and 136 cannot get new keys, so the add button is hidden */
		if (type == 135)
		{
			btn_add_diy.setVisibility(View.INVISIBLE);
		}
		else if (type == 136)
		{
			btn_add_diy.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Grid adapter that turns each mData row into a key cell. It takes the cell's look and tap
	 * behaviour from the KeyAttri entry that has the same key_id.
	 */
	public class MyDiyControlAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater mInflater;

		public MyDiyControlAdapter(Context context)
		{
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount()
		{
			return mData.size();
		}

		public Object getItem(int position)
		{
			return mData.get(position);
		}

		public long getItemId(int position)
		{
			// The row position doubles as the item id.
			return position;
		}

		/**
		 * Reuses recycled cells through ViewHolder and rebinds the text, background and listeners
		 * on every call, because a recycled cell still carries the values of its old row.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.diybtnstyle, null);
				// img and bar both point to RelativeLayout_diybtn, so the background and the
				// listeners land on the same view.
				holder.img = (View) convertView.findViewById(R.id.RelativeLayout_diybtn);
				holder.name = (TextView) convertView.findViewById(R.id.text_diybtn_desp);
				holder.bar = (View) convertView.findViewById(R.id.RelativeLayout_diybtn);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			String name = (String) mData.get(position).get("name");
			// A name with exactly one tab holds two labels. For "A\tB", "zh" shows B and "en"
			// shows A, and other language codes set no text in this branch. "A\tB\tC" splits into
			// three parts and is shown whole.
			if (name.contains("\t") && name.split("\t").length == 2)
			{
				if (language.equals("zh"))
				{
					holder.name.setText(name.split("\t")[1]);
				}
				else if (language.equals("en"))
				{
					holder.name.setText(name.split("\t")[0]);
				}
			}
			else
			{
				holder.name.setText(name);
			}

			// isFind means the row's key_id is in KeyAttri, and isValid is that entry's valid
			// flag. Both stay false when no entry matches.
			boolean isFind = false;
			boolean isValid = false;

			for (int i = 0; i < KeyAttri.size(); i++)
			{
				if (KeyAttri.get(i).key_id == (Integer) mData.get(position).get("key_id"))
				{
					isValid = KeyAttri.get(i).valid;
					isFind = true;
					break;
				}
			}

			// Valid keys get the second selector, so learned and unlearned keys look different.
			if (isValid)
			{
				holder.img.setBackgroundResource(R.drawable.remoter_btn_diy_selector2);
			}
			else
			{
				holder.img.setBackgroundResource(R.drawable.remoter_btn_diy_selector);
			}

			addOnClickListener(isFind, isValid, holder, (Integer) mData.get(position).get("key_id"), position);

			return convertView;
		}

		/**
		 * Picks one of three tap listeners when the cell is bound. A key missing from KeyAttri is
		 * registered and then learned. A valid key outside learn mode sends its code. Any other
		 * key is learned. isLearnPage is read again inside the listeners at tap time.
		 */
		private void addOnClickListener(boolean isFind, boolean isValid, final ViewHolder holder, final int key_id,
				final int position)
		{
			if (!isFind)
			{
				holder.bar.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (isLearnPage)
						{
							// The key is not in KeyAttri yet, so it is first sent with action 1 as
							// not learned, and then the learn guide opens.
							RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, (String) mData
									.get(position).get("name"));
							RemoteKey(1, Attri);
							LearnKey(key_id, (String) mData.get(position).get("name"));
						}
						else
						{
							new AlertDialog.Builder(DeviceDIY2ControlActivity.this)
									.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
									.setTitle(getString(R.string.is_learn))
									.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// Learning is only offered when checkLoginType passes.
											// For public (shared) accounts a message is shown
											// instead.
											if (checkLoginType())
											{
												if (isPublic == true)
												{
													AlertToast.showAlert(DeviceDIY2ControlActivity.this,
															getString(R.string.info_share_cannt_learn));
												}
												else
												{
													RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false,
															(String) mData.get(position).get("name"));
													RemoteKey(1, Attri);
													LearnKey(key_id, (String) mData.get(position).get("name"));
												}
											}
										}
									}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
			else if (!isLearnPage && isValid)
			{
				holder.bar.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Sends the learned code for this key, with the empty RemoteState list.
						RemoteCtrl(key_id, RemoteState);
					}
				});
			}
			else if (isLearnPage || !isValid)
			{
				// Reached only when the key is found and either learn mode is on or the key is not
				// valid.
				holder.bar.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (isLearnPage)
						{
							LearnKey(key_id, (String) mData.get(position).get("name"));
						}
						else
						{
							new AlertDialog.Builder(DeviceDIY2ControlActivity.this)
									.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
									.setTitle(getString(R.string.is_learn))
									.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											if (checkLoginType())
											{
												if (isPublic == true)
												{
													AlertToast.showAlert(DeviceDIY2ControlActivity.this,
															getString(R.string.info_share_cannt_learn));
												}
												else
												{
													LearnKey(key_id, (String) mData.get(position).get("name"));
												}
											}
										}
									}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
			// The long press opens a menu whose items depend on type. Type 136 gets only learn,
			// 135 gets rename and learn, and other types get rename, learn and delete. It returns
			// true either way, so the long press is always consumed. Public accounts get no menu.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					if (!isPublic)
					{
						String[] items = null;
						if (type == 136)
						{
							items = new String[] { getString(R.string.device_btn_longac) };
						}
						else if (type == 135)
						{
							items = new String[] { getString(R.string.rename_device), getString(R.string.device_btn_longac) };
						}
						else
						{
							items = new String[] { getString(R.string.rename_device), getString(R.string.device_btn_longac),
									getString(R.string.delete_device_key) };
						}

						new AlertDialog.Builder(DeviceDIY2ControlActivity.this).setTitle(holder.name.getText().toString())
								.setItems(items, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										if (checkLoginType())
										{
											// The meaning of which depends on the menu. Index 0 is
											// learn for type 136 and rename for the others.
											if (which == 0)
											{
												if (type == 136)
												{
													if (isPublic == true)
													{
														AlertToast.showAlert(DeviceDIY2ControlActivity.this,
																getString(R.string.info_share_cannt_learn));
													}
													else
													{
														isLearnPage = true;
														LearnKey(key_id, (String) mData.get(position).get("name"));
													}
												}
												else
												{
													// Looks up the attribute and its mData row by
													// key_id, not by the tapped position. pos stays 0 if
													// no row matches.
													RemoteKeyAttri rename_key = null;
													int pos = 0;

													for (int i = 0; i < KeyAttri.size(); i++)
													{
														if (KeyAttri.get(i).key_id == key_id)
														{
															rename_key = KeyAttri.get(i);
															break;
														}
													}

													for (int i = 0; i < mData.size(); i++)
													{
														if ((Integer) mData.get(i).get("key_id") == key_id)
														{
															pos = i;
															break;
														}
													}

													showChangeKeyName(rename_key, pos);
												}
											}
											else if (which == 1)
											{
												if (isPublic == true)
												{
													AlertToast.showAlert(DeviceDIY2ControlActivity.this,
															getString(R.string.info_share_cannt_learn));
												}
												else
												{
													isLearnPage = true;
													LearnKey(key_id, (String) mData.get(position).get("name"));
												}
											}
											else if (which == 2)
											{
												// Delete removes the entry from KeyAttri, sends the
												// removed attribute with action 3, then drops the
												// mData row with the same key_id, so the grid
												// changes without waiting for the reply.
												RemoteKeyAttri del = null;
												for (int i = 0; i < KeyAttri.size(); i++)
												{
													if (KeyAttri.get(i).key_id == key_id)
													{
														del = KeyAttri.get(i);
														KeyAttri.remove(i);
														break;
													}
												}
												RemoteKey(3, del);

												for (int i = 0; i < mData.size(); i++)
												{
													if ((Integer) mData.get(i).get("key_id") == key_id)
													{
														mData.remove(i);
														break;
													}
												}

												MyAdapter.notifyDataSetChanged();
											}
										}
									}
								}).show();
						return true;
					}
					return true;
				}
			});
		}
	}

	public final class ViewHolder
	{
		View img;
		TextView name;
		View bar;
	}

	/**
	 * Handles every CmdRemoteKeyConfig reply. A nonzero getError only shows a toast. Otherwise
	 * rData carries the reply's "KeyAttri" list and its "action". Replies to actions 2 and 3 fall
	 * through to the redraw and the task cancel.
	 */
	private Handler RemoteKeyHandler = new MyHandler()
	{
		public void handleMessage(Message msg)
		{
			if (getError(msg) != 0)
			{
				AlertToast.showAlert(DeviceDIY2ControlActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
			}
			else
			{
				ArrayList<RemoteKeyAttri> Key = (ArrayList<RemoteKeyAttri>) rData.getSerializable("KeyAttri");

				if (rData.getInt("action") == 0)
				{
					ArrayList<RemoteKeyAttri> LearnedKeyAttri = new ArrayList<RemoteKeyAttri>();
					// Action 0 replaces KeyAttri with the reply list and rebuilds mData in the
					// same order, one row per attribute.
					KeyAttri = Key;
					if (mData != null)
					{
						mData.clear();
					}
					for (int i = 0; i < KeyAttri.size(); i++)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", KeyAttri.get(i).name);
						map.put("key_id", KeyAttri.get(i).key_id);
						mData.add(map);
						if (KeyAttri.get(i).valid == true)
						{
							LearnedKeyAttri.add(KeyAttri.get(i));
						}
					}
					// Only the learned keys are cached in GKeyList, under local_id as a string (5
					// becomes "5"), and the whole map is written to gcfg under "KeyList".
					GKeyList.put("" + local_id, LearnedKeyAttri);
					gcfg.put("KeyList", GKeyList);
				}
				else if (rData.getInt("action") == 1)
				{
					// Action 1 appends the returned attributes to KeyAttri and adds a matching
					// mData row for each.
					for (int i = 0; i < Key.size(); i++)
					{
						KeyAttri.add(Key.get(i));
					}
					for (int i = 0; i < Key.size(); i++)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", Key.get(i).name);
						map.put("key_id", Key.get(i).key_id);
						mData.add(map);
					}
					MyAdapter.notifyDataSetChanged();
				}
				// A reply ends the running "getkey" task.
				if (!myTask.isCancelled())
				{
					myTask.setCancel(true);
				}
				MyAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Sends a CmdRemoteKeyConfig packet for action 0 (list), 1 (add), 2 (rename) or 3 (delete),
	 * and the reply goes to RemoteKeyHandler. On first use it stores the current handle under
	 * "RemoteKey". When Attri is null, only mastersn, action and local_id are sent. If
	 * Packet.clone returns null, nothing is sent.
	 */
	private void RemoteKey(int action, RemoteKeyAttri Attri)
	{
		if (getHandle("RemoteKey") == null)
		{
			pushHandle("RemoteKey", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);
		if (pkt != null)
		{
			// sData is a shared field and is replaced on each send.
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if (Attri != null)
			{
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			// A nonzero result from makeSendBuffer shows the packet's error and the packet is not
			// queued. Otherwise rsThread sends it.
			if (pkt.makeSendBuffer(sData) != 0)
			{
				AlertToast.showAlert(DeviceDIY2ControlActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			}
			else
			{
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Command replies are only checked for errors. A success changes nothing on screen.
	 */
	protected Handler RemoteCtrlHandler = new MyHandler()
	{
		public void handleMessage(Message msg)
		{
			if (getError(msg) != 0)
			{
				AlertToast.showAlert(DeviceDIY2ControlActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
			}
		}
	};

	/**
	 * Sends one key press to the remote using masterSn and local_id. repeat is 0, and the handle
	 * is registered under "RemoteCtrl" on first use.
	 */
	protected void RemoteCtrl(int key_id, ArrayList<RemoteState> RemoteState)
	{
		if (getHandle("RemoteCtrl") == null)
		{
			pushHandle("RemoteCtrl", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
		if (pkt != null)
		{
			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);
			if (pkt.makeSendBuffer(sData) != 0)
			{
				AlertToast.showAlert(DeviceDIY2ControlActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			}
			else
			{
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Opens the learn guide for one key. factory_id is the one passed in the extras (4 if none).
	 */
	public void LearnKey(int key_id, String name)
	{
		// Passes the same extras this screen reads in onCreate, plus the chosen key_id and name.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", type);
		bundle.putInt("key_id", key_id);
		bundle.putLong("bind_sn", bind_sn);
		bundle.putInt("factory_id", params.getInt("factory_id", 4));

		intent.setClass(this, LearnGuideActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		// Learn mode is cleared as soon as the guide starts, so the next tap on this screen acts
		// normally unless a learn choice sets it again.
		isLearnPage = false;
	}

	/**
	 * Renames an existing key. Only the 12-digit check strips spaces. The empty check and the
	 * same-name check compare the raw text, and the stored name keeps its spaces, so "1234 5678
	 * 9012" is rejected but "  " is accepted.
	 */
	private void showChangeKeyName(final RemoteKeyAttri key, final int position)
	{
		View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.changenick,
				null);
		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
		text.setText(getString(R.string.changenick_input_title));
		edt_nickname.setText(key.name);
		edt_nickname.setSelection(edt_nickname.getText().length());
		edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString()) });
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
		edt_nickname.setSingleLine();

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String newName = edt_nickname.getText().toString();
				if (newName.equals(""))
				{
					AlertToast.showAlert(DeviceDIY2ControlActivity.this, getString(R.string.device_no_name));
				}
				else
				{
					if (newName.equals(key.name))
					{
						AlertToast.showAlert(DeviceDIY2ControlActivity.this, getString(R.string.info_samenick));
					}
					else
					{// a name of exactly 12 digits is rejected
						if (newName.replaceAll(" ", "").length() == 12 && newName.replaceAll(" ", "").matches("[0-9]+"))
						{
							AlertToast.showAlert(DeviceDIY2ControlActivity.this, getString(R.string.info_illegal_nick));
						}
						else
						{
							// key is the object taken from KeyAttri, so it is renamed in place. It
							// is then sent with action 2, and the mData row at position gets the
							// same text so the cell shows the new name at once.
							key.name = edt_nickname.getText().toString();
							RemoteKey(2, key);
							mData.get(position).put("name", edt_nickname.getText().toString());
							MyAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}
}
