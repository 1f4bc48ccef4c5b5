/*
 * Two-constant enum node, NONE at 0 and DESTROY at 1; the Ord constructor stores DESTROY as Long
 * 1.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseMultiroomGroupDestroy extends NodeE8<BaseMultiroomGroupDestroy.Ord>
{
    public enum Ord
    {
        NONE, DESTROY
    }

    protected BaseMultiroomGroupDestroy(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseMultiroomGroupDestroy(Ord value)
    {
        super(value, Ord.values());
    }
}
