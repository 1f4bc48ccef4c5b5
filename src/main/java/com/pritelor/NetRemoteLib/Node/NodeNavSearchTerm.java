/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeNavSearchTerm extends NodeC
{
    public NodeNavSearchTerm(String value)
    {
        super(value);
    }
}
