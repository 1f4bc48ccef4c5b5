/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanSetEncType extends NodeInteger
{
    public NodeSysNetWlanSetEncType(Long value)
    {
        super(value);
    }
}
