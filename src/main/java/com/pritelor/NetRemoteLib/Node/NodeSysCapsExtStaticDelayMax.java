/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysCapsExtStaticDelayMax extends NodeInteger
{
    public NodeSysCapsExtStaticDelayMax(Long value)
    {
        super(value);
    }
}
