package com.adsmogo.adapters.sdk;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;
import com.evrerio.adon.android.AdListener;
import com.evrerio.adon.android.AdOnPlatform;
import com.evrerio.adon.android.AdView;

import java.lang.ref.WeakReference;

/**
 * Vpon ad network
 * 
 */
public class VponCNAdapter extends AdsMogoAdapter implements AdListener{

	/**
	 * Vpon region
	 *
	 */
	public enum VponPlatform {
		TW, CN
	}
	
	/**
	 * Static, so it applies to every adapter. When set, it overrides the config center's country
	 * code. Null falls back to the config.
	 */
	private static VponPlatform vponStart = null;
	
	public static void setVponStart( VponPlatform vp ) {
		vponStart = vp ;
	}
	

	public VponCNAdapter(AdsMogoConfigInterface adsMogoConfigInterface, Ration ration) {
		super(adsMogoConfigInterface, ration);
	}

	/** Vpon AdView */
	private AdView adView;

	/** The activity which has context */
	private Activity activity;

	/** The config interface taken from the weak reference */
	private AdsMogoConfigInterface adsMogoConfigInterface;

	/** AdsMogoConfigCenter */
	private AdsMogoConfigCenter configCenter;

	/**
	 * Vpon Ad begin request Ad
	 */
	@Override
	public void handle() {
		adsMogoConfigInterface = (AdsMogoConfigInterface) adsMogoConfigInterfaceReference.get();
		if (adsMogoConfigInterface == null) {
			return;
		}

		WeakReference<Activity> activityWeakReference = adsMogoConfigInterface
				.getActivityReference();
		if (activityWeakReference == null) {
			return;
		}

		// Judge activity exist or not
		activity = activityWeakReference.get();
		if (activity == null) {
			return;
		}

		// Judge AdsMogoConfigCenter exist or not
		configCenter = adsMogoConfigInterface.getAdsMogoConfigCenter();
		if (configCenter == null) {
			return;
		}
		// Started before the request so requestTimeOut fires if no callback arrives. sendResult
		// stops it.
		startTimer();
		// Only type 2 is requested. Other types fail at once so the next ration can be tried.
		if (configCenter.getAdType() == 2) {
			try {
				// if ad type is ad view, then request ...
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int adWidth = 320;
				int adHeight = 48;
				// Size steps with screen width at a 20:3 ratio. Below 480 px gives 320x48, 480 to
				// 719 gives 480x72, and 720 and up gives 720x108.
				if (dm.widthPixels < 480) {
					adWidth = 320;
					adHeight = 48;
				} else if (dm.widthPixels >= 480 && dm.widthPixels < 720) {
					adWidth = 480;
					adHeight = 72;
				} else {
					adWidth = 720;
					adHeight = 108;
				}
				String countryCodeStr = "cn";
				if(vponStart != null ) {
					L.i("AdsMOGO SDK", "vponStart not null");
					if(vponStart == VponPlatform.CN) {
						countryCodeStr = "cn";
					}else{
						countryCodeStr = "us";
					}
				}else if(configCenter != null){
					countryCodeStr = configCenter.getCountryCode();
					L.i("AdsMOGO SDK", "countryCodeStr :" + countryCodeStr);
				}
				adView = new AdView(activity, adWidth, adHeight);
				
				// With this false, AdView's refresh task never reloads by itself. Each load comes
				// from handle.
				boolean automatedRefresh = false;
				// Any code other than "cn", null included, selects the TW platform.
				if(!"cn".equals(countryCodeStr)){
					L.i("AdsMOGO SDK", "vpon AdOnPlatform.TW" );
					adView.setLicenseKey(getRation().key, AdOnPlatform.TW, automatedRefresh);
				}else{
					L.i("AdsMOGO SDK", "vpon AdOnPlatform.CN" );
					adView.setLicenseKey(getRation().key, AdOnPlatform.CN, automatedRefresh);
				}
				adView.setAdListener(this);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				adsMogoConfigInterface.addMogoView(adView, layoutParams);
			} catch (IllegalArgumentException e) {
				// adView is still null if the exception came before it was built.
				sendResult(false, adView);
			}
		} else {
			// This type of the ad isn't support, so give up requesting and go to next ad
			L.e("AdsMOGO SDK", "nonsupport type");
			sendResult(false, null);
		}
	}

	/**
	 * Vpon request ad succeed
	 * 
	 */
	public void onRecevieAd(AdView view) {
		// Dropping the listener first stops this view from calling back again.
		view.setAdListener(null); // Once succeed, release the AdListener
		if (activity.isFinishing()) {
			return;// If activity is finished, don't callback
		}
		L.d("AdsMOGO SDK", "Vpon success");
		// Send result like this
		sendResult(true, view);
	}

	/**
	 * Vpon request ad failure
	 * 
	 */
	public void onFailedToRecevieAd(AdView view) {
		view.setAdListener(null); // Once failed, release the AdListener
		if (activity.isFinishing()) {
			return;
		}
		L.d("AdsMOGO SDK", "Vpon failure");
		// Send result like this
		sendResult(false, view);
	}

	/**
	 * Important, finish-operation of the Vpon ad should be done in the finish method. Otherwise, it will 
	 * cause memory leak.
	 */
	@Override
	public void finish() {
		L.d("AdsMOGO SDK", "Vpon Finished");
		// Release the reference to the core listener
		adsMogoCoreListener = null;
	}

	/**
	 * Do statistics
	 * 
	 * @return Ad network's Ration object
	 */
	@Override
	public Ration click() {
		return getRation();
	}

	/**
	 * Reports the request as failed when it times out
	 */
	@Override
	public void requestTimeOut() {
		L.e("AdsMOGO SDK", "vpon time out");
		sendResult(false, adView);
	}

	/**
	 * Send result to the core sdk
	 * 
	 * @param isSucceed
	 *            Request ad succeed or not
	 * @param adView
	 *            Ad view object
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		shoutdownTimer();// Stop request ad time out timer
		if (activity == null) {
			return;
		}
		if (!activity.isFinishing() && adsMogoCoreListener != null) {
			if (!isSucceed) {
				adsMogoCoreListener.requestAdFail(adView);// Send fail signal to core
			} else {
				adsMogoCoreListener.requestAdSuccess(adView, 30);// Send success signal to core
			}
			// Cleared after the first report, so a later callback or timeout for the same request
			// does nothing.
			adsMogoCoreListener = null;// Set the listener null, easy to gc
		}
	}

}
