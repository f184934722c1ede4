/*
 * Shows the static help layout for adding a device; it has no other behaviour.
 */
package com.pridero.ehome;

import android.os.Bundle;

public class AddDeviceHelpActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adddevice_pwd_help);
	}
}
