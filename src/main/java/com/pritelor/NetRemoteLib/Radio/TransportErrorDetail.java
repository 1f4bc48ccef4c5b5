/*
 * Immutable pair of a transport error kind and a free-text message; only the kind has a getter, so
 * callers see the message through toString.
 */
package com.pritelor.NetRemoteLib.Radio;

public class TransportErrorDetail
{
    public enum ErrorCode
    {
        InvalidSession,
        ConnectionError,
        IOProblem,
        ProtocolError,
        ParseError
    }

    private final ErrorCode mErrorCode;
    private final String mMessage;

    public TransportErrorDetail(ErrorCode errorCode, String message)
    {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public ErrorCode getErrorCode()
    {
        return mErrorCode;
    }

    @Override
    public String toString()
    {
        // A null message prints as "null", for example "IOProblem: null".
        return mErrorCode + ": " + mMessage;
    }
}
