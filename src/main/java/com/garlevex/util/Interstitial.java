/*
 * Loads a publisher interstitial and shows it as soon as it loads, logging each stage to Facebook
 * analytics and forwarding ad events to an optional InterstitialListener. A load that fails with a
 * network error reloads through retryAdLoading, which calls displayInterstitial again until
 * MAX_RETRIES is used up. Other helpers keep timestamps in whole seconds and a counter in
 * Preferences, with the timestamp keys suffixed by the display order, so callers can limit how
 * often an ad appears. setListener must be called before displayInterstitial, because the offline
 * branch notifies the listener at once.
 */
package com.garlevex.util;

import android.content.Context;
import android.text.format.Time;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.garlevex.common.NetworkConnectivity;
import com.dorrerex.analytics.FacebookAnalytics;
import com.dorrerex.analytics.SalemAnalyticsParamException;

/*
 * Reusable class to display interstitial ad
 */
public class Interstitial {

	/**
	 * Used when the constructor is given an empty unit id.
	 */
	private static final String UNIT_ID = "/6177/app.biblekjv/interstitial";
	/**
	 * Key prefix; isAvalilableToDisplay and setDisplayTime add "_" and the display order to it.
	 */
	private static final String INTERSTITIAL_DISPLAY_TIME = "GARLEVEX_BIBLE_KJV_Interstitial_display_time";
	private static final String INTERSTITIAL_INSTALLATION_TIME = "GARLEVEX_BIBLE_KJV_InterstitialInterstitial_installation_time";
	private static final String INTERSTITIAL_ACTIVITY_COUNT = "GARLEVEX_BIBLE_KJV_Interstitial_activity_count";
	public static final int INTERSTITIAL_DISPLAY_EVERY_TWELVE_HOURS = 12;
	public static final int INTERSTITIAL_DISPLAY_EVERY_TWENTY_FOUR_HOURS = 24;

	/**
	 * Display order 0 is also what the two-argument constructor leaves in mDisplayOrder, so
	 * setDisplayTime writes the key such instances read.
	 */
	public static final int INTERSTITIAL_MAIN_AD = 0;
	public static final int INTERSTITIAL_SECONDARY_AD = 2;

	/**
	 * Extra loads allowed after network errors: with 2, a load is tried at most three times before
	 * the listener is told it failed.
	 */
	private static final int MAX_RETRIES = 2;

	private String mUnitId;
	private Context mContext;
	private int mDisplayOrder;
	private PublisherInterstitialAd mInterstitial;

	/**
	 * Counts network-error reloads so far; set back to 0 once the limit is reached.
	 */
	private int retries = 0;

	private InterstitialListener mListener;
	private FacebookAnalytics mFBAnalytics;

	public Interstitial(Context context, String unitId) {
		this.mContext = context;
		mFBAnalytics = FacebookAnalytics.getInstance(context);

		// An empty id falls back to UNIT_ID.
		if(unitId.isEmpty()) {
			mUnitId = UNIT_ID;
		}else {
			mUnitId = unitId;
		}
	}

	public Interstitial(Context context, String unitId, int displayOrder) {
		this.mContext = context;
		mFBAnalytics = FacebookAnalytics.getInstance(context);

		if(unitId.isEmpty()) {
			mUnitId = UNIT_ID;
		}else {
			mUnitId = unitId;
		}

		this.mDisplayOrder = displayOrder;
	}

	public void setListener(InterstitialListener listener) {

		// A null listener is ignored, so any listener set earlier stays in place.
		if (listener != null) {
			mListener = listener;
		}

	}

	/**
	 * Builds a new ad object on each call, so a retry replaces the previous one; offline calls
	 * log and tell the listener onAdNotLoaded.
	 */
	public void displayInterstitial() {

		if (NetworkConnectivity.isConnected(mContext)) {
			mInterstitial = new PublisherInterstitialAd(mContext);
			mInterstitial.setAdUnitId(mUnitId);

			mInterstitial.setAdListener(new InterstitialAdListener());
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

			// facebook analytics
			try {
				if(mFBAnalytics != null) {
					mFBAnalytics.logAd(2003, "", "Requested");
				}
			} catch (SalemAnalyticsParamException e) {
				e.printStackTrace();
			}
			
			mInterstitial.loadAd(adRequest);
		} else {
			if(mFBAnalytics != null) {
				mFBAnalytics.logEvent("ad_offline_request_interstitial");
			}
			if (mListener != null) {
				mListener.onAdNotLoaded();
			}
		}
	}

	public boolean isAvalilableToDisplay() {
		return isAvalilableToDisplay(INTERSTITIAL_DISPLAY_EVERY_TWENTY_FOUR_HOURS);
	}

	public boolean isAvalilableToDisplay(int hours) {

		boolean displayFlag = true;
		Time time = new Time();
		time.setToNow();
		// Times are kept as whole seconds, not milliseconds.
		long currentTime = time.toMillis(false) / 1000;

		String displayKey = INTERSTITIAL_DISPLAY_TIME + "_" + String.valueOf(mDisplayOrder);

		long displayTime = Preferences.getLong(mContext, displayKey);

		// A stored 0 counts as never shown, so display is allowed.
		if (displayTime != 0) {
			// A stored time that is not earlier than now blocks display.
			if (displayTime >= currentTime) {
				displayFlag = false;
			} else if (((((currentTime - displayTime) / 60) / 60) / hours) >= 1) {
				displayFlag = true;
			} else {
				displayFlag = false;
			}
		}

		// A true result also stores now, so a second call within the window returns false; the
		// check is not a pure query.
		if (displayFlag) {
			Preferences.saveLong(mContext, displayKey, currentTime);
		}

		return displayFlag;
	}

