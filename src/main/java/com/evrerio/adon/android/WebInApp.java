/*
 * Shows the intent's url full screen in a WebView with a bottom toolbar of close, back, forward
 * and open-externally buttons. onCreate builds every view in code and sizes the buttons from the
 * adWidth extra. It wires a WebInAppChromeClient and a WebInAppWebViewClient, giving the chrome
 * client the same root layout, WebView and toolbar. onClick routes clicks by the fixed ids set in
 * setupToolbar. The back key either leaves custom view mode or closes the activity through
 * closeAd.
 */
package com.evrerio.adon.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.evrerio.adon.android.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public class WebInApp extends Activity implements View.OnClickListener{

	/**
	 * The chrome client keeps this mode, and onKeyDown reads it to choose between restoring the
	 * web view and closing.
	 */
	enum DisplayMode {
		CUSTOMVIEW, WEBVIEW
	}

	private View customView;
	
	private WebView webView;
	private RelativeLayout rootLayout;
	private LinearLayout toolbar;
	private Button closeButton;
	private Button prevButton;
	private Button nextButton;
	private Button openButton;
	private WebInAppChromeClient chromeClient;
	/**
	 * Raw pixels for the toolbar height and each button's square size.
	 */
	int buttonSize = 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);
		
		toolbar = new LinearLayout(this);
		webView = new WebView(this);
		closeButton = new Button(this);
		prevButton = new Button(this);
		nextButton = new Button(this);
		openButton = new Button(this);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);

		Intent webViewIntent = getIntent();
		Bundle extras = webViewIntent.getExtras();

		String urlString = extras.getString("url");
		Log.i("url:","url:"+urlString);
		int adWidth;
		if (StringUtils.isBlank(urlString)) {
			finish();
		}
		configureWebView();
		// A missing extra reads as 0, which gives 40-pixel buttons; only widths above 320 get 60.
		adWidth = extras.getInt("adWidth");
		if (adWidth <= 320) {
			buttonSize = 40;
		} else {
			buttonSize = 60;
		}
		
		setupToolbar();

		// The toolbar is buttonSize tall and pinned to the bottom of the root layout.
		LayoutParams toolbarLP = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, buttonSize);
		toolbarLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		chromeClient = new WebInAppChromeClient(this, customView, rootLayout,
				webView, toolbar);
		chromeClient.setDisplayMode(DisplayMode.WEBVIEW);
		webView.setWebChromeClient(chromeClient);

		webView.setWebViewClient(new WebInAppWebViewClient(this));

		webView.loadUrl(urlString);

		LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The web view is added first at full size, so the toolbar added after it draws over the
		// page's bottom edge.
		rootLayout.addView(webView, webViewLayoutParams);
		rootLayout.addView(toolbar, toolbarLP);

	}

	private void configureWebView() {

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.getSettings().setLoadWithOverviewMode(true);
	}

	private void setupToolbar() {
		// Images are read from the classpath, and the leading slash resolves the name from the
		// root rather than this class's package.
		toolbar.setBackgroundDrawable(loadDrawable("/480_bg.png"));
		// Ids 991 to 994 are matched in onClick; changing one means changing that switch too.
		closeButton.setId(991);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setBackgroundDrawable(loadDrawable("/480_b_close.png"));

		prevButton.setId(992);
		prevButton.setBackgroundColor(Color.TRANSPARENT);
		prevButton.setBackgroundDrawable(loadDrawable("/480_b_prev.png"));

		nextButton.setId(993);
		nextButton.setBackgroundColor(Color.TRANSPARENT);
		nextButton.setBackgroundDrawable(loadDrawable("/480_b_next.png"));

		openButton.setId(994);
		openButton.setBackgroundColor(Color.TRANSPARENT);
		openButton.setBackgroundDrawable(loadDrawable("/480_opennew.png"));

		LinearLayout.LayoutParams lpClose = new LinearLayout.LayoutParams(
				buttonSize, buttonSize);
		// The right margin equals buttonSize; close, back and forward share these params, so with
		// 40-pixel buttons each gets 10 pixels on the left and 40 on the right.
		lpClose.setMargins(10, 0, buttonSize, 0);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				buttonSize, buttonSize);
		lp.setMargins(10, 0, 0, 0);

		closeButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		openButton.setOnClickListener(this);

		toolbar.addView(closeButton, lpClose);
		toolbar.addView(prevButton, lpClose);
		toolbar.addView(nextButton, lpClose);
		toolbar.addView(openButton, lp);
	}

	/**
	 * BitmapDrawable decodes the stream in its constructor, which is why the stream can be closed
	 * right after.
	 */
	private Drawable loadDrawable(String fileName) {
		InputStream fin = this.getClass().getResourceAsStream(fileName);
		Drawable d = new BitmapDrawable(fin);
		try {
			if (fin != null)
				fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return d;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 991:
			closeAd();
			break;
		case 992:
			webView.goBack();
			break;
		case 993:
			webView.goForward();
			break;
		case 994:
			// Hands the page currently shown to another app through ACTION_VIEW.
			Uri uri = Uri.parse(webView.getUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (chromeClient != null)
				chromeClient.onBackKey();
			// In custom view mode, back removes the custom view and shows the web view and toolbar
			// again; otherwise it closes.
			if (chromeClient.isCustomViewMode()) {
				chromeClient.setDisplayMode(DisplayMode.WEBVIEW);
				rootLayout.removeView(customView);
				webView.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
			} else {
				closeAd();
			}
		}
		return false;
	}
	
	/**
	 * Views are removed and loading is stopped before finish, so the page stops loading once the
	 * ad is closed.
	 */
	void closeAd(){
		rootLayout.removeAllViews();
		if (webView != null) {
			webView.stopLoading();
			webView.removeAllViews();
		}
		finish();
	}
}
