/*
 * Enum node for five play commands; the Ord constructor sends the ordinal, so NEXT goes out as 3.
 */
package com.pritelor.NetRemoteLib.Node;

public abstract class BasePlayControl extends NodeE8<BasePlayControl.Ord>
{
    public enum Ord
    {
        STOP, PLAY, PAUSE, NEXT, PREVIOUS
    }

    protected BasePlayControl(Long value)
    {
        super(value, Ord.values());
    }

    protected BasePlayControl(Ord value)
    {
        super(value, Ord.values());
    }
}
