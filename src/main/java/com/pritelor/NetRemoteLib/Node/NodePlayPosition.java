/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlayPosition extends NodeInteger
{
    public NodePlayPosition(Long value)
    {
        super(value);
    }
}
