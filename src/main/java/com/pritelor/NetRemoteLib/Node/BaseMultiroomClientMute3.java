/*
 * Mute enum node over the same two constants; their declaration order fixes the wire values, so it
 * must not change.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseMultiroomClientMute3 extends NodeE8<BaseMultiroomClientMute3.Ord>
{
    public enum Ord
    {
        NOT_MUTE, MUTE
    }

    protected BaseMultiroomClientMute3(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseMultiroomClientMute3(Ord value)
    {
        super(value, Ord.values());
    }
}
