package com.pritelor.NetRemoteLib.Radio;

import java.util.Map;

public interface IGetNodesCallback
{
    /** One entry per requested class. */
    void onResult(Map<Class, NodeResponse> nodeResponses);
}
