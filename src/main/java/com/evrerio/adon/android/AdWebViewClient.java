/*
 * Runs an ad page inside a WebView and routes every link it tries to follow to a WebClientHandler
 * built from that URI. When a page finishes, the client calls page scripts to start playback. Stop
 * and prepared URIs go straight to their handler. Any other URI first records a click unless
 * private SharedPreferences already hold the click flag for this ad's id. saveClickState writes
 * the flag and ad id, and getClickCount reads the flag back.
 */
package com.evrerio.adon.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerio.adon.android.entity.Ad;
import com.evrerio.adon.android.webClientHandler.WebClientHandler;
import com.evrerio.adon.android.webClientHandler.WebClientHandlerFactory;

public final class AdWebViewClient extends WebViewClient {

	private Activity activity;
	private Ad ad;
	/**
	 * Holds the click flag and the id of the last clicked ad under a fixed file name, so the state
	 * outlives this client.
	 */
	private SharedPreferences prefs;

	public AdWebViewClient(final Activity adActivity, final Ad ad) {
		super();
		this.activity = adActivity;
		this.ad = ad;
		prefs = activity.getSharedPreferences("vpon.crazyad.com", Context.MODE_PRIVATE);
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		String script = "javascript:crazyAdPlay('%s')";
		script = String.format(script, escapeScriptString(url));
		Log.i("WebInAppWebClient", script);
		view.loadUrl(script);
		// Runs after crazyAdPlay and starts the page's video element by its id.
		view.loadUrl("javascript:document.getElementById('VponVideo').play();");
	}

	@Override
	public void onLoadResource(final WebView view, String url) {

	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {

		Uri uri = Uri.parse(url);
		try {
			// A null host never matches equalsIgnoreCase, so a URI without a host can only match
			// through its scheme.
			if ("stop".equalsIgnoreCase(uri.getHost()) || "vponcadstop".equalsIgnoreCase(uri.getScheme()) || "cadPrepared".equalsIgnoreCase(uri.getHost())) {

				WebClientHandler handler = WebClientHandlerFactory.createWebClientHandler(uri, AdWebViewClient.class);
				Log.i("handler", handler.toString());
				// The handler's result is returned as is; true tells the WebView not to load the
				// URL itself.
				return handler.handle(activity, ad, uri, view);

			} else {
				// A stored value of 1 for this ad's id means its click was already recorded, so the
				// handler runs without tracking again.
				if(getClickCount()==1 && TextUtils.equals(ad.getAdId(), prefs.getString("vponCrazyAdClickAdId", null))){
					WebClientHandler handler = WebClientHandlerFactory.createWebClientHandler(uri, AdWebViewClient.class);
					Log.i("handler", handler.toString());
					return handler.handle(activity, ad, uri, view);
				}else{
					// For a transient link nothing is stored, so the next click is tracked again.
					recordAdClick(uri);

					WebClientHandler handler = WebClientHandlerFactory.createWebClientHandler(uri, AdWebViewClient.class);
					// Logs the flag after recording: 1 once stored, or -1 if nothing was ever
					// saved.
					Log.i("Crazy Ad WebViewClient", "crazy ad click: "+getClickCount());
					return handler.handle(activity, ad, uri, view);
				}
			}

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		// Reached only when the handler cannot be instantiated; true keeps the WebView from
		// loading the URL.
		return true;
	}

	private void recordAdClick(Uri uri) {
		String transientTracking = uri.getQueryParameter("transient");
		// parseBoolean is true only for "true" in any case; a missing parameter gives null, then
		// false, so the click is tracked.
		boolean isTransient = Boolean.parseBoolean(transientTracking);
		if (!isTransient) {
			saveClickState();
			AdManager.getInstance(activity).trackClick(activity, ad.getAdId());
		}
	}

	private int getClickCount() {
		// -1 means no click was ever saved; saveClickState only writes 1.
		return prefs.getInt("vponCrazyAdClick", -1);
	}

	private static String escapeScriptString(String value) {
		if (value == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ':' || c == '/' || c == '.' || c == '-' || c == '_'
					|| c == '?' || c == '=' || c == '&') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	private void saveClickState() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("vponCrazyAdClick", 1);
		editor.putString("vponCrazyAdClickAdId", ad.getAdId());
		// commit writes synchronously, so the next link already sees the stored flag.
		editor.commit();
	}

}
