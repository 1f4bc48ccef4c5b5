/*
 * Node built from a raw Long or a BasePlayControl.Ord constant, each passed unchanged to the base.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlayControl extends BasePlayControl
{
    public NodePlayControl(Long value)
    {
        super(value);
    }

    public NodePlayControl(BasePlayControl.Ord value)
    {
        super(value);
    }
}
