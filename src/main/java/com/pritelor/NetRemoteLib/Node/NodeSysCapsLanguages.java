package com.pritelor.NetRemoteLib.Node;

import java.util.List;

/** The languages the speaker offers; sys.lang holds the key of the current one. */
public class NodeSysCapsLanguages extends BaseSysCapsLanguages
{
    public NodeSysCapsLanguages(List<NodeListItem> items)
    {
        super(items);
    }
}
