/*
 * Enum node with NONE at 0 and RESET at 1; the Ord constructor turns RESET into wire value 1.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysFactoryReset extends NodeE8<BaseSysFactoryReset.Ord>
{
    public enum Ord
    {
        NONE, RESET
    }

    protected BaseSysFactoryReset(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysFactoryReset(Ord value)
    {
        super(value, Ord.values());
    }
}
