package com.philips.mrslib.Generation2;

/**
 * One network of the speaker's Wi-Fi scan list (netRemote.sys.net.wlan.scanList). The speaker
 * sends the SSID hex-encoded; it is decoded once here, so getSSID returns the plain name.
 */
public class AirAccessPoint {

	private Long mKey;
	private String mSSID;
	private boolean mSecurityEnabled;
	private boolean mWPSCapable;

	public AirAccessPoint(Long key, String ssid, Long privacy, Long wpsCapability) {
		mKey = key;
		mSSID = AirDeviceNetSetting.convertHexToASCII(ssid);
		mSecurityEnabled = privacy != null && privacy.longValue() != 0;
		mWPSCapable = wpsCapability != null && wpsCapability.longValue() != 0;
	}

	/**
	 * @return the key of the network in the scan list, to select it with NodeSysNetWlanSelectAP
	 */
	public Long getKey() {
		return mKey;
	}

	public String getSSID() {
		return mSSID;
	}

	public boolean isSecurityEnabled() {
		return mSecurityEnabled;
	}

	public boolean isWPSCapable() {
		return mWPSCapable;
	}

}
