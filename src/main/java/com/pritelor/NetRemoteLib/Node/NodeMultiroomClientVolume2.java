/*
 * Integer node built by CreateNode through its public Long constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomClientVolume2 extends NodeInteger
{
    public NodeMultiroomClientVolume2(Long value)
    {
        super(value);
    }
}
