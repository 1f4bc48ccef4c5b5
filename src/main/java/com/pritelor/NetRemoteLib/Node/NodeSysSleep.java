/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysSleep extends NodeInteger
{
    public NodeSysSleep(Long value)
    {
        super(value);
    }
}
