/*
 * Integer node; CreateNode trims and parses text such as ' 2 ' into 2.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupAttachedClients extends NodeInteger
{
    public NodeMultiroomGroupAttachedClients(Long value)
    {
        super(value);
    }
}
