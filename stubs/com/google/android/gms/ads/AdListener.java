package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK: hears what became of an ad. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
