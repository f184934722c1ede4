/*
 * Reads the display metrics from the context's resources and returns the width and height in
 * pixels as a Screen value.
 */
package com.pridero.ehome;

import android.content.Context;
import android.util.DisplayMetrics;

public class GestureUtils {

	/** Screen size in pixels. */
	public static class Screen {
		public int widthPixels;
		public int heightPixels;

		public Screen(int widthPixels, int heightPixels) {
			this.widthPixels = widthPixels;
			this.heightPixels = heightPixels;
		}
	}

	public static Screen getScreenPix(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Screen(dm.widthPixels, dm.heightPixels);
	}
}
