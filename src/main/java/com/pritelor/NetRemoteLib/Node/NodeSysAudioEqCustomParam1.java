/*
 * NodeS16 node whose Long value goes unchanged to the base constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioEqCustomParam1 extends NodeS16
{
    public NodeSysAudioEqCustomParam1(Long value)
    {
        super(value);
    }
}
