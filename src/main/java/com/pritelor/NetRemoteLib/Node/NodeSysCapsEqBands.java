/*
 * List node whose items go unchanged to BaseSysCapsEqBands; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public class NodeSysCapsEqBands extends BaseSysCapsEqBands
{
    public NodeSysCapsEqBands(List<NodeListItem> items)
    {
        super(items);
    }
}