	/**
	 * Records now as the main ad's display time, the one isAvalilableToDisplay reads.
	 */
	public static void setDisplayTime(Context context) {
		Time time = new Time();
		time.setToNow();
		Preferences.saveLong(context, INTERSTITIAL_DISPLAY_TIME + "_" + String.valueOf(INTERSTITIAL_MAIN_AD),
				time.toMillis(false) / 1000);
	}

	/**
	 * The first call stores now as the install time and returns false. Later calls return true
	 * once timeHours whole hours have passed. For example, 43200 s elapsed gives 720 min, then 12
	 * h, which passes for timeHours 12.
	 */
	public boolean isInterstitialEnable(int timeHours) {
		
		Time time = new Time();
		time.setToNow();
		long currentTime = time.toMillis(false) / 1000;
		
		String installKey = INTERSTITIAL_INSTALLATION_TIME + "_" + String.valueOf(mDisplayOrder);
		long installationTime = Preferences.getLong(mContext, installKey);

		if (installationTime == 0) {
			Preferences.saveLong(mContext, installKey, currentTime);
			return false;
		} else {
			if (installationTime >= currentTime) {
				return false;
			} else if (((currentTime - installationTime) / 60) / 60 >= timeHours) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Forwards SDK ad events to mListener, adding analytics entries for load, failure and leaving
	 * the app.
	 */
	private class InterstitialAdListener extends AdListener {

		@Override
		public void onAdLoaded() {

				// The ad is shown at once on load, before analytics and the listener hear of it.
				mInterstitial.show();
				
				// facebook analytics
				try {
					if(mFBAnalytics != null) {
						mFBAnalytics.logAd(2003, "", "Received");
						mFBAnalytics.logAd(2003, "", "Impression");
					}
				} catch (SalemAnalyticsParamException e) {
					e.printStackTrace();
				}

				if (mListener != null) {
					mListener.onAdLoaded();
				}

		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			String errorReason = getErrorReason(errorCode);
			
			// facebook analytics
			try {
				if(mFBAnalytics != null) {
					mFBAnalytics.logAdError(2003, "", "Failed", errorReason);
				}
			} catch (SalemAnalyticsParamException e) {
				e.printStackTrace();
			}

			// Only network errors are retried; any other code goes straight to the listener.
			if(errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
				retryAdLoading();
			} else if(mListener != null){
				mListener.onAdFailedToLoad(errorCode);
			}
		}
		
		

		@Override
		public void onAdOpened() {
			if (mListener != null) {
				mListener.onAdOpened();
			}
			
		}

		@Override
		public void onAdClosed() {
			if (mListener != null) {
				mListener.onAdClosed();
			}
		}

		@Override
		public void onAdImpression() {
			if (mListener != null) {
				mListener.onAdImpression();
			}
		}

		@Override
		public void onAdClicked() {
			if (mListener != null) {
				mListener.onAdClicked();
			}
		}

		@Override
		public void onAdLeftApplication() {
			// facebook analytics
			try {
				if(mFBAnalytics != null) {
					mFBAnalytics.logAd(2003, "", "Clicked");
				}
			} catch (SalemAnalyticsParamException e) {
				e.printStackTrace();
			}

			if (mListener != null) {
				mListener.onAdLeftApplication();
			}
		}

		/**
		 * Turns the error code into a label for the analytics failure entry; codes not listed
		 * become Unknown error.
		 */
		private String getErrorReason(int errorCode) {
			String errorReason = "";
			switch(errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
			default:
				errorReason = "Unknown error";
			}
			return errorReason;
		}
	}

	private void retryAdLoading() {

		// Trace: the first failure moves retries from 0 to 1 and reloads, and the second moves it
		// from 1 to 2 and reloads. On the third failure 2 is not below 2, so the else branch
		// reports the error.
		if(retries < MAX_RETRIES) {
			try {
				if(mFBAnalytics != null) {
					mFBAnalytics.logAd(2003, "", "retry_ad_loading");
				}
			} catch (SalemAnalyticsParamException e) {
				e.printStackTrace();
			}
			retries++;
			displayInterstitial();
		} else {
			// Resetting lets a later displayInterstitial call get its retries again.
			retries = 0;
			if(mListener != null) {
				mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
			}
		}
	}

	public interface InterstitialListener {

		void onAdLoaded();

		void onAdFailedToLoad(int errorCode);

		void onAdOpened();

		void onAdClosed();

		void onAdLeftApplication();

		void onAdNotLoaded();

		void onAdImpression();

		void onAdClicked();

	}

	/**
	 * Adds one to the stored counter, saves it and returns the new value; for example, a stored 4
	 * is saved and returned as 5.
	 */
	public static int activityCount(Context cxt) {
		int count = Preferences.getInteger(cxt, INTERSTITIAL_ACTIVITY_COUNT);
		count++;
		Preferences.saveInteger(cxt, INTERSTITIAL_ACTIVITY_COUNT, count);
		return count;
	}
	
	/**
	 * Sets the counter back to 0, so the next activityCount call returns 1.
	 */
	public static void resetActivityCount(Context cxt) {
		Preferences.saveInteger(cxt, INTERSTITIAL_ACTIVITY_COUNT, 0);
	}

}
