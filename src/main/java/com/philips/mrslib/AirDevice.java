/*
 * Base class for discovered network devices, holding a name, UUID, base URL and icon bitmap.
 * Equality and hashing use only the UUID, so two instances describing the same device compare
 * equal.
 */
package com.philips.mrslib;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

abstract class AirDevice {

	protected String mName;
	protected String mUUID;
	protected String mBaseURL;
	protected Vector<String> mIconURIs;
	protected Bitmap mIconBitmap;

	
	public AirDevice( ) {
	}
	
	public AirDevice( String UUID ) {
		mUUID = UUID;
	}
	
	public AirDevice( String deviceName, String UUID, String deviceXMLURL, String deviceIconURL ) {
		super();
		mName = deviceName;
		mUUID = UUID;
		mBaseURL = deviceXMLURL;
	}

	/**
	 * Two devices whose UUIDs are both null are equal only when they are the same instance.
	 */
	@Override
	public boolean equals( Object object ) {
		
		boolean isEqual = false;
		
		if( object != null ) {
			// case when object reference is same
			if( object == this ) {
				isEqual = true;
			} else {
				// if object is a device as well, compare UUIDs
				if( object instanceof AirDevice ) {
					
					AirDevice device = (AirDevice)object; 
					
					if( device.getUUID() != null && device.getUUID().equals( getUUID() ) )
						isEqual = true;
				}
			}
		}
		return isEqual;
	}

	@Override
	public int hashCode() {
		String uuid = getUUID();
		// A null UUID hashes to 0, which keeps hashCode consistent with equals.
		return uuid == null ? 0 : uuid.hashCode();
	}

	protected void setName( String name )
	{
		mName = name;
	}
	
	public String getName()
	{
		// Never returns null; an unset name gives an empty string.
		return mName == null ? "" : mName;
	}
	
	protected void setUUID( String UUID )
	{
		mUUID = UUID;
	}

	public String getUUID( )
	{
		return mUUID;
	}

    public String getUDN()
    {
        // Strips the "uuid:" prefix, so "uuid:1234" becomes "1234". A value without the prefix, or
        // null, is returned unchanged.
        return mUUID != null && mUUID.startsWith("uuid:") ? mUUID.substring( 5 ) : mUUID;
    }

	protected void setBaseURL( String url ) {
		mBaseURL = url;
	}

	public URL getBaseURL()
	{
		URL url = null;
		
		try {
			// A malformed or null mBaseURL makes this method print the stack trace and return
			// null.
			url = new URL( mBaseURL );
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
			
		return url;
	}
	
	public void downloadIcon() throws MalformedURLException, IOException {
	}
	

	public Bitmap getIconBitmap()
	{
		return mIconBitmap;
	}

	
}
