package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pridero.ehome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

/**
 * Cloud-code TV (dev_type 1) and set-top box (dev_type 2): every key is sent straight away with the
 * key ids of VideoActivity's appliance popup (32 ch+, 33 ch-, 34 vol+, 35 vol-, 36 mute, 37 TV/AV,
 * 38 power, 39 exit for the box).
 */
public class DeviceInfraredTVActivity extends MyActivity {

	private Bundle params;
	private String name;
	private int local_id, type;
	private long masterSn;
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remoter_tv1);

		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			// The sub_type-214 caller passes the device's sn and no local_id.
			masterSn = params.getLong("masterSn", params.getLong("sn", dispatchServer.serialNumber));
			name = params.getString("name");
			local_id = params.getInt("local_id", 0);
			type = params.getInt("type", 0);
			Map<Integer, Integer> state = (Map<Integer, Integer>) params.getSerializable("state");
			if (state != null) {
				for (Map.Entry<Integer, Integer> e : state.entrySet())
					RemoteState.add(proto.newRemoteState(e.getKey(), e.getValue()));
			}
		}
		((TextView) findViewById(R.id.text_remoterTv_title)).setText(name);
		if (type != 2)
			findViewById(R.id.button_tv_exit).setVisibility(View.GONE);
	}

	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Every key button carries its key id in android:tag.
	 */
	public void onClickKey(View v) {
		RemoteCtrl(masterSn, local_id, Integer.parseInt((String) v.getTag()), RemoteState);
	}
}
