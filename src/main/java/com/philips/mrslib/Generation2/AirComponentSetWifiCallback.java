/*
 * Reports how setWiFi ended: success, or failure with an AirComponentWifiError cause.
 */
package com.philips.mrslib.Generation2;

public interface AirComponentSetWifiCallback {
	
	void SetWifiCallbackSuccess();
	void SetWifiCallbackError(AirComponentWifiError error);
}
