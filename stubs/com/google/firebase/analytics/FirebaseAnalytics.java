package com.google.firebase.analytics;

import android.content.Context;

/** Stand-in for Firebase Analytics: records nothing. */
public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    /**
     * The context is unused, and the SDK's logEvent is absent here.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }
}
