/*
 * Maps an AdOnPlatform to the HTTP endpoint for each ad server call, such as ad request,
 * impression, click, SDK error, picture upload and the POI ad variants. It also holds the current
 * platform and license key as static state shared across the process. Every getter checks
 * AppConfig.isBeta() first, so beta mode always wins over any platform; only outside beta does the
 * switch pick the TW or CN host, logging and falling back on an unmatched value. Most getters take
 * the platform as an argument and ignore the stored field, so only getUploadUrl depends on
 * setPlatform having run first.
 */
package com.evrerio.adon.android.utils;

import android.util.Log;

import com.evrerio.adon.android.AdOnPlatform;
import com.evrerio.adon.android.AppConfig;

public class AdOnUrlUtil {
	/**
	 * Process-wide platform set by setPlatform and read only by getUploadUrl; it stays null until
	 * set, and since it is neither volatile nor synchronized, a write on one thread is not
	 * guaranteed visible on another.
	 */
	static AdOnPlatform platform;
	/**
	 * Stored and returned exactly as given; nothing in this class validates the key or builds it
	 * into any URL.
	 */
	static String licenseKey;

	/**
	 * AAA API ad request url
	 */
	public static String getAdReqUrl(AdOnPlatform platform) {
		String twUrl = "http://tw.api.adserver.example/api/webviewAdReq";
		String cnUrl = "http://cn.api.adserver.example/api/webviewAdReq";
        String betaUrl = "http://beta.api.adserver.example/api/api/webviewAdReq";

		// Beta is tested before the platform, so in beta mode even a null platform is accepted
		// because it never reaches the switch.
		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			// Switching on a null enum throws NullPointerException, so outside beta the caller
			// must pass a non-null platform; for example, isBeta() false with platform null fails
			// here instead of reaching default.
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			// Reached only by an enum constant other than TW or CN; the caller still gets the TW
			// host, and two verbose log lines are the only signal.
			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}

	/**
	 * AAA API ad impression url
	 */
	public static String getAdImpUrl(AdOnPlatform platform) {
		String twUrl = "http://tw.api.adserver.example/api/webviewAdImp";
		String cnUrl = "http://cn.api.adserver.example/api/webviewAdImp";
        String betaUrl = "http://beta.api.adserver.example/api/api/webviewAdImp";

		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}

	/**
	 * AAA API ad sdk error url
	 */
	public static String getAdErrorUrl(AdOnPlatform platform) {
		String twUrl = "http://tw.api.adserver.example/api/webviewSdkError";
		String cnUrl = "http://cn.api.adserver.example/api/webviewSdkError";
        String betaUrl = "http://beta.api.adserver.example/api/api/webviewSdkError";

		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}

	/**
	 * AAA API ad click url
	 */
	public static String getAdClickUrl(AdOnPlatform platform) {
		String twUrl = "http://tw.api.adserver.example/api/webviewAdClick";
		String cnUrl = "http://cn.api.adserver.example/api/webviewAdClick";
		String betaUrl = "http://beta.api.adserver.example/api/api/webviewAdClick";

		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return cnUrl;
			}
		}
	}

	/**
	 * Set Aaa api platform
	 */
	public static void setPlatform(AdOnPlatform platform) {
		// Affects only getUploadUrl; the other getters use their own parameter, so storing TW here
		// does not change what getAdReqUrl(CN) returns.
		AdOnUrlUtil.platform = platform;
	}

	/**
	 * Get Aaa api platform
	 */
	public static AdOnPlatform getPlatform() {
		return platform;
	}

	/**
	 * Set AAA license key
	 */
	public static void setLicensekey(String licensekey) {
		// The assignment goes through the class name because the parameter name differs in case
		// from the field; a null key is stored unchanged.
		AdOnUrlUtil.licenseKey = licensekey;
	}

	/**
	 * Get AAA license key
	 * 
	 * @return license key
	 */
	public static String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * AdOn upload user defined ad url
	 */
	public static String getUploadUrl() {
		String twUrl = "http://tw.pub.adserver.example/xpon/upload/save_picture.action";
		String cnUrl = "http://cn.pub.adserver.example/xpon/upload/save_picture.action";
		String betaUrl = "http://beta.adserver.example/xpon/upload/save_picture.action";

		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			// Reads the static field rather than a parameter: with isBeta() false and setPlatform
			// never called, platform is null and this switch throws NullPointerException.
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}

	/**
	 * Get AAA PoiAD metaReq url
	 * 
	 * @param platform
	 *            AdOnPlatform
	 * @return url in string
	 */
	public static String getPOIUrl(AdOnPlatform platform) {
		String twUrl = "http://tw.api.adserver.example/poi_ad/metaReq";
		String cnUrl = "http://cn.api.adserver.example/poi_ad/metaReq";
		String betaUrl = "http://beta.api.adserver.example/api/poi_ad/metaReq";

		// Same beta-first selection as the ad getters, but every URL here sits under the poi_ad
		// path instead of the webview ad path.
		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}

	/**
	 * Get AAA PoiAD ad request url
	 */
	public static String getPOIRequestUrl(AdOnPlatform platform) {
		String twUrl = "http://tw.api.adserver.example/poi_ad/webviewPoiAdReq";
		String cnUrl = "http://cn.api.adserver.example/poi_ad/webviewPoiAdReq";
		String betaUrl = "http://beta.api.adserver.example/api/poi_ad/webviewPoiAdReq";

		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			// Like the other POI getters, an unmatched platform falls back to the TW host after
			// logging.
			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}

	/**
	 * AAA PoiAD ad impression url
	 */
	public static String getPOIImpUrl(AdOnPlatform platform) {
		String twUrl = "http://tw.api.adserver.example/poi_ad/webviewAdImp";
		String cnUrl = "http://cn.api.adserver.example/poi_ad/webviewAdImp";
		String betaUrl = "http://beta.api.adserver.example/api/poi_ad/webviewAdImp";

		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}

	/**
	 * AAA PoiAD ad click url
	 */
	public static String getPOICliUrl(AdOnPlatform platform) {
		String twUrl = "http://tw.api.adserver.example/poi_ad/webviewAdClick";
		String cnUrl = "http://cn.api.adserver.example/poi_ad/webviewAdClick";
		String betaUrl = "http://beta.api.adserver.example/api/poi_ad/webviewAdClick";

		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}

	/**
	 * AAA PoiAD ad detail url
	 */
	public static String getPOIDetUrl(AdOnPlatform platform) {
		// Detail lookups follow the same TW fallback on an unmatched platform as the other POI
		// getters.
		String twUrl = "http://tw.api.adserver.example/poi_ad/detailReq";
		String cnUrl = "http://cn.api.adserver.example/poi_ad/detailReq";
		String betaUrl = "http://beta.api.adserver.example/api/poi_ad/detailReq";

		if (AppConfig.isBeta()) {
			return betaUrl;
		} else {
			switch (platform) {
			case TW:
				return twUrl;

			case CN:
				return cnUrl;

			default:
				Log.v("SDK",
						"AdOnUrlUtil Config: unknown platform!!");
				Log.v("SDK", "Please check with engineer.");
				return twUrl;
			}
		}
	}
}
