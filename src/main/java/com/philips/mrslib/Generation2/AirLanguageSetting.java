/*
 * A language choice, typed TYPE_LANGUAGE, carrying the Long key that identifies it.
 */
package com.philips.mrslib.Generation2;

public class AirLanguageSetting extends AirDeviceSetting {
	
	private Long mKey;

	public AirLanguageSetting(Long key, String name) {
		super(TYPE_LANGUAGE, name, false);
		
		mKey = key;
		
	}

	public Long getKey() {
		return mKey;
	}

}
