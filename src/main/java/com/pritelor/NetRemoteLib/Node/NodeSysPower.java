/*
 * Power node from a Long or an Ord; Radio reads OFF as standby.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysPower extends BaseSysPower
{
    public NodeSysPower(Long value)
    {
        super(value);
    }

    public NodeSysPower(BaseSysPower.Ord value)
    {
        super(value);
    }
}
