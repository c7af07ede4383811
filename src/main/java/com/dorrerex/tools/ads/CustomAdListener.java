package com.dorrerex.tools.ads;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * The AdListener of a banner: shows the ad view and its container when an ad loads, hides the
 * container when a request fails, and hands each event on to a CustomIAdListener.
 */
public class CustomAdListener extends AdListener {

    private final PublisherAdView mAdView;
    private final LinearLayout mLayout;
    private final CustomIAdListener mListener;

    /**
     * Made right before the banner's request goes out, so it reports the request.
     */
    public CustomAdListener(PublisherAdView adView, LinearLayout layout, CustomIAdListener listener) {
        // The listener must not be null: the constructor calls it at once and would throw.
        mAdView = adView;
        mLayout = layout;
        mListener = listener;
        // Fired here, so a listener made but never attached to a request still reports one.
        mListener.onAdRequested();
    }

    @Override
    public void onAdLoaded() {
        // Both views are shown, since either could still be hidden from an earlier failure.
        mAdView.setVisibility(View.VISIBLE);
        mLayout.setVisibility(View.VISIBLE);
        mListener.onAdLoaded();
    }

    @Override
    public void onAdImpression() {
        mListener.onAdImpression();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Only the container is hidden; the ad view keeps its visibility until the next load shows
        // it again.
        mLayout.setVisibility(View.GONE);
        mListener.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onAdOpened() {
        mListener.onAdOpened();
    }

    @Override
    public void onAdClosed() {
        mListener.onAdClosed();
    }

    @Override
    public void onAdLeftApplication() {
        mListener.onAdLeftApplication();
    }
}
