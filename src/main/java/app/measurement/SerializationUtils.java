package app.measurement;

import java.util.Objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serialization utilities class.
 */
public final class SerializationUtils {

    /**
     * Copies an object by serializing and deserializing it. Returns null on
     * I/O or class loading failures.
     */
    public static Object deepCopy(Object obj) {
        // A null input returns null without creating any stream.
        if (obj == null) {
            return null;
        }
        try {
            // Both streams start as null, so the catch block closes only what was actually opened.
            ObjectOutputStream objectOutputStream = null;
            ObjectInputStream objectInputStream = null;
            Object readObject;
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                // Every object in the graph must be Serializable. Otherwise
                // NotSerializableException, an IOException, is thrown and the method returns null.
                objectOutputStream.writeObject(obj);
                // Flush first so that buffered bytes reach the array before it is copied.
                objectOutputStream.flush();
                objectInputStream = new ObjectInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
                readObject = objectInputStream.readObject();
            } catch (Throwable th) {
                // Close whatever was opened before passing the failure on
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                // Rethrows the failure. The outer catch turns IOException and
                // ClassNotFoundException into null, while any other error propagates.
                throw th;
            }
            objectOutputStream.close();
            objectInputStream.close();
            return readObject;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns a value from 'values' for which the corresponding key in keys is
     * equal to the 'key'.  Comparison is case sensitive.  If 'keys' is longer
     * than 'values', only matches for indexes that have a 'values' entry are
     * considered.  Returns null if no corresponding value is found.
     */
    public static String findMatchingValue(String key, String[] keys, String[] values) {
        Objects.requireNonNull(keys);
        Objects.requireNonNull(values);
        // Only indexes present in both arrays are searched. The first match wins, so duplicate
        // keys return the earliest value.
        for (int i = 0, n = Math.min(keys.length, values.length); i < n; i++) {
            // A null key matches a null entry in keys.
            if (key == null) {
                if (keys[i] == null) {
                    return values[i];
                }
            } else {
                if (key.equals(keys[i])) {
                    return values[i];
                }
            }
        }
        return null;
    }
}
