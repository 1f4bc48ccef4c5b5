/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysInfoFriendlyName extends NodeC
{
    public NodeSysInfoFriendlyName(String value)
    {
        super(value);
    }
}
