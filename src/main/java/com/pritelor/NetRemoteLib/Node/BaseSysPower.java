/*
 * Enum node for power where wire 0 reads as OFF and 1 as ON.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysPower extends NodeE8<BaseSysPower.Ord>
{
    public enum Ord
    {
        OFF, ON
    }

    protected BaseSysPower(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysPower(Ord value)
    {
        super(value, Ord.values());
    }
}
