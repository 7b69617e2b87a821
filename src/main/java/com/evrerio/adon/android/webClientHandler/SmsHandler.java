/*
 * Opens a messaging app for the link's recipient and pre-fills the text from the link's body
 * parameter.
 */
package com.evrerio.adon.android.webClientHandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrerio.adon.android.entity.Ad;

/** An sms: link; its body parameter becomes the message text. */
public class SmsHandler extends WebClientHandler {

	@Override
	public boolean handle(Context context, Ad ad, Uri url, WebView adonWebView) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, url);
		// sms:NUMBER?body=TEXT is an opaque URI, so its query is read from the part after "?".
		String part = url.getEncodedSchemeSpecificPart();
		// Example: sms:NUMBER?body=Hi%20there gives ?body=Hi%20there, which parses as a relative
		// URI whose body reads back as "Hi there"; with no "?" no text is set.
		int query = part.indexOf('?');
		if (query >= 0) {
			intent.putExtra("sms_body", Uri.parse(part.substring(query)).getQueryParameter("body"));
		}
		return startActivity(context, intent);
	}
}
