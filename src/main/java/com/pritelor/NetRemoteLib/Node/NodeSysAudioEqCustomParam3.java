/*
 * NodeS16 node whose Long value goes unchanged to the base constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioEqCustomParam3 extends NodeS16
{
    public NodeSysAudioEqCustomParam3(Long value)
    {
        super(value);
    }
}
