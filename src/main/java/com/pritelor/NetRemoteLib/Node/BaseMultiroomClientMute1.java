/*
 * Mute enum node mapping wire 0 to NOT_MUTE and 1 to MUTE; an Ord argument is stored as its
 * ordinal Long.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseMultiroomClientMute1 extends NodeE8<BaseMultiroomClientMute1.Ord>
{
    public enum Ord
    {
        NOT_MUTE, MUTE
    }

    protected BaseMultiroomClientMute1(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseMultiroomClientMute1(Ord value)
    {
        super(value, Ord.values());
    }
}
