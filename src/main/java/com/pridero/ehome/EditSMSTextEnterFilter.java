package com.pridero.ehome;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops characters outside the Basic Multilingual Plane (emoji) from an alarm SMS text.
 */
public class EditSMSTextEnterFilter implements InputFilter {

	public EditSMSTextEnterFilter(Context context, String text) {
	}

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (!Character.isSurrogate(c))
				sb.append(c);
		}
		return sb.length() == end - start ? null : sb;
	}
}
