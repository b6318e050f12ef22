package app.measurement;

import android.os.Bundle;

/**
 * Measurement event listener.
 */
public interface EventListener {
    /**
     * Called with an event.
     * @param origin The origin of the event
     * @param name The name of the event
     * @param params The event parameters
     * @param timestamp The event time
     */
    void onEvent(String origin, String name, Bundle params, long timestamp);
}
