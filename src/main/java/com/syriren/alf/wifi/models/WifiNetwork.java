/*
 * Describes one Wi-Fi network, with its SSID and network id set by the constructor and its
 * security type, WPS flags and connection state set afterwards. Getters turn these into display
 * text: the security name, "connected" or "unconnected", and a capabilities line.
 */
package com.syriren.alf.wifi.models;

public class WifiNetwork {
    public static final int SECURITYTYPE_NONE = 0;
    public static final int SECURITYTYPE_WEP = 1;
    public static final int SECURITYTYPE_WPA = 2;
    public static final int SECURITYTYPE_OTHER = 3;

    private String Ssid;
    private int Id;
    /**
     * Defaults to 0, SECURITYTYPE_NONE, until setSecurityType is called.
     */
    private int securityType;
    private boolean wpsEnabled = false;
    private boolean wpsButtonPressed = false;
    private boolean connected = false;

    public WifiNetwork(String Ssid, int Id) {
        this.Ssid = Ssid;
        this.Id = Id;

    }

    public String getSsid() {
        return Ssid;
    }

    public void setSsid(String ssid) {
        this.Ssid = ssid;
    }

    public int getSecurityType() {
        return securityType;
    }

    /**
     * Any value other than 0, 1 or 2, including SECURITYTYPE_OTHER, yields "UNKNOW".
     */
    public String getSecurityString() {
        return securityType == SECURITYTYPE_WPA ? "WPA"
                : securityType == SECURITYTYPE_WEP ? "WEP" : securityType == SECURITYTYPE_NONE ? "NONE" : "UNKNOW";
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getConnectionInfo() {
        return (this.connected ? "connected" : "unconnected");
    }

    /**
     * Reports false for open networks, whatever the stored flag holds.
     */
    public boolean isWpsEnabled() {
        return securityType != SECURITYTYPE_NONE ? wpsEnabled : false;
    }

    public void setWpsEnabled(boolean wpsEnabled) {
        this.wpsEnabled = wpsEnabled;
    }

    public boolean isWpsButtonPressed() {
        return wpsButtonPressed;
    }

    public void setWpsButtonPressed(boolean wpsButtonPressed) {
        this.wpsButtonPressed = wpsButtonPressed;
    }

    /**
     * Reads the stored WPS flag directly rather than through isWpsEnabled; a WPA network with both
     * flags set gives "WPA     WPS     BUTTON".
     */
    public String getCapabilities() {

        String returnString = getSecurityString();
        if (wpsEnabled) {
            returnString = returnString + "     WPS";
        }

        if (wpsButtonPressed) {
            returnString = returnString + "     BUTTON";
        }
        return returnString;
    }

    public int getNetworkId() {
        return Id;
    }
}
