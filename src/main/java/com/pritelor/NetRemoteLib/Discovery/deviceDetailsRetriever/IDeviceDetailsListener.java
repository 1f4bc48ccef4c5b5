/*
 * Callback pair for device detail retrieval; an error call carries the record together with a
 * result code from the enum.
 */
package com.pritelor.NetRemoteLib.Discovery.deviceDetailsRetriever;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;

/** {@hide} */
public interface IDeviceDetailsListener
{
    public static enum EDeviceDetailsResult
    {
        SUCCESS,
        DDXML_NOT_FOUND_ERROR,
        TIMEOUT_ERROR,
        XML_PARSE_ERROR,
        OTHER_ERROR
    }

    void onDeviceDetailsRetrieved(
            DeviceRecord deviceRecord);

    void onDeviceDetailsError(
            DeviceRecord deviceRecord,
            EDeviceDetailsResult errorCode);
}
