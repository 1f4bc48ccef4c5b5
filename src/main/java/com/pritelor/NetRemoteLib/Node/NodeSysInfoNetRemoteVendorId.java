/*
 * Node with a String value, passed unchanged to the NodeC constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysInfoNetRemoteVendorId extends NodeC
{
    public NodeSysInfoNetRemoteVendorId(String value)
    {
        super(value);
    }
}
