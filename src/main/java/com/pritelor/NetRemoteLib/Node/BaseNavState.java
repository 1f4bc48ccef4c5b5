/*
 * Enum node where wire 0 is OFF and 1 is ON, matched by constant ordinal.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseNavState extends NodeE8<BaseNavState.Ord>
{
    public enum Ord
    {
        OFF, ON
    }

    protected BaseNavState(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseNavState(Ord value)
    {
        super(value, Ord.values());
    }
}
