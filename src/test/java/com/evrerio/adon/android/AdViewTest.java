/*
 * Exercises AdView end to end against the fake ad server: the ad request and its body, preloading
 * the returned HTML into the child WebView, impressions, the refresh countdown and its back-off
 * after failures, click reports with retry of unsent clicks, POI banners with their own URLs, page
 * error reports and location fixes. Helpers build a view with a listener that records "received"
 * and "failed", answer ad requests with banners, move the main looper in whole seconds and fake a
 * tap through the WebView's client. Most steps then poll with waitUntil, because the SDK talks to
 * the server from other threads.
 */
package com.evrerio.adon.android;

import static com.evrerio.adon.android.FakeAdServer.settle;
import static com.evrerio.adon.android.FakeAdServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRenderingWebView.class)
public class AdViewTest {
	static final String KEY = "banner-license-key-0001";

	@Rule
	public FakeAdServer server = new FakeAdServer();
	/**
	 * Each listener call as "received" or "failed", in order.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();

	private AdView newAdView(int width, int height) {
		AdView adView = new AdView(server.activity, width, height);
		adView.setAdListener(new AdListener() {
			public void onRecevieAd(AdView view) {
				calls.add("received");
			}

			public void onFailedToRecevieAd(AdView view) {
				calls.add("failed");
			}
		});
		// Makes the banner the Activity's content so that it sits in a window before any request.
		server.activity.setContentView(adView);
		// As the device's window manager does once the window shows (Robolectric's stays GONE).
		server.activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		return adView;
	}

	/**
	 * Counts how often call was recorded, e.g. 2 after two banners have arrived.
	 */
	private int count(String call) {
		int n = 0;
		for (String c : calls) {
			n += c.equals(call) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Installs an answer that gives each ad request a fresh banner and everything else status 0,
	 * then waits for the first "received".
	 */
	private AdView showBanner(int refreshTime, boolean notPassed) throws Exception {
		server.answer = (request, exchange) -> {
			if (request.url.endsWith("AdReq")) {
				// The server records a request before its answer runs, so the first ad is "ad-1",
				// the second "ad-2", and so on.
				FakeAdServer.ad(exchange, "ad-" + server.to("AdReq").size(), refreshTime, notPassed);
			} else {
				FakeAdServer.reply(exchange, "0", "");
			}
		};
		AdView adView = newAdView(320, 48);
		// setLicenseKey starts the first request; the tests always pass true.
		adView.setLicenseKey(KEY, AdOnPlatform.TW, true);
		waitUntil(() -> count("received") == 1);
		return adView;
	}

	/**
	 * Moves the main looper's clock, which drives the refresh countdown.
	 */
	private static void tick(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The banner's only child is the WebView that displays the ad.
	 */
	private static WebView display(AdView adView) {
		return (WebView) adView.getChildAt(0);
	}

	/**
	 * Calls the display's WebViewClient as a tap on the ad's landing link would, with no rendering
	 * involved.
	 */
	private static void tap(AdView adView) {
		shadowOf(display(adView)).getWebViewClient().shouldOverrideUrlLoading(display(adView),
				"http://www.adserver.example/landing");
	}

	@Test
	public void bannerIsRequestedPreloadedShownAndCounted() throws Exception {
		AdView adView = showBanner(30, false);

		FakeAdServer.Request request = server.to("AdReq").get(0);
		// The TW platform selects the tw host, and the path names the request type.
		assertEquals("http://tw.api.adserver.example/api/webviewAdReq", request.url);
		// Every one of these fields must be present in the ad request, whatever its value.
		for (String key : new String[] { "licenseKey", "lat", "lon", "sdkVersion", "network", "accuracy", "adWidth",
				"adHeight", "userAgent" }) {
			assertTrue(key, request.body.has(key));
		}
		assertEquals(KEY, request.body.getString("licenseKey"));
		assertEquals(48, request.body.getInt("adHeight"));
		assertEquals(1, adView.getChildCount());
		// The banner's HTML, which contains the landing link, went into loadDataWithBaseURL on the
		// single child.
		assertTrue(shadowOf(display(adView)).getLastLoadDataWithBaseURL().data.contains("landing"));
		// A shown ad is counted by an impression that carries the ad's id.
		assertEquals("ad-1", server.await("/api/webviewAdImp", 1).get(0).body.getString("adId"));
	}

	@Test
	public void notPassedAdIsShownWithoutImpression() throws Exception {
		// X-ADON-PASSED carries true here; the ad still shows, and settle gives a stray impression
		// time to arrive.
		showBanner(30, true);
		settle();
		assertTrue(server.to("AdImp").isEmpty());
	}

	@Test
	public void bannerOfAnUnfitSizeRequestsNothing() throws Exception {
		// Neither 300x48 nor 480x72 leads to a request or a listener call.
		newAdView(300, 48).setLicenseKey(KEY, AdOnPlatform.TW, true);
		newAdView(480, 72).setLicenseKey(KEY, AdOnPlatform.TW, true);
		settle();
		assertTrue(server.to("AdReq").isEmpty());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void failuresAreToldAndRetriedAfterGrowingPauses() throws Exception {
		// Counts server answers; the count picks the kind of failure for each reply.
		AtomicInteger answered = new AtomicInteger();
		// Held until setLicenseKey has started the refresh task, which counts from then on.
		CountDownLatch started = new CountDownLatch(1);
		// No status header, then a status without the ad's headers, then negative statuses.
		server.answer = (request, exchange) -> {
			// Every reply, retries included, passes here; once released, the latch stays open.
			started.await();
			int n = answered.incrementAndGet();
			// n of 1 gives no status header, 2 gives status 0 without the ad headers, and 3 onward
			// give -1; all three end in "failed".
			FakeAdServer.reply(exchange, n == 1 ? null : n == 2 ? "0" : "-1", "");
		};
		newAdView(320, 48).setLicenseKey(KEY, AdOnPlatform.TW, true);
		started.countDown();
		// The first request fails once before any retry.
		waitUntil(() -> count("failed") == 1);

		// Seconds between retries: doubling from 1 and capped at 16.
		int[] pauses = { 1, 2, 4, 8, 16, 16 };
		for (int i = 0; i < pauses.length; i++) {
			// One second short of the pause, no new request has gone out; the extra second then
			// brings request i + 2 and its failure. Example: at i = 2 the pause is 4, so after 3
			// seconds there are still 3 requests, and the fourth second brings a fourth request
			// that fails.
			tick(pauses[i] - 1);
			settle();
			assertEquals(i + 1, server.to("AdReq").size());
			tick(1);
			final int failures = i + 2;
			waitUntil(() -> count("failed") == failures);
		}
		// No reply ever carried an ad.
		assertEquals(0, count("received"));
	}

	@Test
	public void refreshCountsDownOnlyWhileVisibleOnScreenAndNotPaused() throws Exception {
		// The refresh time is 3 s, yet being paused, having a hidden window and sitting off screen
		// each last 5 s and send no second request.
		AdView adView = showBanner(3, false);

		adView.pauseAdAutoRefresh();
		tick(5);
		adView.restartAdAutoRefresh();
		// Calls the view's visibility callback directly, as the window would.
		adView.onWindowVisibilityChanged(View.GONE);
		tick(5);
		adView.onWindowVisibilityChanged(View.VISIBLE);
		// Moved far off screen while the window stays visible.
		adView.setTranslationY(-5000);
		tick(5);
		settle();
		assertEquals(1, server.to("AdReq").size());

		// Back on screen, the countdown runs again and the second request goes out after 3 s.
		adView.setTranslationY(0);
		tick(3);
		server.await("AdReq", 2);
		waitUntil(() -> count("received") == 2);

		// A manual refresh requests at once, and in the 10 s after it no further request goes out
		// even though the refresh time is 3 s.
		adView.refreshAd();
		server.await("AdReq", 3);
		waitUntil(() -> count("received") == 3);
		tick(10);
		settle();
		assertEquals(3, server.to("AdReq").size());
	}

	@Test
	public void clickIsQueuedSentAndItsLinkOpenedInApp() throws Exception {
		AdView adView = showBanner(30, false);
		// Replies for the five click sends, in order; when the queue is empty, poll returns null
		// and the reply has no status header.
		ConcurrentLinkedQueue<String> clickStatuses = new ConcurrentLinkedQueue<String>();
		// "" is a reply the SDK cannot read: that send fails, as on a dropped connection.
		for (String status : new String[] { "-1", "0", "", "-1", "0" }) {
			clickStatuses.add(status);
		}
		// Keeps the banner answer, so ad requests still get banners while clicks get the queued
		// statuses.
		FakeAdServer.Answer banner = server.answer;
		server.answer = (request, exchange) -> {
			if (request.url.endsWith("AdClick")) {
				FakeAdServer.reply(exchange, clickStatuses.poll(), "");
			} else {
				banner.answer(request, exchange);
			}
		};

		// A tap opens the link in WebInApp with the banner's width and reports a click for ad-1.
		tap(adView);
		Intent started = shadowOf(server.activity).getNextStartedActivity();
		assertEquals(WebInApp.class.getName(), started.getComponent().getClassName());
		assertEquals("http://www.adserver.example/landing", started.getStringExtra("url"));
		assertEquals(320, started.getIntExtra("adWidth", 0));
		JSONObject click = server.await("/api/webviewAdClick", 1).get(0).body;
		assertEquals("ad-1", click.getJSONArray("clicks").getJSONObject(0).getString("adId"));

		// Kept after the negative status and after a failed send, so the next send has both;
		// cleared after 0.
		tap(adView);
		assertEquals(2, server.await("/api/webviewAdClick", 2).get(1).body.getJSONArray("clicks").length());
		tap(adView);
		// The previous send got 0, so only this click goes out; this send fails on the unreadable
		// "", so the next send carries 2 again.
		assertEquals(1, server.await("/api/webviewAdClick", 3).get(2).body.getJSONArray("clicks").length());
		tap(adView);
		assertEquals(2, server.await("/api/webviewAdClick", 4).get(3).body.getJSONArray("clicks").length());

		// The kept click is lost with a corrupt click file, which reads as an empty list. The lock
		// is held until the click file is written.
		synchronized (AdManager.class) {
		}
		// The file sits directly in the app's data directory, the parent of getFilesDir(), under
		// the name appDataFile.
		try (FileOutputStream out = new FileOutputStream(
				new File(server.activity.getFilesDir().getParent(), "appDataFile"))) {
			out.write("not a sealed list".getBytes());
		}
		// The fourth send got -1 and kept two clicks; once the file is overwritten, only the new
		// click goes out.
		tap(adView);
		assertEquals(1, server.await("/api/webviewAdClick", 5).get(4).body.getJSONArray("clicks").length());
	}

	@Test
	public void poiBannerUsesThePoiUrls() throws Exception {
		// Refresh time 3 lets the POI banner's refresh happen within the test.
		server.answer = (request, exchange) -> {
			if (request.url.endsWith("AdReq")) {
				FakeAdServer.ad(exchange, "poi-ad", 3, false);
			} else {
				FakeAdServer.reply(exchange, "0", "");
			}
		};
		AdView adView = newAdView(320, 48);
		// requestPoiAd sends the POI id to the poi_ad request URL, not to setLicenseKey's api one.
		adView.requestPoiAd(KEY, "poi-7", AdOnPlatform.TW, true);
		assertEquals("poi-7", server.await("/poi_ad/webviewPoiAdReq", 1).get(0).body.getString("poiId"));
		waitUntil(() -> count("received") == 1);

		// The refresh and a reattach to the window load the POI's ad again.
		tick(3);
		waitUntil(() -> count("received") == 2);
		// Removing and re-adding the view detaches it from the window and attaches it again, which
		// brings the third request.
		ViewGroup parent = (ViewGroup) adView.getParent();
		parent.removeView(adView);
		parent.addView(adView);
		assertEquals("poi-7", server.await("/poi_ad/webviewPoiAdReq", 3).get(2).body.getString("poiId"));
		waitUntil(() -> count("received") == 3);
		// The impression also goes to poi_ad and names the POI.
		assertEquals("poi-7", server.await("/poi_ad/webviewAdImp", 1).get(0).body.getString("poiId"));

		tap(adView);
		JSONObject click = server.await("/poi_ad/webviewAdClick", 1).get(0).body;
		// The click names the POI under clickPoiId, and nothing in this test reached the /api
		// URLs.
		assertEquals("poi-7", click.getJSONArray("clicks").getJSONObject(0).getString("clickPoiId"));
		assertTrue(server.to("/api/webviewAdReq").isEmpty());
		assertTrue(server.to("/api/webviewAdImp").isEmpty());
		assertTrue(server.to("/api/webviewAdClick").isEmpty());
	}

	@Test
	public void pageErrorIsReportedToTheServer() throws Exception {
		AdView adView = showBanner(30, false);
		// Error code -2 with its description, as a failed page load reports it; the SDK forwards
		// it as the license key followed by " generate error: " and the description.
		shadowOf(display(adView)).getWebViewClient().onReceivedError(display(adView), -2, "net::ERR_FAILED",
				"about:blank");
		assertEquals(KEY + " generate error: net::ERR_FAILED",
				server.await("/api/webviewSdkError", 1).get(0).body.getString("error"));
	}

	@Test
	public void locationFixesReachRequestsUntilRemoved() throws Exception {
		AdView adView = showBanner(30, false);
		LocationManager locationManager = (LocationManager) server.activity
				.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.03);
		fix.setLongitude(121.56);
		fix.setAccuracy(12);
		// The fix goes to the LocationManager's listeners, and the idle delivers it on the main
		// looper before the next request.
		shadowOf(locationManager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		adView.refreshAd();
		JSONObject body = server.await("AdReq", 2).get(1).body;
		assertEquals(25.03, body.getDouble("lat"), 1e-9);
		assertEquals(121.56, body.getDouble("lon"), 1e-9);
		assertEquals(12, body.getDouble("accuracy"), 1e-9);

		// Removing the Activity from the AdManager singleton unregisters its location listener.
		AdManager.getInstance(server.activity).remove(server.activity);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}
}
