/*
 * Concrete mute node; passing Ord.NOT_MUTE stores 0, and getValueEnum maps it back.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomClientMute3 extends BaseMultiroomClientMute3
{
    public NodeMultiroomClientMute3(Long value)
    {
        super(value);
    }

    public NodeMultiroomClientMute3(BaseMultiroomClientMute3.Ord value)
    {
        super(value);
    }
}
