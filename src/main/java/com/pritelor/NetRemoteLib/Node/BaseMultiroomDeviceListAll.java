/*
 * List node that wraps every raw item in a ListItem adding no field accessors of its own; items
 * expose their key, and toString prints key and fields.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public abstract class BaseMultiroomDeviceListAll extends NodeList<BaseMultiroomDeviceListAll.ListItem>
{
    public static class ListItem extends NodeListItem
    {
        ListItem(NodeListItem item)
        {
            super(item);
        }
    }

    protected BaseMultiroomDeviceListAll(List<NodeListItem> items)
    {
        super(items);
    }

    @Override
    protected ListItem wrap(NodeListItem item)
    {
        return new ListItem(item);
    }
}
