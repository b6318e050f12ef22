package com.google.android.gms.ads.doubleclick;

/** Stand-in for the Google Mobile Ads SDK: an Ad Manager request. */
public final class PublisherAdRequest {
    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
