/*
 * Enumerates the Wi-Fi configuration setup types, WIFI and WPS, each holding the string resource
 * that labels it in the dropdown adapter.
 */
package com.obrafen.philips.speakerset.ews;

import com.obrafen.philips.speakerset.R;

public enum WifiConfigurationSetupType {
    WIFI(R.string.setup_type_wifi),
        WPS(R.string.setup_type_wps);

    private int mStringResId;

    private WifiConfigurationSetupType(int stringResId) {
        this.mStringResId = stringResId;
    }

    public int getStringResourceId() {
        return this.mStringResId;
    }
}
