/*
 * Listener handed each node value the speaker reports as changed.
 */
package com.pritelor.NetRemoteLib.Radio;

import com.pritelor.NetRemoteLib.Node.NodeInfo;

public interface INodeNotificationCallback
{
    void onNodeUpdated(NodeInfo node);
}
