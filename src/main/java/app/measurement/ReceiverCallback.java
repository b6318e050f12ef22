package app.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors two BroadcastReceiver methods, so an implementation can hand over its own onReceive and
 * pending result.
 */
public interface ReceiverCallback {

    /**
     * Callback onReceive.
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    void onReceive(Context context, Intent intent);

    /**
     * Callback getPendingResult.
     * @return the pending result of the receiver
     */
    BroadcastReceiver.PendingResult getPendingResult();
}
