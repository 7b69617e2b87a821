/*
 * Robolectric tests of which handler class WebClientHandlerFactory picks for a link, and of the
 * intents that several handlers start. Links are parsed with Uri.parse, and the started intents
 * are read back from the application's shadow.
 */
package com.evrerio.adon.android.webClientHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrerio.adon.android.AdDisplayWebChromeClient;
import com.evrerio.adon.android.AdWebViewClient;
import com.evrerio.adon.android.WebInApp;
import com.evrerio.adon.android.entity.Ad;
import com.evrerio.adon.android.entity.AdRedirectPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebClientHandlerFactoryTest {

	/**
	 * The second argument is the client class the link came from, which can change the pick for
	 * web links.
	 */
	private static Class<?> pick(String link, Class<?> client) throws Exception {
		return WebClientHandlerFactory.createWebClientHandler(Uri.parse(link), client).getClass();
	}

	@Test
	public void handlerIsPickedBySchemeThenByHost() throws Exception {
		// Custom and dial schemes are matched by scheme alone. Web links are matched by host:
		// Google map hosts go to GoogleMapHandler, YouTube goes to YoutubeHandler, and other hosts
		// go to WebAndMapHandler. A fb: link goes to FacebookHandler even with a facebook.com
		// host, and anything unmatched falls back to GeneralHandler.
		Object[][] cases = { { "vponappdl://dl?url=x", AndroidMarketHandler.class },
				{ "market://details?id=app", AndroidMarketHandler.class },
				{ "vponcadstart://start?url=x", CrazyAdHandler.class }, { "vponcad://stop", CrazyAdHandler.class },
				{ "mailto:shop@adserver.example", MailHandler.class }, { "vponqrcode://scan", QRHandler.class },
				{ "redir://click?url=x", RedirectHandler.class }, { "vponpictake://shoot", ShootHandler.class },
				{ "sms:0912345678", SmsHandler.class }, { "tel:0227208889", TelHandler.class },
				{ "https://maps.google.com/?q=1,2", GoogleMapHandler.class },
				{ "http://ditu.google.cn/", GoogleMapHandler.class },
				{ "http://www.youtube.com/watch?v=1", YoutubeHandler.class },
				{ "https://www.facebook.com/shop", WebAndMapHandler.class },
				{ "fb://www.facebook.com/shop", FacebookHandler.class },
				{ "app://shop.example/", GeneralHandler.class }, { "about:blank", GeneralHandler.class } };
		for (Object[] c : cases) {
			// The link is passed as the assertion message, so a failure names the case that broke.
			assertEquals((String) c[0], c[1], pick((String) c[0], AdDisplayWebChromeClient.class));
		}
		// Only the banner opens web pages in WebInApp.
		assertEquals(GeneralHandler.class, pick("http://shop.example/", AdWebViewClient.class));
	}

	@Test
	public void handlersStartTheIntentsOfTheirLinks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The handlers read the ad's width and its redirect pack: the width goes to WebInApp, and
		// the pack's fields are added to redirect targets.
		Ad ad = new Ad();
		ad.setAdWidth(480);
		AdRedirectPack pack = new AdRedirectPack();
		pack.setAdId("ad-9");
		pack.setLicensekey("KEY");
		pack.setLat(25.5);
		ad.setAdRedirectPack(pack);

		// The url parameter is decoded to the target, and its own query (x=1) is kept. The pack's
		// adId, licensekey and lat are appended as query parameters, so lat 25.5 becomes "25.5".
		// Starting from the Application context needs FLAG_ACTIVITY_NEW_TASK.
		Intent intent = handle(new RedirectHandler(), app, ad, "redir://click?url=" + Uri.encode("http://shop.example/p?x=1"));
		assertEquals("shop.example", intent.getData().getHost());
		assertEquals("1", intent.getData().getQueryParameter("x"));
		assertEquals("ad-9", intent.getData().getQueryParameter("adId"));
		assertEquals("KEY", intent.getData().getQueryParameter("licensekey"));
		assertEquals("25.5", intent.getData().getQueryParameter("lat"));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The body query parameter is percent-decoded into the sms_body extra, so "hello%20there"
		// becomes "hello there".
		intent = handle(new SmsHandler(), app, ad, "sms:0912345678?body=hello%20there");
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("hello there", intent.getStringExtra("sms_body"));

		String map = "http://maps.google.com/?q=shop";
		// With no map point on the ad, the map link is opened unchanged. Once setMapLat and
		// setMapLon are called, a geo: URI built from them replaces it, here geo:25.03,121.56.
		assertEquals(map, handle(new GoogleMapHandler(), app, ad, map).getDataString());
		ad.setMapLat(25.03);
		ad.setMapLon(121.56);
		assertEquals("geo:25.03,121.56", handle(new GoogleMapHandler(), app, ad, map).getDataString());

		Activity activity = Robolectric.setupActivity(Activity.class);
		// When the handler is started from an Activity, it opens WebInApp in-app with the link and
		// the ad width (480), and without FLAG_ACTIVITY_NEW_TASK.
		intent = handle(new WebAndMapHandler(), activity, ad, "http://shop.example/");
		assertEquals(WebInApp.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://shop.example/", intent.getStringExtra("url"));
		assertEquals(480, intent.getIntExtra("adWidth", 0));
		assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// No app store on the device, or a download link without its url: nothing opens.
		shadowOf(app).checkActivities(true);
		assertTrue(new AndroidMarketHandler().handle(activity, ad, Uri.parse("market://details?id=app"), null));
		assertTrue(new AndroidMarketHandler().handle(activity, ad, Uri.parse("vponappdl://dl"), null));
	}

	/**
	 * The helper asserts that the handler claims the link, then returns the next intent started
	 * through the application.
	 */
	private static Intent handle(WebClientHandler handler, Context context, Ad ad, String link) {
		assertTrue(handler.handle(context, ad, Uri.parse(link), null));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
