/*
 * Node built from a raw Long or a BaseSysIsuControl.Ord constant, each passed unchanged to the
 * base.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysIsuControl extends BaseSysIsuControl
{
    public NodeSysIsuControl(Long value)
    {
        super(value);
    }

    public NodeSysIsuControl(BaseSysIsuControl.Ord value)
    {
        super(value);
    }
}
