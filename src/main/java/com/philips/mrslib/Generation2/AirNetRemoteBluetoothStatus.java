/*
 * States of a speaker's Bluetooth link; AirComponent starts at UNKNOWN until its status is set.
 */
package com.philips.mrslib.Generation2;

public enum AirNetRemoteBluetoothStatus {
	
	OFF,
	IDLE,
	PAIRING,
	CONNECTED,
	UNKNOWN;
}
