/*
 * Writes one JSON line per call at verbose level under TAG_LOG. Each line holds the tag, the sub
 * tag, a per-pair counter, the current time in milliseconds, optional info and four context fields
 * set through the static setters. Output goes through ALog, so nothing appears unless ALog logging
 * is on, but counting still happens. Counter state is a static map keyed "tag-subTag", shared by
 * all callers without locking.
 */
package com.syriren.alf.core.logging;

import android.support.annotation.NonNull;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs tagged timing entries as JSON, counting how often each tag pair occurs.
 */
public class TimePerformanceLogger {


    // ######################################################################
    // Private Members
    // ######################################################################
    private static final String TAG_LOG = "GiPerfLog"; // Tag used for the performance log entries
    private static final String TAG_LOG_ALT = "-"; // Tag used for error messages of this logger
    private static final String DEFAULT_APP_NAME = "unknownapp";
    private static final String DEFAULT_APP_VERSION = "0.0.0";
    private static final String DEFAULT_NETWORK_NAME = "unknownnetwork";
    private static final String DEFAULT_PHONE_NAME = "unknownphone";
    /**
     * Context fields keep their defaults until a setter is called, and they are copied into every
     * entry.
     */
    private static String mAppName = DEFAULT_APP_NAME;
    private static String mAppVersion = DEFAULT_APP_VERSION;
    private static String mPhoneName = DEFAULT_PHONE_NAME;
    private static String mNetworkName = DEFAULT_NETWORK_NAME;
    /**
     * Key is tag + "-" + subTag; the value is the number of earlier log calls with that key.
     */
    private static HashMap<String, Integer> mMapOfTags = new HashMap<String, Integer>();
    // ######################################################################
    // Class Methods
    // ######################################################################


    public static void log(@NonNull String tag) {
        log(tag, null, null);
    }

    public static void log(@NonNull String tag, String subTag) {
        log(tag, subTag, null);
    }

    public static void log(@NonNull String tag, String subTag, String info) {

        // A null subTag becomes "", so log("A") and log("A", null) share the key "A-".
        if ((subTag == null)) {
            subTag = ""; // just set empty string
        }


        // Add tags to map and count number occurrences
        updateTags(tag + "-" + subTag);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tag_01", tag);
            jsonObject.put("tag_02", subTag);
            // The first call for "A-" stores 0 and logs counter 0, the second logs 1 and the third
            // logs 2.
            jsonObject.put("counter", getTagCounter(tag + "-" + subTag));
            jsonObject.put("time", System.currentTimeMillis());
            if (info != null) {
                // The info field is left out entirely when info is null.
                jsonObject.put("info", info);
            }
            jsonObject.put("app", mAppName);
            jsonObject.put("app_version", mAppVersion);
            jsonObject.put("phone", mPhoneName);
            jsonObject.put("network", mNetworkName);
        } catch (JSONException e) {
            // On failure nothing is logged, but the count already updated for this call stays.
            ALog.e(TAG_LOG_ALT, "JSONException-2");
            return;
        }
        ALog.v(TAG_LOG, jsonObject.toString());
    }

    public static void setAppName(String appName) {
        mAppName = appName;
    }

    public static void setPhoneName(String phoneName) {
        mPhoneName = phoneName;
    }

    public static void setNetworkName(String networkName) {
        mNetworkName = networkName;
    }

    public static void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    private static void updateTags(String tag) {
        // The first sighting stores 0 and each later one adds 1, so the value counts earlier
        // occurrences.
        if (mMapOfTags.containsKey(tag)) {
            Integer integer = mMapOfTags.get(tag);
            // The Integer is unboxed, incremented and reboxed; the put is needed because Integer
            // is immutable.
            integer++;
            mMapOfTags.put(tag, integer);
            return;
        }
        mMapOfTags.put(tag, 0);
    }

    private static int getTagCounter(String tag) {

        int counterNumber;
        if (mMapOfTags.containsKey(tag)) {
            Integer integer = mMapOfTags.get(tag);
            counterNumber = integer;

        } else {
            // log never reaches this branch, because it always updates the same key first; -1
            // marks a missing key for any other caller.
            ALog.wtf(TAG_LOG_ALT, "key not in");
            counterNumber = -1;
        }
        return counterNumber;
    }

}
