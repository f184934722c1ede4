package com.pridero.ehome;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Terms of use, opened from the clause link of the register screen.
 */
public class AppDeclareActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle_scroll);
		((TextView) findViewById(R.id.text_pagescroll_title)).setText(R.string.sa_declare_title);
		((TextView) findViewById(R.id.text_pagescroll_desp)).setText(R.string.sa_declare_text);
	}
}
