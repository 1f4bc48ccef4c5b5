/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysInfoVersion extends NodeC
{
    public NodeSysInfoVersion(String value)
    {
        super(value);
    }
}
