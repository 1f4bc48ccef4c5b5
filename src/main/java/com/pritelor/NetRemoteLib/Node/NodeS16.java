package com.pritelor.NetRemoteLib.Node;

/** Signed 16-bit nodes (the equaliser band values). */
public abstract class NodeS16 extends NodeInteger
{
    protected NodeS16(Long value)
    {
        super(value);
    }
}
