package com.syriren.alf.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the running application.
 */
public class AppUtils {

    /**
     * @return the package info of the application, or null if the package manager does not know it
     */
    public static PackageInfo getApplicationPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationName(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static String getApplicationPackageName(Context context) {
        return context.getPackageName();
    }
}
