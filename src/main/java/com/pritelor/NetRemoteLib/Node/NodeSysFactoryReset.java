/*
 * Node built from a raw Long or a BaseSysFactoryReset.Ord constant, each passed to the base.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysFactoryReset extends BaseSysFactoryReset
{
    public NodeSysFactoryReset(Long value)
    {
        super(value);
    }

    public NodeSysFactoryReset(BaseSysFactoryReset.Ord value)
    {
        super(value);
    }
}
