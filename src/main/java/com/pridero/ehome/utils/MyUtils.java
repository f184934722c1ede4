package com.pridero.ehome.utils;

import android.content.Context;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;

public class MyUtils {
	private static long lastClickTime;

	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float px2dip(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * True when the previous call was less than 500 ms ago.
	 */
	public static boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		boolean fast = now - lastClickTime < 500;
		lastClickTime = now;
		return fast;
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public static boolean isPhoneNumber(String s) {
		return s.matches("1[0-9]{10}");
	}

	/**
	 * Lower-case hex.
	 */
	public static String hexToStr(byte[] b) {
		return MyCrypt.byte2hex(b).toLowerCase();
	}

	/**
	 * UTF-8 text of the first len bytes, up to the first zero byte.
	 */
	public static String readNullString(byte[] buf, int len) {
		int n = 0;
		while (n < len && n < buf.length && buf[n] != 0)
			n++;
		return new String(buf, 0, n, StandardCharsets.UTF_8);
	}
}
