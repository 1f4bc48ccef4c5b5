/*
 * Concrete role enum node, built only from a wire Long.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupBecomeServer extends BaseMultiroomGroupBecomeServer
{
    public NodeMultiroomGroupBecomeServer(Long value)
    {
        super(value);
    }
}
