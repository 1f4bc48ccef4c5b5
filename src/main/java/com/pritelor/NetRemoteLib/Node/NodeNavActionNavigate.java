/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeNavActionNavigate extends NodeInteger
{
    public NodeNavActionNavigate(Long value)
    {
        super(value);
    }
}
