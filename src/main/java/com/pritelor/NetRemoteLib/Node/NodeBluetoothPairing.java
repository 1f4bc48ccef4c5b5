/*
 * Integer node keeping the given Long, null included, unchanged.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeBluetoothPairing extends NodeInteger
{
    public NodeBluetoothPairing(Long value)
    {
        super(value);
    }
}
