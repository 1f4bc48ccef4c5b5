/*
 * Receives a write's outcome with the node written, which can be null, and on failure its error.
 */
package com.pritelor.NetRemoteLib.Radio;

import com.pritelor.NetRemoteLib.Node.NodeInfo;

public interface ISetNodeCallback
{
    void setNodeSuccess(NodeInfo node);

    void setNodeError(NodeInfo node, NodeErrorResponse error);
}
