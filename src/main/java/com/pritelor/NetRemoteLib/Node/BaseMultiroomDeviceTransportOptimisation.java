/*
 * Enum node where wire 0 means DISABLED and 1 ENABLED; a null value makes getValueEnum return null
 * and toString print the text null.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseMultiroomDeviceTransportOptimisation extends NodeE8<BaseMultiroomDeviceTransportOptimisation.Ord>
{
    public enum Ord
    {
        DISABLED, ENABLED
    }

    protected BaseMultiroomDeviceTransportOptimisation(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseMultiroomDeviceTransportOptimisation(Ord value)
    {
        super(value, Ord.values());
    }
}
