/*
 * List node whose items read a name and a numeric type field; getType maps type codes to FieldType
 * constants, and each raw item is wrapped once while the list is built.
 */
package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public abstract class BaseNavList extends NodeList<BaseNavList.ListItem>
{
    public static class ListItem extends NodeListItem
    {
        ListItem(NodeListItem item)
        {
            super(item);
        }

        public String getName()
        {
            return getField("name");
        }

        /** The entry's kind from its type field (0 directory, 1 playable item, 2 search directory), else null. */
        public FieldType getType()
        {
            // A missing field gives null here; non-numeric text makes getLongField throw
            // NumberFormatException.
            Long type = getLongField("type");
            if (type == null)
            {
                return null;
            }
            // intValue keeps only the low 32 bits, so a type of 4294967296 maps as 0, a Directory.
            switch (type.intValue())
            {
                case 0:
                    return FieldType.Directory;
                case 1:
                    return FieldType.PlayableItem;
                case 2:
                    return FieldType.SearchDirectory;
                default:
                    return null;
            }
        }
    }

    protected BaseNavList(List<NodeListItem> items)
    {
        super(items);
    }

    @Override
    protected ListItem wrap(NodeListItem item)
    {
        return new ListItem(item);
    }
}
