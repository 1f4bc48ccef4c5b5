package com.pritelor.NetRemoteLib.Node;

import java.util.List;

public class NodeSysCapsValidModes extends BaseSysCapsValidModes
{
    /** The modes the app handles; a speaker's mode id matches a name case-insensitively. */
    public enum Mode
    {
        IR,
        AuxIn,
        Spotify,
        Bluetooth,
        DMR
    }

    public NodeSysCapsValidModes(List<NodeListItem> items)
    {
        super(items);
    }

    /** The Mode for a list item's id, or null for a mode the app does not know. */
    public static Mode ConvertIdToEnum(String id)
    {
        for (Mode mode : Mode.values())
        {
            if (mode.name().equalsIgnoreCase(id))
            {
                return mode;
            }
        }
        return null;
    }

    /** sys.mode holds the key of the current mode in this list. */
    public Mode GetModeAsEnum(NodeSysMode mode)
    {
        ListItem item = getItem(mode.getValue());
        return item == null ? null : ConvertIdToEnum(item.getId());
    }

    public ListItem getItem(Long key)
    {
        for (ListItem item : getEntries())
        {
            if (item.getKey().equals(key))
            {
                return item;
            }
        }
        return null;
    }

    public Long getKey(Mode mode)
    {
        for (ListItem item : getEntries())
        {
            if (ConvertIdToEnum(item.getId()) == mode)
            {
                return item.getKey();
            }
        }
        return null;
    }
}
