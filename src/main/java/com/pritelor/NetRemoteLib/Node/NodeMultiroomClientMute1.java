/*
 * Concrete mute node buildable from a wire Long or an Ord, stored as its ordinal.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomClientMute1 extends BaseMultiroomClientMute1
{
    public NodeMultiroomClientMute1(Long value)
    {
        super(value);
    }

    public NodeMultiroomClientMute1(BaseMultiroomClientMute1.Ord value)
    {
        super(value);
    }
}
