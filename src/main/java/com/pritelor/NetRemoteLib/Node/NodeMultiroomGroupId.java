/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupId extends NodeC
{
    public NodeMultiroomGroupId(String value)
    {
        super(value);
    }
}
