/*
 * Ties one loaded ad page to its AdView. A finished load shows the page, a link tap first reports
 * a click and then goes to a handler chosen by the link, and a load error asks for another ad.
 */
package com.evrerio.adon.android;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerio.adon.android.entity.Ad;
import com.evrerio.adon.android.webClientHandler.WebClientHandler;
import com.evrerio.adon.android.webClientHandler.WebClientHandlerFactory;

/**
 * The banner's client: shows the ad once loaded, reports its clicks and hands each link to the
 * handler WebClientHandlerFactory picks.
 */
public class AdDisplayWebChromeClient extends WebViewClient {

	private AdView adView;
	private Ad ad;
	private String poiId;

	AdDisplayWebChromeClient(AdView adView, Ad ad, String poiId) {
		this.adView = adView;
		this.ad = ad;
		this.poiId = poiId;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		adView.showAd(poiId);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The empty poiId of a banner sends the plain click report; any other POI id is sent along
		// with the click.
		if ("".equals(poiId)) {
			adView.reportClick();
		} else {
			adView.reportClickWithToken(poiId);
		}
		Uri uri = Uri.parse(url);
		try {
			WebClientHandler handler = WebClientHandlerFactory.createWebClientHandler(uri,
					AdDisplayWebChromeClient.class);
			return handler.handle(adView.getContext(), ad, uri, view);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		// Also reached when the handler can't be created, so the WebView still doesn't load the
		// link itself.
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		adView.requestNewAd(description);
	}
}
