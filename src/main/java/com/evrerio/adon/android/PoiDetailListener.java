/*
 * Receives the result of one detail request, either the ad or a failure.
 */
package com.evrerio.adon.android;

import org.json.JSONObject;

public interface PoiDetailListener {
	
	public void onReceiveDetail(JSONObject poiAd);
	
	public void onFailToReceiveDetail();
}
