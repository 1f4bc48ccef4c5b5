package com.philips.mrslib;

import java.util.UUID;

/**
 * Music from a media server on the home network.
 */
public class NetworkSource extends DMRSource
{
	public NetworkSource(String name, String iconURL, String id)
	{
		super(name, iconURL, id);
	}
	
	/**
	 * Without an ID, the source gets no icon URL and a random UUID as its ID.
	 */
	public NetworkSource(String name)
	{
		this(name, null, UUID.randomUUID().toString());
	}
	
	/**
	 * The copy keeps the same ID as the original.
	 */
	@Override
	public DMRSource createCopy()
	{
		return new NetworkSource(getName(), getIconURL(), getID());
	}
}
