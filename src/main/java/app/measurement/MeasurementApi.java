/*
 * Contract for measurement operations on events, sessions, user properties and app identity.
 */
package app.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * Measurement API operations.
 */
public interface MeasurementApi {

    long getCurrentTime();

    void beginSession(String id);

    /**
     * The origin and name identify the event, and params carries its parameters.
     */
    void logEventInternal(String origin, String name, Bundle params);

    List<Bundle> getConditionalUserPropertyList(String origin, String name);

    void setUserProperty(String origin, String name, Object params);

    void clearConditionalUserProperty(String origin, String name, Bundle params);

    /**
     * isBeacon is passed through to the implementation along with the origin and name filters.
     */
    Map<String, Object> getUserPropertiesMap(String origin, String name, boolean isBeacon);

    void setDataCollectionEnabled(boolean enabled);

    void setDefaultEventParameters(Bundle params);

    int getMaxUserProperties(String appId);

    String getSessionId();

    String getAppIdentifier();

    String getGmpAppId();

    String getAppVersion();

    void setUserIdentifier(String id);
}
