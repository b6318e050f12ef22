package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the Google Mobile Ads SDK: an Ad Manager banner that shows nothing. */
public class PublisherAdView extends View {
    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nothing is requested or shown here, unlike the SDK's Ad Manager banner.
     */
    public void loadAd(PublisherAdRequest request) {
    }
}
