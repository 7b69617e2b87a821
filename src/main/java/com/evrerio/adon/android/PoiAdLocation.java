/*
 * Fetches point-of-interest ads near a position from a server and reports changes to listeners.
 * requestPoiAdLocation validates input, stores the query and runs fetchPoiList on a new thread.
 * The response's adList goes to updateLocations, which turns the current state into the previous
 * one and builds new state. notifyLocationChanges then compares the two maps by poiId and reports
 * added and removed entries as reduced objects. requestPoiDetail fetches one ad with the position,
 * key and platform of the last location request, for ids in the current map only. Listener
 * callbacks run on the worker thread, and server errors and exceptions become failure callbacks.
 */
package com.evrerio.adon.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evrerio.adon.android.exception.ServiceUnavailableException;
import com.evrerio.adon.android.utils.AdOnJsonUtil;
import com.evrerio.adon.android.utils.AdOnServerUtil;
import com.evrerio.adon.android.utils.AdOnUrlUtil;
import com.evrerio.adon.android.utils.IOUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiAdLocation {

	private int radius;
	/**
	 * 10,000 metres; a larger requested radius is clamped to this.
	 */
	private static int maxRadius = 10*1000;
	private AdOnPlatform platform;
	private Context context;
	private String licenseKey;
	private PoiLocationListener locationListener;
	private PoiDetailListener detailListener;
	private double lat;
	private double lon;
	/**
	 * Maps poiId to the full server object; the detail request checks ids against this map.
	 */
	private HashMap<String, JSONObject> currentPois;
	/**
	 * Holds the prior result; notifyAddedAndRemoved removes ids from it that are still present.
	 */
	private HashMap<String, JSONObject> previousPois;
	/**
	 * Reduced objects in server order, returned by getLocationList.
	 */
	private JSONArray currentList;
	private JSONArray previousList;

	public PoiAdLocation(Context context){
		this.context = context;
		setCurrentPois(new HashMap<String,JSONObject>());
		setPreviousPois(new HashMap<String,JSONObject>());
		setCurrentList(new JSONArray());
		setPreviousList(new JSONArray());
	}


	/**
	 * A listener must be set first, and a key shorter than 20 characters is rejected; both cases
	 * are only logged, with no callback. A radius of 15000 is sent as 10000.
	 */
	public void requestPoiAdLocation(String licenseKey, AdOnPlatform platform, double lat, double lon, int radius){
		if(locationListener==null){
			Log.e("poi","please add listener setPoiListener");
			return;
		}else if(licenseKey.length()<20){
			Log.e("poi","請輸入正確的licenseKey");
			return;
		}else{
			
			if(radius>maxRadius){
				Log.w("poi","radius 最大10km (10000m) 請不要大於10km");
				radius = maxRadius;
			}
			// Written on the caller's thread and read by the worker; fetchPoiDetail reads the same
			// fields, so a newer request changes the position sent for details.
			this.licenseKey = licenseKey;
			this.platform = platform;
			this.lat = lat;
			this.lon = lon;
			this.radius = radius;
			startRequest();
		}
	}

	public void setPoiListener(PoiLocationListener poiLocationListener) {
		locationListener = poiLocationListener;
	}

	public JSONArray getLocationList(){
		return getCurrentList();
	}

	private void startRequest() {
		// Each request gets its own new thread; none is reused or cancelled.
		Thread thread = new Thread(serverRequestTask);
		thread.start();
	}

	private Runnable serverRequestTask = new Runnable() {
		public void run() {
			fetchPoiList();
		}
	};

	/**
	 * Success or failure comes from the numeric X-ADON-STATUS header, where a negative value is a
	 * server error. The body is parsed before the header is checked.
	 */
	void fetchPoiList() {
		Log.i("poi","connect Server");
		try {
			String requestJson = AdOnJsonUtil.getPoiAdLocationReqJson(context, lat, lon, licenseKey, radius).toString();
			String urlString = AdOnUrlUtil.getPOIUrl(this.platform);
			HttpResponse httpResponse = IOUtils.instance().connectJSONServer(
					requestJson, urlString, AppConfig.SDKVERSION);

			String result = EntityUtils.toString(httpResponse.getEntity());
			JSONObject resultJson = new JSONObject(result);
			
			Header responseAdonStatus = httpResponse.getLastHeader("X-ADON-STATUS");
			// A missing header gives null and a non-numeric one throws NumberFormatException; both
			// reach the final catch and report failure.
			int adonStatus = Integer.valueOf(responseAdonStatus.getValue());
			if (adonStatus < 0) {
				Log.e("PoiAd","Error");
				AdOnServerUtil.printErrorLog(adonStatus);
				notifyLocationFailure();
			}else{
				// A body without adList throws JSONException, which also ends in
				// notifyLocationFailure.
				JSONArray adList = resultJson.getJSONArray("adList");
				updateLocations(adList);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (ParseException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (BadPaddingException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (IOException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (ServiceUnavailableException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			notifyLocationFailure();
		} catch (Exception e) {
			e.printStackTrace();
			notifyLocationFailure();
		}
	}

	public void setPoiDetailListener(PoiDetailListener poiDetailListener) {
		detailListener = poiDetailListener;
	}

	/**
	 * Only ids present in the latest location result are fetched. An unknown id is only logged,
	 * and no detail callback is made. The fetch runs on a new thread, so detail callbacks arrive
	 * on that thread, not the caller's.
	 */
	public void requestPoiDetail(final String poiId) {
		if(detailListener==null){
			Log.e("poi","Please set PoiDetailListener");
			return;
		}else{
			
			if(getCurrentPois().containsKey(poiId)){
				new Thread(new Runnable() {
					public void run() {
						fetchPoiDetail(poiId);
					}
				}).start();
			}else{
				Log.e("poi", "请确认您的 POI ID 是正确的");
				Log.e("poi", "您的"+poiId);
			}
		}
	}

	private void fetchPoiDetail(String poiId){
		Log.i("poi","connect Detail Server");
		try {
			String requestJson = AdOnJsonUtil.getPoiAdReqJson(context, lat, lon, licenseKey, poiId).toString();
			String urlString = AdOnUrlUtil.getPOIDetUrl(this.platform);
			HttpResponse httpResponse = IOUtils.instance().connectJSONServer(
					requestJson, urlString, AppConfig.SDKVERSION);

			String result = EntityUtils.toString(httpResponse.getEntity());
			JSONObject resultJson = new JSONObject(result);
			// Read before the status check, so an error body without poiAd fails through
			// JSONException and still reports failure.
			JSONObject poiAd = resultJson.getJSONObject("poiAd");

			Header responseAdonStatus = httpResponse.getLastHeader("X-ADON-STATUS");
			int adonStatus = Integer.valueOf(responseAdonStatus.getValue());
			if (adonStatus < 0) {
				Log.e("PoiAd","Error");
				AdOnServerUtil.printErrorLog(adonStatus);
				notifyDetailFailure();
			}else{
				notifyDetailReceived(poiAd);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (ParseException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (BadPaddingException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (IOException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (ServiceUnavailableException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			notifyDetailFailure();
		} catch (Exception e) {
			e.printStackTrace();
			notifyDetailFailure();
		}
	}

	/**
	 * Called on the worker thread, so a listener that touches views must hand the work to the main
	 * thread.
	 */
	void notifyLocationFailure() {
		if(locationListener!=null){
			locationListener.onFailToReceiveLocation(this);
		}else{
			Log.e("PoiListener","Please set PoiListener");
		}
	}

	void notifyLocationAdded(JSONArray list) {
		if(locationListener!=null){
			locationListener.onAddLocation(list);
		}else{
			Log.e("PoiListener","Please set PoiListener");
		}
	}

	void notifyLocationRemoved(JSONArray list) {
		if(locationListener!=null){
			locationListener.onRemoveLocation(list);
		}else{
			Log.e("PoiListener","Please set PoiListener");
		}
	}

	void notifyDetailReceived(JSONObject poiAd) {
		if(detailListener!=null){
			detailListener.onReceiveDetail(poiAd);
		}else{
			Log.e("PoiDetailListener","Please set PoiDetailListener");
		}
	}

	void notifyDetailFailure() {
		if(detailListener!=null){
			detailListener.onFailToReceiveDetail();
		}else{
			Log.e("PoiDetailListener","Please set PoiDetailListener");
		}
	}

	HashMap<String, JSONObject> getCurrentPois() {
		return currentPois;
	}

	void setCurrentPois(HashMap<String, JSONObject> currentPois) {
		this.currentPois = currentPois;
	}

	HashMap<String, JSONObject> getPreviousPois() {
		return previousPois;
	}

	void setPreviousPois(HashMap<String, JSONObject> previousPois) {
		this.previousPois = previousPois;
	} 

	JSONArray getCurrentList() {
		return currentList;
	}

	void setCurrentList(JSONArray currentList) {
		this.currentList = currentList;
	}

	JSONArray getPreviousList() {
		return previousList;
	}

	void setPreviousList(JSONArray previousList) {
		this.previousList = previousList;
	}

	/**
	 * get throws JSONException when a key is missing. A location that is not a JSONObject throws
	 * ClassCastException instead, which the per-item catches let through to fetchPoiList, failing
	 * the whole fetch.
	 */
	JSONObject simplifyPoi(JSONObject originalPoi) throws JSONException{
		JSONObject smallPoi = new JSONObject();
		smallPoi.put("poiId", originalPoi.get("poiId"));
		smallPoi.put("logo45x45", originalPoi.get("logo45x45"));
		smallPoi.put("logo60x60", originalPoi.get("logo60x60"));
		smallPoi.put("logo90x90", originalPoi.get("logo90x90"));
		smallPoi.put("latitude", ((JSONObject)originalPoi.get("location")).get("latitude"));
		smallPoi.put("longitude", ((JSONObject)originalPoi.get("location")).get("longitude"));

		return smallPoi;
	}

	/**
	 * Items that fail are skipped, so the result may be shorter than the input.
	 */
	JSONArray simplifyPoiList(JSONArray originalList){
		JSONArray smallList = new JSONArray();
		for(int i=0;i<originalList.length();i++){
			try {
				smallList.put(simplifyPoi((JSONObject)originalList.get(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return smallList;
	}

	/**
	 * The current state becomes the previous one before the new state is built, so
	 * notifyLocationChanges can compare the two. nextPois keeps the unreduced objects. An item
	 * that fails simplifyPoi is left out of both the map and the list. A repeated poiId appears
	 * twice in the list but only once in the map, where the last one wins. Workers of overlapping
	 * requests take turns here, so each compares against the state the previous one left.
	 */
	synchronized JSONArray updateLocations(JSONArray list) {
		JSONArray currentList = new JSONArray();
		HashMap<String, JSONObject> nextPois = new HashMap<String, JSONObject>();
		// The old map and list are taken by reference; the new state is built in fresh objects.
		setPreviousPois(getCurrentPois());
		setPreviousList(getCurrentList());
		
		String id;
		for (int i = 0; i < list.length(); i++) {
			JSONObject jo;
			try {
				jo = simplifyPoi((JSONObject) list.get(i));
				id = jo.getString("poiId");
				// The map keeps the full server object, while the list gets the reduced one.
				nextPois.put(id,(JSONObject) list.get(i));
				currentList.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setCurrentPois(nextPois);
		setCurrentList(currentList);
		

		
		notifyLocationChanges();
		return currentList;
	}

	/**
	 * Four cases. If both maps are empty, it only logs. If only the previous map has entries, all
	 * of them are reported as removed. If only the current map has entries, all are added. If both
	 * have entries, notifyAddedAndRemoved reports the difference.
	 */
	void notifyLocationChanges() {

		JSONArray simpleList;
		if(getCurrentPois().isEmpty()){
			
			Log.w("poi","No Location list in your area");
			Log.w("poi","Please change your location");
			Log.w("poi", "No Location list");
			if(!getPreviousPois().isEmpty()){
				simpleList = simplifyPoiList(mapToArray(getPreviousPois()));
				notifyLocationRemoved(simpleList);
			}
		}else if(!getCurrentPois().isEmpty()){
			
			if(getPreviousPois().isEmpty()){
				
				simpleList = simplifyPoiList(mapToArray(getCurrentPois()));
				notifyLocationAdded(simpleList);
			}else{
				notifyAddedAndRemoved();
			}
		}
	}

	/**
	 * HashMap value order is unspecified, so callback lists are not in server order.
	 */
	JSONArray mapToArray(HashMap<String, JSONObject> pois) {
		JSONArray currentList = new JSONArray();    
		for (Object jo :pois.values()) {  
			currentList.put(jo);
		} 
		return currentList;
	}

	/**
	 * Ids found in both maps are removed from previousPois, and the rest of current is collected
	 * as new. What is left in previousPois is what disappeared. For example, previous {A,B} and
	 * current {B,C} give added [C] and removed [A]. The change to previousPois does not affect
	 * later comparisons, because the next update replaces it with the current map.
	 */
	void notifyAddedAndRemoved(){
		String key;
		HashMap<String, JSONObject> newlyAddPois = new HashMap<String, JSONObject>();
		Set<String> keyList = getCurrentPois().keySet(); 
		for (Iterator<String> i = keyList.iterator(); i.hasNext();) {  
			key = i.next();
			if(getPreviousPois().containsKey(key)){
				getPreviousPois().remove(key);
			}else{
				newlyAddPois.put(key, getCurrentPois().get(key));
			}
		} 
		
		JSONArray smallList;
		if(!newlyAddPois.isEmpty()){
			smallList = mapToArray(newlyAddPois);
			notifyLocationAdded(simplifyPoiList(smallList));
		}else{
			Log.i("poi","onReceivePoiAdd 没有新增的名单");
		}
		if(!getPreviousPois().isEmpty()){
			smallList = mapToArray(getPreviousPois());
			notifyLocationRemoved(simplifyPoiList(smallList));
		}else{
			Log.i("poi","onReceivePoiRemove 没有需要移除的名单");
		}
	}

	/**
	 * Sends the status and message as extras on the com.evrerio.adon.android.serverstatus action.
	 */
	void broadcastServerStatus(int adonStatus, String message) {
		Intent intent = new Intent("com.evrerio.adon.android.serverstatus");
		intent.putExtra("reStatus",adonStatus);
		intent.putExtra("serverErrorMessage", message);
		context.sendBroadcast(intent);
	}
}
