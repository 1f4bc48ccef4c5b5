/*
 * Receives one node read's outcome: the node on success, or the requested class with its error.
 */
package com.pritelor.NetRemoteLib.Radio;

import com.pritelor.NetRemoteLib.Node.NodeInfo;

public interface IGetNodeCallback
{
    void getNodeResult(NodeInfo node);

    void getNodeError(Class nodeType, NodeErrorResponse error);
}
