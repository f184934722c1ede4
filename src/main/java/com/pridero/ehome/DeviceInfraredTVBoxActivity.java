/*
 * Drives an on-screen infrared remote for a TV box: each button maps to a fixed key id, and a
 * press either sends that key or leads the user to learn its code. The learned-key list (KeyAttri)
 * is requested by getData through a CmdRemoteKeyConfig request with action 0. RemoteKeyHandler
 * stores the reply, and onControlClick searches that list on every press. A short press reaches
 * onControlClick with isLearnPage false. Choosing the long-press menu item sets isLearnPage true
 * first, which routes the same call to the learn flow, and LearnKey clears the flag again. Each
 * request is built in the shared sData bundle, serialized by Packet.makeSendBuffer and queued on
 * rsThread, with replies arriving on RemoteKeyHandler or RemoteCtrlHandler.
 */
package com.pridero.ehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

public class DeviceInfraredTVBoxActivity extends MyActivity {

	/**
	 * Intent extras, or null when the activity was started without any; in that case every field
	 * below keeps its default of 0 or null.
	 */
	private Bundle params = null;
	private long masterSn;
	private long bind_sn;
	private String name;
	private int local_id;
	/**
	 * Unchecked cast of the "state" extra: a non-Map value throws ClassCastException here, while
	 * wrong key or value types would only surface later where the map is read. It is null if the
	 * extra is absent.
	 */
	private Map<Integer, Integer> state;
	private int type;
	private int factory_id;
	private int key_id;
	
	private TextView title;
	private Button btn_mute,btn_power, btn_ok, button_up, button_left,
		button_down, button_right, button_menu, button_back, btn_volp,
		btn_volm, btn_cp, btn_cm;

	private int repeat = 0;
	/**
	 * Set true only just before a long-press learn request and cleared in LearnKey; while it is
	 * true, onControlClick opens the learn flow instead of sending the key.
	 */
	private boolean isLearnPage = false;
	
