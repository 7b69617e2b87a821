/*
 * Opens an ad's link in whichever app takes ACTION_VIEW for it, first unwrapping a vponappdl link
 * to its decoded inner target. Every path returns true, so the caller treats the link as handled
 * even when nothing opens.
 */
package com.evrerio.adon.android.webClientHandler;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrerio.adon.android.entity.Ad;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AndroidMarketHandler extends WebClientHandler {

	@Override
	public boolean handle(Context context, Ad ad, Uri url, WebView adonWebView) {
		try {
			String schemeType = url.getScheme();
			String targetUrl;
		    // Download links wrap the real target in an encoded "url" query parameter
		    if (schemeType.equalsIgnoreCase("vponappdl")) {
		    	// Without it the link has nothing to open.
		    	if (url.getQueryParameter("url") == null) return true;
		    	targetUrl = URLDecoder.decode(url.getQueryParameter("url"), "utf8");
		    	// The decoded string replaces url, so the intent carries the inner link rather
		    	// than the wrapper.
		    	url = Uri.parse(targetUrl);
		    }
			// Any other scheme reaches here unchanged.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, url);
			context.startActivity(marketIntent);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ActivityNotFoundException e) {
			// No app store on the device takes the link.
			e.printStackTrace();
		}
		
		return true;
	}
}
