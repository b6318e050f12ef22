/*
 * Forwards each TWMAdView event to the mediation banner listener and logs it under the banner's
 * tag. Its runnables read banner.adView when they run, so the view reported on load is the one
 * requestBannerAd built. Load failures are translated into AdRequest error codes. Presenting a
 * screen is reported to mediation as both a click and an open.
 */
package tw.valnolix.bus.ad;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.taiwanmobile.pt.adp.view.TWMAd;
import com.taiwanmobile.pt.adp.view.TWMAdRequest;
import com.taiwanmobile.pt.adp.view.TWMAdViewListener;

/**
 * Relays TWMAdView events to the mediation listener, each posted on banner.handler. It must only be
 * built after requestBannerAd has set that handler.
 */
class TAMediaBannerListener implements TWMAdViewListener {
    /**
     * Holds the banner object rather than copies of its fields, so handler and adView are read at
     * the moment each callback uses them.
     */
    final TAMediaBanner banner;
    /**
     * The mediation listener passed to requestBannerAd; each event is forwarded to it only from
     * inside a posted runnable.
     */
    final CustomEventBannerListener listener;

    TAMediaBannerListener(TAMediaBanner banner, CustomEventBannerListener listener) {
        this.banner = banner;
        this.listener = listener;
    }

    @Override
    public void onDismissScreen(TWMAd ad) {
        Log.i("TAMediaBanner", "onDismissScreen()");
        banner.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        });
    }

    @Override
    public void onFailedToReceiveAd(TWMAd ad, final TWMAdRequest.ErrorCode errorCode) {
        Log.i("TAMediaBanner", "onFailedToReceiveAd()");
        banner.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the three named codes map directly. Any other code, a null one included,
                // fails every comparison and is reported as NO_FILL.
                if(errorCode == TWMAdRequest.ErrorCode.INTERNAL_ERROR) {
                    // Internal error.
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }else if(errorCode == TWMAdRequest.ErrorCode.NETWORK_ERROR) {
                    // The ad request was unsuccessful due to network connectivity.
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }else if(errorCode == TWMAdRequest.ErrorCode.INVALID_REQUEST){
                    // Invalid request.
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }else {
                    // There are no ads available.
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    @Override
    public void onLeaveApplication(TWMAd ad) {
        Log.i("TAMediaBanner", "onLeaveApplication()");
        banner.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLeftApplication();
            }
        });
    }

    @Override
    public void onPresentScreen(TWMAd ad) {
        Log.i("TAMediaBanner", "onPresentScreen()");
        banner.handler.post(new Runnable() {
            @Override
            public void run() {
                // Presenting a full screen counts as a click, so mediation receives onAdClicked
                // before onAdOpened, in that order.
                listener.onAdClicked();
                listener.onAdOpened();
            }
        });
    }

    @Override
    public void onReceiveAd(TWMAd ad) {
        Log.i("TAMediaBanner", "onReceiveAd()");
        banner.handler.post(new Runnable() {
            @Override
            public void run() {
                // Hands mediation the same view that requestBannerAd built and loaded.
                listener.onAdLoaded(banner.adView);
            }
        });
    }
}
