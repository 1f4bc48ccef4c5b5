/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioExtStaticDelay extends NodeInteger
{
    public NodeSysAudioExtStaticDelay(Long value)
    {
        super(value);
    }
}
