/*
 * Its public Long constructor is the one CreateNode finds by reflection; the Ord one stores an
 * ordinal.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeBluetoothStatus extends BaseBluetoothStatus
{
    public NodeBluetoothStatus(Long value)
    {
        super(value);
    }

    public NodeBluetoothStatus(BaseBluetoothStatus.Ord value)
    {
        super(value);
    }
}
