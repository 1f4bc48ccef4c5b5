/*
 * Enum node mapping wire 0 to NOT_MUTE and 1 to MUTE through NodeE8's ordinal lookup.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysAudioMute extends NodeE8<BaseSysAudioMute.Ord>
{
    public enum Ord
    {
        NOT_MUTE, MUTE
    }

    protected BaseSysAudioMute(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysAudioMute(Ord value)
    {
        super(value, Ord.values());
    }
}
