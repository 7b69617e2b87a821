/*
 * Fetches ads for an AdView and reports errors, impressions and clicks to a server, using the
 * latest location this object receives as a LocationListener. Each entry point starts a new thread
 * that locks on the AdManager class, builds a JSON body through AdOnJsonUtil, posts it with
 * IOUtils.connectJSONServer and reads the numeric X-ADON-STATUS response header. Ad results go
 * back through the caller's Handler to displayAd or displayPoiAd. Clicks are added to an
 * encrypted, serialized list in a file, and the whole pending list is sent each time. The list is
 * emptied only when the server status is zero or higher.
 */
package com.evrerio.adon.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.evrerio.adon.android.entity.Ad;
import com.evrerio.adon.android.entity.AdRedirectPack;
import com.evrerio.adon.android.entity.RespClick;
import com.evrerio.adon.android.entity.RespClickList;
import com.evrerio.adon.android.exception.ServiceUnavailableException;
import com.evrerio.adon.android.utils.AdOnJsonUtil;
import com.evrerio.adon.android.utils.AdOnServerUtil;
import com.evrerio.adon.android.utils.AdOnUrlUtil;
import com.evrerio.adon.android.utils.CellTowerUtil;
import com.evrerio.adon.android.utils.CryptUtils;
import com.evrerio.adon.android.utils.IOUtils;
import com.evrerio.adon.android.utils.LocationUtil;
import com.evrerio.adon.android.utils.PhoneStateUtils;
import com.evrerio.adon.android.utils.VPLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager implements LocationListener {
	/**
	 * Built lazily by getInstance and set to null by remove, so the next getInstance builds a new
	 * manager and registers a new location listener.
	 */
	private static AdManager instance;
	public static final String vponServer = "service@adnetwork.example";
	
	/**
	 * Latitude, longitude and accuracy stay 0 until the first onLocationChanged call. Worker
	 * threads read them when they build a request, so each request carries the latest fix.
	 */
	private double latitude;
	private double longitude;
	private float accuracy;
	/**
	 * Working copy of the pending clicks. It is reloaded from the click file on each new click and
	 * replaced by an empty list after a send whose status is zero or higher.
	 */
	private List<RespClick> respClicks;
	/**
	 * Null until the first fix. It is passed as is into each AdRedirectPack.
	 */
	private Location location;

	/**
	 * The listener is registered before the provider lookup. Any exception from the lookup is
	 * taken to mean the fine-location permission is missing, and it is only logged, so the manager
	 * is still built and its coordinates stay 0.
	 */
	private AdManager(Context context) {
		LocationUtil.instance(context).addLocationListener(this);

		try {
			LocationUtil.instance(context).getLocationProvider();
		} catch(Exception e) {
			Log.w("AdManager Permission", "No android.permission.ACCESS_FINE_LOCATION");
		}

	}
	
	/**
	 * Returns at once. The ad, or null, reaches the view later through the handler. Each call
	 * starts its own thread.
	 */
	void loadWebviewAd(final AdView view, final Handler handler) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// All background work locks on the class, so requests, click sends and click-file
				// reads and writes run one at a time, also across a remove() and the next manager.
				synchronized (AdManager.class) {
					requestWebviewAd(view,handler);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	private void requestWebviewAd(AdView view, Handler handler){
		try {
			// Sends the view's size, user agent, license key and current fix as the request body.
			JSONObject json = AdOnJsonUtil.getWebviewAdReqJson(
							view.getContext(), 
							latitude, 
							longitude, 
							accuracy, 
							view.getLicenseKey(), 
							view.getUserWidth(), 
							view.getUserHeight(),
							view.getUserAgent());
			VPLog.i("AdManager", "json: "+ json.toString());
			String requestAddress = AdOnUrlUtil.getAdReqUrl(view.getPlatform());
			HttpResponse response = IOUtils.instance().connectJSONServer(json.toString(), requestAddress, AppConfig.SDKVERSION);
			
			// getLastHeader returns null for a missing header, and Integer.valueOf throws on text
			// that is not a number. Either case ends in the generic catch, so the view gets null.
			int status = Integer.valueOf(response.getLastHeader("X-ADON-STATUS").getValue());
			// Any nonzero status counts as no ad. The status is logged and null is delivered.
			if(status != 0){
				AdOnServerUtil.printErrorLog(status);
				notifyAdResult(view,handler, null);
				return;
			}
			String html = EntityUtils.toString(response.getEntity());
			Ad ad = new Ad();
		    ad.setAdHtml(html);
		    ad.setAdId(response.getLastHeader("X-ADON-AD_ID").getValue());
		    // These headers are required: a missing or non-numeric value ends in the catch below,
		    // and no ad is delivered.
		    ad.setAdHeight(Integer.valueOf(response.getLastHeader("X-ADON-AD_HEIGHT").getValue()));
		    ad.setAdWidth(Integer.valueOf(response.getLastHeader("X-ADON-AD_WIDTH").getValue()));
		    ad.setRefreshTime(Integer.valueOf(response.getLastHeader("X-ADON-REFRESH_TIME").getValue()));
		    // Boolean.valueOf gives true only for "true" in any letter case, so a missing value,
		    // an empty value or any other text gives false.
		    ad.setNotPassed(Boolean.valueOf(response.getLastHeader("X-ADON-PASSED").getValue()));
		    // The map coordinates are optional and are left unset when their headers are absent.
		    if (response.getLastHeader("X-ADON-LAT") != null) {
				ad.setMapLat(Double.valueOf(response.getLastHeader("X-ADON-LAT").getValue()));
			}
			if (response.getLastHeader("X-ADON-LON") != null) {
				ad.setMapLon(Double.valueOf(response.getLastHeader("X-ADON-LON").getValue()));
			}
			
			// fetch clicktracking pack
			String imei = PhoneStateUtils.getIMEI(view.getContext());
			// Each CellTowerUtil.instance call is given the same context, and the four cell values
			// are read one after another.
			String cellID = CellTowerUtil.instance(view.getContext()).getCellId();
			String lac = CellTowerUtil.instance(view.getContext()).getLac();
			String mnc = CellTowerUtil.instance(view.getContext()).getMnc();
			String mcc = CellTowerUtil.instance(view.getContext()).getMcc();
			
			// Bundles the ad id, the device and cell identifiers, the license key and the current
			// fix, and attaches them to the ad for later use.
			AdRedirectPack redirectPack = new AdRedirectPack();
			redirectPack.setAdId(ad.getAdId());
			redirectPack.setCellId(cellID);
			redirectPack.setImei(imei);
			redirectPack.setLac(lac);
			redirectPack.setLat(latitude);
			redirectPack.setLicensekey(view.getLicenseKey());
			redirectPack.setLon(longitude);
			redirectPack.setMcc(mcc);
			redirectPack.setMnc(mnc);
			redirectPack.setLocation(location);
			ad.setAdRedirectPack(redirectPack);
			
		    notifyAdResult(view,handler,ad);
		}catch(JSONException e){
			notifyAdResult(view,handler, null);
		}catch(InvalidKeyException e){
			notifyAdResult(view,handler, null);
		}catch(ParseException e){
			notifyAdResult(view,handler, null);
		}catch(NoSuchAlgorithmException e){
			notifyAdResult(view,handler, null);
		}catch(NoSuchPaddingException e){
			notifyAdResult(view,handler, null);
		}catch(InvalidKeySpecException e){
			notifyAdResult(view,handler, null);
		}catch(IllegalBlockSizeException e){
			notifyAdResult(view,handler, null);
		}catch(BadPaddingException e){
			notifyAdResult(view,handler, null);
		}catch(NoSuchProviderException e){
			notifyAdResult(view,handler, null);
		}catch(IOException e){
			notifyAdResult(view,handler, null);
		}catch(ServiceUnavailableException e){
			notifyAdResult(view,handler, null);
		}catch(URISyntaxException e){
			notifyAdResult(view,handler, null);
		}catch(Exception e){
			notifyAdResult(view,handler, null);
		}
	}
	

	/**
	 * Posting moves displayAd onto the handler's thread, since this method runs on a worker
	 * thread. A null ad means no ad was received.
	 */
	private void notifyAdResult(final AdView view, Handler handler, final Ad ad) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.displayAd(ad);
			}
		});
	}
	
	/**
	 * Used only when a POI request succeeds. POI failures go through notifyAdResult and
	 * displayAd(null).
	 */
	private void notifyPoiAdResult(final AdView view, Handler handler, final Ad ad, final String poiId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.displayPoiAd(ad, poiId);
			}
		});
	}
	
	/**
	 * Fire-and-forget: the caller learns nothing about whether the report was sent.
	 */
	void reportAdError(final AdView view, final String msg) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (AdManager.class) {
					sendAdErrorReport(view, msg);
				}
			}

		};

		Thread thread = new Thread(runnable);
		thread.start();

	}
	
	/** Generates strings for error report package, send error report to server. */
	private void sendAdErrorReport(AdView view, String msg) {
		// For example, a license key of "K1" and a msg of "timeout" give "K1 generate error:
		// timeout".
		String error = new StringBuilder().append(view.getLicenseKey()).append(" generate error: ").append(msg).toString();
		
		try {
			JSONObject json = AdOnJsonUtil.getErrorJson(view.getContext(),latitude, longitude, view.getLicenseKey(), error);
			String requestAddress = AdOnUrlUtil.getAdErrorUrl(view.getPlatform());
			// The response and every failure are ignored, so a report is never retried.
			IOUtils.instance().connectJSONServer(json.toString(), requestAddress, AppConfig.SDKVERSION);
		}catch(JSONException e){
		}catch(InvalidKeyException e){
		}catch(ParseException e){
		}catch(NoSuchAlgorithmException e){
		}catch(NoSuchPaddingException e){
		}catch(InvalidKeySpecException e){
		}catch(IllegalBlockSizeException e){
		}catch(BadPaddingException e){
		}catch(NoSuchProviderException e){
		}catch(IOException e){
		}catch(ServiceUnavailableException e){
		}catch(URISyntaxException e){
		}catch(Exception e){
		}
	}
	
	/**
	 * Records and sends the click on a new thread. The poiId only chooses which click URL is used.
	 */
	void reportClick(final AdView view,final Ad ad, final String poiId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (AdManager.class) {
					saveClick(view, ad,poiId);
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * The time uses the pattern yyyy/MM/dd HH:mm:ss and ends with the device's zone offset, so the
	 * server can place the click in time.
	 */
	private void saveClick(AdView view, Ad ad,String poiId){
		DateFormat dateformat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss Z");
		Date currTime = Calendar.getInstance().getTime();
		String time = dateformat.format(currTime);

		String cellid = CellTowerUtil.instance(view.getContext()).getCellId();
		String lac = CellTowerUtil.instance(view.getContext()).getLac();
		String mnc = CellTowerUtil.instance(view.getContext()).getMnc();
		String mcc = CellTowerUtil.instance(view.getContext()).getMcc();

		RespClick click = new RespClick();
		click.setLicenseKey(view.getLicenseKey());
		click.setAdId(ad.getAdId());
		click.setLat(latitude);
		click.setLon(longitude);
		click.setCellID(cellid);
		click.setLac(lac);
		click.setMcc(mcc);
		click.setMnc(mnc);
		click.setTime(time);
		click.setAccuracy(accuracy);
		// The POI id comes from the ad, which requestPoiAd sets. The poiId parameter is used only
		// for choosing the URL.
		click.setClickPoiId(ad.getPoiId());

		File clickFile = new File(getClickFilePath(view.getContext()));
		// Writes an empty encrypted list first when there is no file, so the load below starts
		// from a readable file.
		if(!clickFile.exists()){
			saveClickList(view.getContext(), new RespClickList(new LinkedList<RespClick>()));
		}
		// loadClickList returns a new empty list when reading fails, so pending clicks in an
		// unreadable file are dropped here and only the new click remains.
		RespClickList clickListFromFile = loadClickList(view.getContext());
		respClicks = clickListFromFile.getRespClicks();
		respClicks.add(click);
		// Written before the send, so a send that fails keeps the click for the next one.
		saveClickList(view.getContext(), new RespClickList(respClicks));

		VPLog.i("respClicks size", String.valueOf(respClicks.size()));

		// Sends the whole pending list, not only this click.
		sendRespClicks(view,poiId);
	}

	/**
	 * Sends the pending clicks to the server.
	 */
	private void sendRespClicks(AdView view,String poiId) {
		VPLog.i("AdMAnager", "sendRespClicks");

		try {
			// The body holds every pending click in respClicks, which saveClick has just loaded
			// and extended.
			JSONObject json = AdOnJsonUtil.getClickJson(view.getContext(), latitude, longitude, view.getLicenseKey(), respClicks);
			
			String clickUrl = "";
			// An empty poiId selects the regular click URL. Any other value, including null,
			// selects the POI click URL.
			if("".equals(poiId))	clickUrl = AdOnUrlUtil.getAdClickUrl(view.getPlatform());
			else	clickUrl = AdOnUrlUtil.getPOICliUrl(view.getPlatform());
			IOUtils ios = IOUtils.instance();
			// Returning here leaves the list that saveClick wrote on disk for the next click.
			if (ios == null) {
				return;
			}
			HttpResponse response = ios.connectJSONServer(json.toString(), clickUrl, AppConfig.SDKVERSION);
			// Example: a status of 0 or 2 clears the list. A status of -1 keeps every pending
			// click so the next click sends them again.
			int reStatus = Integer.valueOf(response.getLastHeader("X-ADON-STATUS").getValue());
			VPLog.i("AdMAnager", "reStatus: " + String.valueOf(reStatus));

			if (reStatus >= 0) {
				respClicks = new LinkedList<RespClick>();
			}

			// A failed send throws before this line, so the file keeps the list that saveClick
			// wrote.
			saveClickList(view.getContext(), new RespClickList(respClicks));

			VPLog.i("respClicks size", String.valueOf(respClicks.size()));
		} catch (JSONException e) {
		} catch (InvalidKeyException e) {
		} catch (ParseException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeySpecException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} catch (NoSuchProviderException e) {
		} catch (IOException e) {
		} catch (ServiceUnavailableException e) {
		} catch (URISyntaxException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * FileOutputStream truncates any old file, and a single SealedObject from
	 * CryptUtils.clickListEnc is written. loadClickList must decrypt it with the same key string.
	 * IO errors are printed and not rethrown, so the caller cannot tell that the write failed.
	 */
	private void saveClickList(Context context, RespClickList respClickList) {
		File clickFile = new File(getClickFilePath(context));

		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(clickFile);
			oos = new ObjectOutputStream(fos);

			SealedObject sealedObject = CryptUtils.clickListEnc("CLICK_LIST_KEY_PLACEHOLDER", respClickList);
			oos.writeObject(sealedObject);
			oos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The nested finally closes fos even when closing oos throws.
			try {
				if (oos != null)
					oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the one object that saveClickList wrote and decrypts it with the same key. Stream, IO
	 * and class errors each return a new empty list, so a missing or unreadable file counts as
	 * having no pending clicks.
	 */
	private RespClickList loadClickList(Context context) {
		RespClickList respClickList = null;
		File clickFile = new File(getClickFilePath(context));

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(
					new FileInputStream(clickFile));
			Object obj = ois.readObject();

			// Only logs. The null is still cast and passed to clickListDec.
			if (obj == null) {
				VPLog.i("adManger", "sealedObject null");
			}

			respClickList = CryptUtils
					.clickListDec("CLICK_LIST_KEY_PLACEHOLDER", (SealedObject) obj);

		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			RespClickList tempList = new RespClickList(
					new LinkedList<RespClick>());
			return tempList;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			RespClickList tempList = new RespClickList(
					new LinkedList<RespClick>());
			return tempList;
		} catch (IOException e) {
			e.printStackTrace();
			RespClickList tempList = new RespClickList(
					new LinkedList<RespClick>());
			return tempList;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			RespClickList tempList = new RespClickList(
					new LinkedList<RespClick>());
			return tempList;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		// Whatever clickListDec produced is returned unchanged.
		return respClickList;
	}

	/**
	 * Uses the parent of getFilesDir, so the path is the app's data directory plus appDataFile.
	 * For example, <dir>/files gives <dir>/appDataFile.
	 */
	private String getClickFilePath(Context context) {
		return new StringBuilder().append(context.getFilesDir().getParent())
				.append(File.separator).append("appDataFile").toString();
	}
	
	/**
	 * Variant of reportClick for callers that have a context and an ad id but no AdView.
	 */
	void trackClick(final Context context,final String adId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (AdManager.class) {
					recordClickLocally(context, adId);
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Like saveClick, but the license key and platform come from AdOnUrlUtil's static getters and
	 * no POI id is set. Despite the name, it also sends the pending list at once.
	 */
	private void recordClickLocally(Context context,String adId){
		DateFormat dateformat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss Z");
		Date currTime = Calendar.getInstance().getTime();
		String time = dateformat.format(currTime);

		String cellid = CellTowerUtil.instance(context).getCellId();
		String lac = CellTowerUtil.instance(context).getLac();
		String mnc = CellTowerUtil.instance(context).getMnc();
		String mcc = CellTowerUtil.instance(context).getMcc();

		RespClick click = new RespClick();
		click.setLicenseKey(AdOnUrlUtil.getLicenseKey());
		click.setAdId(adId);
		click.setLat(latitude);
		click.setLon(longitude);
		click.setCellID(cellid);
		click.setLac(lac);
		click.setMcc(mcc);
		click.setMnc(mnc);
		click.setTime(time);
		click.setAccuracy(accuracy);
		
		File clickFile = new File(getClickFilePath(context));
		if(!clickFile.exists()){
			saveClickList(context, new RespClickList(new LinkedList<RespClick>()));
		}
		RespClickList clickListFromFile = loadClickList(context);
		respClicks = clickListFromFile.getRespClicks();
		respClicks.add(click);
		// Saved before the send, as in saveClick, so a send that fails keeps the click.
		saveClickList(context, new RespClickList(respClicks));

		VPLog.i("respClicks size", String.valueOf(respClicks.size()));

		sendPendingClicks(context);
	}

	/**
	 * Sends the pending clicks to the server.
	 */
	private void sendPendingClicks(Context context) {
		VPLog.i("AdMAnager", "sendRespClicks");

		try {
			// Same flow as sendRespClicks, but the click URL is always the regular one.
			JSONObject json = AdOnJsonUtil.getClickJson(context, latitude, longitude, AdOnUrlUtil.getLicenseKey(), respClicks);
			
			String clickUrl = AdOnUrlUtil.getAdClickUrl(AdOnUrlUtil.getPlatform());
			IOUtils ios = IOUtils.instance();
			if (ios == null) {
				return;
			}
			HttpResponse response = ios.connectJSONServer(json.toString(), clickUrl, AppConfig.SDKVERSION);
			int reStatus = Integer.valueOf(response.getLastHeader("X-ADON-STATUS").getValue());
			VPLog.i("AdMAnager", "reStatus: " + String.valueOf(reStatus));

			// Same rule as sendRespClicks: only a negative status keeps the list for the next
			// click.
			if (reStatus >= 0) {
				respClicks = new LinkedList<RespClick>();
			}

			saveClickList(context, new RespClickList(respClicks));

			VPLog.i("respClicks size", String.valueOf(respClicks.size()));
		} catch (JSONException e) {
		} catch (InvalidKeyException e) {
		} catch (ParseException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeySpecException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} catch (NoSuchProviderException e) {
		} catch (IOException e) {
		} catch (ServiceUnavailableException e) {
		} catch (URISyntaxException e) {
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fire-and-forget impression report on a new thread, serialized with the other background
	 * work.
	 */
	void reportImpression(final AdView view,final Ad ad,final String poiId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (AdManager.class) {
					sendImpression(view, ad, poiId);
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	private void sendImpression(AdView view, Ad ad, String poiId) {
		try {
			// The body carries the ad's id and its POI id, which is null for ads from
			// requestWebviewAd.
			JSONObject json = AdOnJsonUtil.getWebviewAdImpJson(
							view.getContext(), 
							latitude, 
							longitude,
							accuracy,
							view.getLicenseKey(), 
							ad.getAdId(),
							ad.getPoiId());
			String impUrl = "";
			// An empty poiId selects the regular impression URL. Any other value, including null,
			// selects the POI one.
			if("".equals(poiId))	impUrl = AdOnUrlUtil.getAdImpUrl(view.getPlatform());
			else	impUrl = AdOnUrlUtil.getPOIImpUrl(view.getPlatform());
			// The response is ignored. Failures are printed, except ServiceUnavailableException,
			// which is dropped silently.
			IOUtils.instance().connectJSONServer(json.toString(), impUrl, AppConfig.SDKVERSION);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServiceUnavailableException e) {
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The context is used only when the instance is first created. Later calls return the same
	 * object and ignore their context.
	 */
	static AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager(context);
		}
		return instance;
	}

	/**
	 * Stops location updates before clearing the instance. A caller that still holds the old
	 * object can keep using it, and its threads already started still run.
	 */
	public void remove(Context context) {
		removeLocation(context);
		instance = null;
	}

	public void removeLocation(Context context) {
		LocationUtil.instance(context).removeLocation();
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.accuracy = location.getAccuracy();
		Log.v("SDK lat", Double.toString(this.latitude));
		Log.v("SDK lon", Double.toString(this.longitude));
	}

	/**
	 * Provider and status changes are ignored. Only new fixes update this object.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	void handleStatus(int status, String description){
	}
	
	/**
	 * POI counterpart of loadWebviewAd. It runs under the same class lock, so it waits for any
	 * other background work.
	 */
	void loadPoiAd(final AdView view, final Handler handler,final String poiId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized (AdManager.class) {
					requestPoiAd(view,handler,poiId);
				}
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * POI variant of requestWebviewAd. It adds poiId to the request and to the ad, and success is
	 * delivered through displayPoiAd.
	 */
	private void requestPoiAd(AdView view, Handler handler ,String poiId){
		try {
			// Same request body as the webview ad request, with the poiId added.
			JSONObject json = AdOnJsonUtil.getPoiAdReqJson(
					view.getContext(), 
					latitude, 
					longitude, 
					accuracy,
					view.getLicenseKey(), 
					view.getUserWidth(), 
					view.getUserHeight(),
					view.getUserAgent(),
					poiId);
			
			VPLog.i("AdManager", "json: "+ json.toString());
			// connect to POI REQ url
			String poiRequestUrl = AdOnUrlUtil.getPOIRequestUrl(view.getPlatform());
			HttpResponse response = IOUtils.instance().connectJSONServer(json.toString(), poiRequestUrl, AppConfig.SDKVERSION);
			
			int status = Integer.valueOf(response.getLastHeader("X-ADON-STATUS").getValue());
			// A nonzero status delivers null through displayAd, not displayPoiAd.
			if(status != 0){
				AdOnServerUtil.printErrorLog(status);
				notifyAdResult(view,handler, null);
				return;
			}
			String html = EntityUtils.toString(response.getEntity());
			Ad ad = new Ad();
		    ad.setAdHtml(html);
		    ad.setAdId(response.getLastHeader("X-ADON-AD_ID").getValue());
		    ad.setAdHeight(Integer.valueOf(response.getLastHeader("X-ADON-AD_HEIGHT").getValue()));
		    ad.setAdWidth(Integer.valueOf(response.getLastHeader("X-ADON-AD_WIDTH").getValue()));
		    ad.setRefreshTime(Integer.valueOf(response.getLastHeader("X-ADON-REFRESH_TIME").getValue()));
		    ad.setNotPassed(Boolean.valueOf(response.getLastHeader("X-ADON-PASSED").getValue()));
		    // Stores the poiId on the ad, so later clicks and impressions for this ad carry it.
		    ad.setPoiId(poiId);
		    if (response.getLastHeader("X-ADON-LAT") != null) {
				ad.setMapLat(Double.valueOf(response.getLastHeader("X-ADON-LAT").getValue()));
			}
			if (response.getLastHeader("X-ADON-LON") != null) {
				ad.setMapLon(Double.valueOf(response.getLastHeader("X-ADON-LON").getValue()));
			}
			
			// fetch clicktracking pack
			String imei = PhoneStateUtils.getIMEI(view.getContext());
			String cellID = CellTowerUtil.instance(view.getContext()).getCellId();
			String lac = CellTowerUtil.instance(view.getContext()).getLac();
			String mnc = CellTowerUtil.instance(view.getContext()).getMnc();
			String mcc = CellTowerUtil.instance(view.getContext()).getMcc();
			
			AdRedirectPack redirectPack = new AdRedirectPack();
			redirectPack.setAdId(ad.getAdId());
			redirectPack.setCellId(cellID);
			redirectPack.setImei(imei);
			redirectPack.setLac(lac);
			redirectPack.setLat(latitude);
			redirectPack.setLicensekey(view.getLicenseKey());
			redirectPack.setLon(longitude);
			redirectPack.setMcc(mcc);
			redirectPack.setMnc(mnc);
			redirectPack.setLocation(location);
			ad.setAdRedirectPack(redirectPack);
			
			notifyPoiAdResult(view, handler, ad,poiId);
		}catch(JSONException e){
			notifyAdResult(view,handler, null);
		}catch(InvalidKeyException e){
			notifyAdResult(view,handler, null);
		}catch(ParseException e){
			notifyAdResult(view,handler, null);
		}catch(NoSuchAlgorithmException e){
			notifyAdResult(view,handler, null);
		}catch(NoSuchPaddingException e){
			notifyAdResult(view,handler, null);
		}catch(InvalidKeySpecException e){
			notifyAdResult(view,handler, null);
		}catch(IllegalBlockSizeException e){
			notifyAdResult(view,handler, null);
		}catch(BadPaddingException e){
			notifyAdResult(view,handler, null);
		}catch(NoSuchProviderException e){
			notifyAdResult(view,handler, null);
		}catch(IOException e){
			notifyAdResult(view,handler, null);
		}catch(ServiceUnavailableException e){
			notifyAdResult(view,handler, null);
		}catch(URISyntaxException e){
			notifyAdResult(view,handler, null);
		}catch(Exception e){
			notifyAdResult(view,handler, null);
		}
	}
}
