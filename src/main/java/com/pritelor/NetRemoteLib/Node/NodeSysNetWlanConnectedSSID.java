/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanConnectedSSID extends NodeC
{
    public NodeSysNetWlanConnectedSSID(String value)
    {
        super(value);
    }
}
