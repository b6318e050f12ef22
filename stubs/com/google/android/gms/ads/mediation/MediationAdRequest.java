package com.google.android.gms.ads.mediation;

import java.util.Date;

/** Stand-in for the Google Mobile Ads SDK: what mediation passes on of a request. */
public interface MediationAdRequest {
    Date getBirthday();

    int getGender();
}
