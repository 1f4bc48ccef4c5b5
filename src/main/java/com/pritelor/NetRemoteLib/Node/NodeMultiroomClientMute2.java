/*
 * Concrete mute node; passing Ord.MUTE holds value 1 and sends the text 1.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomClientMute2 extends BaseMultiroomClientMute2
{
    public NodeMultiroomClientMute2(Long value)
    {
        super(value);
    }

    public NodeMultiroomClientMute2(BaseMultiroomClientMute2.Ord value)
    {
        super(value);
    }
}
