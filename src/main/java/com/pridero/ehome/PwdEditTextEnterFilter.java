/*
 * Removes from each edit every character that is not printable ASCII or that is a space, so typed
 * or pasted whitespace and non-ASCII text are dropped.
 */
package com.pridero.ehome;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only printable ASCII other than the space into a password.
 */
public class PwdEditTextEnterFilter implements InputFilter {

	public PwdEditTextEnterFilter(Context context, String text) {
	}

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (c > ' ' && c < 0x7f)
				sb.append(c);
		}
		// Returning null keeps the edit as typed; otherwise the kept characters replace it, so "a
		// b" becomes "ab".
		return sb.length() == end - start ? null : sb;
	}
}
