/*
 * NodeS16 node whose Long value goes unchanged to the base constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioEqCustomParam0 extends NodeS16
{
    public NodeSysAudioEqCustomParam0(Long value)
    {
        super(value);
    }
}
