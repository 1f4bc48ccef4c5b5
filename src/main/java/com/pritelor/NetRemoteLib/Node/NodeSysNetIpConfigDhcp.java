/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetIpConfigDhcp extends NodeInteger
{
    public NodeSysNetIpConfigDhcp(Long value)
    {
        super(value);
    }
}
