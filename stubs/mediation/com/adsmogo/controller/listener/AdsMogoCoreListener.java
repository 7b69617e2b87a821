/*
 * Stand-in for the mediation host (not served by any registry): the listener through which an
 * adapter reports its outcome to the host.
 */
package com.adsmogo.controller.listener;

import android.view.ViewGroup;

public interface AdsMogoCoreListener {
	void requestAdSuccess(ViewGroup adView, int refreshSeconds);

	void requestAdFail(ViewGroup adView);
}
