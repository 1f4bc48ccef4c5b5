/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysInfoControllerName extends NodeC
{
    public NodeSysInfoControllerName(String value)
    {
        super(value);
    }
}
