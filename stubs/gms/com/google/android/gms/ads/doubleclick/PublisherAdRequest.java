package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' PublisherAdRequest (the SDK is not served here): a request with
 * an optional content URL; the error codes are AdRequest's.
 */
public final class PublisherAdRequest extends AdRequest {
    private final String contentUrl;

    private PublisherAdRequest(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public static final class Builder {
        private String contentUrl;

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(contentUrl);
        }
    }
}
