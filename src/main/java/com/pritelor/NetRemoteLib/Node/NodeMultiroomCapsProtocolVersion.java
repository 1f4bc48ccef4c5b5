/*
 * Integer node; a null value is sent as the text null.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomCapsProtocolVersion extends NodeInteger
{
    public NodeMultiroomCapsProtocolVersion(Long value)
    {
        super(value);
    }
}
