/*
 * Server-side binder dispatcher for MeasurementServiceInterface. The constructor passes the
 * service's interface descriptor to s_2. Incoming transactions then arrive at t, which switches on
 * the code. For each code, t reads the arguments from the request parcel, calls the matching
 * abstract interface method and writes the reply. Subclasses supply the actual behaviour by
 * implementing the interface methods.
 */
package app.measurement;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.s_2;
import com.google.android.gms.internal.measurement.x0_2;
import com.google.android.gms.measurement.internal.b5;
import com.google.android.gms.measurement.internal.g5;
import com.google.android.gms.measurement.internal.k_2;
import com.google.android.gms.measurement.internal.s4;

import java.util.List;

/**
 * Stub class for MeasurementServiceInterface.
 */
public abstract class MeasurementServiceStub extends s_2 implements MeasurementServiceInterface {
    public MeasurementServiceStub() {
        // This descriptor string identifies the remote interface, so it has to match the one used
        // by the calling side.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean t(int code, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
        switch (code) {
            case 1:
                // The arguments are read in the same order as the method's parameters, k_2 then
                // b5. Reading them in a different order than the caller wrote them would misparse
                // the parcel.
                logEvent(x0_2.b(parcel, k_2.CREATOR), x0_2.b(parcel, b5.CREATOR));
                // The no-exception marker is written before any result, which is the order a
                // standard binder reply is laid out in.
                parcel2.writeNoException();
                break;
            case 2:
                setUserAttribute(x0_2.b(parcel, s4.CREATOR), x0_2.b(parcel, b5.CREATOR));
                parcel2.writeNoException();
                break;
            case 4:
                onAppStart(x0_2.b(parcel, b5.CREATOR));
                parcel2.writeNoException();
                break;
            case 5:
                // Two plain strings follow the k_2 in the parcel and become the appId and origin
                // arguments.
                deleteConditionalUserProperty(x0_2.b(parcel, k_2.CREATOR), parcel.readString(), parcel.readString());
                parcel2.writeNoException();
                break;
            case 6:
                registerApp(x0_2.b(parcel, b5.CREATOR));
                parcel2.writeNoException();
                break;
            case 7:
                // The boolean argument comes from x0_2.e and follows the b5 in the parcel. The
                // list result is written with writeTypedList after the no-exception marker.
                List<s4> userPropertiesForApp = getUserPropertiesForApp(x0_2.b(parcel, b5.CREATOR), x0_2.e(parcel));
                parcel2.writeNoException();
                parcel2.writeTypedList(userPropertiesForApp);
                break;
            case 9:
                byte[] eventBytes = getEventBytes(x0_2.b(parcel, k_2.CREATOR), parcel.readString());
                parcel2.writeNoException();
                // The byte array goes into the reply after the marker, so the caller must read the
                // marker before the bytes.
                parcel2.writeByteArray(eventBytes);
                break;
            case 10:
                // Reads a long timestamp followed by three strings, and writes no result beyond
                // the marker.
                recordTimedEvent(parcel.readLong(), parcel.readString(), parcel.readString(), parcel.readString());
                parcel2.writeNoException();
                break;
            case 11:
                String appInstanceId = getAppInstanceId(x0_2.b(parcel, b5.CREATOR));
                parcel2.writeNoException();
                // The app instance id string is the only payload of this reply.
                parcel2.writeString(appInstanceId);
                break;
            case 12:
                setConditionalUserProperty(x0_2.b(parcel, g5.CREATOR), x0_2.b(parcel, b5.CREATOR));
                parcel2.writeNoException();
                break;
            case 13:
                removeConditionalUserProperty(x0_2.b(parcel, g5.CREATOR));
                parcel2.writeNoException();
                break;
            case 14:
                // The argument order here is string, string, boolean, then b5, which differs from
                // code 7 where the b5 comes first.
                List<s4> userProperties = getUserProperties(parcel.readString(), parcel.readString(), x0_2.e(parcel), x0_2.b(parcel, b5.CREATOR));
                parcel2.writeNoException();
                parcel2.writeTypedList(userProperties);
                break;
            case 15:
                List<s4> queryUserProperties = queryUserProperties(parcel.readString(), parcel.readString(), parcel.readString(), x0_2.e(parcel));
                parcel2.writeNoException();
                parcel2.writeTypedList(queryUserProperties);
                break;
            case 16:
                // Two strings are read before the b5 value.
                List<g5> conditionalUserPropertiesForApp = getConditionalUserPropertiesForApp(parcel.readString(), parcel.readString(), x0_2.b(parcel, b5.CREATOR));
                parcel2.writeNoException();
                parcel2.writeTypedList(conditionalUserPropertiesForApp);
                break;
            case 17:
                // This call takes only three strings and has no b5 argument.
                List<g5> conditionalUserProperties = getConditionalUserProperties(parcel.readString(), parcel.readString(), parcel.readString());
                parcel2.writeNoException();
                parcel2.writeTypedList(conditionalUserProperties);
                break;
            case 18:
                // Code 18 is the highest code handled here.
                resetAnalyticsData(x0_2.b(parcel, b5.CREATOR));
                parcel2.writeNoException();
                break;
            default:
                // Unlisted codes, including 3, 8 and anything above 18, are reported as unhandled
                // by returning false without touching the reply.
                return false;
        }
        return true;
    }
}
