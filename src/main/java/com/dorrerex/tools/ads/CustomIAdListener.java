package com.dorrerex.tools.ads;

/**
 * The banner ad events that CustomAdListener hands on.
 */
public interface CustomIAdListener {

    /**
     * Called from CustomAdListener's constructor, before any other event.
     */
    void onAdRequested();

    void onAdLoaded();

    void onAdImpression();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();
}
