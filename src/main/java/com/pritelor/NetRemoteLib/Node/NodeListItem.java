/*
 * Holds a list item's key and text fields; toString prints key 3 with name x as 3:{name=x}.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.Map;

/** One item of a list node: its key and its named fields as text. */
public class NodeListItem
{
    public enum FieldType
    {
        PlayableItem,
        Directory,
        SearchDirectory
    }

    private final Long mKey;
    private final Map<String, String> mFields;

    public NodeListItem(Long key, Map<String, String> fields)
    {
        mKey = key;
        mFields = fields;
    }

    protected NodeListItem(NodeListItem item)
    {
        // Shares the source's map rather than copying it, so wrappers read the same fields.
        this(item.mKey, item.mFields);
    }

    public Long getKey()
    {
        return mKey;
    }

    protected String getField(String name)
    {
        return mFields.get(name);
    }

    protected Long getLongField(String name)
    {
        String value = mFields.get(name);
        // Trims before parsing, so ' 42 ' gives 42; non-numeric text throws NumberFormatException.
        return value == null ? null : Long.valueOf(value.trim());
    }

    @Override
    public String toString()
    {
        return mKey + ":" + mFields;
    }
}
