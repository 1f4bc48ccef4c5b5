package com.pritelor.NetRemoteLib.Radio;

/** The failure of a node request; its presence means the request did not succeed. */
public class NodeErrorResponse extends ErrorResponse
{
    public NodeErrorResponse(ErrorCode errorCode, TransportErrorDetail transportDetail)
    {
        super(errorCode, transportDetail);
    }

    public boolean getOverallSuccess()
    {
        return false;
    }
}
