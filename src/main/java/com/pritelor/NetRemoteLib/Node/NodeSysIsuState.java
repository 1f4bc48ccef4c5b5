/*
 * Node whose Long value goes unchanged to BaseSysIsuState; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysIsuState extends BaseSysIsuState
{
    public NodeSysIsuState(Long value)
    {
        super(value);
    }
}
