/*
 * Robolectric tests that start WebInApp with url and adWidth extras and inspect its views. The
 * content root holds the WebView at index 0 and the toolbar at index 1, and the toolbar's controls
 * are found by the ids 991 to 994.
 */
package com.evrerio.adon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebInAppTest {
	static final String PAGE = "http://shop.example/";

	/**
	 * setup() takes the activity through create, start and resume, so the page load and any
	 * finish() in onCreate have already happened when this returns.
	 */
	private static WebInApp open(String url, int adWidth) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebInApp.class).putExtra("url", url)
				.putExtra("adWidth", adWidth);
		return Robolectric.buildActivity(WebInApp.class, intent).setup().get();
	}

	/**
	 * This is the layout WebInApp sets as its content, the first child of android.R.id.content.
	 */
	private static ViewGroup root(WebInApp webInApp) {
		return (ViewGroup) ((ViewGroup) webInApp.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void pageOpensWithAToolbarSizedByTheAd() {
		WebInApp webInApp = open(PAGE, 320);
		WebView webView = (WebView) root(webInApp).getChildAt(0);
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		// View 991's width is an eighth of the ad width: 320 gives 40 and 480 gives 60.
		assertEquals(40, webInApp.findViewById(991).getLayoutParams().width);
		assertEquals(60, open(PAGE, 480).findViewById(991).getLayoutParams().width);

		// Web pages stay in the view; other links go to their handler.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/2"));
		// Returning true means the WebView does not load the tel: link itself, and WebInApp starts
		// an ACTION_DIAL intent for it instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0227208889"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(webInApp).getNextStartedActivity().getAction());

		// These two history entries make PAGE + "2" the newest page, which is the URL the test
		// expects button 994 to hand to the browser.
		shadowOf(webView).pushEntryToHistory(PAGE);
		shadowOf(webView).pushEntryToHistory(PAGE + "2");
		webInApp.findViewById(992).performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		webInApp.findViewById(993).performClick();
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());
		webInApp.findViewById(994).performClick();
		Intent browser = shadowOf(webInApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(PAGE + "2", browser.getDataString());
		webInApp.findViewById(991).performClick();
		assertTrue(webInApp.isFinishing());
	}

	@Test
	public void backLeavesFullScreenVideoBeforeClosing() {
		WebInApp webInApp = open(PAGE, 320);
		WebView webView = (WebView) root(webInApp).getChildAt(0);
		View toolbar = root(webInApp).getChildAt(1);
		View video = new View(webInApp);
		AtomicBoolean hidden = new AtomicBoolean();

		// Showing a custom view adds it to the root and hides both the WebView and the toolbar.
		// The callback records whether WebInApp later asks for the custom view to be hidden.
		shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden.set(true));
		assertSame(root(webInApp), video.getParent());
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.GONE, toolbar.getVisibility());

		// The first back press only leaves full screen: it calls the callback, removes the video
		// and shows the WebView and toolbar again, and the activity stays open.
		webInApp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden.get());
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		assertFalse(webInApp.isFinishing());

		webInApp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(webInApp.isFinishing());
	}

	@Test
	public void blankUrlClosesIt() {
		// A URL made only of whitespace makes WebInApp finish during setup, before anything is
		// shown.
		assertTrue(open(" ", 320).isFinishing());
	}
}
