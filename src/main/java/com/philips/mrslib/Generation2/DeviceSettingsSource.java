/*
 * Source holding an icon Bitmap rather than an icon URL. The name-only constructor uses a random
 * UUID as ID and no icon, and createCopy returns the same type with name, icon and ID kept.
 */
package com.philips.mrslib.Generation2;

import android.graphics.Bitmap;

import com.philips.mrslib.DMRSource;

import java.util.UUID;

public class DeviceSettingsSource extends DMRSource{

	public DeviceSettingsSource(String name)
	{
		this(name, null, UUID.randomUUID().toString());
	}
	
	
	public DeviceSettingsSource(String name, Bitmap icon, String id)
	{
		super(name, icon, id);
	}
	
	
	@Override
	public DeviceSettingsSource createCopy() 
	{
		return new DeviceSettingsSource(getName(), getIcon(), getID());
	}
}
