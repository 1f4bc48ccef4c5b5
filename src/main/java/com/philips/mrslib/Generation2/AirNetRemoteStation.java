/*
 * Station whose playable, directory and searchable answers each depend on the list item field type
 * given at construction. A null or other type makes all three false, as in the base class.
 */
package com.philips.mrslib.Generation2;

import com.pritelor.NetRemoteLib.Node.NodeListItem;

public class AirNetRemoteStation extends AirStation
{
	NodeListItem.FieldType mType = null;
	
	public AirNetRemoteStation(Long key, String name, NodeListItem.FieldType type)
	{
		super(key, name);

		mType = type;
	}
	
	
	@Override
	public boolean isPlayable()
	{
		return mType == NodeListItem.FieldType.PlayableItem;
	}
	
	@Override
	public boolean isDirectory()
	{
		return mType == NodeListItem.FieldType.Directory;
	}
	
	@Override
	public boolean isSearchable()
	{
		return mType == NodeListItem.FieldType.SearchDirectory;
	}
}
