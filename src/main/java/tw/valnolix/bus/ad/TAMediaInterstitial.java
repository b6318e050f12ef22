/*
 * Adapts a Google mediation custom-event interstitial request to a TWMInterstitialAd.
 * requestInterstitialAd stores a Handler and the listener, and creates the ad from the Activity
 * context and the server parameter. It then attaches an inline TWMAdViewListener that posts each
 * event to mediation on the handler's thread, and loads a request built from the mediation
 * birthday and gender. showInterstitial displays the ad and reports onAdOpened itself. The
 * lifecycle callbacks do nothing.
 */
package tw.valnolix.bus.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.taiwanmobile.pt.adp.view.TWMAd;
import com.taiwanmobile.pt.adp.view.TWMAdRequest;
import com.taiwanmobile.pt.adp.view.TWMAdViewListener;
import com.taiwanmobile.pt.adp.view.TWMInterstitialAd;

/**
 * Keeps its interstitial, listener and handler from the request until the later show call;
 * showInterstitial does nothing until requestInterstitialAd has run.
 */
public class TAMediaInterstitial  implements CustomEventInterstitial {

    /**
     * Null until requestInterstitialAd runs; showInterstitial checks it before showing.
     */
    private TWMInterstitialAd interstitialAd = null;

    /**
     * The same listener the inline callbacks capture. It is kept in a field because
     * showInterstitial receives no listener.
     */
    private CustomEventInterstitialListener eventListener;
    /**
     * Created on the requesting thread; every ad event is posted through it.
     */
    private Handler handler = null;

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * Copies the birthday only when it is non-null. Any gender other than female or male becomes
     * UNKNOWN.
     */
    private TWMAdRequest convertAdRequest(MediationAdRequest mediationRequest) {
        TWMAdRequest taRequest = new TWMAdRequest();
        if(mediationRequest.getBirthday() != null)
            taRequest.setBirthday(mediationRequest.getBirthday());
        if(mediationRequest.getGender() == AdRequest.GENDER_FEMALE)
            taRequest.setGender(TWMAdRequest.Gender.FEMALE);
        else if(mediationRequest.getGender() == AdRequest.GENDER_MALE)
            taRequest.setGender(TWMAdRequest.Gender.MALE);
        else
            taRequest.setGender(TWMAdRequest.Gender.UNKNOWN);
        return taRequest;
    }

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String serverParameter,
                                      MediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.i("TAMediaInterstitial", "Request TAMedia Interstitial AD");
        // Assigned before the listener is attached and loadAd is called, because every callback
        // posts through this field.
        handler = new Handler();
        eventListener = listener;
        // Throws ClassCastException unless the context is an Activity.
        interstitialAd = new TWMInterstitialAd((Activity)context, serverParameter);

        interstitialAd.setAdListener(new TWMAdViewListener(){
            @Override
            public void onDismissScreen(TWMAd ad) {
                Log.i("TAMediaInterstitial", "onDismissScreen()");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClosed();
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(TWMAd ad, final TWMAdRequest.ErrorCode errorCode) {
                Log.i("TAMediaInterstitial", "onFailedToReceiveAd()");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any code other than the three named ones, null included, is reported to
                        // mediation as NO_FILL.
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
                Log.i("TAMediaInterstitial", "onLeaveApplication()");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Leaving the app is reported as a click followed by onAdLeftApplication,
                        // in that order.
                        listener.onAdClicked();
                        listener.onAdLeftApplication();
                    }
                });

            }

            @Override
            public void onPresentScreen(TWMAd ad) {
                Log.i("TAMediaInterstitial", "onPresentScreen()");
                // The event is still posted, but the runnable forwards nothing to mediation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onAdOpened is reported from showInterstitial()
                    }
                });
            }

            @Override
            public void onReceiveAd(TWMAd ad) {
                Log.i("TAMediaInterstitial", "onReceiveAd()");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdLoaded();
                    }
                });
            }
        });

        // Loaded only after the listener is attached, so no load event is missed.
        interstitialAd.loadAd(convertAdRequest(mediationAdRequest));
    }

    @Override
    public void showInterstitial() {
        // A call before requestInterstitialAd skips both the show and the opened report.
        if(interstitialAd != null) {
            interstitialAd.show();
            // Reported right after show returns, on the calling thread rather than through the
            // handler.
            if(eventListener != null)
                eventListener.onAdOpened();
        }
    }
}
