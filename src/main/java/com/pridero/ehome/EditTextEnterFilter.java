package com.pridero.ehome;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops line breaks and characters outside the Basic Multilingual Plane (emoji) from typed
 * text; the device stores names as plain UTF-8 on one line.
 */
public class EditTextEnterFilter implements InputFilter {

	public EditTextEnterFilter(Context context, String text) {
	}

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (c != '\n' && c != '\r' && !Character.isSurrogate(c))
				sb.append(c);
		}
		return sb.length() == end - start ? null : sb;
	}
}
