/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioAuxInLevelDetection extends NodeInteger
{
    public NodeSysAudioAuxInLevelDetection(Long value)
    {
        super(value);
    }
}
