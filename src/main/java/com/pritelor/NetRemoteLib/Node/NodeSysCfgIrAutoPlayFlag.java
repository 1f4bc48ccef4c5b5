/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysCfgIrAutoPlayFlag extends NodeInteger
{
    public NodeSysCfgIrAutoPlayFlag(Long value)
    {
        super(value);
    }
}