	/**
	 * Learned key entries for this remote, replaced as a whole when RemoteKeyHandler handles an
	 * action-0 reply. It is empty until then, so a press before the reply finds no entry and
	 * offers to learn.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Passed unchanged as the RemoteState payload of each RemoteCtrl send.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before getViews, because its findViewById calls would otherwise
		// return null and the casts and listeners would fail.
		setContentView(R.layout.remoter_tvbox);
		Intent intent = getIntent();
		// The assignment inside the test keeps the extras in params for later use and skips all
		// reads when there are none.
		if (null != (params = intent.getExtras())) {
			masterSn = params.getLong("masterSn", 0);
			name = params.getString("name");
			local_id = params.getInt("local_id", 0);
			state = (Map<Integer, Integer>) params
					.getSerializable("state");
			type = params.getInt("type", 0);
			factory_id = params.getInt("factory_id", 0);
			bind_sn = params.getLong("bind_sn", 0);
		}
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts myTask with "getkey"; a successful RemoteKeyHandler reply cancels the task again.
		myTask.execute("getkey");
	}

	@Override
	protected void getData() {
		// Requests the stored key list: action 0 with no key attributes, whose reply
		// RemoteKeyHandler stores in KeyAttri.
		RemoteKey(0,null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void getViews() {
		title = (TextView) findViewById(R.id.text_remoterTvbox_title);
		// Shows the device name extra; the key labels passed to onControlClick come from string
		// resources instead.
		title.setText(name);

		btn_mute = (Button) findViewById(R.id.button_mute);
		btn_power = (Button) findViewById(R.id.button_power);
		btn_ok = (Button) findViewById(R.id.button_ok);

		button_up = (Button) findViewById(R.id.button_up);
		button_left = (Button) findViewById(R.id.button_left);
		button_down = (Button) findViewById(R.id.button_down);
		button_right = (Button) findViewById(R.id.button_right);

		button_menu = (Button) findViewById(R.id.button_menu);
		button_back = (Button) findViewById(R.id.button_back);

		btn_volp = (Button) findViewById(R.id.button_vup);
		btn_volm = (Button) findViewById(R.id.button_vdown);
		btn_cp = (Button) findViewById(R.id.button_cup);
		btn_cm = (Button) findViewById(R.id.button_cdown);

		// Long press on a key offers to (re)learn its infrared code
		 btn_mute.setOnLongClickListener(new View.OnLongClickListener() {
			// The dialog has a single item at index 0, so which == 0 means it was chosen. Key 36
			// is then learned under the mute label, but only if checkLoginType() passes and
			// isPublic is false.
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(
								new String[] { getString(R.string.device_btn_longac) },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0 && checkLoginType()) {
											if (isPublic)
												AlertToast
														.showAlert(
																DeviceInfraredTVBoxActivity.this,
																getString(R.string.info_share_cannt_learn));
											else {isLearnPage = true;
												// isLearnPage must be set before this call so
												// onControlClick goes to LearnKey, or registers a
												// missing key and then learns it, instead of sending
												// the key.
												onControlClick(36, getString(R.string.device_keyname_tv_mute));
											}
										}
									}
								}).show();
				// Returning true consumes the long press, so the framework does not also
				// perform the view's normal click when the finger lifts.
				return true;
			}
		});
		 btn_power.setOnLongClickListener(new View.OnLongClickListener() {
				// Same learn flow as the mute button, for key 38 with the device_keyname_tv_switch
				// label.
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(38, getString(R.string.device_keyname_tv_switch));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 btn_ok.setOnLongClickListener(new View.OnLongClickListener() {
				// Same learn flow for key 41, labelled with the literal "OK" rather than a string
				// resource, as in onClickOk.
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(41, "OK");
												}
											}
										}
									}).show();
					return true;
				}
			});
		 button_up.setOnLongClickListener(new View.OnLongClickListener() {
				// Same learn flow for key 42 (up); down, left and right below use 43, 44 and 45.
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(42, getString(R.string.tvbox_btn_up));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 button_down.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(43, getString(R.string.tvbox_btn_down));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 button_left.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(44, getString(R.string.tvbox_btn_left));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 button_right.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(45, getString(R.string.tvbox_btn_right));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 button_menu.setOnLongClickListener(new View.OnLongClickListener() {
				// Same learn flow for key 40 with the menu label.
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(40, getString(R.string.tvbox_btn_menu));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 button_back.setOnLongClickListener(new View.OnLongClickListener() {
				// Same learn flow for key 39 with the back label.
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(39, getString(R.string.tvbox_btn_back));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 btn_volp.setOnLongClickListener(new View.OnLongClickListener() {
				// Same learn flow for volume up (34); volume down, channel up and channel down
				// below use 35, 32 and 33.
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(34, getString(R.string.device_keyname_tv_vup));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 btn_volm.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(35, getString(R.string.device_keyname_tv_vdown));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 btn_cp.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(32, getString(R.string.device_keyname_tv_cup));
												}
											}
										}
									}).show();
					return true;
				}
			});
		 btn_cm.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
					.setIcon(null)
					.setTitle(getString(R.string.device_btn_longtitle))
					.setItems(
									new String[] { getString(R.string.device_btn_longac) },
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0 && checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
																	DeviceInfraredTVBoxActivity.this,
																	getString(R.string.info_share_cannt_learn));
												else {isLearnPage = true;
													onControlClick(33, getString(R.string.device_keyname_tv_cdown));
												}
											}
										}
									}).show();
					return true;
				}
			});
		
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}

	// Sends the key if a learned code exists, otherwise offers to learn it
	private void onControlClick(int key_id, String name) {
		// Linear search of KeyAttri for the first entry with this key_id; a later entry with the
		// same key_id is never reached.
		boolean isFind = false;
		boolean isValid = false;
		for (int i = 0; i < KeyAttri.size(); i++) {
			if (KeyAttri.get(i).key_id == key_id) {
				isFind = true;
				// An entry can exist with valid false, as the register-then-learn path below
				// creates, so finding a key does not mean it can be sent.
				isValid = KeyAttri.get(i).valid;
				String name1 = KeyAttri.get(i).name;
				break;
			}
		}
		// Example: with KeyAttri holding {key_id 34, valid true}, a short press on volume up goes
		// straight to RemoteCtrl. The same key chosen from the long-press menu (isLearnPage true)
		// opens LearnKey instead. With valid false and no long press, the user is asked first.
		if (isFind) {
			if (!isLearnPage && isValid) {
				RemoteCtrl(key_id,RemoteState);
			} else {
				if (isLearnPage) {
					LearnKey(key_id,name);
				} else {
					// The dialog is asynchronous: onControlClick returns at once, and LearnKey
					// runs only from the Yes button. The entry already exists, so no RemoteKey
					// registration precedes learning.
					new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
							.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
							.setTitle(getString(R.string.is_learn))
							.setMessage(
									getString(R.string.nocode_islearn)
											.replace("X", name))
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// The login check and the isPublic alert are repeated
											// on confirmation, matching the long-press path.
											if (checkLoginType()) {
												if (isPublic)
													AlertToast.showAlert(
															DeviceInfraredTVBoxActivity.this,
															getString(R.string.info_share_cannt_learn));
												else {
													LearnKey(key_id, name);
												}
											}
										}
									})
							.setNegativeButton(getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		} else {
			// Unknown key while learning: it is first registered with action 1 and valid false,
			// then the learn screen opens. The registration is only queued, so LearnKey does not
			// wait for its reply.
			if (isLearnPage){
				DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
				RemoteKey(1, Attri);
				LearnKey(key_id,name);
			} else {
				// Unknown key on a short press: asks before registering and learning, with the
				// same checks as the found-but-invalid case.
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
						.setTitle(getString(R.string.is_learn))
						.setMessage(
								getString(R.string.nocode_islearn).replace("X",name))
						.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (checkLoginType()) {
											if (isPublic)
												AlertToast.showAlert(
														DeviceInfraredTVBoxActivity.this,
														getString(R.string.info_share_cannt_learn));
											else {
												// Same registration as the learning branch above,
												// done only after the user confirms.
												DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
												RemoteKey(1, Attri);
												LearnKey(key_id,name);
											}
										}
									}
								})
						.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		}
	}

	/**
	 * Hands LearnGuideActivity every identifier it reads as extras; "name" here is the key label
	 * passed in, not the device name held in the field.
	 */
	public void LearnKey(int key_id,String name) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putLong("bind_sn", bind_sn);
		bundle.putInt("type", type);
		bundle.putInt("key_id", key_id);
		bundle.putInt("factory_id", factory_id);
		intent.setClass(this, LearnGuideActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		// Cleared after startActivity, which returns before the learn screen is shown, so later
		// presses in this activity send keys normally again.
		isLearnPage = false;
	}

