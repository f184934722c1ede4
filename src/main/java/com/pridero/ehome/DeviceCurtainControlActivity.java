/*
 * Controls a learned-key curtain (dev_type 129) with open, close and stop keys. onStart queries
 * the known keys (action 0) into KeyAttri. onControlClick then either sends a control command for
 * a valid key, or registers the key as invalid (action 1) and opens LearnGuideActivity to learn
 * it. Returning from learning runs onStart again, so the refreshed key list shows which keys
 * became valid. A long press forces the learning path for that key.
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

import com.pridero.ehome.net.packet.Packet;
import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

/**
 * Curtain with learned keys (dev_type 129): key 1 open, 2 close, 3 stop.
 */
public class DeviceCurtainControlActivity extends MyActivity {
	/**
	 * The action 0 reply replaces this list, and the action 1 reply is appended to it.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * This state list goes with every control command; here it holds only state 16.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
	private long masterSn;
	private long bind_sn;
	private String name;
	private int local_id;
	private int factory_id;
	private boolean isLearnPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_curtain);

		Bundle params = getIntent().getExtras();
		Map<Integer, Integer> States = null;
		if (params != null) {
			// When no masterSn extra is given, the current server's serial number is used.
			masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id");
			factory_id = params.getInt("factory_id", 0);
			bind_sn = params.getLong("bind_sn", 0);
			isLearnPage = params.getBoolean("LearnPage", false);
			States = (Map<Integer, Integer>) params.getSerializable("state");
		}
		// State 16 defaults to 1 when the extras have no state map or no entry for 16.
		int s16 = States == null || States.get(16) == null ? 1 : States.get(16);
		RemoteState.add(proto.newRemoteState(16, s16));

		((TextView) findViewById(R.id.text_curtain_title)).setText(name);
		addLongClick(R.id.RelativeLayout_curtain_open, 1, R.string.open);
		addLongClick(R.id.RelativeLayout_curtain_close, 2, R.string.close);
		addLongClick(R.id.RelativeLayout_curtain_stop, 3, R.string.stop);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs again on the return from LearnGuideActivity, so newly learned keys are known.
		RemoteKey(0, null);
	}

	public void onClickOpen(View v) {
		onControlClick(1, getString(R.string.open));
	}

	public void onClickClose(View v) {
		onControlClick(2, getString(R.string.close));
	}

	public void onClickStop(View v) {
		onControlClick(3, getString(R.string.stop));
	}

	// A long press offers to learn the key again.
	private void addLongClick(int id, final int key_id, final int nameId) {
		findViewById(id).setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Shared (public) access gets no relearn dialog, but the long press is still
				// consumed.
				if (isPublic)
					return true;
				new AlertDialog.Builder(DeviceCurtainControlActivity.this)
						.setTitle(getString(R.string.device_btn_longtitle))
						.setItems(new String[] { getString(R.string.device_btn_longac) },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (!checkLoginType())
											return;
										isLearnPage = true;
										onControlClick(key_id, getString(nameId));
									}
								}).show();
				return true;
			}
		});
	}

	/**
	 * A valid key outside learn mode is sent; in learn mode the key is learned; otherwise the user
	 * is asked first. A key not yet known is added with valid = false before learning.
	 */
	private void onControlClick(final int key_id, final String keyName) {
		DsProtocol.RemoteKeyAttri key = null;
		for (int i = 0; i < KeyAttri.size(); i++) {
			if (KeyAttri.get(i).key_id == key_id) {
				key = KeyAttri.get(i);
				break;
			}
		}
		final boolean isFind = key != null;
		// A key is sent only when it is known and valid and learn mode is off; any other case goes
		// to learning.
		if (isFind && !isLearnPage && key.valid) {
			RemoteCtrl(masterSn, local_id, key_id, RemoteState);
		} else if (isLearnPage) {
			if (!isFind)
				RemoteKey(1, proto.newRemoteKeyAttri(key_id, local_id, false, keyName));
			LearnKey(key_id, keyName);
		} else {
			new AlertDialog.Builder(this)
					.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.is_learn))
					.setMessage(getString(R.string.nocode_islearn).replace("X", keyName))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (!checkLoginType())
								return;
							if (isPublic) {
								AlertToast.showAlert(DeviceCurtainControlActivity.this,
										getString(R.string.info_share_cannt_learn));
								return;
							}
							if (!isFind)
								RemoteKey(1, proto.newRemoteKeyAttri(key_id, local_id, false, keyName));
							LearnKey(key_id, keyName);
						}
					}).setNegativeButton(getString(R.string.no), null).show();
		}
	}

	private void LearnKey(int key_id, String keyName) {
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", keyName);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", 129);
		bundle.putInt("key_id", key_id);
		bundle.putInt("factory_id", factory_id);
		bundle.putLong("bind_sn", bind_sn);
		Intent intent = new Intent();
		intent.setClass(this, LearnGuideActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		// Learn mode is cleared once the guide opens, so the next tap sends or asks as usual.
		isLearnPage = false;
	}

	private void RemoteKey(int action, DsProtocol.RemoteKeyAttri Attri) {
		if (getHandle("RemoteKey") == null)
			pushHandle("RemoteKey", getHandle());
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			// An action 0 query carries no key fields, only the master, the action and local_id.
			if (Attri != null) {
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler RemoteKeyHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceCurtainControlActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
				return;
			}
			ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData
					.getSerializable("KeyAttri");
			// A reply without a key list changes nothing.
			if (Key == null)
				return;
			if (rData.getInt("action") == 0) {
				KeyAttri = Key;
				// The list is also stored in GKeyList under local_id as a string, and that map is
				// written back to gcfg so other screens see the same keys.
				if (GKeyList != null) {
					GKeyList.put("" + local_id, Key);
					gcfg.put("KeyList", GKeyList);
				}
			} else if (rData.getInt("action") == 1) {
				// For an add, the reply's keys are appended, so a key registered just before
				// learning is known without a new query.
				KeyAttri.addAll(Key);
			}
		}
	};
}
