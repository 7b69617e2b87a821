/*
 * A Serializable record of one click, holding the key, ad id, position with its accuracy, cell and
 * operator values, time and clicked POI id. AdOnJsonUtil.getClickJson copies every field into one
 * JSON object under the same names.
 */
package com.evrerio.adon.android.entity;

import java.io.Serializable;

/**
 * One click waiting in the click queue until the server accepts it.
 */
public class RespClick implements Serializable {

	/**
	 * A fixed version id lets a stored queue deserialize after the class is rebuilt, as long as
	 * its fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String licenseKey;
	private String adId;
	private double lat;
	private double lon;
	private String cellID;
	private String lac;
	private String mcc;
	private String mnc;
	/**
	 * The time is kept as a string and sent exactly as given.
	 */
	private String time;
	private float accuracy;
	private String clickPoiId;

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getCellID() {
		return cellID;
	}

	public void setCellID(String cellID) {
		this.cellID = cellID;
	}

	public String getLac() {
		return lac;
	}

	public void setLac(String lac) {
		this.lac = lac;
	}

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public String getClickPoiId() {
		return clickPoiId;
	}

	public void setClickPoiId(String clickPoiId) {
		this.clickPoiId = clickPoiId;
	}
}
