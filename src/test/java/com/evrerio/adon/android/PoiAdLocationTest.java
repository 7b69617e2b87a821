/*
 * Tests PoiAdLocation against the fake server: a metaReq lists POIs near a point, each fetch is
 * compared with the last one, and the listener hears which ids were added and which removed; a
 * detailReq returns one POI's ad. The answer set before each test serves the list held in pois,
 * gives a named ad for poi "a" and a -2 status for any other id. Listener calls are recorded as
 * short strings with their ids sorted, so order within one call does not matter.
 */
package com.evrerio.adon.android;

import static com.evrerio.adon.android.FakeAdServer.settle;
import static com.evrerio.adon.android.FakeAdServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiAdLocationTest {
	static final String KEY = "poi-license-key-000001";

	@Rule
	public FakeAdServer server = new FakeAdServer();
	private final List<String> calls = new CopyOnWriteArrayList<String>();
	/**
	 * The list the next metaReq returns; volatile because the server thread reads it while the
	 * test sets it.
	 */
	private volatile String pois = "[]";
	private PoiAdLocation poiAdLocation;

	/**
	 * A complete POI item; the test's "broken" item has only a poiId and is dropped.
	 */
	private static String poi(String id) {
		return "{\"poiId\":\"" + id + "\",\"logo45x45\":\"45\",\"logo60x60\":\"60\",\"logo90x90\":\"90\","
				+ "\"location\":{\"latitude\":25.03,\"longitude\":121.56}}";
	}

	/**
	 * Sorted and comma-joined, e.g. ids b then a give "a,b".
	 */
	private static String ids(JSONArray list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			ids.add(list.optJSONObject(i).optString("poiId"));
		}
		Collections.sort(ids);
		return String.join(",", ids);
	}

	@Before
	public void setUp() {
		server.answer = (request, exchange) -> {
			if (request.url.endsWith("metaReq")) {
				FakeAdServer.reply(exchange, "0", "{\"adList\":" + pois + "}");
			} else if (request.body.getString("poiId").equals("a")) {
				FakeAdServer.reply(exchange, "0", "{\"poiAd\":{\"poiId\":\"a\",\"name\":\"Cafe\"}}");
			} else {
				// Any other detail gets status -2, which ends in "detail failed".
				FakeAdServer.reply(exchange, "-2", "{\"poiAd\":{}}");
			}
		};
		poiAdLocation = new PoiAdLocation(server.activity);
		poiAdLocation.setPoiListener(new PoiLocationListener() {
			public void onAddLocation(JSONArray poiList) {
				calls.add("added " + ids(poiList));
			}

			public void onRemoveLocation(JSONArray poiList) {
				calls.add("removed " + ids(poiList));
			}

			public void onFailToReceiveLocation(PoiAdLocation location) {
				calls.add("failed");
			}
		});
		poiAdLocation.setPoiDetailListener(new PoiDetailListener() {
			public void onReceiveDetail(JSONObject poiAd) {
				// The suffix marks a call made on the main thread; the tests expect none, so the
				// detail is delivered off the main thread.
				calls.add("detail " + poiAd.optString("name") + (Looper.myLooper() == Looper.getMainLooper() ? " on the main thread" : ""));
			}

			public void onFailToReceiveDetail() {
				calls.add("detail failed");
			}
		});
	}

	/**
	 * callsAfter is the total number of recorded calls to wait for, not the number this fetch
	 * adds.
	 */
	private void fetch(String list, int callsAfter) throws Exception {
		pois = list;
		poiAdLocation.requestPoiAdLocation(KEY, AdOnPlatform.TW, 25.03, 121.56, 500);
		waitUntil(() -> calls.size() >= callsAfter);
	}

	@Test
	public void addedAndRemovedPoisAreReportedById() throws Exception {
		// An item missing a key is skipped.
		fetch("[" + poi("a") + "," + poi("b") + ",{\"poiId\":\"broken\"}]", 1);
		// Only a and b are reported, and they are kept as the location list.
		assertEquals("added a,b", calls.get(0));
		assertEquals("a,b", ids(poiAdLocation.getLocationList()));
		JSONObject body = server.to("/poi_ad/metaReq").get(0).body;
		assertEquals(KEY, body.getString("licenseKey"));
		// A radius within range is sent as given.
		assertEquals(500, body.getInt("radius"));

		fetch("[" + poi("b") + "," + poi("c") + "]", 3);
		// a is gone and c is new: the addition is reported before the removal, each in its own
		// call.
		assertEquals("added c", calls.get(1));
		assertEquals("removed a", calls.get(2));

		fetch("[]", 4);
		// An empty list removes everything that was there.
		assertEquals("removed b,c", calls.get(3));

		// A list body that is not JSON makes the fetch report a failure.
		pois = "not json";
		poiAdLocation.requestPoiAdLocation(KEY, AdOnPlatform.TW, 25.03, 121.56, 500);
		waitUntil(() -> calls.size() == 5);
		assertEquals("failed", calls.get(4));
	}

	@Test
	public void requestsAreCheckedBeforeAnythingIsSent() throws Exception {
		// With no POI listener set, nothing is sent.
		PoiAdLocation withoutListener = new PoiAdLocation(server.activity);
		withoutListener.requestPoiAdLocation(KEY, AdOnPlatform.TW, 25.03, 121.56, 500);
		// The shorter "short-key" sends nothing, while KEY, 22 characters long, does.
		poiAdLocation.requestPoiAdLocation("short-key", AdOnPlatform.TW, 25.03, 121.56, 500);
		settle();
		assertTrue(server.to("metaReq").isEmpty());

		// A radius of 20000 goes out as 10000, the largest value sent.
		poiAdLocation.requestPoiAdLocation(KEY, AdOnPlatform.TW, 25.03, 121.56, 20000);
		assertEquals(10000, server.await("/poi_ad/metaReq", 1).get(0).body.getInt("radius"));
	}

	@Test
	public void detailIsFetchedOnlyForAKnownPoi() throws Exception {
		// Both a and z are known POIs after this fetch.
		fetch("[" + poi("a") + "," + poi("z") + "]", 1);

		// An id missing from the last list sends no detailReq.
		poiAdLocation.requestPoiDetail("unknown");
		settle();
		assertTrue(server.to("detailReq").isEmpty());

		poiAdLocation.requestPoiDetail("a");
		waitUntil(() -> calls.size() == 2);
		assertEquals("detail Cafe", calls.get(1));
		assertEquals("a", server.to("/poi_ad/detailReq").get(0).body.getString("poiId"));

		// z is known, so its request goes out, but the -2 reply ends in "detail failed".
		poiAdLocation.requestPoiDetail("z");
		waitUntil(() -> calls.size() == 3);
		assertEquals("detail failed", calls.get(2));
	}
}
