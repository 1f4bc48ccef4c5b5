/*
 * List node whose items go unchanged to BaseSysNetWlanScanList; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public class NodeSysNetWlanScanList extends BaseSysNetWlanScanList
{
    public NodeSysNetWlanScanList(List<NodeListItem> items)
    {
        super(items);
    }
}
