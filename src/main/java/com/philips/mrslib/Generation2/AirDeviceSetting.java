/*
 * One entry in a speaker's settings tree: an integer type code from the TYPE_ constants, a display
 * name and a container flag. The type and container flag are fixed at construction, and only the
 * name can change afterwards. Every subclass shown passes false for container, so only direct
 * instances can group other entries.
 */
package com.philips.mrslib.Generation2;

public class AirDeviceSetting {
	
	public static final int TYPE_MAIN_DEVICE_INFO = 0;
	public static final int TYPE_SOUND_SETTINGS = 1;
	public static final int TYPE_DEVICE_NAME = 2;
	public static final int TYPE_DEVICE_INFORMATION = 3;
	public static final int TYPE_LANGUAGE = 4;
	public static final int TYPE_NETWORK_SETTINGS = 5;
	public static final int TYPE_RSSI_SIGNAL = 6;
	public static final int TYPE_FIRMWARE_UPGRADE = 7;
	public static final int TYPE_DEVICE_ID = 8;
	public static final int TYPE_FACTORY_RESET = 9;
	public static final int TYPE_LEGAL = 10;
	public static final int TYPE_THIRD_PARTY_ACK = 11;
	public static final int TYPE_NETWORK_IPADDRESS = 12;
	public static final int TYPE_NETWORK_MACADDRESS = 13;
	public static final int TYPE_AUDIO_NOTIFICATION = 14;
	public static final int TYPE_NETWORK_STATUS = 15;
	public static final int TYPE_SLEEP_TIMER = 16;
	public static final int TYPE_WIFI_SSID = 17;
	public static final int TYPE_PRESET = 18;
	public static final int TYPE_AUX_IN_DETECTION = 19;
	public static final int TYPE_BLUETOOTH = 20;
	public static final int TYPE_AUDIO_DELAY = 21;
	
	/**
	 * These initialisers are always overwritten by the only constructor, so the defaults never
	 * survive construction.
	 */
	private int mType = TYPE_MAIN_DEVICE_INFO;
	private String mName = null;
	private boolean mContainer = false;
	
	public AirDeviceSetting(int type, String name, boolean container) {
		this.mType = type;
		this.mName = name;
		mContainer = container;
	}

	public String getName() {
		return mName;
	}
	
	public void setName(String name){
		mName = name;
	}
	
	public int getType() {
		return mType;
	}
	
	public boolean isContainer() {
		return mContainer;
	}

}
