package com.pritelor.NetRemoteLib.Radio;

public interface IConnectionCallback
{
    void onConnectionSuccess(Radio radio);

    /** The session was lost after it had been opened (e.g. another client took it). */
    void onDisconnected(Radio radio, ConnectionErrorResponse error);

    void onConnectionError(Radio radio, ConnectionErrorResponse error);
}
