package com.pritelor.NetRemoteLib.Node;

/** Enum nodes (e8 on the wire): the value is the ordinal of the constant in E. */
public abstract class NodeE8<E extends Enum<E>> extends NodeInteger
{
    private final E[] mConstants;

    protected NodeE8(Long value, E[] constants)
    {
        super(value);
        mConstants = constants;
    }

    protected NodeE8(E value, E[] constants)
    {
        this(Long.valueOf(value.ordinal()), constants);
    }

    /** The constant for the value, or null for a value this client does not know. */
    public E getValueEnum()
    {
        Long value = getValue();
        if (value == null || value < 0 || value >= mConstants.length)
        {
            return null;
        }
        return mConstants[value.intValue()];
    }

    @Override
    public String toString()
    {
        E e = getValueEnum();
        return e != null ? e.name() : String.valueOf(getValue());
    }
}
