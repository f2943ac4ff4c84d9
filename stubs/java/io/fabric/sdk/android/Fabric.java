package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric, which starts the crash-reporting kits: keeps the kits it is given and logs
 * them.
 */
public class Fabric {
    private static final List<Object> kits = new ArrayList<Object>();

    public static synchronized void with(Context context, Object... given) {
        kits.addAll(Arrays.asList(given));
        Log.i("Fabric", "kits " + kits);
    }
}
