package com.taiwanmobile.pt.adp.view;

/** Stand-in for the Taiwan Mobile ad SDK: hears what became of an ad. */
public interface TWMAdViewListener {
    void onDismissScreen(TWMAd ad);

    void onFailedToReceiveAd(TWMAd ad, TWMAdRequest.ErrorCode errorCode);

    void onLeaveApplication(TWMAd ad);

    void onPresentScreen(TWMAd ad);

    void onReceiveAd(TWMAd ad);
}
