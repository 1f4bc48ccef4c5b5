/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetIpConfigAddress extends NodeInteger
{
    public NodeSysNetIpConfigAddress(Long value)
    {
        super(value);
    }
}
