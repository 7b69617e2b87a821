/*
 * Two static readers: the device id from TelephonyManager and the screen size from the display
 * metrics of the context's resources.
 */
package com.evrerio.adon.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class PhoneStateUtils {

	/** The device id, or "" where it can't be read. */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static ScreenSize getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The pixels follow the current resources, so width and height swap with the orientation.
		return new ScreenSize(dm.widthPixels, dm.heightPixels);
	}

	/** Screen size in pixels. */
	public static class ScreenSize {
		private final int screenWidth;
		private final int screenHeight;

		ScreenSize(int screenWidth, int screenHeight) {
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
		}

		public int getScreenWidth() {
			return screenWidth;
		}

		public int getScreenHeight() {
			return screenHeight;
		}
	}
}
