/*
 * Enum node whose wire 0 means NO and 1 means YES; other numbers give no constant.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysInfoActiveSession extends NodeE8<BaseSysInfoActiveSession.Ord>
{
    public enum Ord
    {
        NO, YES
    }

    protected BaseSysInfoActiveSession(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysInfoActiveSession(Ord value)
    {
        super(value, Ord.values());
    }
}
