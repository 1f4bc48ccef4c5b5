/*
 * Named entry with a key. The base answers false to playable, directory and searchable;
 * AirNetRemoteStation overrides these answers.
 */
package com.philips.mrslib.Generation2;

public class AirStation
{
	private String mName = null;
	private Long mKey;
	
	public AirStation(Long key, String name)
	{
		mKey = key;
		mName = name;
	}
	
	
	public String getName()
	{
		return mName;
	}
	
	public Long getKey()
	{
		return mKey;
	}
	
	
	public boolean isPlayable()
	{
		return false;
	}
	
	public boolean isDirectory()
	{
		return false;
	}
	
	public boolean isSearchable()
	{
		return false;
	}
}
