package com.pritelor.NetRemoteLib.Node;

/** Base of the integer nodes (u8 ... s32 on the wire). */
public abstract class NodeInteger extends NodeInfo
{
    private final Long mValue;

    protected NodeInteger(Long value)
    {
        mValue = value;
    }

    public Long getValue()
    {
        return mValue;
    }

    @Override
    public String getWireValue()
    {
        return String.valueOf(mValue);
    }
}
