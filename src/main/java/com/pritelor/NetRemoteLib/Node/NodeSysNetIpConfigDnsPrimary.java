/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetIpConfigDnsPrimary extends NodeInteger
{
    public NodeSysNetIpConfigDnsPrimary(Long value)
    {
        super(value);
    }
}
