/*
 * Drives ExampleActivity through one run: it grants the permissions, builds the activity, feeds a
 * GPS fix and waits. It then taps the first link in the banner's HTML and prints the activity the
 * SDK starts. runFor supplies each wait by advancing the paused main looper by hand.
 */
package com.evrerio.adon.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.evrerio.adon.android.ShadowRenderingWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs ExampleActivity under Robolectric, playing only the device's part: the permissions the
 * manifest asks, page loads (ShadowRenderingWebView), a location fix and a tap on a banner link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRenderingWebView.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		// setup() runs onCreate through onResume, so all three of the activity's requests start
		// before the fix below.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.0340);
		fix.setLongitude(121.5645);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		// Both timestamps are set because the platform treats a Location that lacks either one as
		// incomplete.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		System.out.println("Example: device reported a fix at 25.0340, 121.5645");

		runFor(3000);
		// No child means no banner was swapped in, so the run ends without a tap.
		if (activity.adView.getChildCount() == 0) {
			System.out.println("Example: no banner on screen to tap");
			return;
		}
		WebView banner = (WebView) activity.adView.getChildAt(0);
		// Takes the first href in the HTML last loaded into the banner; group(1) is the link
		// without its quotes.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"")
				.matcher(shadowOf(banner).getLastLoadDataWithBaseURL().data);
		link.find();
		System.out.println("Example: tapping " + link.group(1));
		// Calls the client the way a tap on that link would, which is where the click is reported
		// and a handler is chosen.
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, link.group(1));
		Intent started = shadowOf(app).getNextStartedActivity();
		System.out.println("Example: the SDK started " + started + " with url " + started.getStringExtra("url"));
		runFor(2000);
	}

	/** Lets the SDK's threads work while the main looper runs what they post. */
	private static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each pass runs every task queued on the main looper, then sleeps 20 ms so other
			// threads can post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
