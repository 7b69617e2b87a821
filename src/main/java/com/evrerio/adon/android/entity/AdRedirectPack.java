/*
 * A plain holder of the ad id, license key, device id, coordinates and cell values. Each field has
 * its own getter and setter, except location.
 */
package com.evrerio.adon.android.entity;

import android.location.Location;

/**
 * What a click-tracking redirect link carries about the ad and the device.
 */
public class AdRedirectPack {
	private String adId;
	/**
	 * Cell and operator values are strings, like the ones CellTowerUtil returns.
	 */
	private String cellId;
	private String imei;
	private String lac;
	/**
	 * lat and lon are primitives, so an unset pack reads 0.0 for both.
	 */
	private double lat;
	private String licensekey;
	private double lon;
	private String mcc;
	private String mnc;
	/**
	 * The Location is kept as given, apart from lat and lon, which are set on their own.
	 */
	private Location location;

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getLac() {
		return lac;
	}

	public void setLac(String lac) {
		this.lac = lac;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public String getLicensekey() {
		return licensekey;
	}

	public void setLicensekey(String licensekey) {
		this.licensekey = licensekey;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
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

	public void setLocation(Location location) {
		this.location = location;
	}
}
