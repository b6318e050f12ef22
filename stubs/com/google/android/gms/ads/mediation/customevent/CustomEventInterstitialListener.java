package com.google.android.gms.ads.mediation.customevent;

/** Stand-in for the Google Mobile Ads SDK: hears a custom interstitial. */
public interface CustomEventInterstitialListener extends CustomEventListener {
    void onAdLoaded();
}
