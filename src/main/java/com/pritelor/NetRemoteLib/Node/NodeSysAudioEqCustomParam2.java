/*
 * NodeS16 node whose Long value goes unchanged to the base constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioEqCustomParam2 extends NodeS16
{
    public NodeSysAudioEqCustomParam2(Long value)
    {
        super(value);
    }
}
