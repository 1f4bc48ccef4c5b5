/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeNavStatus extends NodeInteger
{
    public NodeNavStatus(Long value)
    {
        super(value);
    }
}
