package app.measurement;

import android.os.Bundle;

/**
 * Interface for listening to logged analytics events.
 */
public interface AnalyticsListener {

    /**
     * Receives each logged event with its origin, name, parameters and timestamp.
     */
    void onEventLogged(String origin, String name, Bundle params, long timestamp);
}
