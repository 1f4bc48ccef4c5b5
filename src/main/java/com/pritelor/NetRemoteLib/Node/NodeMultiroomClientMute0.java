/*
 * Concrete mute node; the public Long constructor is the one CreateNode locates by reflection.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomClientMute0 extends BaseMultiroomClientMute0
{
    public NodeMultiroomClientMute0(Long value)
    {
        super(value);
    }

    public NodeMultiroomClientMute0(BaseMultiroomClientMute0.Ord value)
    {
        super(value);
    }
}
