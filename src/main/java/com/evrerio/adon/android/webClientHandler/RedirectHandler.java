/*
 * Unwraps a click-tracking link: the url query parameter holds the real destination, and the ad's
 * redirect pack is appended to it before it opens in a viewer.
 */
package com.evrerio.adon.android.webClientHandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrerio.adon.android.entity.Ad;
import com.evrerio.adon.android.entity.AdRedirectPack;

/**
 * A click-tracking redirect: opens the target in the link's url parameter, with the ad's
 * redirect pack added as query parameters.
 */
public class RedirectHandler extends WebClientHandler {

	@Override
	public boolean handle(Context context, Ad ad, Uri url, WebView adonWebView) {
		// The link must carry a url parameter; its value comes back decoded, and buildUpon keeps
		// any query it already has, so the pack's fields follow it.
		Uri.Builder target = Uri.parse(url.getQueryParameter("url")).buildUpon();
		// With no ad, or an ad without a pack, the destination opens unchanged.
		AdRedirectPack pack = ad == null ? null : ad.getAdRedirectPack();
		if (pack != null) {
			target.appendQueryParameter("adId", pack.getAdId())
					.appendQueryParameter("licensekey", pack.getLicensekey())
					.appendQueryParameter("imei", pack.getImei())
					.appendQueryParameter("cellId", pack.getCellId())
					.appendQueryParameter("lac", pack.getLac())
					.appendQueryParameter("mcc", pack.getMcc())
					.appendQueryParameter("mnc", pack.getMnc())
					.appendQueryParameter("lat", String.valueOf(pack.getLat()))
					.appendQueryParameter("lon", String.valueOf(pack.getLon()));
		}
		return startActivity(context, new Intent(Intent.ACTION_VIEW, target.build()));
	}
}
