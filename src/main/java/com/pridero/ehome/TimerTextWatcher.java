package com.pridero.ehome;

import android.text.Editable;
import android.text.TextWatcher;

import java.nio.charset.StandardCharsets;

/**
 * Keeps a timer name or alarm text within the 63 UTF-8 bytes that fit its zero-terminated 64-byte
 * field. An edit over the limit restores the previous text.
 */
public class TimerTextWatcher implements TextWatcher {
	private String before = "";

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		before = s.toString();
	}

	public void afterTextChanged(Editable s) {
		if (s.toString().getBytes(StandardCharsets.UTF_8).length > 63)
			s.replace(0, s.length(), before);
	}
}
