/*
 * Lets the WebView load http and https links itself and routes every other scheme to a handler
 * chosen by WebClientHandlerFactory, run against the activity.
 */
package com.evrerio.adon.android;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerio.adon.android.webClientHandler.WebClientHandler;
import com.evrerio.adon.android.webClientHandler.WebClientHandlerFactory;

/**
 * Keeps web pages inside WebInApp and hands any other link to its handler.
 */
class WebInAppWebViewClient extends WebViewClient {

	private Activity activity;

	WebInAppWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// The comparison ignores case, so HTTP links also stay in the view. A link with no scheme
		// gives null here and goes to a handler.
		if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
			return false;
		}
		try {
			WebClientHandler handler = WebClientHandlerFactory.createWebClientHandler(uri,
					WebInAppWebViewClient.class);
			// No ad goes with these links, so the handler gets null for it.
			return handler.handle(activity, null, uri, view);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		// Also reached when no handler could be created, so the view never loads such a link
		// itself.
		return true;
	}
}
