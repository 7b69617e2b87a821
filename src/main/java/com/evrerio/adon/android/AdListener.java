/*
 * onRecevieAd and onFailedToRecevieAd both pass the AdView the result belongs to.
 */
package com.evrerio.adon.android;

/**
 * Receives the outcome of each ad request of an AdView, on the main thread.
 */
public interface AdListener {

	public void onRecevieAd(AdView adView);

	public void onFailedToRecevieAd(AdView adView);
}
