/*
 * Holds what every source a DMR can play shares: a name, an id, and an icon given either as a
 * bitmap or as a URL. A null id is replaced by a random UUID, so each instance has one; subclasses
 * provide createCopy.
 */
package com.philips.mrslib;

import android.graphics.Bitmap;

import java.util.UUID;

public abstract class DMRSource 
{
	private String mName;
	private String mID;
	private Bitmap mIcon = null;
	private String mIconURL;
	
	public DMRSource (String name, Bitmap icon, String id)
	{
		mName = name;
		mIcon = icon;
		// Each constructor leaves the other icon form null until its setter is called.
		if (id == null)
		{
			mID = UUID.randomUUID().toString();
		}
		else
		{
			mID = id;
		}
	}
	
	public DMRSource (String name, String iconURL, String id)
	{
		mName = name;
		mIconURL = iconURL;
		if (id == null)
		{
			mID = UUID.randomUUID().toString();
		}
		else
		{
			mID = id;
		}
	}
	
	public String getName()
	{
		return mName;
	}
	
	public Bitmap getIcon()
	{
		return mIcon;
	}
	
	public void setIcon(Bitmap icon)
	{
		mIcon = icon;
	}
	
	public String getIconURL()
	{
		return mIconURL;
	}
	
	public void setIconURL(String url)
	{
		mIconURL = url;
	}
	
	public String getID()
	{
		return mID;
	}

	public abstract DMRSource createCopy();
}
