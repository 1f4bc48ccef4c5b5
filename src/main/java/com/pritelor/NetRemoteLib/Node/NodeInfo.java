package com.pritelor.NetRemoteLib.Node;

/**
 * Base of every node of the speaker node API. A node's name is its path (netRemote.sys.audio.volume),
 * taken from the NodeDefs registry; toString() gives the bare value.
 */
public abstract class NodeInfo
{
    public String getName()
    {
        return NodeDefs.Instance().GetNodePath(getClass());
    }

    /** The value as it is sent in a SET request. */
    public abstract String getWireValue();

    @Override
    public String toString()
    {
        return getWireValue();
    }
}
