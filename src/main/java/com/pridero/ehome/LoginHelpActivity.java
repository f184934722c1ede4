/*
 * Shows the static login help layout and does nothing else.
 */
package com.pridero.ehome;

import android.os.Bundle;

public class LoginHelpActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_help);
	}
}
