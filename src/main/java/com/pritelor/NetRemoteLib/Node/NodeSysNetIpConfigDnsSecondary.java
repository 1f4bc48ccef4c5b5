/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetIpConfigDnsSecondary extends NodeInteger
{
    public NodeSysNetIpConfigDnsSecondary(Long value)
    {
        super(value);
    }
}
