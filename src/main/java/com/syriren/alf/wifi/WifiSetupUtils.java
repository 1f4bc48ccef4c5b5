package com.syriren.alf.wifi;

import com.syriren.alf.core.logging.ALog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class WifiSetupUtils {

    // Using $ to identify the complete url
    public static final String DEVICE_ROOT_URL = System.getProperty("ews.device.rootUrl", "http://192.168.1.1:8889/Passphrase.html$");
    public static final String SEPARATOR = ";";
    public static final String SSID = "1=";
    public static final String INSTALL_ID = "19=";
    public static final String LANGUAGE_KEY = "21=";
    public static final String COMMIT_INSTALL_SUFFIX = "20=1";
    public static final String CANCEL_INSTALL_SUFFIX = "20=2";

    public static final String DEFAULT_LANGUAGE = "ENG";

    /**
     * Generate install id randomly
     * 
     * @return id the generated id
     */
    public static int generateInstallID() {

        // Math.random() is in [0,1), so the result runs from 9999 to 75533. For example, 0.5 gives
        // 32767 + 9999 = 42766.
        double temp = Math.random();
        temp *= 65535;

        return (int)temp + 9999;
    }

    /**
     * Parse values to the setup url
     * 
     * @param language current language setting
     * @param installID installId
     * @param ssid ssid Name
     * @return the setup url
     */
    public static String generateSetupUrl(String ssid, int installID, String language) {

        String url = DEVICE_ROOT_URL;
        String device_language = DEFAULT_LANGUAGE;

        // A null or empty language falls back to DEFAULT_LANGUAGE.
        if (language != null && !language.equals("")) {
            device_language = language;
        }

        // Every field ends with SEPARATOR, the last one included. For example, "My Net", 12345 and
        // null give ...Passphrase.html$1=My+Net;19=12345;21=ENG;
        url += (SSID + formatSsid(ssid) + SEPARATOR);
        url += (INSTALL_ID + installID + SEPARATOR);
        url += (LANGUAGE_KEY + device_language + SEPARATOR);

        ALog.d("WIFISetup", "SetupUrl: " + url + ", installID:" + installID);

        return url;
    }

    /**
     * This will make sure that the data of the ssid is compatible
     * 
     * @param ssid connected ssid
     * @return Formatted ssid
     */
    private static String formatSsid(String ssid) {
        String temp = "";

        try {
            // A null ssid becomes an empty value, and URLEncoder turns spaces into '+'.
            temp = (ssid == null) ? "" : URLEncoder.encode(ssid, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }

        return temp;
    }

    /**
     * Checks if the url exit url, that contain the install exit upfix
     * 
     * @param url the url to check
     * @return true if the url is the commit install url
     */
    public static boolean isInstallExitUrl(String url) {
        boolean exitUrl = false;
        // The root URL is matched ignoring case, but the suffix must match exactly. A null url
        // throws NullPointerException.
        if (url.toLowerCase(Locale.getDefault()).contains(DEVICE_ROOT_URL.toLowerCase())
                && url.contains(COMMIT_INSTALL_SUFFIX)) {

            ALog.d("WIFISetup", "ExitUrl: commit install");

            exitUrl = true;
        }

        return exitUrl;
    }

    public static boolean isInstallCancelUrl(String url) {

        boolean cancelUrl = false;
        // This uses the same matching rule as isInstallExitUrl, with the cancel suffix.
        if (url.toLowerCase(Locale.getDefault()).contains(DEVICE_ROOT_URL.toLowerCase())
                && url.contains(CANCEL_INSTALL_SUFFIX)) {
            ALog.d("WIFISetup", "ExitUrl: commit install");

            cancelUrl = true;
        }

        return cancelUrl;
    }
}
