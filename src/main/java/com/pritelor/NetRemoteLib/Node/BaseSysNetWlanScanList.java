/*
 * List node whose items give an ssid text field plus privacy and wpsCapability numbers, both
 * parsed from text when read.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public abstract class BaseSysNetWlanScanList extends NodeList<BaseSysNetWlanScanList.ListItem>
{
    public static class ListItem extends NodeListItem
    {
        ListItem(NodeListItem item)
        {
            super(item);
        }

        /** The network name as hex of its bytes. */
        public String getSSID()
        {
            return getField("ssid");
        }

        /**
         * Null when absent; non-numeric text throws NumberFormatException, as getLongField only
         * trims before parsing.
         */
        public Long getPrivacy()
        {
            return getLongField("privacy");
        }

        public Long getWpsCapability()
        {
            return getLongField("wpsCapability");
        }
    }

    protected BaseSysNetWlanScanList(List<NodeListItem> items)
    {
        super(items);
    }

    @Override
    protected ListItem wrap(NodeListItem item)
    {
        return new ListItem(item);
    }
}
