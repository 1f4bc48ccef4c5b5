/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanMacAddress extends NodeC
{
    public NodeSysNetWlanMacAddress(String value)
    {
        super(value);
    }
}
