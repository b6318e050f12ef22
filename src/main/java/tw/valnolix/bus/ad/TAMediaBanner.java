/*
 * Adapts a Google mediation custom-event banner request into a TWMAdView load. requestBannerAd
 * creates a Handler and builds the view from the translated size and the server parameter. It then
 * attaches a TAMediaBannerListener and loads a request that carries the mediation birthday and
 * gender. The listener reads this object's fields when it reports events, and onDestroy releases
 * the view.
 */
package tw.valnolix.bus.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.taiwanmobile.pt.adp.view.TWMAdRequest;
import com.taiwanmobile.pt.adp.view.TWMAdSize;
import com.taiwanmobile.pt.adp.view.TWMAdView;

/**
 * Custom event that serves a TWMAdView banner through Google mediation. Listener callbacks rely on
 * adView and handler, which only requestBannerAd sets.
 */
public class TAMediaBanner implements CustomEventBanner {
    /**
     * TAMediaBannerListener reads this to hand the loaded view to mediation; it stays null until
     * requestBannerAd runs.
     */
    TWMAdView adView = null;
    /**
     * Created on the thread that calls requestBannerAd, so every relayed callback runs on that
     * thread's Looper.
     */
    Handler handler = null;

    /**
     * The birthday is copied only when present. Any gender other than female or male, including
     * unknown, becomes UNKNOWN.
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

    private TWMAdSize convertAdSize(AdSize gmsAdSize) {
        // A size equal to none of the five listed, such as a custom 320x100, falls back to BANNER.
        if(gmsAdSize.equals(AdSize.SMART_BANNER))
            return TWMAdSize.SMART_BANNER;
        else if(gmsAdSize.equals(AdSize.BANNER))
            return TWMAdSize.BANNER;
        else if(gmsAdSize.equals(AdSize.FULL_BANNER))
            return TWMAdSize.IAB_BANNER;
        else if(gmsAdSize.equals(AdSize.MEDIUM_RECTANGLE))
            return TWMAdSize.IAB_MRECT;
        else if(gmsAdSize.equals(AdSize.LEADERBOARD))
            return TWMAdSize.IAB_LEADERBOARD;
        else
            return TWMAdSize.BANNER;
    }

    @Override
    public void onDestroy() {
        // Covers a destroy call that arrives before any request was made.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter,
                                AdSize size, MediationAdRequest mediationAdRequest, Bundle bundle) {
        Log.i("TAMediaBanner", "Request TAMedia Banner AD");
        handler = new Handler();
        // The context must be an Activity, or the cast throws ClassCastException.
        adView = new TWMAdView((Activity)context,
                convertAdSize(size), serverParameter);
        // Set before loadAd, so events from this load reach mediation.
        this.adView.setAdListener(new TAMediaBannerListener(this, listener));
        adView.loadAd(convertAdRequest(mediationAdRequest));
    }
}
