/*
 * Wraps android.util.Log behind one static on/off switch shared by the whole process. Every level
 * method checks logEnabled and drops the message when it is false; otherwise it passes the tag and
 * message to the matching Log call. The switch starts off, so nothing is written until
 * enableLogging or setLoggingEnabled(true) runs. LoggingManager and TimePerformanceLogger both log
 * through this class and flip the same flag. The TAG constants give callers shared tag strings.
 */
package com.syriren.alf.core.logging;

import android.util.Log;

public class ALog {

    /* Tags (Please add ALL Strings to avoid double use accross project */
    public static final String TAG_ACTIVITY = "Activitie";
    public static final String TAG_ANALYTICS = "SpeakerSetAnalytics";
    public static final String TAG_BACKSTACK = "BackStack";
    public static final String TAG_BREADCRUMB = "BreadCrumb";
    public static final String TAG_BROWSEFRAGMENT = "BrowseFragments";
    public static final String TAG_BROWSE_LOCAL = "BrowseLocal";
    public static final String TAG_BROWSE_NETWORK = "BrowseNetwork";
    public static final String TAG_BROWSE_RADIO = "BrowseRadio";
    public static final String TAG_BROWSE_SETTINGS = "BrowseSettings";
    public static final String TAG_DEBUG = "Debug";
    public static final String TAG_DISCOVERY = "DiscoveryLayer";
    public static final String TAG_DLNABROWSE = "DLNABrowse";
    public static final String TAG_DLNASOURCE = "DLNASource";
    public static final String TAG_EQUALIZER = "Equalizer";
    public static final String TAG_FRAGMENT = "Fragment";
    public static final String TAG_GROUPSFRAG = "GroupsFrag";
    public static final String TAG_MEDIA_STORE = "MediaStore";
    public static final String TAG_NAVIGATE = "Navigate";
    public static final String TAG_NETREMOTE = "NetRemotePhilips";
    public static final String TAG_NOTIFICATION = "AirNotification";
    public static final String TAG_PLAYER = "Player";
    public static final String TAG_QUEUE = "Queue";
    public static final String TAG_SEARCH = "Search";
    public static final String TAG_SELECTFRAG = "SelectFrag";
    public static final String TAG_SERVICE = "SpeakerSetService";
    public static final String TAG_SETUP = "WIFISetup";
    public static final String TAG_SOURCEFRAG = "SourceFrag";
    public static final String TAG_SPEAKERSFRAG = "SpeakersFrag";
    public static final String TAG_VOLUME = "Volume";
    public static final String TAG_WEBVIEW = "WebView";
    public static final String TAG_WIFI = "AirWIFI";
    /**
     * Process-wide gate read by every level method; with the default of false, all output is
     * dropped until something enables it.
     */
    private static boolean logEnabled = false;

    /**
     * Single place that changes the flag; enableLogging and disableLogging only delegate here.
     */
    public static void setLoggingEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void enableLogging() {
        setLoggingEnabled(true);
    }

    public static void disableLogging() {
        setLoggingEnabled(false);
    }

    public static boolean isLoggingEnabled() {
        return logEnabled;
    }

    /**
     * The message is copied through a StringBuffer before it is sent. When logging is off, the
     * caller still builds its argument string, but nothing reaches Log.
     */
    public static void d(String TAG, String msg) {
        if (logEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg);
            Log.d(TAG, sb.toString());
        }
    }

    public static void e(String TAG, String msg) {
        if (logEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg);
            Log.e(TAG, sb.toString());
        }
    }

    public static void i(String TAG, String msg) {
        if (logEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg);
            Log.i(TAG, sb.toString());
        }
    }

    public static void v(String TAG, String msg) {
        if (logEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg);
            Log.v(TAG, sb.toString());
        }
    }

    /**
     * Same as v, but the current thread's name is appended in brackets, so msg "tick" on thread
     * "main" is logged as "tick [main]".
     */
    public static void vWithThread(String TAG, String msg) {
        if (logEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg);
            sb.append(" [" + Thread.currentThread().getName() + "]");
            Log.v(TAG, sb.toString());
        }
    }

    public static void w(String TAG, String msg) {
        if (logEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg);
            Log.w(TAG, sb.toString());
        }
    }

    /**
     * Uses the same gate as the other levels, so with logging off even wtf reports are silently
     * dropped.
     */
    public static void wtf(String TAG, String msg) {
        if (logEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append(msg);
            Log.wtf(TAG, sb.toString());
        }
    }

}
