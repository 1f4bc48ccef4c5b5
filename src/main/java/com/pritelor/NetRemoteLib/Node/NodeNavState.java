/*
 * Node built from a raw Long or a BaseNavState.Ord constant, each passed to the base.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeNavState extends BaseNavState
{
    public NodeNavState(Long value)
    {
        super(value);
    }

    public NodeNavState(BaseNavState.Ord value)
    {
        super(value);
    }
}
