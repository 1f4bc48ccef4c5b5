/*
 * A preset entry that carries a Long key with its type and name; never a container.
 */
package com.philips.mrslib.Generation2;

public class AirDevicePresetSetting extends AirDeviceSetting {
	
	
	
	private Long mKey;

	public AirDevicePresetSetting(int type, String name, Long key) {
		super(type, name, false);
		
		mKey = key;
		
	}

	public Long getKey() {
		return mKey;
	}

}
