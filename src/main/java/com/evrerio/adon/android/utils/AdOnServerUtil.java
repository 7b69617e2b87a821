/*
 * Writes an ad server status to the error log under the tag AdOnServer.
 */
package com.evrerio.adon.android.utils;

import android.util.Log;

public class AdOnServerUtil {

	/** Logs a non-zero X-ADON-STATUS of the ad server. */
	public static void printErrorLog(int status) {
		Log.e("AdOnServer", "ad server status: " + status);
	}
}
