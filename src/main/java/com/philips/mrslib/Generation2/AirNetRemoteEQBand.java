/*
 * Equalizer band setting that also keeps the node it belongs to; the node can be replaced later.
 */
package com.philips.mrslib.Generation2;

import com.pritelor.NetRemoteLib.Node.NodeInfo;

public class AirNetRemoteEQBand extends AirEQBandSetting implements Comparable<AirEQBandSetting>
{
	NodeInfo mNode = null;
	
	public AirNetRemoteEQBand(NodeInfo node, Long key, String name, Long max, Long min, Long value)
	{
		super(key, name, max, min, value);
		mNode = node;
	}
	
	public NodeInfo getNode()
	{
		return mNode;
	}

	public void setNode(NodeInfo node) 
	{
		mNode = node;
	}
	
	/**
	 * Orders bands by key. A null band to compare against counts as equal.
	 */
	@Override
	public int compareTo(AirEQBandSetting another) 
	{
		if (another != null)
		{
			return getKey().compareTo(another.getKey());
		}
			
		return 0;
	}
}
