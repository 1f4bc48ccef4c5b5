/*
 * Integer node; 25 is sent as 25, and null as the text null.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomClientVolume1 extends NodeInteger
{
    public NodeMultiroomClientVolume1(Long value)
    {
        super(value);
    }
}
