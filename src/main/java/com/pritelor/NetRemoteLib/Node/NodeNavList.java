/*
 * List node whose items go unchanged to BaseNavList; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public class NodeNavList extends BaseNavList
{
    public NodeNavList(List<NodeListItem> items)
    {
        super(items);
    }
}
