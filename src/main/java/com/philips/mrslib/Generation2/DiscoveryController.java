/*
 * Abstract contract for discovery: start, stop, rescan the network and report a version string.
 */
package com.philips.mrslib.Generation2;

public abstract class DiscoveryController 
{
	public abstract void start();
	
	public abstract void stop();
	
	public abstract void rescanNetwork();
	
	public abstract String getVersion();
}
