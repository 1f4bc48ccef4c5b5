/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanSetPassphrase extends NodeC
{
    public NodeSysNetWlanSetPassphrase(String value)
    {
        super(value);
    }
}
