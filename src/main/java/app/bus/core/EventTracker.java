/*
 * Static event and screen logging hooks whose empty bodies make every call do nothing.
 */
package app.bus.core;

import android.content.Context;

public class EventTracker {
	// no-op
	public static void logEvent(Context ctx, String category, String action, String label) {
    }

    // no-op
    public static void logScreen(Context ctx, String screenName) {
    }
}
