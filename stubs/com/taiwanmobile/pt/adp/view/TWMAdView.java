package com.taiwanmobile.pt.adp.view;

import android.app.Activity;
import android.view.View;

/** Stand-in for the Taiwan Mobile ad SDK: a banner that never fills and tells its listener so. */
public class TWMAdView extends View implements TWMAd {
    private final TWMAdSize adSize;
    private TWMAdViewListener listener;
    private TWMAdRequest request;

    public TWMAdView(Activity activity, TWMAdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
    }

    public TWMAdSize getAdSize() {
        return adSize;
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

    public void destroy() {
    }
}
