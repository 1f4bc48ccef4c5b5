/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlayInfoName extends NodeC
{
    public NodePlayInfoName(String value)
    {
        super(value);
    }
}
