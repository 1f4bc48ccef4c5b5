/*
 * A device-name setting that records whether the name may be edited; it is never a container.
 */
package com.philips.mrslib.Generation2;

public class AirDeviceNameSetting extends AirDeviceSetting {
	
	
	
	private boolean mEditable = true;

	public AirDeviceNameSetting(int type, String name, boolean editable) {
		super(type, name, false);
		
		mEditable=editable;
		
	}

	public boolean isEditable() {
		return mEditable;
	}

}
