/*
 * ErrorResponse subtype that connection callbacks receive; it adds no fields of its own.
 */
package com.pritelor.NetRemoteLib.Radio;

public class ConnectionErrorResponse extends ErrorResponse
{
    public ConnectionErrorResponse(ErrorCode errorCode, TransportErrorDetail transportDetail)
    {
        super(errorCode, transportDetail);
    }
}
