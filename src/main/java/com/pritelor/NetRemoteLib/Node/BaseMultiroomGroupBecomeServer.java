/*
 * Enum node with 0 as NO_GROUP, 1 as CLIENT and 2 as SERVER; negative or larger wire values give
 * no constant.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseMultiroomGroupBecomeServer extends NodeE8<BaseMultiroomGroupBecomeServer.Ord>
{
    public enum Ord
    {
        NO_GROUP, CLIENT, SERVER
    }

    protected BaseMultiroomGroupBecomeServer(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseMultiroomGroupBecomeServer(Ord value)
    {
        super(value, Ord.values());
    }
}
