/*
 * Binder contract of the measurement service whose calls MeasurementServiceStub dispatches by
 * transaction code. Each method matches one code, and its parameters are read from the incoming
 * parcel in declaration order. Any methods that return lists or values have those results written
 * back to the reply parcel.
 */
package app.measurement;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.b5;
import com.google.android.gms.measurement.internal.g5;
import com.google.android.gms.measurement.internal.k_2;
import com.google.android.gms.measurement.internal.s4;

import java.util.List;

/**
 * Binder interface of the measurement service.
 */
public interface MeasurementServiceInterface extends IInterface {

    /**
     * Dispatched for transaction code 4 with a single b5 argument.
     */
    void onAppStart(b5 packet) throws RemoteException;

    void recordTimedEvent(long timestamp, String appId, String origin, String packet) throws RemoteException;

    /**
     * Dispatched for code 1, where the k_2 is read before the b5.
     */
    void logEvent(k_2 event, b5 packet) throws RemoteException;

    void setUserAttribute(s4 property, b5 packetData) throws RemoteException;

    void resetAnalyticsData(b5 packet) throws RemoteException;

    void registerApp(b5 packet) throws RemoteException;

    /**
     * Code 9, where the returned bytes are written to the reply as a byte array.
     */
    byte[] getEventBytes(k_2 event, String packet) throws RemoteException;

    List<s4> getUserPropertiesForApp(b5 packet, boolean b) throws RemoteException;

    /**
     * Code 14, where the two strings and the boolean are read before the b5.
     */
    List<s4> getUserProperties(String userId, String userScope, boolean property, b5 packet) throws RemoteException;

    List<g5> getConditionalUserPropertiesForApp(String appId, String origin, b5 packetData) throws RemoteException;

    List<g5> getConditionalUserProperties(String userId, String userscope, String property) throws RemoteException;

    /**
     * Code 15, which takes three strings and a boolean and has no b5 argument.
     */
    List<s4> queryUserProperties(String origin, String appId, String property, boolean b) throws RemoteException;

    void setConditionalUserProperty(g5 property, b5 packetData) throws RemoteException;

    void removeConditionalUserProperty(g5 property) throws RemoteException;

    String getAppInstanceId(b5 packet) throws RemoteException;

    /**
     * Code 5, where the k_2 is followed by two strings.
     */
    void deleteConditionalUserProperty(k_2 event, String appId, String origin) throws RemoteException;
}
