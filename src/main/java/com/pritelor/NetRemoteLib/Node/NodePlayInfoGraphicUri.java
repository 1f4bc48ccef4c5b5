/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlayInfoGraphicUri extends NodeC
{
    public NodePlayInfoGraphicUri(String value)
    {
        super(value);
    }
}
