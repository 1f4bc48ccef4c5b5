/*
 * Integer node whose value goes out as decimal text.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomDeviceListAllVersion extends NodeInteger
{
    public NodeMultiroomDeviceListAllVersion(Long value)
    {
        super(value);
    }
}
