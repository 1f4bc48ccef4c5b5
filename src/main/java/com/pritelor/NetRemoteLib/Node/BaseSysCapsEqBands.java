/*
 * List node whose items describe bands by a text label and numeric min and max fields, each parsed
 * from text on every call.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public abstract class BaseSysCapsEqBands extends NodeList<BaseSysCapsEqBands.ListItem>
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

        /**
         * Null when min is absent; text that is not a whole number throws NumberFormatException.
         */
        public Long getMin()
        {
            return getLongField("min");
        }

        public Long getMax()
        {
            return getLongField("max");
        }
    }

    protected BaseSysCapsEqBands(List<NodeListItem> items)
    {
        super(items);
    }

    @Override
    protected ListItem wrap(NodeListItem item)
    {
        return new ListItem(item);
    }
}
