/*
 * Plain integer node; its Long value is sent as decimal text.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeBluetoothAutoReconnect extends NodeInteger
{
    public NodeBluetoothAutoReconnect(Long value)
    {
        super(value);
    }
}
