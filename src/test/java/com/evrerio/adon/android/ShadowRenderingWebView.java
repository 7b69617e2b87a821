/*
 * Both load overrides call through to ShadowWebView first, so its record of loaded URLs stays
 * intact, and then pass the URL to finishLoad, which delivers the page callbacks later on the main
 * looper.
 */
package com.evrerio.adon.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's web renderer, which Robolectric's WebView lacks: each page load (not a javascript: URL) reports its start and
 * finish to the WebViewClient on the main looper, as a real WebView does.
 */
@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
			String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		// Clients always get a non-null URL: a load with no base URL is reported as about:blank.
		finishLoad(baseUrl == null ? "about:blank" : baseUrl);
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		// A javascript: URL runs script in the page already shown, so no start or finish is
		// reported for it.
		if (!url.startsWith("javascript:")) {
			finishLoad(url);
		}
	}

	/**
	 * The callbacks fire only once the main looper runs its queued tasks, not inside the load
	 * call. The client is read when the task runs, so a client set after the load still gets both
	 * callbacks, and with no client nothing is called.
	 */
	private void finishLoad(final String url) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				WebViewClient client = getWebViewClient();
				if (client != null) {
					client.onPageStarted(webView, url, null);
					client.onPageFinished(webView, url);
				}
			}
		});
	}
}
