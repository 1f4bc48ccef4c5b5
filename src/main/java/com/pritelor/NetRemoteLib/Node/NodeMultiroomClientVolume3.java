/*
 * Integer node with no range check; any Long, negative included, is kept.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomClientVolume3 extends NodeInteger
{
    public NodeMultiroomClientVolume3(Long value)
    {
        super(value);
    }
}
