package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services: connecting always succeeds and calls onConnected. */
public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract Context getContext();

    public abstract void connect();

    public abstract void disconnect();

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * The listener is dropped and never called, while the SDK reports failed connections to
         * it.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient() {
                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public void connect() {
                    // Each connect posts onConnected with a null hint to every registered callback
                    // and checks nothing, while the SDK can fail and tell the failure listeners.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionCallbacks c : callbacks) {
                                c.onConnected(null);
                            }
                        }
                    });
                }

                @Override
                public void disconnect() {
                }
            };
        }
    }
}
