/*
 * Enum node for three stream states, wire 0 to 2 in declaration order; for example 1 maps to
 * STREAM_PRESENTABLE and 3 to null.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseMultiroomDeviceServerStatus extends NodeE8<BaseMultiroomDeviceServerStatus.Ord>
{
    public enum Ord
    {
        STREAM_STARTING, STREAM_PRESENTABLE, STREAM_UNPRESENTABLE
    }

    protected BaseMultiroomDeviceServerStatus(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseMultiroomDeviceServerStatus(Ord value)
    {
        super(value, Ord.values());
    }
}
