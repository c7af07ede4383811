package com.dorrerex.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.Date;

/* Class to handle app open ads operations
 *  Handle when to display,fetching, and also provides a callback interface to notify when the ad status changes. */

public class AppOpenManager implements Application.ActivityLifecycleCallbacks,
                                       LifecycleObserver {
	private static final String LOG_TAG = "AppOpenManager";

	private boolean isFromLaunch = false; // true if the listener method is triggered from app launch flow.

	private String AD_UNIT_ID;
	private static final String Ad_LAST_SHOW = "ads_module_app_open_ads_last_show";
	/**
	 * Static so the showing state holds for the whole process, while the other fields belong to
	 * the single instance.
	 */
	private static boolean isShowingAd = false;

	private CustomAdOpenListener mCustomListener;

	private static AppOpenManager sInstance;

	private AppOpenAd appOpenAd = null;
	private AppOpenAd.AppOpenAdLoadCallback loadCallback;
	private final Application myApplication;
	private Activity currentActivity;

	private long loadTime = 0;

	// Keep track of last time the ad displayed
	private long lastShowedTime = 0;


	private AppOpenManager(Application application) {
		myApplication = application;
		// Getting ad unit id from string resource.
		// Read before the observer is added: in a started process, adding it calls onStart at once.
		AD_UNIT_ID = myApplication.getString(R.string.ads_app_open_ads_unit_id);
		myApplication.registerActivityLifecycleCallbacks(this);
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
	}

	/**
	 * Lazy singleton; the first Application passed is kept and later arguments are ignored, and
	 * creation registers lifecycle observers only once.
	 */
	public static AppOpenManager getInstance(Application application) {
		if( sInstance == null) {
			sInstance = new AppOpenManager(application);
		}
		return sInstance;
	}

	public void showFromLaunch(CustomAdOpenListener listener) {
		mCustomListener = listener;
		isFromLaunch = true;
	}


	private void setFullScreenContentCallback() {
		FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				super.onAdFailedToShowFullScreenContent(adError);
				Log.d(LOG_TAG, "Ad error");
				if(mCustomListener != null) {
					mCustomListener.onAdFailedToShow(adError);
					mCustomListener = null;
				}
			}

			@Override
			public void onAdShowedFullScreenContent() {
				super.onAdShowedFullScreenContent();
				isShowingAd = true;
				Log.d(LOG_TAG, "Ad showed");
				lastShowedTime = new Date().getTime();
				if(mCustomListener != null) {
					mCustomListener.onAdShowed();
				}
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				super.onAdDismissedFullScreenContent();
				// The ad cannot be shown twice, so it is cleared and another one is requested
				// right away.
				appOpenAd = null;
				isShowingAd = false;
				fetchAd();

				Log.d(LOG_TAG, "Ad dismissed");

				if(mCustomListener != null) {
					mCustomListener.onAdDismissed();
					mCustomListener = null;
				}
			}
		};
		// Needs a loaded ad and a current activity; both are null in some states, for example
		// after onActivityDestroyed.
		appOpenAd.show(currentActivity, fullScreenContentCallback);
	}
	/**
	 * Shows the ad if one isn't already showing.
	 */
	public void showAdIfAvailable() {
		// Only show ad if there is not already an app open ad currently showing
		// and an ad is available.

		if (isShowingAd || !isAdAvailable() || !canShow(15)) {
			Log.d(LOG_TAG, "Can not show ad.");
			fetchAd();
			return;
		}
		Log.d(LOG_TAG, "Will show ad.");

		setFullScreenContentCallback();
	}

	/**
	 * Request an ad
	 */
	public void fetchAd() {
		// Have unused ad, no need to fetch another.
		if (isAdAvailable()) {
			return;
		}

		loadCallback =
				new AppOpenAd.AppOpenAdLoadCallback() {
					/**
					 * Called when an app open ad has loaded.
					 *
					 * @param ad the loaded app open ad.
					 */
					@Override
					public void onAppOpenAdLoaded(AppOpenAd ad) {
						super.onAppOpenAdLoaded(ad);
						appOpenAd = ad;
						loadTime = (new Date()).getTime();

						if(mCustomListener != null) {
							mCustomListener.onAdLoaded(ad);

							// On launch the ad is shown as soon as it loads, but only when a
							// listener was given through showFromLaunch.
							if(isFromLaunch) {
								setFullScreenContentCallback();
							}
						}
					}
					/**
					 * Called when an app open ad has failed to load.
					 *
					 * @param adError the error.
					 */
					@Override
					public void onAppOpenAdFailedToLoad(LoadAdError adError) {
						super.onAppOpenAdFailedToLoad(adError);
						if(mCustomListener != null) {
							mCustomListener.onAdLoadFailed(adError);
							// The listener is dropped after a failure so it is notified only once.
							mCustomListener = null;
						}
					}
				};

		PublisherAdRequest request = getAdRequest();

		// loading app open ads.
		AppOpenAd.load(myApplication, AD_UNIT_ID, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
	}

	/**
	 * Utility method to check if ad was loaded more than n hours ago.
	 */
	private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
		long dateDifference = (new Date()).getTime() - this.loadTime;
		long numMilliSecondsPerHour = 3600000;
		// For example, numHours 4 allows 14,400,000 milliseconds since loading; with loadTime 0
		// the difference is huge, so the check fails.
		return (dateDifference < (numMilliSecondsPerHour * numHours));
	}

	private boolean canShow(long seconds) {
		long dateDifference = (new Date()).getTime() - this.lastShowedTime;

		Log.d(LOG_TAG, "last display -> " + dateDifference);

		// lastShowedTime starts at 0, so the first display is always allowed.
		return dateDifference > (seconds * 1000);
	}

	/**
	 * Check if ad exists and can be shown.
	 */
	public boolean isAdAvailable() {
		return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
	}

	/**
	 * LifecycleObserver methods
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onStart() {
		showAdIfAvailable();
		Log.d(LOG_TAG, "onStart");
	}

	/**
	 * ActivityLifecycleCallback methods
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityStopped(Activity activity) {}

	@Override
	public void onActivityPaused(Activity activity) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	/** Interface definition for a callback to be invoked when an app open ad is complete. */
	public interface CustomAdOpenListener {
		/** Called when {@link AppOpenAd} is dismissed. */
		void onAdDismissed();

		/** Called when a {@link AppOpenAd} failed to show. */
		void onAdFailedToShow(AdError adError);

		/** Called when the ad is shown. */
		void onAdShowed();

		/** Called when the ad is loaded. */
		void onAdLoaded(AppOpenAd appOpenAd);

		/** Called when the ad failed to load. */
		void onAdLoadFailed(LoadAdError loadAdError);
	}

	private PublisherAdRequest getAdRequest() {
		return new PublisherAdRequest.Builder().build();
	}
}
