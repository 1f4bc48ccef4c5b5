/*
 * Receives the record once its FsApiLocation has been set.
 */
package com.pritelor.NetRemoteLib.Discovery.scanner;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;

public interface IFsapiLocationRetrieverListener
{
    void onFsapiLocationRetrieved(DeviceRecord record);
}
