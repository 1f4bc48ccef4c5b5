/*
 * An immutable pair of error code and optional transport detail, both fixed in the constructor and
 * read back through getters; the same shape serves connection and node errors through subclasses.
 */
package com.pritelor.NetRemoteLib.Radio;

/** Why a request to a speaker failed. Transport failures carry a TransportErrorDetail. */
public class ErrorResponse
{
    /**
     * Covers both transport-level failures and the node API's own status replies, so one code can
     * describe either.
     */
    public enum ErrorCode
    {
        NetworkProblem,
        NetworkTimeout,
        TransportError,
        NodeDoesNotExist,
        NodeBlocked,
        PacketBad,
        Fail,
        Timeout,
        ListEnd
    }

    private final ErrorCode mErrorCode;
    private final TransportErrorDetail mTransportDetail;

    public ErrorResponse(ErrorCode errorCode, TransportErrorDetail transportDetail)
    {
        mErrorCode = errorCode;
        mTransportDetail = transportDetail;
    }

    public ErrorCode getErrorCode()
    {
        return mErrorCode;
    }

    public TransportErrorDetail getTransportDetail()
    {
        return mTransportDetail;
    }

    @Override
    public String toString()
    {
        // The detail is appended in parentheses only when present: a Fail with no detail prints as
        // just Fail, while a detail adds its own string after the code.
        return mErrorCode + (mTransportDetail != null ? " (" + mTransportDetail + ")" : "");
    }
}
