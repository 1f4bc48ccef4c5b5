/*
 * Concrete server-status node, buildable only from a wire Long value.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeMultiroomDeviceServerStatus extends BaseMultiroomDeviceServerStatus
{
    public NodeMultiroomDeviceServerStatus(Long value)
    {
        super(value);
    }
}
