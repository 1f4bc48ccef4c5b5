/*
 * A DMRSource for the phone's own tracks. The name-only constructor gives it a random UUID as id,
 * and createCopy keeps the name, icon URL and id.
 */
package com.philips.mrslib;

import java.util.UUID;

/**
 * Music stored on this phone.
 */
public class LocalSource extends DMRSource
{
	public LocalSource(String name, String iconURL, String id)
	{
		super(name, iconURL, id);
	}
	
	public LocalSource(String name)
	{
		this(name, null, UUID.randomUUID().toString());
	}
	
	@Override
	public DMRSource createCopy()
	{
		return new LocalSource(getName(), getIconURL(), getID());
	}
}
