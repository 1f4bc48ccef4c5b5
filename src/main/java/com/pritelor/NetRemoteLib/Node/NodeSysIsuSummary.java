/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysIsuSummary extends NodeC
{
    public NodeSysIsuSummary(String value)
    {
        super(value);
    }
}
