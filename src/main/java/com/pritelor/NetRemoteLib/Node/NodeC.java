/*
 * Holds one string value and sends it unchanged, so a null value yields a null wire value and
 * toString.
 */
package com.pritelor.NetRemoteLib.Node;

/** String nodes (c8_array on the wire). */
public abstract class NodeC extends NodeInfo
{
    private final String mValue;

    protected NodeC(String value)
    {
        mValue = value;
    }

    public String getValue()
    {
        return mValue;
    }

    @Override
    public String getWireValue()
    {
        return mValue;
    }
}
