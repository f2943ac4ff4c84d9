/*
 * Asks the package manager for the named package's info with no flags. The call returning means
 * the package is installed, and NameNotFoundException means it is not.
 */
package com.elravo.fzmobile.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package look-ups.
 */
public final class PackageUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private PackageUtils() {
    }
}
