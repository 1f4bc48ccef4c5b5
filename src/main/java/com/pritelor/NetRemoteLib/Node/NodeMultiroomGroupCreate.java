/*
 * String node; CreateNode passes any value through toString before building.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupCreate extends NodeC
{
    public NodeMultiroomGroupCreate(String value)
    {
        super(value);
    }
}
