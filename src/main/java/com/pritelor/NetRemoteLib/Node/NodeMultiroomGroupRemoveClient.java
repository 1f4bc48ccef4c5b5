/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupRemoveClient extends NodeC
{
    public NodeMultiroomGroupRemoveClient(String value)
    {
        super(value);
    }
}
