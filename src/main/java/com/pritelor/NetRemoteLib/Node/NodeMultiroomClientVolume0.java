/*
 * Integer node storing the given Long and sending its decimal text.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomClientVolume0 extends NodeInteger
{
    public NodeMultiroomClientVolume0(Long value)
    {
        super(value);
    }
}
