/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeNavActionSelectItem extends NodeInteger
{
    public NodeNavActionSelectItem(Long value)
    {
        super(value);
    }
}
