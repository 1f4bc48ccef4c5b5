/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysIsuVersion extends NodeC
{
    public NodeSysIsuVersion(String value)
    {
        super(value);
    }
}
