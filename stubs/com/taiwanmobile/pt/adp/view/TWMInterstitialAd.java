package com.taiwanmobile.pt.adp.view;

import android.app.Activity;

/** Stand-in for the Taiwan Mobile ad SDK: an interstitial that never fills and tells its listener so. */
public class TWMInterstitialAd implements TWMAd {
    private TWMAdViewListener listener;
    private TWMAdRequest request;
    private boolean shown;

    public TWMInterstitialAd(Activity activity, String adUnitId) {
    }

    public void setAdListener(TWMAdViewListener listener) {
        this.listener = listener;
    }

    public TWMAdViewListener getAdListener() {
        return listener;
    }

    public TWMAdRequest getRequest() {
        return request;
    }

    public void loadAd(TWMAdRequest request) {
        this.request = request;
        if (listener != null) {
            listener.onFailedToReceiveAd(this, TWMAdRequest.ErrorCode.NO_FILL);
        }
    }

    public void show() {
        shown = true;
        if (listener != null) {
            listener.onPresentScreen(this);
        }
    }

    public boolean isShown() {
        return shown;
    }
}
