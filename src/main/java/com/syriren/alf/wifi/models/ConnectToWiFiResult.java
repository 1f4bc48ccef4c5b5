/*
 * Holds the outcome of a Wi-Fi connection attempt: a result state plus an optional error detail,
 * exposed through getters and combined into one line by toString.
 */
package com.syriren.alf.wifi.models;

import android.support.annotation.NonNull;

public class ConnectToWiFiResult {

    private ConnectToWiFiResultState state = null;
    private String additionalErrorString = null;

    public ConnectToWiFiResult(@NonNull ConnectToWiFiResultState state, String additionalErrorMessage) {
        this.state = state;
        additionalErrorString = additionalErrorMessage;

    }

    /**
     * Leaves the error detail null, so toString prints only the state.
     */
    public ConnectToWiFiResult(@NonNull ConnectToWiFiResultState state) {
        this(state, null);
    }

    public ConnectToWiFiResultState getState() {
        return state;
    }

    public String getAdditionalErrorString() {
        return additionalErrorString;
    }

    /**
     * Appends the detail only when it is non-null; for example, ERROR_SSID_NOT_IN_RANGE with
     * "timeout" gives ConnectToWiFiResult->ERROR_SSID_NOT_IN_RANGE->timeout.
     */
    @Override
    public String toString() {
        StringBuilder stringB = new StringBuilder();
        stringB.append("ConnectToWiFiResult->");
        stringB.append(state);

        if (additionalErrorString != null) {
            stringB.append("->");
            stringB.append(additionalErrorString);
        }

        return stringB.toString();
    }
}
