package com.pridero.ehome;

import android.text.Editable;
import android.text.TextWatcher;

import java.nio.charset.StandardCharsets;

/**
 * Keeps a device name within the 63 UTF-8 bytes that fit the zero-terminated 64-byte name fields.
 * An edit over the limit restores the previous text; a name within it stays as set (callers put
 * the cursor at the end of the name they set).
 */
public class DeviceNameTextWatcher implements TextWatcher {
	private String lastStr = new String();
	private String before = "";

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		before = s.toString();
	}

	public void afterTextChanged(Editable s) {
		String ts = s.toString();
		// replace() calls back into this method; lastStr ends the loop.
		if (!lastStr.equals(ts)) {
			String old = before;
			if (ts.getBytes(StandardCharsets.UTF_8).length > 63)
				ts = old;
			lastStr = ts;
			if (!ts.equals(s.toString()))
				s.replace(0, s.length(), ts);
		}
	}
}
