/*
 * Node whose Long value goes unchanged to BaseSysInfoActiveSession; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysInfoActiveSession extends BaseSysInfoActiveSession
{
    public NodeSysInfoActiveSession(Long value)
    {
        super(value);
    }
}
