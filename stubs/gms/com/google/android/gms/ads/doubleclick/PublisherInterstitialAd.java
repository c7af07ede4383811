package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.StandInAdService;

/**
 * Stand-in for Google Mobile Ads' PublisherInterstitialAd (the SDK is not served here): a loaded
 * ad shows once, as StandInAdService's full-screen placeholder.
 */
public final class PublisherInterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener = new AdListener() {};
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        // The request is ignored here, unlike the SDK, which sends its targeting with the ad
        // request.
        StandInAdService.request(context, adUnitId, code -> {
            loaded = code == StandInAdService.FILLED;
            if (loaded) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(code);
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        StandInAdService.showFullScreen(context,
                () -> {
                    listener.onAdOpened();
                    listener.onAdImpression();
                },
                () -> {
                    listener.onAdClicked();
                    listener.onAdLeftApplication();
                },
                listener::onAdClosed);
    }
}
