/*
 * Builds one screen in code and starts three ad flows on it: a 320 by 48 banner, a POI lookup
 * around a fixed point, and the mediation adapter fed a host-side config. Each listener only
 * prints what it is told. The POI listener chains a second request by asking for the detail of the
 * first POI it receives, and that result reaches the detail listener. The root layout is shared,
 * so the banner and any view the adapter passes to addMogoView stack in the same RelativeLayout.
 */
package com.evrerio.adon.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.sdk.VponCNAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.controller.listener.AdsMogoCoreListener;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.evrerio.adon.android.AdListener;
import com.evrerio.adon.android.AdOnPlatform;
import com.evrerio.adon.android.AdView;
import com.evrerio.adon.android.PoiAdLocation;
import com.evrerio.adon.android.PoiDetailListener;
import com.evrerio.adon.android.PoiLocationListener;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's screen: a banner, the POIs around a point with the detail of one, and the mediation
 * adapter as a mediation host would run it.
 */
public class ExampleActivity extends Activity {
	/**
	 * One key serves the banner, the POI lookup and the mediation ration.
	 */
	static final String LICENSE_KEY = "example-license-key-0001";

	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final RelativeLayout root = new RelativeLayout(this);
		setContentView(root);

		adView = new AdView(this, 320, 48);
		adView.setAdListener(new AdListener() {
			public void onRecevieAd(AdView view) {
				System.out.println("Example: banner received");
			}

			public void onFailedToRecevieAd(AdView view) {
				System.out.println("Example: banner failed");
			}
		});
		// The layout params give the view the same 320 by 48 size the AdView was built with.
		root.addView(adView, new RelativeLayout.LayoutParams(320, 48));
		adView.setLicenseKey(LICENSE_KEY, AdOnPlatform.TW, true);

		final PoiAdLocation poiAdLocation = new PoiAdLocation(this);
		poiAdLocation.setPoiListener(new PoiLocationListener() {
			public void onAddLocation(JSONArray poiList) {
				System.out.println("Example: POIs added " + poiList);
				try {
					// Only the first POI's detail is asked for. An empty list makes
					// getJSONObject(0) throw JSONException, which is printed, and then no detail
					// request is made.
					poiAdLocation.requestPoiDetail(poiList.getJSONObject(0).getString("poiId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onRemoveLocation(JSONArray poiList) {
				System.out.println("Example: POIs removed " + poiList);
			}

			public void onFailToReceiveLocation(PoiAdLocation location) {
				System.out.println("Example: POIs failed");
			}
		});
		poiAdLocation.setPoiDetailListener(new PoiDetailListener() {
			public void onReceiveDetail(JSONObject poiAd) {
				System.out.println("Example: POI detail " + poiAd);
			}

			public void onFailToReceiveDetail() {
				System.out.println("Example: POI detail failed");
			}
		});
		// ExampleRun later simulates a device fix at these same coordinates, and 1000 is passed as
		// the radius argument.
		poiAdLocation.requestPoiAdLocation(LICENSE_KEY, AdOnPlatform.TW, 25.0340, 121.5645, 1000);

		// The mediation host's part: hand the adapter this screen and a banner (type 2) config.
		Ration ration = new Ration();
		ration.key = LICENSE_KEY;
		final AdsMogoConfigCenter configCenter = new AdsMogoConfigCenter(2, "tw");
		// Held weakly, so this config does not by itself keep the activity alive.
		final WeakReference<Activity> activity = new WeakReference<Activity>(this);
		AdsMogoConfigInterface config = new AdsMogoConfigInterface() {
			public WeakReference<Activity> getActivityReference() {
				return activity;
			}

			public AdsMogoConfigCenter getAdsMogoConfigCenter() {
				return configCenter;
			}

			public void addMogoView(View view, RelativeLayout.LayoutParams layoutParams) {
				// Views the adapter hands over join the banner in the root layout, with the
				// adapter's own layout params.
				root.addView(view, layoutParams);
			}
		};
		VponCNAdapter adapter = new VponCNAdapter(config, ration);
		adapter.setAdsMogoCoreListener(new AdsMogoCoreListener() {
			public void requestAdSuccess(ViewGroup view, int refreshSeconds) {
				System.out.println("Example: mediation host told success, refresh " + refreshSeconds + " s");
			}

			public void requestAdFail(ViewGroup view) {
				System.out.println("Example: mediation host told failure");
			}
		});
		// The core listener is set before this call, so whatever success or failure the adapter
		// reports reaches the log.
		adapter.handle();
	}
}
