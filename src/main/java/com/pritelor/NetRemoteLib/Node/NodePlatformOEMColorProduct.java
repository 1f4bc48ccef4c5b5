/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlatformOEMColorProduct extends NodeC
{
    public NodePlatformOEMColorProduct(String value)
    {
        super(value);
    }
}
