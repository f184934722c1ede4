package com.pridero.ehome;

import android.content.Context;

import java.util.Locale;

/**
 * Duration texts in the language of the Context given to getInstance (Chinese or English).
 */
public class TimeFormat {
	private static TimeFormat instance;
	private Context context;

	/**
	 * Keeps the latest Context, whose language the static durationFormatSecond also uses.
	 */
	public static synchronized TimeFormat getInstance(Context context) {
		if (instance == null) {
			instance = new TimeFormat();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * Minutes as days (only when withDay), hours and minutes; zero parts are left out.
	 */
	public String durationFormat(int minutes, boolean withDay) {
		int day = withDay ? minutes / 1440 : 0;
		minutes -= day * 1440;
		return format(new int[] { day, minutes / 60, minutes % 60 });
	}

	/**
	 * Seconds as days, hours, minutes and seconds; zero parts are left out.
	 */
	public static String durationFormatSecond(int seconds) {
		return format(new int[] { seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60 });
	}

	// parts are days, hours, minutes and optionally seconds; an all-zero duration shows the last unit
	private static String format(int[] parts) {
		boolean zh = isChinese();
		String[] units = zh ? new String[] { "天", "小时", "分钟", "秒" } : new String[] { "d", "h", "min", "s" };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != 0 || (i == parts.length - 1 && sb.length() == 0)) {
				if (sb.length() > 0 && !zh)
					sb.append(' ');
				sb.append(parts[i]).append(units[i]);
			}
		}
		return sb.toString();
	}

	private static boolean isChinese() {
		Locale locale = instance != null ? instance.context.getResources().getConfiguration().locale : Locale.getDefault();
		return "zh".equals(locale.getLanguage());
	}
}
