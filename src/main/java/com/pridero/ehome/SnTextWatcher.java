package com.pridero.ehome;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows a 12-digit serial number as "xxxx xxxx xxxx". When the text changes other than by that
 * grouping, the handler gets message 0x1234 (clear the password box).
 */
public class SnTextWatcher implements TextWatcher {
	private String lastStr = new String();
	private Handler handler;

	public SnTextWatcher() {
	}

	public SnTextWatcher(Handler handler) {
		this.handler = handler;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void afterTextChanged(Editable s) {
		String ts = s.toString();
		// replace() calls back into this method; lastStr ends the loop.
		if (lastStr.equals(ts))
			return;
		String sn = ts.replaceAll(" ", "");
		boolean changed = !lastStr.replaceAll(" ", "").equals(sn);
		lastStr = sn.matches("[0-9]{12}") ? sn.substring(0, 4) + " " + sn.substring(4, 8) + " " + sn.substring(8) : ts;
		if (!lastStr.equals(ts))
			s.replace(0, s.length(), lastStr);
		// Dispatched at once, so a password filled in right after the user name is kept.
		if (changed && handler != null)
			handler.dispatchMessage(Message.obtain(handler, 0x1234));
	}
}
