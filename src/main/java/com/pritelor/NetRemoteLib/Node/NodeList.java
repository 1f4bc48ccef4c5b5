/*
 * Wraps each raw item once at construction and prints the typed entries' list text as its wire
 * value.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.ArrayList;
import java.util.List;

/** List nodes, read page by page with LIST_GET_NEXT. */
public abstract class NodeList<T extends NodeListItem> extends NodeInfo
{
    private final List<T> mEntries = new ArrayList<T>();

    protected NodeList(List<NodeListItem> items)
    {
        for (NodeListItem item : items)
        {
            // Runs from the superclass constructor, before subclass fields are set, so wrap
            // overrides must not use them.
            mEntries.add(wrap(item));
        }
    }

    protected abstract T wrap(NodeListItem item);

    public List<T> getEntries()
    {
        return mEntries;
    }

    public int Size()
    {
        return mEntries.size();
    }

    @Override
    public String getWireValue()
    {
        return mEntries.toString();
    }
}
