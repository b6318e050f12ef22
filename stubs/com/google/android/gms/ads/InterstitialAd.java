package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK: an interstitial that answers no fill and says so, unless
 * a test's own call has set it to fill.
 */
public final class InterstitialAd {
    private static boolean fills;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** a test's own call: the interstitials loaded from now on fill, or answer no fill */
    public static void setFills(boolean fill) {
        fills = fill;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, nothing is fetched: a main-looper post reads fills when it runs, not at this
     * call, and then reports the result.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fills;
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded && listener != null) {
            listener.onAdOpened();
        }
    }

    /** a test's own call: the user closes the shown ad */
    public void close() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
