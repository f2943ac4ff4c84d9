/*
 * Keeps strings and serialized objects in a private SharedPreferences file whose name sits in one
 * static field shared by every caller. selectStorage and selectDefaultStorage only change that
 * name, so each later read or write through prefs goes to the file named at the moment of the
 * call. save turns an object into Java-serialization bytes, encodes them as one-line Base64 and
 * stores the text under the key. load reverses those steps, so a value must have been written by
 * save to be read back by load.
 */
package com.elravo.fzmobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SDK's store: one set of preferences per host (the selected one), holding strings and Serializable
 * values under a key.
 */
public final class Storage {

    private static final String DEFAULT_STORAGE = "fzstorage";

    /**
     * Volatile, so a name chosen on one thread is seen by reads and writes on another. Switching
     * the name leaves values already stored in the earlier file where they are.
     */
    private static volatile String current = DEFAULT_STORAGE;

    public static void selectStorage(Context context, String name) {
        current = name;
    }

    public static void selectDefaultStorage(Context context) {
        current = DEFAULT_STORAGE;
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putValue(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void save(Context context, String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the Base64 text on a single line, and load decodes with the same flag.
            putString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            // A failed serialization is only logged: nothing is stored and the caller gets no
            // error.
            Logger.getLogger("FzStorage").log(Level.SEVERE, "Can't save " + key, e);
        }
    }

    /**
     * @throws FileNotFoundException when nothing is stored under the key
     */
    public static Object load(Context context, String key) throws IOException, ClassNotFoundException {
        String data = getString(context, key);
        // A key with nothing stored gives null, which is turned into FileNotFoundException before
        // any decoding is tried.
        if (data == null) {
            throw new FileNotFoundException("Nothing stored under " + key);
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(current, Context.MODE_PRIVATE);
    }

    private Storage() {
    }
}
