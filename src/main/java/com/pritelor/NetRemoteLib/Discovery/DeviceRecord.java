package com.pritelor.NetRemoteLib.Discovery;

import com.pritelor.NetRemoteLib.Discovery.scanner.IDiscoveryScanner;

/** {@hide} */
public class DeviceRecord
{
    public String ID = null;
    public String SerialNumber = null;
    public String IP = null;
    public String DeviceInfoLocation = null;
    public String FsApiLocation = null;

	public String FriendlyName = null;
	public String UDN = null; 
	public String MultiroomVersion = null;
	public boolean IsMultiroomCapable = false;
	public String VendorID = "";
    public String ModelName = null;
    public String ModelNumber = null;
    public String ImageURL = null;
    public String AVTransportControlURL = null;
    public String PresentationURL = null;

	/**
	 * This starts true and is volatile, so a write from one thread is seen by threads reading it
	 * without a lock.
	 */
	public volatile boolean Invalidated = true;
	public boolean IsMinuet = false;
	public boolean IsVenice = false;

	public Boolean transportOptimized = null;

	private long TimeStamp = System.currentTimeMillis();

	public boolean IsReadyToLookupName()
	{
		//If all the geometry is in place, then we can query the device
		//record to find its text description
		return 
		(
			(ID != null)                &&
		    (DeviceInfoLocation != null)
		)
		&&
		(FsApiLocation != null);
	}
	
	/**
	 * Requires FriendlyName, SerialNumber and UDN on top of the three location fields checked by
	 * IsReadyToLookupName.
	 */
	public boolean IsComplete()
	{
		//If all the geometry is in place, and the Dev Nme and Ser Nme
		//are available, then the device record is complete 
		return 
		(
			(FriendlyName != null)   && 
		    (SerialNumber != null)  && 
		    (UDN != null)
		)
		&&
		(this.IsReadyToLookupName() );		
	} 
	
	public boolean HasTimedOut()
	{
		boolean timedOut=false;   //intitially
		long current = System.currentTimeMillis();
		// TimeStamp is set at construction and by refreshTimeStamp(). The timeout constant is in
		// seconds, so 40 becomes 40000 ms. The comparison is strict, so exactly 40000 ms has not
		// yet timed out.
		if(current - TimeStamp > (IDiscoveryScanner.DEVICE_DISAPPEARED_TIME_OUT * 1000L) )
		{
			timedOut=true;
		}
		return timedOut;
	}

	public void refreshTimeStamp()
	{
		TimeStamp = System.currentTimeMillis();			
	}
	
	@Override
    public String toString() {
		return "DeviceRecord for: " + this.FriendlyName + " " + this.FsApiLocation;
	}
}
