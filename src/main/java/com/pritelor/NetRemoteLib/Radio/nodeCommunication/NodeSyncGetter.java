package com.pritelor.NetRemoteLib.Radio.nodeCommunication;

import com.pritelor.NetRemoteLib.Node.NodeDefs;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;

/**
 * Reads one node and blocks until the answer. On an error mErrorResponse is set and get() returns
 * a node of the class without a value, so callers can still read it.
 */
public class NodeSyncGetter
{
    public NodeErrorResponse mErrorResponse;

    private final Radio mRadio;
    private final Class mNodeClass;

    public NodeSyncGetter(Radio radio, Class nodeClass)
    {
        mRadio = radio;
        mNodeClass = nodeClass;
    }

    public NodeInfo get()
    {
        final NodeInfo[] result = new NodeInfo[1];
        mErrorResponse = null;
        mRadio.getNode(mNodeClass, true, new IGetNodeCallback()
        {
            @Override
            public void getNodeResult(NodeInfo node)
            {
                result[0] = node;
            }

            @Override
            public void getNodeError(Class nodeType, NodeErrorResponse error)
            {
                mErrorResponse = error;
            }
        });
        if (result[0] == null && mNodeClass != null)
        {
            try
            {
                result[0] = NodeDefs.Instance().CreateNode(mNodeClass, null);
            }
            catch (Exception e)
            {
                // a node class without a value constructor: nothing to return
            }
        }
        return result[0];
    }
}
