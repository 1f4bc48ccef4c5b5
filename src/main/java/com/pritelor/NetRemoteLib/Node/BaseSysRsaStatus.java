/*
 * Enum node with GENERATING_KEY at 0 and KEY_AVAILABLE at 1; other wire values give a null
 * constant.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysRsaStatus extends NodeE8<BaseSysRsaStatus.Ord>
{
    public enum Ord
    {
        GENERATING_KEY, KEY_AVAILABLE
    }

    protected BaseSysRsaStatus(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysRsaStatus(Ord value)
    {
        super(value, Ord.values());
    }
}
