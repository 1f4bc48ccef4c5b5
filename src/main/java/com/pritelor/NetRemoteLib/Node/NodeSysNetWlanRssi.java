/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanRssi extends NodeInteger
{
    public NodeSysNetWlanRssi(Long value)
    {
        super(value);
    }
}
