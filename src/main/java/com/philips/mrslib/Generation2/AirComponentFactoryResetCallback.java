/*
 * Reports whether a factory reset started through performFactoryReset succeeded or failed.
 */
package com.philips.mrslib.Generation2;

public interface AirComponentFactoryResetCallback {
	
	public void onFactoryResetCallbackSuccess();
	public void onFactoryResetCallbackError();
}
