/*
 * Drives VponCNAdapter against the fake ad server in place of its host framework. The adapter
 * helper wires in a config stub that hands out the server's Activity and records every view the
 * adapter adds, and a core listener that records each success or failure as text. The tests then
 * check what the host was told and how often, and what request went out: the banner size for the
 * screen width, the license key from the Ration, and the platform host taken from setVponStart or
 * from the country code.
 */
package com.adsmogo.adapters.sdk;

import static com.evrerio.adon.android.FakeAdServer.settle;
import static com.evrerio.adon.android.FakeAdServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.listener.AdsMogoCoreListener;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.evrerio.adon.android.AdView;
import com.evrerio.adon.android.FakeAdServer;
import com.evrerio.adon.android.ShadowRenderingWebView;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRenderingWebView.class)
public class VponCNAdapterTest {
	@Rule
	public FakeAdServer server = new FakeAdServer();
	/**
	 * Listener messages in arrival order, e.g. "success 30" for a banner whose refresh time is 30,
	 * or "fail".
	 */
	private final List<String> told = new CopyOnWriteArrayList<String>();
	/**
	 * Views the adapter passed to the host through addMogoView; the timeout test casts the first
	 * one to AdView.
	 */
	private final List<View> added = new CopyOnWriteArrayList<View>();

	/**
	 * adType 2 is the banner type these tests use, and any other, such as 1, makes handle fail at
	 * once; countryCode picks the platform when setVponStart has set none.
	 */
	private VponCNAdapter adapter(int adType, String countryCode) {
		Ration ration = new Ration();
		ration.key = "adapter-license-key-01";
		final AdsMogoConfigCenter center = new AdsMogoConfigCenter(adType, countryCode);
		// The rule's field holds the Activity strongly for the whole test, so this weak reference
		// does not clear while the test runs.
		final WeakReference<Activity> activity = new WeakReference<Activity>(server.activity);
		VponCNAdapter adapter = new VponCNAdapter(new AdsMogoConfigInterface() {
			public WeakReference<Activity> getActivityReference() {
				return activity;
			}

			public AdsMogoConfigCenter getAdsMogoConfigCenter() {
				return center;
			}

			public void addMogoView(View view, RelativeLayout.LayoutParams layoutParams) {
				added.add(view);
			}
		}, ration);
		adapter.setAdsMogoCoreListener(new AdsMogoCoreListener() {
			public void requestAdSuccess(ViewGroup adView, int refreshSeconds) {
				told.add("success " + refreshSeconds);
			}

			public void requestAdFail(ViewGroup adView) {
				told.add("fail");
			}
		});
		return adapter;
	}

	/**
	 * The latch holds every answer until it is released, so a test can make the ad arrive after
	 * the timeout, and a latch of 0 answers at once; ad requests get banner "ad-1" with refresh
	 * 30, and anything else gets a bare status 0.
	 */
	private void answerBanners(CountDownLatch release) {
		server.answer = (request, exchange) -> {
			// Runs on the server's thread, so blocking here delays only the reply, not the test.
			release.await();
			if (request.url.endsWith("AdReq")) {
				FakeAdServer.ad(exchange, "ad-1", 30, false);
			} else {
				FakeAdServer.reply(exchange, "0", "");
			}
		};
	}

	/**
	 * Advances the main looper's clock by millis and fires delayed tasks such as the adapter's
	 * timeout.
	 */
	private static void tick(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@After
	public void resetPlatform() {
		// The platform set by setVponStart is static and would outlive the test, so it is cleared
		// after each one.
		VponCNAdapter.setVponStart(null);
	}

	@Test
	public void bannerIsAddedToTheHostWhichIsToldOnce() throws Exception {
		answerBanners(new CountDownLatch(0));
		adapter(2, "tw").handle();
		assertEquals(1, added.size());
		JSONObject body = server.await("AdReq", 1).get(0).body;
		assertEquals(320, body.getInt("adWidth"));
		assertEquals(48, body.getInt("adHeight"));
		assertEquals("adapter-license-key-01", body.getString("licenseKey"));
		// Once the success has arrived, moving past TIMEOUT_MILLIS shows that the timeout adds no
		// "fail" after it.
		waitUntil(() -> !told.isEmpty());
		tick(AdsMogoAdapter.TIMEOUT_MILLIS);
		assertEquals(Arrays.asList("success 30"), told);
	}

	@Test
	public void timeOutIsToldOnceEvenIfTheAdComesLate() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		answerBanners(release);
		adapter(2, "tw").handle();
		// The request has gone out but its answer is held, so the timeout fires first and the host
		// hears "fail".
		server.await("AdReq", 1);
		tick(AdsMogoAdapter.TIMEOUT_MILLIS);
		assertEquals(Arrays.asList("fail"), told);

		release.countDown();
		// The late ad still fills the AdView handed to the host, yet the host is not told a second
		// time.
		waitUntil(() -> ((AdView) added.get(0)).getChildCount() == 1);
		assertEquals(Arrays.asList("fail"), told);
	}

	@Test
	public void nonBannerTypeFailsAtOnce() throws Exception {
		// The failure is reported inside handle itself, and settle then gives any stray request
		// time to arrive.
		adapter(1, "tw").handle();
		assertEquals(Arrays.asList("fail"), told);
		settle();
		assertTrue(server.to("AdReq").isEmpty());
		assertTrue(added.isEmpty());
	}

	@Test
	public void bannerSizeStepsWithScreenWidth() throws Exception {
		// Each row is screen width in dp, expected ad width, expected ad height: below 480 gives
		// 320x48, 480 gives 480x72 and 720 gives 720x108, so the height is always the width times
		// 0.15.
		int[][] widths = { { 479, 320, 48 }, { 480, 480, 72 }, { 720, 720, 108 } };
		for (int i = 0; i < widths.length; i++) {
			RuntimeEnvironment.setQualifiers("w" + widths[i][0] + "dp-h1280dp");
			// A new Activity is built so the changed qualifiers reach its resources; requests pile
			// up over the iterations, hence the i + 1 wait and get(i).
			server.activity = Robolectric.setupActivity(Activity.class);
			adapter(2, "tw").handle();
			JSONObject body = server.await("AdReq", i + 1).get(i).body;
			assertEquals(widths[i][1], body.getInt("adWidth"));
			assertEquals(widths[i][2], body.getInt("adHeight"));
		}
	}

	@Test
	public void platformComesFromVponStartThenFromTheCountryCode() throws Exception {
		// Each row is the setVponStart value, the country code and the expected host prefix: an
		// explicit platform beats the code, and with none set, "cn" maps to cn and any other code
		// to tw.
		Object[][] cases = { { VponCNAdapter.VponPlatform.CN, "us", "cn" },
				{ VponCNAdapter.VponPlatform.TW, "cn", "tw" }, { null, "cn", "cn" }, { null, "us", "tw" } };
		for (int i = 0; i < cases.length; i++) {
			VponCNAdapter.setVponStart((VponCNAdapter.VponPlatform) cases[i][0]);
			adapter(2, (String) cases[i][1]).handle();
			String url = server.await("AdReq", i + 1).get(i).url;
			// The whole URL, host included, is visible because the SDK reaches the server through
			// the proxy, where the request line carries the absolute URL.
			assertTrue(url, url.startsWith("http://" + cases[i][2] + ".api.adserver.example/"));
		}
	}
}
