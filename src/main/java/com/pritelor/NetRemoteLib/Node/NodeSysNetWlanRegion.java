/*
 * Node whose Long value goes unchanged to BaseSysNetWlanRegion; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysNetWlanRegion extends BaseSysNetWlanRegion
{
    public NodeSysNetWlanRegion(Long value)
    {
        super(value);
    }
}
