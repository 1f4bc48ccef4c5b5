/*
 * Result codes for a Wi-Fi connection attempt, each with a fixed number from getStateNum;
 * ERROR_UNKNOWN is 255.
 */
package com.syriren.alf.wifi.models;

public enum ConnectToWiFiResultState {
    SUCCESS(0), ERROR_SSID_NOT_IN_RANGE(1), ERROR_COULD_NOT_CONNECT_TO_SSID(2), ERROR_ANDROID_WIFI_CONFIG_ISSSUE(3),
    ERROR_UNKNOWN(0xFF);

    private int numVal;

    ConnectToWiFiResultState(int numVal) {
        this.numVal = numVal;
    }

    public int getStateNum() {
        return numVal;
    }
}
