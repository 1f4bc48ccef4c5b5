/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanScan extends NodeInteger
{
    public NodeSysNetWlanScan(Long value)
    {
        super(value);
    }
}
