package com.dorrerex.analytics;

/**
 * Thrown when an analytics call gets a parameter it doesn't know, such as an unknown ad type.
 */
public class SalemAnalyticsParamException extends Exception {

    /**
     * Checked, so callers of logAd and logAdError must handle it.
     */
    public SalemAnalyticsParamException(String message) {
        super(message);
    }
}
