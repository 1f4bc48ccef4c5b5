/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlayInfoText extends NodeC
{
    public NodePlayInfoText(String value)
    {
        super(value);
    }
}
