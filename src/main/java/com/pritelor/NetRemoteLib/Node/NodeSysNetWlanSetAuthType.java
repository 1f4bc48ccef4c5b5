/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanSetAuthType extends NodeInteger
{
    public NodeSysNetWlanSetAuthType(Long value)
    {
        super(value);
    }
}
