package com.pridero.ehome;

import android.os.Bundle;

/**
 * Bind state "3": a bind request for this phone was sent and is not approved yet. Same page as
 * NoBindPhoneActivity (applyBind leads to ApplyBindPhoneActivity) with its own text.
 */
public class UnBindPhoneActivity extends NoBindPhoneActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unbind_phone);
	}
}
