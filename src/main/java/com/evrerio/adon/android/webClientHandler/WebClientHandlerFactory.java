/*
 * Picks a WebClientHandler for a link URI. A fixed table from URI scheme to handler class is tried
 * first, and a hit is instantiated by reflection. Otherwise resolveHandler chooses by host, then
 * by scheme, and the result is downgraded to GeneralHandler for plain web pages unless the caller
 * is AdDisplayWebChromeClient.
 */
package com.evrerio.adon.android.webClientHandler;

import android.net.Uri;

import com.evrerio.adon.android.AdDisplayWebChromeClient;

import java.util.HashMap;
import java.util.Map;

public abstract class WebClientHandlerFactory {

	/**
	 * Keys are matched exactly, so "MAILTO" finds no entry and falls through to host-based
	 * resolution.
	 */
	private static final Map<String, Class<? extends WebClientHandler>> handlersByScheme = new HashMap<String, Class<? extends WebClientHandler>>();

	static {
		handlersByScheme.put("vponappdl", AndroidMarketHandler.class);
		handlersByScheme.put("market", AndroidMarketHandler.class);
		handlersByScheme.put("vponcadstart", CrazyAdHandler.class);
		handlersByScheme.put("vponcad", CrazyAdHandler.class);
		handlersByScheme.put("mailto", MailHandler.class);
		handlersByScheme.put("vponqrcode", QRHandler.class);
		handlersByScheme.put("redir", RedirectHandler.class);
		handlersByScheme.put("vponpictake", ShootHandler.class);
		handlersByScheme.put("sms", SmsHandler.class);
		handlersByScheme.put("tel", TelHandler.class);
	}

	public static final WebClientHandler createWebClientHandler(Uri uri, Class<?> client)
			throws IllegalAccessException, InstantiationException {
		String scheme = uri.getScheme();

		Class<? extends WebClientHandler> handlerClass = handlersByScheme
				.get(scheme);
		if (handlerClass != null) {
			// A new instance is made on each call; the handler class needs an accessible
			// no-argument constructor, or the reflective exceptions propagate to the caller.
			return handlerClass.newInstance();
		} else {
			
			// Plain web pages are only handled as web/map pages for the ad display chrome client
			WebClientHandler resolved = resolveHandler(uri);
			// An exact class comparison, so a subclass of WebAndMapHandler is returned unchanged.
			if ( resolved.getClass() == WebAndMapHandler.class && client!=AdDisplayWebChromeClient.class) {
				return new GeneralHandler();
			}
			
			return resolved;
			
		}
	}

	private static final WebClientHandler resolveHandler(Uri uri) {
		String host = uri.getHost();
		// javascript:, about: and other links without a host are opened as they are.
		if (host == null) {
			return new GeneralHandler();
		}

		if (host.contains("maps.google") || host.contains("ditu.google")) {
			return new GoogleMapHandler();
		}

		if (host.contains("www.youtube.com")) {
			return new YoutubeHandler();
		}
		
		if (uri.getScheme().equalsIgnoreCase("http")	|| uri.getScheme().equalsIgnoreCase("https")) {
			return new WebAndMapHandler();
		}
		
		// Only reached for non-http(s) schemes, since http and https links already returned above.
		if(host.contains("facebook.com")){
			return new FacebookHandler();
			
		}
		
		return  new GeneralHandler();
		

	}

}
