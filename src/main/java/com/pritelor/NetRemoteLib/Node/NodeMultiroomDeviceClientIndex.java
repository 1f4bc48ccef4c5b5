/*
 * Integer node holding the given Long as is, null included.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomDeviceClientIndex extends NodeInteger
{
    public NodeMultiroomDeviceClientIndex(Long value)
    {
        super(value);
    }
}
