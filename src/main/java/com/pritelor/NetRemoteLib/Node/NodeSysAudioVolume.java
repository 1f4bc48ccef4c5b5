/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioVolume extends NodeInteger
{
    public NodeSysAudioVolume(Long value)
    {
        super(value);
    }
}
