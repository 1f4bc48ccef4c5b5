/*
 * Told by a scanner when a device record appears or disappears; DiscoveryService implements it.
 */
package com.pritelor.NetRemoteLib.Discovery.scanner;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;

public interface IScanDeviceAvailabilityListener
{
    void onScanDeviceAvailable(DeviceRecord record);

    void onScanDeviceDisappeared(DeviceRecord record);
}
