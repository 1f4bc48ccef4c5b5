/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysRsaPublicKey extends NodeC
{
    public NodeSysRsaPublicKey(String value)
    {
        super(value);
    }
}
