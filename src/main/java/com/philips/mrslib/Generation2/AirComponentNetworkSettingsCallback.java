/*
 * Delivers a list of network settings gathered from a speaker.
 */
package com.philips.mrslib.Generation2;

import java.util.List;

public interface AirComponentNetworkSettingsCallback {

	void browseNetworkSettingsResults(List<AirDeviceSetting> networkSettings);

}
