/*
 * Enum node with NOT_MUTE and MUTE at ordinals 0 and 1; toString prints the constant name, or the
 * raw number when unknown.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseMultiroomClientMute2 extends NodeE8<BaseMultiroomClientMute2.Ord>
{
    public enum Ord
    {
        NOT_MUTE, MUTE
    }

    protected BaseMultiroomClientMute2(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseMultiroomClientMute2(Ord value)
    {
        super(value, Ord.values());
    }
}
