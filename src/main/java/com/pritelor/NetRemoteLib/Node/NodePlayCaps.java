package com.pritelor.NetRemoteLib.Node;

/** What the playing source lets a controller do: a sum of the bits below. */
public class NodePlayCaps extends NodeInteger
{
    public static final long PAUSE = 1, STOP = 2, NEXT = 4, PREVIOUS = 8, SEEK = 16, SHUFFLE = 32, REPEAT = 64;

    public NodePlayCaps(Long value)
    {
        super(value);
    }

    public boolean can(long bit)
    {
        return getValue() != null && (getValue() & bit) != 0;
    }
}
