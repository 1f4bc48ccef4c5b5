/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetIpConfigSubnetMask extends NodeInteger
{
    public NodeSysNetIpConfigSubnetMask(Long value)
    {
        super(value);
    }
}
