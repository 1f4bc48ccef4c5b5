/*
 * String node whose text is sent unchanged as its wire value.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupAddClient extends NodeC
{
    public NodeMultiroomGroupAddClient(String value)
    {
        super(value);
    }
}
