/*
 * Swaps a page's full-screen view in and out of the root layout, hiding the web view and toolbar
 * while it is shown. It also keeps the display mode that WebInApp reads through isCustomViewMode.
 */
package com.evrerio.adon.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Shows a page's full-screen (custom) view, such as a video, in place of the web view and
 * toolbar of WebInApp.
 */
class WebInAppChromeClient extends WebChromeClient {

	/**
	 * Replaced by each shown custom view. Null means none is on screen, and onHideCustomView
	 * checks for that.
	 */
	private View customView;
	private CustomViewCallback customViewCallback;
	private RelativeLayout rootLayout;
	private WebView webView;
	private LinearLayout toolbar;
	/**
	 * Null until the first setDisplayMode call, so isCustomViewMode is false from the start.
	 */
	private WebInApp.DisplayMode displayMode;

	WebInAppChromeClient(Activity activity, View customView, RelativeLayout rootLayout,
			WebView webView, LinearLayout toolbar) {
		this.customView = customView;
		this.rootLayout = rootLayout;
		this.webView = webView;
		this.toolbar = toolbar;
	}

	void setDisplayMode(WebInApp.DisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	boolean isCustomViewMode() {
		return displayMode == WebInApp.DisplayMode.CUSTOMVIEW;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		customView = view;
		// Kept for onBackKey, which has to tell the WebView the view was hidden.
		customViewCallback = callback;
		setDisplayMode(WebInApp.DisplayMode.CUSTOMVIEW);
		webView.setVisibility(View.GONE);
		toolbar.setVisibility(View.GONE);
		// Added last, so it fills the root layout above the hidden views.
		rootLayout.addView(view, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onHideCustomView() {
		// After onBackKey the view is gone already, and WebInApp restores the rest.
		if (customView == null) {
			return;
		}
		rootLayout.removeView(customView);
		customView = null;
		setDisplayMode(WebInApp.DisplayMode.WEBVIEW);
		webView.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.VISIBLE);
	}

	/**
	 * In custom view mode, takes the custom view out and tells the WebView. The mode is left to
	 * WebInApp.
	 */
	void onBackKey() {
		if (isCustomViewMode()) {
			rootLayout.removeView(customView);
			// Cleared before the callback, so any onHideCustomView call after this returns early
			// at its null check.
			customView = null;
			// Within this class the mode only becomes CUSTOMVIEW in onShowCustomView, which also
			// stores this callback.
			customViewCallback.onCustomViewHidden();
		}
	}
}
