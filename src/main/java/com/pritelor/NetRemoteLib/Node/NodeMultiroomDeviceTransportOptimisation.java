/*
 * Concrete transport-optimisation node with only a Long constructor, no Ord one.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomDeviceTransportOptimisation extends BaseMultiroomDeviceTransportOptimisation
{
    public NodeMultiroomDeviceTransportOptimisation(Long value)
    {
        super(value);
    }
}
