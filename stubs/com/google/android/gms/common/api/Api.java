package com.google.android.gms.common.api;

/** Stand-in for Google Play services: names an API that a client connects to. */
public final class Api<O> {
    /** an API that takes no options */
    public static final class NoOptions {
    }

    public Api() {
    }
}
