/*
 * Two-state mute enum node: wire 0 is NOT_MUTE, 1 is MUTE, and any other number gives no constant
 * from getValueEnum.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseMultiroomClientMute0 extends NodeE8<BaseMultiroomClientMute0.Ord>
{
    public enum Ord
    {
        NOT_MUTE, MUTE
    }

    protected BaseMultiroomClientMute0(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseMultiroomClientMute0(Ord value)
    {
        super(value, Ord.values());
    }
}