	private Handler RemoteKeyHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// errNo and rData are inherited from MyHandler; a nonzero getError shows the error,
			// with info_getusrerr as fallback text, and leaves KeyAttri and myTask untouched.
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceInfraredTVBoxActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
				@SuppressWarnings("unchecked")
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				// Only an action-0 (list) reply replaces KeyAttri and the global cache entry keyed
				// by local_id as a string. An action-1 reply leaves KeyAttri as it was, so a key
				// registered by onControlClick is missing from it until the list is fetched again.
				if (rData.getInt("action") == 0) {
					KeyAttri = Key;
					GKeyList.put(local_id + "", Key);
					// After updating GKeyList, the whole map is stored in gcfg under "KeyList".
					gcfg.put("KeyList", GKeyList);
				}
				// A successful reply of either action cancels myTask, and only if it is not
				// already cancelled.
				if (!myTask.isCancelled())
					myTask.setCancel(true);
			}
		}
	};

	
	private Handler RemoteCtrlHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			 // Reports only failures of CmdRemoteCtrl sends; a successful reply changes nothing
			 // here.
			 if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceInfraredTVBoxActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			}

		}
	};
	
	/**
	 * Public with a single View parameter, the form Android requires for layout onClick handlers.
	 * Each handler below forwards a fixed key id and label to onControlClick.
	 */
	public void onClickPower(View v) {
		onControlClick(38,getString(R.string.device_keyname_tv_switch));
	}

	public void onClickMute(View v) {
		onControlClick(36,getString(R.string.device_keyname_tv_mute));
	}

	public void onClickVolumeUp(View v) {
		onControlClick(34,getString(R.string.device_keyname_tv_vup));
	}

	public void onClickVolumeDown(View v) {
		onControlClick(35,getString(R.string.device_keyname_tv_vdown));
	}

	public void onClickChannelUp(View v) {
		onControlClick(32,getString(R.string.device_keyname_tv_cup));
	}

	public void onClickChannelDown(View v) {
		onControlClick(33,getString(R.string.device_keyname_tv_cdown));
	}

	public void onClickOk(View v) {
		// Uses the literal "OK" as the label, matching the OK long-press path.
		onControlClick(41,"OK");
	}

	public void onClickMenu(View v) {
		onControlClick(40,getString(R.string.tvbox_btn_menu));
	}

	public void onClickBack(View v) {
		onControlClick(39,getString(R.string.tvbox_btn_back));
	}

	public void onClickUp(View v) {
		onControlClick(42,getString(R.string.tvbox_btn_up));
	}

	public void onClickDown(View v) {
		onControlClick(43,getString(R.string.tvbox_btn_down));
	}

	public void onClickLeft(View v) {
		onControlClick(44,getString(R.string.tvbox_btn_left));
	}

	public void onClickRight(View v) {
		onControlClick(45,getString(R.string.tvbox_btn_right));
	}
	
	/**
	 * Its handle is cached under "remote_control", separate from RemoteCtrl's entry, although both
	 * clone CmdRemoteCtrl and report to RemoteCtrlHandler.
	 */
	public void remoteControl(int local_id, int key_id,
			int repeat,long masterSn,Map<Integer, Integer> state){
		// Unlike RemoteCtrl, this takes every value as a parameter and builds the RemoteState list
		// from the map, one entry per map entry; a null map leaves RemoteState out of the request.
		if (null == getHandle("remote_control"))
			pushHandle("remote_control", getHandle());

		Packet pkt = Packet.clone("CmdRemoteCtrl",
				getHandle("remote_control"), RemoteCtrlHandler);
		// A null packet from Packet.clone ends the call with no send and no alert.
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", repeat);
			if (state != null) {
				ArrayList<DsProtocol.RemoteState> states = new ArrayList<DsProtocol.RemoteState>();
				for (Map.Entry<Integer, Integer> e : state.entrySet())
					states.add(proto.newRemoteState(e.getKey(), e.getValue()));
				sData.putSerializable("RemoteState", states);
			}
			// makeSendBuffer returns 0 on success, and only then is the packet queued on rsThread;
			// otherwise its error number is shown with netconnectfail as fallback text.
			if (0 != pkt.makeSendBuffer(sData))
				AlertToast
						.showAlert(
								DeviceInfraredTVBoxActivity.this,
								getErrStr(pkt.getErrNo(),
										getString(R.string.netconnectfail)));
			else
				rsThread.add(pkt);
		}
	}
	
	/**
	 * Sends one press of key_id with repeat 0, using the masterSn and local_id extras and the
	 * given list as RemoteState.
	 */
	protected void RemoteCtrl(int key_id,ArrayList<DsProtocol.RemoteState> RemoteState) {
		// The handle is fetched once and cached under "RemoteCtrl", so later presses reuse it.
		if (null == getHandle("RemoteCtrl"))
			pushHandle("RemoteCtrl", getHandle());

		Packet pkt = Packet.clone("CmdRemoteCtrl",
				getHandle("RemoteCtrl"), RemoteCtrlHandler);
		if (pkt != null) {
			// sData is an inherited field overwritten by each request. makeSendBuffer consumes it
			// right away below, so the next request can safely rebuild it.
			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);
			// On failure the alert uses info_getusrerr as fallback text and the packet is not
			// queued.
			if (0 != pkt.makeSendBuffer(sData))
				AlertToast
						.showAlert(
								this,
								getErrStr(pkt.getErrNo(),
										getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}
	
	/**
	 * Action 0 asks for the key list with a null Attri; action 1 sends one key's id, valid flag
	 * and name for this remote.
	 */
	private void RemoteKey(int action, DsProtocol.RemoteKeyAttri Attri) {
		if (null == getHandle("RemoteKey"))
			pushHandle("RemoteKey", getHandle());

		Packet pkt = Packet.clone("CmdRemoteKeyConfig",
				getHandle("RemoteKey"), RemoteKeyHandler);
		if (pkt != null) {
			sData = new Bundle();
			// mastersn comes from dispatchServer.serialNumber here, not from the masterSn extra
			// that the control sends use.
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			// With a null Attri, only mastersn, action and local_id go into the request.
			if (null != Attri) {
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			// A failed serialization shows an alert and queues nothing, so RemoteKeyHandler never
			// runs and myTask is not cancelled.
			if (0 != pkt.makeSendBuffer(sData))
				AlertToast.showAlert(
						this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

}
