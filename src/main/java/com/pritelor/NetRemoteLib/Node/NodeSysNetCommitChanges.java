/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetCommitChanges extends NodeInteger
{
    public NodeSysNetCommitChanges(Long value)
    {
        super(value);
    }
}
