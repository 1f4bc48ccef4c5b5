/*
 * Enumerates the ways a speaker Wi-Fi setup can fail, and ties each cause to an Android string
 * resource for the message to show. Several causes share one resource, for example every speaker
 * communication failure. Because of that, the constant itself, not errorStringResource, tells the
 * causes apart. Callers resolve the resource id through a Context to get the text.
 */
package com.philips.mrslib.Generation2;

import com.philips.cl.multiroomsoundlib.R;

public enum AirComponentWifiError {
	RSA_PUBLIC_KEY_GENERATION_ERROR(R.string.communication_with_speaker_error),
	WIFI_SELECT_AP_ERROR(R.string.communication_with_speaker_error),
	WIFI_SET_PASSPHARE_ERROR(R.string.communication_with_speaker_error),
	WIFI_NO_HOMENETWORK_ON_SCANLIST_ERROR(R.string.home_network_not_visible),
	WIFI_SCAN_TIMEOUT(R.string.error_with_wifi),
	WIFI_COMMIT_CHANGES_ERROR(R.string.communication_with_speaker_error),
	WIFI_PROBLEM_WITH_DEVICE_ERROR(R.string.error_with_wifi),
	SPEAKER_AP_POSSIBLY_IN_WPS_MODE(R.string.possibly_in_wps_mode),
	WIFI_SETUP_ERROR_COULD_NOT_CONNECT_TO_SSID(R.string.wifi_setup_error_phone_could_not_connect_to_ssid_text),
	SPEAKER_NOT_DISCOVERED_WRONG_PWD(R.string.speaker_not_visible),
	HOME_NETWORK_CONNECTION_ERROR(R.string.error_home_network_connection);
	
	
	public final int errorStringResource;
	
	private AirComponentWifiError(int errorStringResource) {
		this.errorStringResource = errorStringResource;
	}
}
