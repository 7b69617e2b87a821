package com.evrerio.adon.android;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.evrerio.adon.android.entity.Ad;
import com.evrerio.adon.android.utils.AdOnUrlUtil;
import com.evrerio.adon.android.utils.ClearCacheUtil;
import com.evrerio.adon.android.utils.PhoneStateUtils;
import com.evrerio.adon.android.utils.VPLog;

/**
 * A relative layout that requests and displays banner ads.
 */
public final class AdView extends RelativeLayout {

	private AdOnPlatform platform ;
	
	/**
	 * Holds the License key for requesting ads.
	 */
	private String licenseKey = null;

	
	private boolean windowVisible = false;
	private boolean autoRefreshPaused = false;

	/** Holds ad information on a banner if it has been fetched. */
	private Ad pendingAd = null;
	private Ad currentAd = null;

	/**
	 * Handler passed to the AdManager when loading ads.
	 */
	private Handler uiHandler;

	/**
	 * The current banner.
	 */
	private AdDisplay currentDisplay = null;

	private AdDisplay nextDisplay = null;

	/**
	 * Holds whether the view is currently auto refreshing ads.
	 */
	private boolean autoRefresh = false;

	/**
	 * The ad listener.
	 */
	private AdListener listener;

	/**
	 * A handler to manage autoRefreshing ad display.
	 */
	private Handler refreshHandler;

	private int[] location = new int[2];

	private int screenHeight = 0;

	private int screenWidth = 0;

	private boolean onScreen = true;

	private int refreshBackoff = 1;

	/**
	 * The height of the ad for this view.
	 */
	private int adHeight;

	/**
	 * The width of the ad for this view.
	 *
	 */
	private int adWidth;

	private String userAgent;

	/**
	 * The POI whose ads this view shows, set by requestPoiAd; null for plain banners.
	 */
	private String poiId = null;

	/**
	 * Creates a banner ad view. To make the app package internal.
	 * 
	 * @param context
	 *            activity context
	 */
	AdView(Context context) {
		this(context, null, 0, 0, 0);
	}

