/*
 * Receives equaliser bands; the wildcard lets a List of AirEQBandSetting pass directly.
 */
package com.philips.mrslib.Generation2;

import java.util.List;

public interface AirComponentBandsCallback {
	
	void bandsResults(List<? extends AirDeviceSetting> bands);
	
}
