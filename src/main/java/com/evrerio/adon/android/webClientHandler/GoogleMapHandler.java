/*
 * Builds a view intent for a map location, and prefers a geo: URI made from the ad's coordinates
 * over the clicked link.
 */
package com.evrerio.adon.android.webClientHandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrerio.adon.android.entity.Ad;

/** Shows the ad's map coordinates where the server sent them, else the link itself. */
public class GoogleMapHandler extends WebClientHandler {

	@Override
	public boolean handle(Context context, Ad ad, Uri url, WebView adonWebView) {
		Uri target = url;
		// Both coordinates must be present; with a null ad or either value missing, the link opens
		// as clicked. Example: lat 25.03 and lon 121.56 give geo:25.03,121.56.
		if (ad != null && ad.getMapLat() != null && ad.getMapLon() != null) {
			target = Uri.parse("geo:" + ad.getMapLat() + "," + ad.getMapLon());
		}
		return startActivity(context, new Intent(Intent.ACTION_VIEW, target));
	}
}
