/*
 * Enum node for seven playback states, ordinals 0 to 6; wire 5 reads as ERROR and 7 as null.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BasePlayStatus extends NodeE8<BasePlayStatus.Ord>
{
    public enum Ord
    {
        IDLE, BUFFERING, PLAYING, PAUSED, REBUFFERING, ERROR, STOPPED
    }

    protected BasePlayStatus(Long value)
    {
        super(value, Ord.values());
    }

    protected BasePlayStatus(Ord value)
    {
        super(value, Ord.values());
    }
}
