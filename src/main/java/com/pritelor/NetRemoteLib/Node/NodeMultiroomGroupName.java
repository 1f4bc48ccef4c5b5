/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupName extends NodeC
{
    public NodeMultiroomGroupName(String value)
    {
        super(value);
    }
}
