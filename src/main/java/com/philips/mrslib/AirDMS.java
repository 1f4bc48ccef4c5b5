package com.philips.mrslib;

import android.content.IntentFilter;

/**
 * {@link AirDMS} class holds data and provides actions specific to each
 * Media Server device.
 */
public class AirDMS extends AirDevice implements AirDMSActions {

	/**
	 * Starts false and no constructor sets it. Only setOnline changes it.
	 */
	protected boolean mIsOnline = false;

	public  AirDMS(String UUID) {
		super(UUID);
	}
   	
	public AirDMS(  )
	{
		super();
	}


	
	public AirDMS( String name, String UDN, String deviceXMLURL, String iconURL ) {
		super( name, UDN, deviceXMLURL, iconURL);
	}

	/**
	 * actionsFlag is a bit mask of AirIntents.FILTER_DMS_* values. Each set bit adds that action
	 * prefixed with this server's UUID, so the filter matches only this device's broadcasts. A
	 * mask with none of the three bits gives an empty filter.
	 */
	public IntentFilter getActionsFilter( int actionsFlag )
	{
		IntentFilter intentFilter = new IntentFilter();
		if( ( actionsFlag & AirIntents.FILTER_DMS_UPDATED ) != 0 )
			intentFilter.addAction( AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMS_UPDATED ) );
		if( ( actionsFlag & AirIntents.FILTER_DMS_OFFLINE ) != 0 )
			intentFilter.addAction( AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMS_OFFLINE ) );
		if( ( actionsFlag & AirIntents.FILTER_DMS_ONLINE ) != 0 )
			intentFilter.addAction( AirIntents.createDeviceAction(getUUID(), AirIntents.ACTION_DMS_ONLINE ) );
		return intentFilter;
	}

	public boolean isOnline() {
		return mIsOnline;
	}

	public void setOnline( boolean isOnline ) {
		mIsOnline = isOnline;
	}

	/**
	 * All three browse methods return false here and never call the listener.
	 */
	@Override
	public boolean browseSynchronous(String browseFolderID, AirDMSBrowseListener browseListener, int startIndex, int lastIndex, long timeout) {
		return false;
	}

	@Override
	public boolean browse( String browseFolderID, AirDMSBrowseListener browseListener ) {
		return false;
	}

	@Override
	public boolean browse( String browseFolderID, AirDMSBrowseListener browseListener, int startIndex, int lastIndex ) {
		return false;
	}
	
}
