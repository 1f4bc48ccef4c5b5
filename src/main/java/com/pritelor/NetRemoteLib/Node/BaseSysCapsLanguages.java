/*
 * List node whose items offer only a text label besides the key; a missing label field gives null
 * rather than an error.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public abstract class BaseSysCapsLanguages extends NodeList<BaseSysCapsLanguages.ListItem>
{
    public static class ListItem extends NodeListItem
    {
        ListItem(NodeListItem item)
        {
            super(item);
        }

        public String getLabel()
        {
            return getField("label");
        }
    }

    protected BaseSysCapsLanguages(List<NodeListItem> items)
    {
        super(items);
    }

    @Override
    protected ListItem wrap(NodeListItem item)
    {
        return new ListItem(item);
    }
}
