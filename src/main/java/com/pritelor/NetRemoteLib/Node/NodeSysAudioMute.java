/*
 * Mute node built from a Long or an Ord; ToggleValue returns a new node, MUTE becoming NOT_MUTE
 * and any other value MUTE.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioMute extends BaseSysAudioMute
{
    public NodeSysAudioMute(Long value)
    {
        super(value);
    }

    public NodeSysAudioMute(BaseSysAudioMute.Ord value)
    {
        super(value);
    }

    public NodeSysAudioMute ToggleValue()
    {
        return new NodeSysAudioMute(getValueEnum() == Ord.MUTE ? Ord.NOT_MUTE : Ord.MUTE);
    }
}
