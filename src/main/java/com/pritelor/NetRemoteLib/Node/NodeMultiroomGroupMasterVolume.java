/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupMasterVolume extends NodeInteger
{
    public NodeMultiroomGroupMasterVolume(Long value)
    {
        super(value);
    }
}
