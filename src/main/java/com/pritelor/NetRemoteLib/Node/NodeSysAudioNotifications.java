/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysAudioNotifications extends NodeInteger
{
    public NodeSysAudioNotifications(Long value)
    {
        super(value);
    }
}
