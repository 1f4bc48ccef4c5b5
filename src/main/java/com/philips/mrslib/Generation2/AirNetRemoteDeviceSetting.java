/*
 * Device setting that passes its type, name and container flag straight to the base class.
 */
package com.philips.mrslib.Generation2;

public class AirNetRemoteDeviceSetting extends AirDeviceSetting
{
	public AirNetRemoteDeviceSetting(int type, String name, boolean container)
	{
		super(type, name, container);
	}
	
}
