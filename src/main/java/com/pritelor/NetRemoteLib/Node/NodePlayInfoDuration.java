/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlayInfoDuration extends NodeInteger
{
    public NodePlayInfoDuration(Long value)
    {
        super(value);
    }
}
