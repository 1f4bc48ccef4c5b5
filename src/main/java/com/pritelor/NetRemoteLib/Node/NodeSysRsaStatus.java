/*
 * Node whose Long value goes unchanged to BaseSysRsaStatus; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysRsaStatus extends BaseSysRsaStatus
{
    public NodeSysRsaStatus(Long value)
    {
        super(value);
    }
}
