/*
 * Every builder starts from getBaseJson and adds its own keys, so the five base keys appear in
 * every body. The banner and POI ad requests add accuracy, size and user agent, and the POI
 * variant also adds poiId. The detail, location, error and impression bodies add one to three
 * keys, and the click body adds an array of queued clicks. JSONException from put comes only from
 * values org.json rejects, such as a NaN or infinite coordinate.
 */
package com.evrerio.adon.android.utils;

import android.content.Context;

import com.evrerio.adon.android.AppConfig;
import com.evrerio.adon.android.entity.RespClick;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies of the requests to the ad server. Every body carries the license key,
 * the device position, the SDK version and the network type.
 */
public class AdOnJsonUtil {

	private static JSONObject getBaseJson(Context context, double lat, double lon, String licenseKey)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put("licenseKey", licenseKey);
		json.put("lat", lat);
		json.put("lon", lon);
		json.put("sdkVersion", AppConfig.SDKVERSION);
		json.put("network", NetworkInfomation.getNetworkInfomation(context));
		return json;
	}

	public static JSONObject getWebviewAdReqJson(Context context, double lat, double lon, float accuracy,
			String licenseKey, int adWidth, int adHeight, String userAgent) throws JSONException {
		JSONObject json = getBaseJson(context, lat, lon, licenseKey);
		json.put("accuracy", accuracy);
		json.put("adWidth", adWidth);
		json.put("adHeight", adHeight);
		json.put("userAgent", userAgent);
		return json;
	}

	public static JSONObject getPoiAdReqJson(Context context, double lat, double lon, float accuracy,
			String licenseKey, int adWidth, int adHeight, String userAgent, String poiId) throws JSONException {
		// Reuses the banner body and adds poiId, so a POI ad request differs from a banner request
		// only by that key.
		return getWebviewAdReqJson(context, lat, lon, accuracy, licenseKey, adWidth, adHeight, userAgent)
				.put("poiId", poiId);
	}

	/** The POI detail request. */
	public static JSONObject getPoiAdReqJson(Context context, double lat, double lon, String licenseKey,
			String poiId) throws JSONException {
		// Same name as the ad overload. The shorter argument list picks this one, which sends no
		// accuracy, size or user agent.
		return getBaseJson(context, lat, lon, licenseKey).put("poiId", poiId);
	}

	public static JSONObject getPoiAdLocationReqJson(Context context, double lat, double lon,
			String licenseKey, int radius) throws JSONException {
		// The radius goes in as given; 1000 from ExampleActivity becomes "radius":1000.
		return getBaseJson(context, lat, lon, licenseKey).put("radius", radius);
	}

	public static JSONObject getErrorJson(Context context, double lat, double lon, String licenseKey,
			String error) throws JSONException {
		return getBaseJson(context, lat, lon, licenseKey).put("error", error);
	}

	public static JSONObject getClickJson(Context context, double lat, double lon, String licenseKey,
			List<RespClick> respClicks) throws JSONException {
		// An empty list gives an empty clicks array, not a missing key.
		JSONArray clicks = new JSONArray();
		for (RespClick click : respClicks) {
			JSONObject clickJson = new JSONObject();
			clickJson.put("licenseKey", click.getLicenseKey());
			clickJson.put("adId", click.getAdId());
			clickJson.put("lat", click.getLat());
			clickJson.put("lon", click.getLon());
			clickJson.put("cellID", click.getCellID());
			clickJson.put("lac", click.getLac());
			clickJson.put("mcc", click.getMcc());
			clickJson.put("mnc", click.getMnc());
			clickJson.put("time", click.getTime());
			clickJson.put("accuracy", click.getAccuracy());
			clickJson.put("clickPoiId", click.getClickPoiId());
			clicks.put(clickJson);
		}
		// The outer licenseKey, lat and lon come from the arguments, not from the clicks, whose
		// own values stay inside each entry.
		return getBaseJson(context, lat, lon, licenseKey).put("clicks", clicks);
	}

	public static JSONObject getWebviewAdImpJson(Context context, double lat, double lon, float accuracy,
			String licenseKey, String adId, String poiId) throws JSONException {
		JSONObject json = getBaseJson(context, lat, lon, licenseKey);
		json.put("accuracy", accuracy);
		json.put("adId", adId);
		// org.json's put removes the key when the value is null, so a null poiId or adId leaves
		// that key out.
		json.put("poiId", poiId);
		return json;
	}
}
