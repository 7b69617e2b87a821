/*
 * Base of the per-link handlers: each subclass turns a clicked URI into an intent and launches it
 * through startActivity here, which sets the task flag in one place.
 */
package com.evrerio.adon.android.webClientHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.evrerio.adon.android.entity.Ad;

/**
 * Opens one kind of link of an ad. Returns true once it has taken the link.
 */
public abstract class WebClientHandler {

	/**
	 * Receives the context to launch from, the clicked ad, the clicked link, and a web view that
	 * no handler here reads.
	 */
	public abstract boolean handle(Context context, Ad ad, Uri url, WebView adonWebView);

	/** Starts the intent, in a new task where the context is not an Activity. */
	protected boolean startActivity(Context context, Intent intent) {
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
		// context such as the Application, and refuses the start without it.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		// Always true: when no app matches, Context.startActivity throws ActivityNotFoundException
		// rather than returning.
		return true;
	}
}
