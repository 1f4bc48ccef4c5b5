/*
 * Node whose Long value goes unchanged to BaseSysNetWlanInterfaceEnable; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanInterfaceEnable extends BaseSysNetWlanInterfaceEnable
{
    public NodeSysNetWlanInterfaceEnable(Long value)
    {
        super(value);
    }
}
