/*
 * Typed helpers for reading and writing Bundle entries.
 */
package app.measurement;

import android.os.Bundle;

public final class BundleUtils {

    public static <T> T getValue(Bundle bundle, String key, Class<T> clazz, T defaultValue) {
        Object value = bundle.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Checks the stored value's runtime class, so for example an Integer stored under key with
        // clazz Long throws instead of being converted.
        if (!clazz.isAssignableFrom(value.getClass())) {
            throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]",
                    key, clazz.getCanonicalName(), value.getClass().getCanonicalName()));
        }
        return (T) value;
    }

    public static void putValue(Bundle bundle, Object value) {
        if (value instanceof Double) {
            bundle.putDouble("value", (Double) value);
        } else if (value instanceof Long) {
            bundle.putLong("value", (Long) value);
        } else {
            // Any type other than Double or Long, such as Integer 5, is stored as its string form
            // "5".
            bundle.putString("value", value.toString());
        }
    }
}
