/*
 * Node built from either a raw Long or a BaseMultiroomGroupDestroy.Ord constant, each passed
 * unchanged to the base class.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomGroupDestroy extends BaseMultiroomGroupDestroy
{
    public NodeMultiroomGroupDestroy(Long value)
    {
        super(value);
    }

    public NodeMultiroomGroupDestroy(BaseMultiroomGroupDestroy.Ord value)
    {
        super(value);
    }
}
