/*
 * Sends the library's ad events to the Facebook App Events logger through one process-wide
 * instance, built from the application context on the first getInstance call. logAd and logAdError
 * both build their Bundle in adParams, which maps the numeric ad type to a label and adds status
 * and screen, so both log under the one event name "Ad". logEvent passes other named events
 * straight through.
 */
package com.dorrerex.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

/**
 * Logs the ad events to Facebook App Events. The app initializes the Facebook SDK with its own
 * app id and client token before the first ad is created.
 */
public class FacebookAnalytics {

    private static final String AD_EVENT = "Ad";

    private static FacebookAnalytics sInstance;
    private final AppEventsLogger mLogger;

    private FacebookAnalytics(Context context) {
        mLogger = AppEventsLogger.newLogger(context.getApplicationContext());
    }

    public static synchronized FacebookAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FacebookAnalytics(context);
        }
        return sInstance;
    }

    public void logEvent(String name) {
        mLogger.logEvent(name);
    }

    public void logEvent(String name, Bundle params) {
        mLogger.logEvent(name, params);
    }

    /**
     * @param adType 2001 banner 320x50, 2002 medium rectangle 300x250, 2003 interstitial
     */
    public void logAd(int adType, String screen, String status) throws SalemAnalyticsParamException {
        mLogger.logEvent(AD_EVENT, adParams(adType, screen, status));
    }

    public void logAdError(int adType, String screen, String status, String reason)
            throws SalemAnalyticsParamException {
        Bundle params = adParams(adType, screen, status);
        // Added after the shared keys, so an error event carries Status, Type, Screen and Reason.
        params.putString("Reason", reason);
        mLogger.logEvent(AD_EVENT, params);
    }

    /**
     * Throws before any Bundle exists, so neither caller logs a partial event; for example 2003
     * gives Type "Interstitial", while 2004 throws.
     */
    private static Bundle adParams(int adType, String screen, String status)
            throws SalemAnalyticsParamException {
        String type;
        switch (adType) {
            case 2001:
                type = "320x50";
                break;
            case 2002:
                type = "300x250";
                break;
            case 2003:
                type = "Interstitial";
                break;
            default:
                throw new SalemAnalyticsParamException("Unknown ad type " + adType);
        }
        Bundle params = new Bundle();
        params.putString("Status", status);
        params.putString("Type", type);
        params.putString("Screen", screen);
        return params;
    }
}
