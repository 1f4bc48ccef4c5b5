/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetIpConfigGateway extends NodeInteger
{
    public NodeSysNetIpConfigGateway(Long value)
    {
        super(value);
    }
}
