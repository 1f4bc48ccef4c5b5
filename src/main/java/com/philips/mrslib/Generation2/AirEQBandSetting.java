/*
 * One equaliser band, typed TYPE_SOUND_SETTINGS, with a key, a max and min range, and a value that
 * setValue can change.
 */
package com.philips.mrslib.Generation2;

public class AirEQBandSetting extends AirDeviceSetting implements Comparable<AirEQBandSetting> {

	private Long mKey;
	private Long mMax, mMin, mValue;
	
	public AirEQBandSetting(Long key, String name, Long max, Long min, Long value) {
		super(AirDeviceSetting.TYPE_SOUND_SETTINGS, name, false);
		mKey = key;
		mMax = max;
		mMin = min;
		mValue = value;
	}

	public Long getKey() {
		return mKey;
	}

	public Long getMax() {
		return mMax;
	}

	public Long getMin() {
		return mMin;
	}

	public Long getValue() {
		return mValue;
	}
	
	public void setValue(Long value){
		mValue=value;
	}

	@Override
	public int compareTo(AirEQBandSetting another) {
		// Orders bands by key, so keys 2 and 5 compare negative. Comparing with null gives 0,
		// while a null key on this band throws NullPointerException.
		return another != null ? getKey().compareTo(another.getKey()) : 0;
	}
	
}
