/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysCapsVolumeSteps extends NodeInteger
{
    public NodeSysCapsVolumeSteps(Long value)
    {
        super(value);
    }
}
