/*
 * Every link is handed to the system as an ACTION_VIEW intent, so Android picks the app registered
 * for its scheme or host; the ad is not read.
 */
package com.evrerio.adon.android.webClientHandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrerio.adon.android.entity.Ad;

/** Opens the link with whatever app views it. */
public class GeneralHandler extends WebClientHandler {

	@Override
	public boolean handle(Context context, Ad ad, Uri url, WebView adonWebView) {
		return startActivity(context, new Intent(Intent.ACTION_VIEW, url));
	}
}
