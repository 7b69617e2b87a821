/*
 * A WebView that loads one ad's HTML and binds a client to the AdView, the ad and a POI id, so the
 * client can show and report that ad.
 */
package com.evrerio.adon.android;

import android.content.Context;
import android.webkit.WebView;

import com.evrerio.adon.android.entity.Ad;

/**
 * The WebView that preloads one banner. Its client swaps it into the AdView once the page has
 * finished loading.
 */
final class AdDisplay extends WebView {

	AdDisplay(Context context, AdView adView) {
		super(context);
	}

	void displayNextAd(Ad ad, AdView adView) {
		displayNextAd(ad, adView, "");
	}

	/**
	 * An empty poiId marks a banner; any other value a POI ad.
	 */
	void displayNextAd(Ad ad, AdView adView, String poiId) {
		// JavaScript is turned on before the load so the ad's scripts run on the first page.
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new AdDisplayWebChromeClient(adView, ad, poiId));
		loadDataWithBaseURL(null, ad.getAdHtml(), "text/html", "utf-8", null);
	}
}
