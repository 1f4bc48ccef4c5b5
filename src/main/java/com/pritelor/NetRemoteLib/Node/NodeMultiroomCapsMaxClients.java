/*
 * Integer node whose Long value goes out as decimal text.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomCapsMaxClients extends NodeInteger
{
    public NodeMultiroomCapsMaxClients(Long value)
    {
        super(value);
    }
}
