/*
 * Launches the ZXing scan action in QR-only mode and ignores the link and the ad; startActivity,
 * not startActivityForResult, is used, so no scan result comes back here.
 */
package com.evrerio.adon.android.webClientHandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrerio.adon.android.entity.Ad;

/** Starts a QR code scan in the phone's scanner app. */
public class QRHandler extends WebClientHandler {

	@Override
	public boolean handle(Context context, Ad ad, Uri url, WebView adonWebView) {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		return startActivity(context, intent);
	}
}
