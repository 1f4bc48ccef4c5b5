/*
 * Enum node for five update-check states, ordinals 0 to 4; wire 2 reads as UPDATE_AVAILABLE and 5
 * as null.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysIsuState extends NodeE8<BaseSysIsuState.Ord>
{
    public enum Ord
    {
        IDLE, CHECK_IN_PROGRESS, UPDATE_AVAILABLE, UPDATE_NOT_AVAILABLE, CHECK_FAILED
    }

    protected BaseSysIsuState(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysIsuState(Ord value)
    {
        super(value, Ord.values());
    }
}
