package com.google.firebase.iid;

/** Stand-in for Firebase instance ids: the id and its token. */
public interface InstanceIdResult {
    String getToken();
}
