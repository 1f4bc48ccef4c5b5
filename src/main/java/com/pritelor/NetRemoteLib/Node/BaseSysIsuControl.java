/*
 * Enum node for three update commands: 0 IDLE, 1 UPDATE_FIRMWARE, 2 CHECK_FOR_UPDATE, matched by
 * ordinal.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysIsuControl extends NodeE8<BaseSysIsuControl.Ord>
{
    public enum Ord
    {
        IDLE, UPDATE_FIRMWARE, CHECK_FOR_UPDATE
    }

    protected BaseSysIsuControl(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysIsuControl(Ord value)
    {
        super(value, Ord.values());
    }
}
