/*
 * Reports the active connection as a short code string: "0" for Wi-Fi, "1" for mobile, and
 * otherwise the raw ConnectivityManager type number as text.
 */
package com.evrerio.adon.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkInfomation {

	public static String getNetworkInfomation(Context context) {
		// Kept when the lookup throws, for example a SecurityException without the network-state
		// permission or a null context, so a failure reads the same as mobile.
		String str = "1";

		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// No active network reads as -1, ConnectivityManager's "no type".
			int networkType = activeNetwork == null ? -1 : activeNetwork.getType();

			switch (networkType) {
			case ConnectivityManager.TYPE_WIFI:
				str = "0";
				break;
			case ConnectivityManager.TYPE_MOBILE:
				str = "1";
				break;
			default:
				// Other types, such as ethernet, pass through as their decimal type constant
				// instead of being folded into "0" or "1".
				str = String.valueOf(networkType);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("can NOT access network status",
					"Please add Permission name: android.permission.ACCESS_NETWORK_STATE");
		}

		return str;
	}

}
