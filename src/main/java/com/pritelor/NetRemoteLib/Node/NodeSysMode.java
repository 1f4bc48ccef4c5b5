/*
 * Long-valued node that Radio treats as a key into NodeSysCapsValidModes.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysMode extends NodeInteger
{
    public NodeSysMode(Long value)
    {
        super(value);
    }
}
