/*
 * Handles links by their host. stop closes the dialog stored as the WebView's tag, cadPrepared is
 * swallowed, and any other host opens the url query parameter in a new full-screen WebView dialog.
 * Every path returns true, so the calling WebView never loads the link itself.
 */
package com.evrerio.adon.android.webClientHandler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrerio.adon.android.AdWebViewClient;
import com.evrerio.adon.android.entity.Ad;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Shows a crazy ad full screen in a dialog, and takes the crazy ad page's own signals
 * (vponcad://stop, vponcad://cadPrepared).
 */
public class CrazyAdHandler extends WebClientHandler {

	@Override
	public boolean handle(Context context, Ad ad, Uri url, WebView adonWebView) {
		if ("stop".equalsIgnoreCase(url.getHost())) {
			// The dialog that holds the crazy ad's WebView is kept as its tag.
			Dialog dialog = (Dialog) adonWebView.getTag();
			// A WebView with no dialog tag has nothing to close, and the link is still consumed.
			if (dialog != null) {
				dialog.dismiss();
			}
			return true;
		}
		if ("cadPrepared".equalsIgnoreCase(url.getHost())) {
			return true;
		}
		try {
			// The context has to be an Activity, since the dialog below needs one.
			Activity activity = (Activity) context;
			String page = URLDecoder.decode(url.getQueryParameter("url"), "utf8");
			Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
			WebView webView = new WebView(activity);
			webView.getSettings().setJavaScriptEnabled(true);
			// Links in the opened page go to AdWebViewClient with the same ad.
			webView.setWebViewClient(new AdWebViewClient(activity, ad));
			// Tagging the new WebView with its dialog lets a later stop link from that page
			// dismiss it.
			webView.setTag(dialog);
			dialog.setContentView(webView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webView.loadUrl(page);
			dialog.show();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return true;
	}
}
