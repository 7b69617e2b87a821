/*
 * A plain holder for one ad: its HTML, id, size, refresh time, the notPassed flag, an optional map
 * point, the POI id and the pack its redirect link is built from. Every field has one getter and
 * one setter and no other logic.
 */
package com.evrerio.adon.android.entity;

/**
 * One ad as the server sent it. mapLat and mapLon stay null when the server sends no map
 * coordinates.
 */
public class Ad {
	/**
	 * The page AdDisplay loads into its WebView.
	 */
	private String adHtml;
	private String adId;
	/**
	 * Width, height and refresh time are 0 until set.
	 */
	private int adWidth;
	private int adHeight;
	private int refreshTime;
	/**
	 * getNotPassed returns false until setNotPassed is called.
	 */
	private boolean notPassed;
	/**
	 * Reading a null coordinate into a primitive double throws NullPointerException, so check
	 * before unboxing.
	 */
	private Double mapLat;
	private Double mapLon;
	private String poiId;
	private AdRedirectPack adRedirectPack;

	public String getAdHtml() {
		return adHtml;
	}

	public void setAdHtml(String adHtml) {
		this.adHtml = adHtml;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public int getAdWidth() {
		return adWidth;
	}

	public void setAdWidth(int adWidth) {
		this.adWidth = adWidth;
	}

	public int getAdHeight() {
		return adHeight;
	}

	public void setAdHeight(int adHeight) {
		this.adHeight = adHeight;
	}

	public int getRefreshTime() {
		return refreshTime;
	}

	public void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
	}

	public boolean getNotPassed() {
		return notPassed;
	}

	public void setNotPassed(boolean notPassed) {
		this.notPassed = notPassed;
	}

	public Double getMapLat() {
		return mapLat;
	}

	public void setMapLat(Double mapLat) {
		this.mapLat = mapLat;
	}

	public Double getMapLon() {
		return mapLon;
	}

	public void setMapLon(Double mapLon) {
		this.mapLon = mapLon;
	}

	public String getPoiId() {
		return poiId;
	}

	public void setPoiId(String poiId) {
		this.poiId = poiId;
	}

	public AdRedirectPack getAdRedirectPack() {
		return adRedirectPack;
	}

	public void setAdRedirectPack(AdRedirectPack adRedirectPack) {
		this.adRedirectPack = adRedirectPack;
	}
}
