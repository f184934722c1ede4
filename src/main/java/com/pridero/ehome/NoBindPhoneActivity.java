/*
 * Shows the no_bind_phone layout and offers two actions: applyBind moves on to
 * ApplyBindPhoneActivity and onClickBk closes the screen.
 */
package com.pridero.ehome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class NoBindPhoneActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.no_bind_phone);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void getViews() {
	}

	/**
	 * Closes this screen before launching the bind screen with login type LT_NORMAL, so going back
	 * from there does not return here.
	 */
	public void applyBind(View v) {
		finish();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("DIT_LOGINTYPE", "LT_NORMAL");
		intent.putExtras(bundle);
		intent.setClass(this, ApplyBindPhoneActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}
}
