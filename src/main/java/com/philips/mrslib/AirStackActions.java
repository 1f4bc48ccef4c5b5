package com.philips.mrslib;

/**
 * Lifecycle contract for a discovery stack, where start and stop bracket its activity.
 */
public interface AirStackActions
{
	//Start & Stop control point and DMRs & any lib specific functionality
	public void start();
	public void stop();
}
