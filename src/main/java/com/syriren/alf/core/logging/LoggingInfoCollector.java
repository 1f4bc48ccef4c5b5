/*
 * Builds plain-text summaries of the app and the device for attaching to log reports, and
 * LoggingManager.sendMailWithLogFile puts both into an email body. getAppInfo reads package data
 * through AppUtils. getDeviceInfo reads android.os.Build fields and the os.version system
 * property. Each result is a header line followed by one " key: value" line per field.
 */
package com.syriren.alf.core.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.syriren.alf.core.utils.AppUtils;

public class LoggingInfoCollector {
    // ######################################################################
    // Define Tag for logging in Android Logcat
    // ######################################################################
    public final static java.lang.String TAG = "GiLogInfoColl";

    public static String getAppInfo(Context context) {
        String info = "App-Info:";
        PackageInfo packageInfo = AppUtils.getApplicationPackageInfo(context);
        String appName = AppUtils.getApplicationName(context);
        String packageName = AppUtils.getApplicationPackageName(context);
        String appVersionName = packageInfo.versionName;
        Integer appVersionCode = packageInfo.versionCode;

        // Each field goes on its own line with a leading space, so the output reads "App-Info:\n
        // packageName: ..." with the values indented under the header.
        info += "\n packageName: " + packageName;
        info += "\n appName: " + appName;
        info += "\n appVersionName: " + appVersionName;
        info += "\n appVersionCode: " + appVersionCode;
        return info;
    }

    public static String getDeviceInfo() {

        String info = "Device-Info:";
        // If reading any field throws, building stops at that field and the string built so far is
        // still returned, so a failure gives the header plus a partial list.
        try {
            info += "\n RELEASE: " + Build.VERSION.RELEASE;
            info += "\n OS API Level: " + Build.VERSION.SDK_INT;
            // Joins the kernel version from the JVM property with Build's incremental build string
            // in parentheses.
            info += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL
                    + ")";
            info += "\n BRAND: " + Build.BRAND;
            info += "\n MANUFACTURER: " + Build.MANUFACTURER;
            info += "\n Model (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
            info += "\n Device: " + Build.DEVICE;
            info += "\n HARDWARE: " + Build.HARDWARE;
            info += "\n Build ID: " + Build.ID;
            info += "\n SERIAL: " + Build.SERIAL;
            info += "\n USER: " + Build.USER;
            info += "\n HOST: " + Build.HOST;
        } catch (Exception e) {
            // Error getting Device info
            ALog.e(TAG, "Error getting Device Info");
        }
        return info;

    }

}
