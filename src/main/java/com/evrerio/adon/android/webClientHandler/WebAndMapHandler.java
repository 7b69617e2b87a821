/*
 * Starts WebInApp with the link as the string extra "url" and the ad's width as "adWidth"; unlike
 * the other handlers this one reads the ad, so it needs a non-null ad.
 */
package com.evrerio.adon.android.webClientHandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrerio.adon.android.WebInApp;
import com.evrerio.adon.android.entity.Ad;

/** Opens a web page of a banner in the in-app browser. */
public class WebAndMapHandler extends WebClientHandler {

	@Override
	public boolean handle(Context context, Ad ad, Uri url, WebView adonWebView) {
		Intent intent = new Intent(context, WebInApp.class);
		intent.putExtra("url", url.toString());
		intent.putExtra("adWidth", ad.getAdWidth());
		return startActivity(context, intent);
	}
}
