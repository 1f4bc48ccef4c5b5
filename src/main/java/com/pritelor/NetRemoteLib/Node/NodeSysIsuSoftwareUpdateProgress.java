/*
 * Node with a Long value, passed unchanged to the NodeInteger constructor.
 */
package com.pritelor.NetRemoteLib.Node;

public class NodeSysIsuSoftwareUpdateProgress extends NodeInteger
{
    public NodeSysIsuSoftwareUpdateProgress(Long value)
    {
        super(value);
    }
}
