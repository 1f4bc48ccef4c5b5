package com.philips.mrslib.Generation2;

import com.philips.mrslib.AirService;

import java.nio.charset.Charset;

/**
 * Network settings entry (WLAN state, SSID, signal, MAC, region, IPv4 addresses), never a
 * container. The value is a text, a string resource resolved when it is read, or a number; an
 * IPv4 address is held as an unsigned 32-bit number, most significant byte first.
 */
public class AirDeviceNetSetting extends AirDeviceSetting {

	private String mValue = null;
	private int mValueStringResId = 0;
	private Long mLongValue = null;
	private boolean mEditable = false;

	/**
	 * The value is the string resource valueStringResId; such an entry is not editable.
	 */
	public AirDeviceNetSetting(int type, String name, int valueStringResId) {
		super(type, name, false);
		mValueStringResId = valueStringResId;
	}

	public AirDeviceNetSetting(int type, String name, String value, boolean editable) {
		super(type, name, false);
		mValue = value;
		mEditable = editable;
	}

	public AirDeviceNetSetting(int type, String name, Long value, boolean editable) {
		super(type, name, false);
		mLongValue = value;
		mEditable = editable;
	}

	public String getValue() {
		if (mValueStringResId != 0) {
			return AirService.instance().getResources().getString(mValueStringResId);
		}
		if (mLongValue != null) {
			return String.valueOf(mLongValue);
		}
		return mValue;
	}

	/**
	 * @return the dotted IPv4 address of a number value, else the text value
	 */
	public String getIPAddress() {
		if (mLongValue != null) {
			return convertLongToIP(mLongValue);
		}
		return getValue();
	}

	public String getMACAddress() {
		return getValue();
	}

	public boolean isEditable() {
		return mEditable;
	}

	/**
	 * @param ip IPv4 address as an unsigned 32-bit number, e.g. 3232235777
	 * @return the dotted address, e.g. "192.168.1.1"
	 */
	public static String convertLongToIP(Long ip) {
		if (ip == null) {
			return null;
		}
		long value = ip.longValue();
		return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
	}

	/**
	 * @param hex text as hex digits, two per byte (UTF-8), e.g. "486f6d65"
	 * @return the text, e.g. "Home"
	 */
	public static String convertHexToASCII(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, Charset.forName("UTF-8"));
	}

}
