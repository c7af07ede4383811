package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.StandInAdService;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

/**
 * Stand-in for Google Mobile Ads' AppOpenAd (the SDK is not served here): loads through
 * StandInAdService and shows as its full-screen placeholder in the given activity.
 */
public final class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {}

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {}
    }

    private AppOpenAd() {}

    public static void load(Context context, String adUnitId, PublisherAdRequest request,
                            int orientation, AppOpenAdLoadCallback callback) {
        // The request and orientation are ignored here, unlike the SDK, which sends the request's
        // targeting and asks for an ad in that orientation.
        StandInAdService.request(context, adUnitId, code -> {
            if (code == StandInAdService.FILLED) {
                callback.onAppOpenAdLoaded(new AppOpenAd());
            } else {
                callback.onAppOpenAdFailedToLoad(
                        new LoadAdError(code, "Ad failed to load: " + code, AdError.DOMAIN));
            }
        });
    }

    public void show(Activity activity, FullScreenContentCallback callback) {
        if (activity == null) {
            callback.onAdFailedToShowFullScreenContent(
                    new AdError(0, "No activity to show the ad in", AdError.DOMAIN));
            return;
        }
        StandInAdService.showFullScreen(activity, callback::onAdShowedFullScreenContent,
                () -> {}, callback::onAdDismissedFullScreenContent);
    }
}
