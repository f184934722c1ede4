/*
 * Shows and drives an infrared air-conditioner remote whose whole state lives in one list of
 * RemoteState entries. onCreate fills that list from the "state" map in the extras. onClickKey
 * changes one entry in place for the tapped key, and showState repaints the temperature and status
 * from the list. Every tap then sends the key together with the entire list through RemoteCtrl.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

/**
 * Cloud-code air conditioner (dev_type 3). States: 16 temperature 16..30, 15 mode (32 heat, 33
 * cool), 14 fan (36 high, 37 mid, 38 low, 39 auto), 13 power (35 on, 34 off). Keys as in
 * VideoActivity's appliance popup; every press sends the whole state list.
 */
public class DeviceInfraredAir1Activity extends MyActivity {

	private Bundle params;
	private String name;
	private int local_id;
	private long masterSn;
	private TextView text_temper, text_state;
	/**
	 * Entries follow the incoming map's iteration order; after onCreate they are only edited in
	 * place, never added or removed.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remoter_air_condition1);

		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			// Without a "masterSn" extra the dispatch server's serial number is used, and local_id
			// falls back to 0.
			masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id", 0);
			Map<Integer, Integer> state = (Map<Integer, Integer>) params.getSerializable("state");
			if (state != null) {
				for (Map.Entry<Integer, Integer> e : state.entrySet())
					RemoteState.add(proto.newRemoteState(e.getKey(), e.getValue()));
			}
		}
		((TextView) findViewById(R.id.text_remoterAir_title)).setText(name);
		text_temper = (TextView) findViewById(R.id.text_remoterAir_temper);
		text_state = (TextView) findViewById(R.id.text_remoterAir_state);
		showState();
	}

	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Linear search that returns the first entry with that id, or null when the incoming map had
	 * no such id, so every caller checks for null.
	 */
	private DsProtocol.RemoteState getState(int state_id) {
		for (int i = 0; i < RemoteState.size(); i++) {
			if (RemoteState.get(i).state_id == state_id)
				return RemoteState.get(i);
		}
		return null;
	}

	private void showState() {
		DsProtocol.RemoteState s = getState(16);
		text_temper.setText(s == null ? "" : s.state_value + "\u2103");
		String desp = "";
		// Order is power, then mode, then fan, so 13=35, 15=33, 14=39 shows the on, cool and
		// auto-fan strings in that order; values outside 32..39 add nothing.
		int[] ids = {13, 15, 14};
		for (int i = 0; i < ids.length; i++) {
			s = getState(ids[i]);
			if (s == null)
				continue;
			switch (s.state_value) {
			case 32: desp += getString(R.string.key_heat) + " "; break;
			case 33: desp += getString(R.string.key_cool) + " "; break;
			case 34: desp += getString(R.string.key_off) + " "; break;
			case 35: desp += getString(R.string.key_on) + " "; break;
			case 36: desp += getString(R.string.key_hifan) + " "; break;
			case 37: desp += getString(R.string.key_medfan) + " "; break;
			case 38: desp += getString(R.string.key_lowfan) + " "; break;
			case 39: desp += getString(R.string.key_atuofan) + " "; break;
			}
		}
		text_state.setText(desp.trim());
	}

	/**
	 * Every key button carries its key id in android:tag: 24/25 temperature up/down, 32/33 mode,
	 * 34/35 power, 36..39 fan.
	 */
	public void onClickKey(View v) {
		int key_id = Integer.parseInt((String) v.getTag());
		DsProtocol.RemoteState s;
		if (key_id == 24 || key_id == 25) {
			s = getState(16);
			// Without a temperature state the plain 24/25 is sent.
			if (s != null) {
				// At 30 going up or 16 going down only a toast shows and the value stays, yet the
				// key below is still rebuilt and sent.
				if (key_id == 24 && s.state_value >= 30)
					AlertToast.showAlert(this, getString(R.string.remoter_temper_outside));
				else if (key_id == 25 && s.state_value <= 16)
					AlertToast.showAlert(this, getString(R.string.remoter_temper_inside));
				else
					s.state_value += (key_id == 24) ? 1 : -1;
				// The key sent is the fixed base plus the degrees above 16, e.g. 20 degrees gives
				// -2147483632 + 4 = -2147483628.
				key_id = -2147483632 + (s.state_value - 16);
			}
		} else {
			// Keys 32 and 33 set mode (15), 34 and 35 set power (13), and higher keys set fan
			// (14), e.g. key 37 stores 37 in state 14; a missing state leaves the list unchanged
			// but the key is still sent.
			s = getState(key_id <= 33 ? 15 : (key_id <= 35 ? 13 : 14));
			if (s != null)
				s.state_value = key_id;
		}
		showState();
		RemoteCtrl(masterSn, local_id, key_id, RemoteState);
	}
}
