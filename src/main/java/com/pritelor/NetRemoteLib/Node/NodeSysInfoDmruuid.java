/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysInfoDmruuid extends NodeC
{
    public NodeSysInfoDmruuid(String value)
    {
        super(value);
    }
}
