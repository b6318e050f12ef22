package com.google.android.gms.ads.mediation.customevent;

/** Stand-in for the Google Mobile Ads SDK: a custom mediation event. */
public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
