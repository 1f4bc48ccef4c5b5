package com.pritelor.NetRemoteLib.Radio;

import com.pritelor.NetRemoteLib.Node.NodeInfo;

/** One node's outcome in a GET_MULTIPLE: the node, or ERROR with mNodeInfo null. */
public class NodeResponse
{
    public enum NodeResponseType
    {
        OK,
        ERROR
    }

    public NodeResponseType mType;
    public NodeInfo mNodeInfo;
    public NodeErrorResponse mError;

    public NodeResponse(NodeInfo nodeInfo, NodeErrorResponse error)
    {
        mType = error == null ? NodeResponseType.OK : NodeResponseType.ERROR;
        mNodeInfo = nodeInfo;
        mError = error;
    }
}
