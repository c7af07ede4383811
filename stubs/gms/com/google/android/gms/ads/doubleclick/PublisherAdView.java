package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.StandInAdService;

/**
 * Stand-in for Google Mobile Ads' PublisherAdView (the SDK is not served here): a banner of its
 * ad size that StandInAdService fills with a plain placeholder. While paused it holds its
 * answer until resumed; once destroyed it reports nothing more.
 */
public class PublisherAdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener = new AdListener() {};
    private boolean paused;
    private boolean destroyed;
    private Runnable heldAnswer;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        // Only the first size is kept here, whereas the SDK view lets the server pick any of the
        // given sizes and reports the one served.
        adSize = adSizes[0];
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        // The request is ignored here, unlike the SDK, which sends its targeting with the ad
        // request.
        StandInAdService.request(getContext(), adUnitId, code -> deliver(() -> {
            if (code == StandInAdService.FILLED) {
                setBackgroundColor(Color.rgb(0xff, 0xc1, 0x07));
                listener.onAdLoaded();
                listener.onAdImpression();
            } else {
                listener.onAdFailedToLoad(code);
            }
        }));
    }

    private void deliver(Runnable answer) {
        if (destroyed) {
            return;
        }
        if (paused) {
            heldAnswer = answer;
        } else {
            answer.run();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (heldAnswer != null) {
            Runnable answer = heldAnswer;
            heldAnswer = null;
            deliver(answer);
        }
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.getWidth() * density),
                Math.round(adSize.getHeight() * density));
    }
}
