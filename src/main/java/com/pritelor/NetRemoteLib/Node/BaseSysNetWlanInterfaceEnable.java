/*
 * Enum node with INTERFACE_DISABLE at 0 and INTERFACE_ENABLE at 1; the constant order fixes what
 * each wire value means.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysNetWlanInterfaceEnable extends NodeE8<BaseSysNetWlanInterfaceEnable.Ord>
{
    public enum Ord
    {
        INTERFACE_DISABLE, INTERFACE_ENABLE
    }

    protected BaseSysNetWlanInterfaceEnable(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysNetWlanInterfaceEnable(Ord value)
    {
        super(value, Ord.values());
    }
}
