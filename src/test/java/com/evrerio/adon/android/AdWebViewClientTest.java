package com.evrerio.adon.android;

import static com.evrerio.adon.android.FakeAdServer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerio.adon.android.entity.Ad;
import com.evrerio.adon.android.utils.AdOnUrlUtil;
import com.evrerio.adon.android.webClientHandler.WebClientHandlerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRenderingWebView.class)
public class AdWebViewClientTest {
	@Rule
	public FakeAdServer server = new FakeAdServer();

	@Test
	public void crazyAdPlaysTracksItsFirstClickOnceAndStops() throws Exception {
		// As a banner's setLicenseKey left them.
		AdOnUrlUtil.setPlatform(AdOnPlatform.TW);
		AdOnUrlUtil.setLicensekey("crazy-license-key-0001");
		Ad ad = new Ad();
		ad.setAdId("crazy-1");
		// The target page travels encoded in the url parameter.
		Uri start = Uri.parse("vponcadstart://start?url=" + Uri.encode("http://cad.example/page"));
		// AdDisplayWebChromeClient.class is the factory's second argument, and the handler gets a
		// null web view.
		WebClientHandlerFactory.createWebClientHandler(start, AdDisplayWebChromeClient.class)
				.handle(server.activity, ad, start, null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content view holds the WebView as its first child.
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Runs the posted steps, after which the last load is the script that plays the VponVideo
		// element.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:document.getElementById('VponVideo').play();", shadowOf(page).getLastLoadedUrl());
		WebViewClient client = shadowOf(page).getWebViewClient();

		// A link with transient=TRUE opens in a viewer but reports no click.
		client.shouldOverrideUrlLoading(page, "http://shop.example/?transient=TRUE");
		assertEquals(Intent.ACTION_VIEW, shadowOf(server.activity).getNextStartedActivity().getAction());
		settle();
		assertTrue(server.to("AdClick").isEmpty());

		// The first ordinary link reports a click for crazy-1, and the link after it is not
		// reported.
		client.shouldOverrideUrlLoading(page, "http://shop.example/");
		assertEquals("crazy-1", server.await("/api/webviewAdClick", 1).get(0).body.getJSONArray("clicks")
				.getJSONObject(0).getString("adId"));
		client.shouldOverrideUrlLoading(page, "http://shop.example/again");
		settle();
		assertEquals(1, server.to("AdClick").size());

		// The stop link is consumed, returning true, and dismisses the dialog.
		assertTrue(client.shouldOverrideUrlLoading(page, "vponcad://stop"));
		assertFalse(dialog.isShowing());

		// The next crazy ad's first click is tracked too.
		Ad next = new Ad();
		next.setAdId("crazy-2");
		// A new client for another ad reports that ad's first click, so crazy-1's reported click
		// does not carry over to crazy-2.
		new AdWebViewClient(server.activity, next).shouldOverrideUrlLoading(page, "http://shop.example/");
		assertEquals("crazy-2", server.await("/api/webviewAdClick", 2).get(1).body.getJSONArray("clicks")
				.getJSONObject(0).getString("adId"));
	}
}
