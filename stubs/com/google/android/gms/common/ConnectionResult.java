package com.google.android.gms.common;

/** Stand-in for Google Play services: the outcome of a connection. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
