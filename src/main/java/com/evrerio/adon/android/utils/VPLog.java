/*
 * Tag and message go to Log.i unchanged; CellTowerUtil uses it for its permission note.
 */
package com.evrerio.adon.android.utils;

import android.util.Log;

import com.evrerio.adon.android.AppConfig;

/** Logs only when AppConfig.DEBUG is on. */
public class VPLog {

	public static void i(String tag, String msg) {
		if (AppConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}
}