	/**
	 * Creates the banner view. To make the app package internal.
	 * 
	 * @param context
	 *            activity context
	 * @param attrs
	 *            attributes applied to the View
	 */
	AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0, 0);
	}

	boolean attached = true;

	/**
	 * Creates the banner view.
	 * 
	 * @param context
	 *            activity context
	 * @param attrs
	 *            attributes applied to the View
	 * @param defStyle
	 *            for inflating themes into this view, there isn't really any
	 *            use for it here
	 */
	public AdView(Context context, AttributeSet attrs, int defStyle,
			int adWidth, int adHeight) {
		super(context, attrs, defStyle);
		// Screen size is read once here. Both the size check and the on-screen check use these
		// values.
		screenHeight = PhoneStateUtils.getScreenSize(context).getScreenHeight();
		screenWidth = PhoneStateUtils.getScreenSize(context).getScreenWidth();
		this.adWidth = adWidth;
		this.adHeight = adHeight;

		currentAd = null;
		pendingAd = null;
		uiHandler = new Handler();

		int cacheClearMode = 3;

		// This WebView is built only to read the default user agent that getUserAgent returns.
		WebView webView = new WebView(context);
		WebSettings settings = webView.getSettings();
		userAgent = settings.getUserAgentString();
		webView.destroy();
		
		ClearCacheUtil.clearCache(context, cacheClearMode);

		attached = true;
	}

	/**
	 * Creates a banner ad view programmatically with the given size.
	 * 
	 * <pre>
	 *     AdView adView = new AdView(this, 320, 48);
	 * </pre>
	 * 
	 * @param context
	 *            activity context
	 * @param adWidth
	 *            banner width
	 * @param adHeight
	 *            banner height
	 */
	public AdView(Context context, int adWidth, int adHeight) {
		this(context, null, 0, adWidth, adHeight);
	}

	/**
	 * Returns SDK version string.
	 * 
	 * 
	 */
	public String getVersion() {
		return AppConfig.SDKVERSION;
	}

	/**
	 * Sets the license key, platform and auto refresh, then starts
	 * requesting ads.
	 */
	
	public void setLicenseKey( String licenseKey , AdOnPlatform platform ,boolean automatedRefresh){
		// A rejected size returns without loading and without any listener callback.
		if(!validateBannerSize())return;
		
		this.licenseKey = licenseKey ;
		this.autoRefresh = automatedRefresh ;
		this.platform = platform ;
		this.poiId = null;
		
		AdOnUrlUtil.setPlatform(this.platform);
		AdOnUrlUtil.setLicensekey(this.licenseKey);

		AdManager.getInstance(getContext()).loadWebviewAd(this, uiHandler);

		// Only the first call starts the task. Later calls just load again, so ticks are never
		// posted twice.
		if (refreshHandler == null) {
			refreshHandler = new Handler();
			refreshHandler.post(refreshTask);
		}
		
	}
	
	private boolean validateBannerSize() {
		// Smaller than 320x48, or larger than the screen in either side, is rejected. For example,
		// 480x72 on a screen 320 wide fails.
		if (320 > adWidth || 48 > adHeight) {
			Log.e("VponAdView","request Ad error");
			Log.e("VponAdView","You request banner size is " + adWidth + "x" + adHeight);
			Log.e("VponAdView","Banner only has few sizes \nPlease check your banner size is available in wiki.evrerio.com");
			Log.e("VponAdView","Banner只有少數的sizes \n請檢查您的banner size是正確的，請到 wiki.evrerio.com");
			
			return false;
		}
			if (screenWidth < adWidth || screenHeight < adHeight) {
				Log.e("VponAdView","request Ad error");
				Log.e("VponAdView","You request banner size is " + adWidth + "x" + adHeight + "\nPhone screen size is "
						+ screenWidth + "x" + screenHeight);
				Log.e("VponAdView","Banner size is larger than phone size \nPlease reset your banner size which is smaller than/equal to phone size");
				Log.e("VponAdView","Banner大於手機的寬高 \n請重新設定您的Banner Size，請小於或等於手機寬高");

				return false;
			}
		
		return true;
	}

	/** Sets the ad listener. */
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Request an ad. */
	public void refreshAd() {
		// A manual refresh turns auto refresh off until setLicenseKey or requestPoiAd sets it
		// again.
		this.autoRefresh = false;
		AdManager.getInstance(getContext()).loadWebviewAd(this, uiHandler);
	}

	/**
	 * Runs every second while refreshHandler exists. The current ad's refresh time is a countdown
	 * in ticks, and a load starts when it reaches zero. It counts only with auto refresh on, the
	 * window visible, not paused and the view on screen, so it freezes otherwise.
	 */
	private Runnable refreshTask = new Runnable() {
		public void run() {
			updateOnScreenState();
			if (autoRefresh && windowVisible && !autoRefreshPaused && onScreen) {
				if (currentAd != null) {
					if (currentAd.getRefreshTime() > 0) {
						int tempTime = currentAd.getRefreshTime();
						currentAd.setRefreshTime(tempTime - 1);
						if (tempTime - 1 == 0) {
							if (poiId != null) AdManager.getInstance(getContext()).loadPoiAd(AdView.this, uiHandler, poiId);
							else AdManager.getInstance(getContext()).loadWebviewAd(AdView.this, uiHandler);
						}
					}
				}

			}

			if (refreshHandler != null) {
				refreshHandler.postDelayed(refreshTask, 1000);
			}
		}
	};

	/**
	 * Use this method to pause automatic ad refreshing.
	 */
	public void pauseAdAutoRefresh() {
		autoRefreshPaused = true;
	}

	/**
	 * Use this method to restart automatic ad refreshing. If auto refresh
	 * is off, this method will have no effect.
	 */
	public void restartAdAutoRefresh() {
		if (autoRefresh) {
			autoRefreshPaused = false;
		}
	}

	/**
	 * Reports a click on the current ad.
	 */
	void reportClick() {
		AdManager.getInstance(getContext()).reportClick(this, currentAd, "");
	}

	void reportClickWithToken(String token) {
		AdManager.getInstance(getContext()).reportClick(this, currentAd, token);
	}

	/**
	 * Sends an ad error report.
	 *
	 */
	void requestNewAd(String errorMessage) {
		AdManager.getInstance(getContext()).reportAdError(this, errorMessage);
	}

	/**
	 * Displays the new Ad.
	 * 
	 * After preloading the next ad, it will call displayNextAd for transitioning
	 * to the next ad.
	 * 
	 * @param ad
	 *            The new ad to be preloaded.
	 */
	void displayAd(Ad ad) {
		VPLog.i("AdView", "displayNextAd");
		// If after trying, there still is no ad loaded, than request has
		// failed.
		if (ad == null) {
			handleAdFailure();
			return;
		}

		pendingAd = ad;
		try {
			nextDisplay = new AdDisplay(getContext(),this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					pendingAd.getAdWidth(), pendingAd.getAdHeight());
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			nextDisplay.setLayoutParams(lp);
			nextDisplay.displayNextAd(pendingAd, this);
		} catch (Exception e) {
			handleAdFailure();
		}
	}

	/**
	 * Displays the new Ad.
	 * 
	 * After preloading the next ad, it will call displayNextAd for transitioning
	 * to the next ad.
	 * 
	 * @param ad
	 *            The new ad to be preloaded.
	 */
	void displayPoiAd(Ad ad, String poiId) {
		VPLog.i("PoiAdView", "displayNextAd");
		// If after trying, there still is no ad loaded, than request has
		// failed.
		if (ad == null) {
			handleAdFailure();
			return;
		}

		pendingAd = ad;
		try {
			nextDisplay = new AdDisplay(getContext(),this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					pendingAd.getAdWidth(), pendingAd.getAdHeight());
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			nextDisplay.setLayoutParams(lp);
			nextDisplay.displayNextAd(pendingAd, this, poiId);
		} catch (Exception e) {
			handleAdFailure();
		}
	}

	private void handleAdFailure() {
		if (listener != null) {
			listener.onFailedToRecevieAd(this);
		}

		if (currentAd != null) {
			currentAd.setRefreshTime(refreshBackoff);
		} else {
			// With no current ad, a fresh Ad is made only to carry the retry countdown for
			// refreshTask.
			Ad ad = new Ad();
			ad.setRefreshTime(refreshBackoff);
			this.currentAd = ad;
		}

		// Each failure first sets the countdown to refreshBackoff, then doubles it up to 16.
		// Successive failures wait 1, 2, 4, 8, 16, 16... ticks.
		if (refreshBackoff < 16) {
			refreshBackoff *= 2;
		}
	}

	/**
	 * Shows the preloaded ad and records its impression.
	 */
	void showAd(String token) {

		// Old views and display are cleared before the pending ad and display become current.
		removeAllViews();
		currentAd = null;

		if (currentDisplay != null) {
			currentDisplay.destroy();
		}

		currentAd = pendingAd;
		currentDisplay = nextDisplay;

		LayoutParams layoutParams = new LayoutParams(adWidth, adHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(currentDisplay, layoutParams);

		VPLog.i("width", String.valueOf(adWidth));
		VPLog.i("Height", String.valueOf(adHeight));

		if (this.listener != null) {
			this.listener.onRecevieAd(this);
		}

		// The listener has already been told of success. The impression is reported only when the
		// ad is not flagged as not passed.
		if (!currentAd.getNotPassed()) {
			this.recordImpression(token); 
		} else {
			Log.w("Vpon AdView","Impression Failed ");
		}
	}

	// Reports the impression of the current ad.
	private void recordImpression(final String token) {
		Log.i("Vpon AdView","Impression success ");
		AdManager.getInstance(getContext()).reportImpression(this, currentAd,
				token);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		switch (visibility) {
		case View.GONE:
			// GONE and INVISIBLE both stop the countdown.
			this.windowVisible = false;
			break;
		case View.INVISIBLE:
			this.windowVisible = false;
			break;
		case View.VISIBLE:
			this.windowVisible = true;
			break;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		// attached starts true, so the first attach does nothing. Only a reattach after a detach,
		// with a key already set, reloads and restarts the task. removeCallbacks keeps a single
		// task ticking.
		if (!attached && licenseKey != null) {
			attached = true;

			if (poiId != null) AdManager.getInstance(getContext()).loadPoiAd(this, uiHandler, poiId);
			else AdManager.getInstance(getContext()).loadWebviewAd(this, uiHandler);

			if (refreshHandler == null) {
				refreshHandler = new Handler();
			} else {
				refreshHandler.removeCallbacks(refreshTask);
			}

			refreshHandler.post(refreshTask);
		}
		super.onAttachedToWindow();

	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops ticking while detached. The handler is kept so a reattach reuses it.
		if (refreshHandler != null) {
			refreshHandler.removeCallbacks(refreshTask);
		}
		attached = false;
		super.onDetachedFromWindow();
	}

	private void updateOnScreenState() {
		getLocationOnScreen(location);
		// On screen means the top edge lies between 0 and screenHeight inclusive. A view scrolled
		// above the top counts as off screen.
		if (location[1] <= screenHeight && location[1] >= 0) {
			onScreen = true;
		} else {
			onScreen = false;
		}
	}

	/**
	 * Returns a new, empty Ad.
	 * 
	 * 
	 * @return A new Ad object.
	 */
	public Ad statusAd() {

		return new Ad();
	}
	

	public AdOnPlatform getPlatform() {
		return platform;
	}

	
	public String getLicenseKey() {
		return licenseKey;
	}
	
	/**
	 * Only stores the key. It does not validate, set the platform or load, unlike the
	 * three-argument overload.
	 */
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	protected int getUserWidth() {
		return adWidth;
	}

	protected int getUserHeight() {
		return adHeight;
	}

	protected String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Requests a POI ad.
	 * 
	 * @param licenseKey
	 *            license key
	 * @param poiId
	 *            POI id
	 * @param platform
	 *            ad platform
	 * @param automatedRefresh
	 *            automatic or manual refresh an ad
	 */
	public void requestPoiAd(String licenseKey,String poiId,AdOnPlatform platform,boolean automatedRefresh) {
		if(!validateBannerSize())return;
		
		this.licenseKey = licenseKey ;
		this.autoRefresh = automatedRefresh ;
		this.platform = platform ;
		this.poiId = poiId;
		AdOnUrlUtil.setPlatform(platform);
		
		AdManager.getInstance(getContext()).loadPoiAd(this,uiHandler,poiId);
		if (refreshHandler == null) {
			refreshHandler = new Handler();
			refreshHandler.post(refreshTask);
		}
	}
}
