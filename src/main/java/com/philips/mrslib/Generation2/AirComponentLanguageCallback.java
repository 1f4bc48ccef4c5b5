/*
 * Delivers a speaker's language settings, or signals that the language query failed.
 */
package com.philips.mrslib.Generation2;

import java.util.List;

public interface AirComponentLanguageCallback {
	
	void languageResults(List<AirDeviceSetting> languageSettings);
	public void languageQueryFailed();
}
