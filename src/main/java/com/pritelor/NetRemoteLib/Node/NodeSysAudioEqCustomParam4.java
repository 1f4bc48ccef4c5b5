/*
 * NodeS16 node whose Long value goes unchanged to the base constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioEqCustomParam4 extends NodeS16
{
    public NodeSysAudioEqCustomParam4(Long value)
    {
        super(value);
    }
}
