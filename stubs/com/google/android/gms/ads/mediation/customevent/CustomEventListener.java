package com.google.android.gms.ads.mediation.customevent;

/** Stand-in for the Google Mobile Ads SDK: hears a custom event's ad. */
public interface CustomEventListener {
    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();

    void onAdLeftApplication();
}
