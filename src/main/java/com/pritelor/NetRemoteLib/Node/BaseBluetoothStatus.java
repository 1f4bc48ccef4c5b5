/*
 * Enum node for four states whose wire value is the constant's ordinal, so 2 reads as PAIRING;
 * reordering constants changes every meaning.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseBluetoothStatus extends NodeE8<BaseBluetoothStatus.Ord>
{
    public enum Ord
    {
        OFF, IDLE, PAIRING, CONNECTED
    }

    protected BaseBluetoothStatus(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseBluetoothStatus(Ord value)
    {
        super(value, Ord.values());
    }
}
