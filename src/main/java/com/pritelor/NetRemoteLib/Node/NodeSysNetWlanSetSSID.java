/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanSetSSID extends NodeC
{
    public NodeSysNetWlanSetSSID(String value)
    {
        super(value);
    }
}
