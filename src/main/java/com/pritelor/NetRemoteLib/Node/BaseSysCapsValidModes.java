/*
 * List node whose items carry an id and a label, both returned as raw text.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public abstract class BaseSysCapsValidModes extends NodeList<BaseSysCapsValidModes.ListItem>
{
    public static class ListItem extends NodeListItem
    {
        ListItem(NodeListItem item)
        {
            super(item);
        }

        /**
         * The id stays a String and is never parsed, so leading zeros or letters survive as sent.
         */
        public String getId()
        {
            return getField("id");
        }

        public String getLabel()
        {
            return getField("label");
        }
    }

    protected BaseSysCapsValidModes(List<NodeListItem> items)
    {
        super(items);
    }

    @Override
    protected ListItem wrap(NodeListItem item)
    {
        return new ListItem(item);
    }
}
