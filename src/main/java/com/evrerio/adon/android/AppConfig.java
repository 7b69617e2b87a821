package com.evrerio.adon.android;

public final class AppConfig {
	/** Debug flag */
	public static final boolean DEBUG = false;	
	private static final boolean betaFlag = false;
	/** SDK Version in Android Client*/
	public static final String SDKVERSION = "3.2.7";
	
	public static final String vponTel = "00000000000";
	
	/**
	 * Always false, since betaFlag is a compile-time false constant.
	 */
	public static final boolean isBeta(){
		// **** Feature Flag ****
		return betaFlag;
	}
}
