/*
 * Enum node for six regions in ordinal order 0 to 5, so wire 3 reads as SPAIN.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BaseSysNetWlanRegion extends NodeE8<BaseSysNetWlanRegion.Ord>
{
    public enum Ord
    {
        EUROPE, USA, CANADA, SPAIN, FRANCE, JAPAN
    }

    protected BaseSysNetWlanRegion(Long value)
    {
        super(value, Ord.values());
    }

    protected BaseSysNetWlanRegion(Ord value)
    {
        super(value, Ord.values());
    }
}
