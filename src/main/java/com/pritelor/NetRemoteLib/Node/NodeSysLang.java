/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysLang extends NodeInteger
{
    public NodeSysLang(Long value)
    {
        super(value);
    }
}
