/*
 * Single-method callback, invoked when a group info change has finished.
 */
package com.philips.mrslib.Generation2;

public interface AirNetRemoteGroupInfoChangeFinished
{
	void onAirNetRemoteGroupInfoChangeFinished();
}
