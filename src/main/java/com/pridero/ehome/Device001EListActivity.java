package com.pridero.ehome;

import android.os.Bundle;

import com.pridero.ehome.proto.DsProtocol.RemoteAttri;
import com.pridero.ehome.proto.DsProtocol.SubDevice;

/**
 * The appliances bound to one 001E repeater (remotes whose bind_sn is its sn).
 */
public class Device001EListActivity extends FunctionOperateActivity {
	private long sn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sn = params.getLong("sn");
		text_title.setText(params.getString("name"));
	}

	@Override
	protected boolean acceptDevice(SubDevice dev) {
		return false;
	}

	@Override
	protected boolean acceptRemote(RemoteAttri remote) {
		return remote.bind_sn == sn;
	}
}
