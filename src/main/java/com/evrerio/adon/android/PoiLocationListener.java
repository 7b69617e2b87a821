/*
 * Receives reduced POI lists that were added or removed, or a failed location request.
 */
package com.evrerio.adon.android;

import org.json.JSONArray;

public interface PoiLocationListener {
	public void onAddLocation(JSONArray poiList);
	public void onRemoveLocation(JSONArray poiList);
	public void onFailToReceiveLocation(PoiAdLocation poiAdLocation);
}
