/*
 * Stand-in for the mediation host (not served by any registry): the adapter base class, with
 * only what VponCNAdapter and the example use.
 */
package com.adsmogo.adapters;

import android.os.Handler;
import android.os.Looper;

import com.adsmogo.controller.listener.AdsMogoCoreListener;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {
	/** How long the host waits for an ad before requestTimeOut. */
	public static final long TIMEOUT_MILLIS = 15 * 1000;

	protected WeakReference<AdsMogoConfigInterface> adsMogoConfigInterfaceReference;
	protected AdsMogoCoreListener adsMogoCoreListener;
	private Ration ration;
	private Handler timerHandler = new Handler(Looper.getMainLooper());
	private Runnable timeOutTask = new Runnable() {
		public void run() {
			requestTimeOut();
		}
	};

	public AdsMogoAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		this.adsMogoConfigInterfaceReference = new WeakReference<AdsMogoConfigInterface>(adsMogoConfigInterface);
		this.ration = ration;
	}

	public void setAdsMogoCoreListener(AdsMogoCoreListener adsMogoCoreListener) {
		this.adsMogoCoreListener = adsMogoCoreListener;
	}

	public Ration getRation() {
		return ration;
	}

	protected void startTimer() {
		timerHandler.postDelayed(timeOutTask, TIMEOUT_MILLIS);
	}

	protected void shoutdownTimer() {
		timerHandler.removeCallbacks(timeOutTask);
	}

	public abstract void handle();

	public abstract void finish();

	public abstract Ration click();

	public abstract void requestTimeOut();
}
