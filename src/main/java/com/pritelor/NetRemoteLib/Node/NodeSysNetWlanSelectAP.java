/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanSelectAP extends NodeInteger
{
    public NodeSysNetWlanSelectAP(Long value)
    {
        super(value);
    }
}
