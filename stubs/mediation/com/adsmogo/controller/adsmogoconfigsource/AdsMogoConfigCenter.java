/*
 * Stand-in for the mediation host (not served by any registry): the host's ad configuration.
 */
package com.adsmogo.controller.adsmogoconfigsource;

public class AdsMogoConfigCenter {
	private int adType;
	private String countryCode;

	public AdsMogoConfigCenter(int adType, String countryCode) {
		this.adType = adType;
		this.countryCode = countryCode;
	}

	/** 2 is a banner. */
	public int getAdType() {
		return adType;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
