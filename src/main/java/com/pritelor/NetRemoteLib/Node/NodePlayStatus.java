/*
 * Node whose Long value goes unchanged to BasePlayStatus; it adds nothing.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodePlayStatus extends BasePlayStatus
{
    public NodePlayStatus(Long value)
    {
        super(value);
    }
}
