/*
 * Declares a discovery scanner that is started with a listener and an SSDP switch. It is told
 * whether it started or why it failed.
 */
package com.pritelor.NetRemoteLib.Discovery.scanner;

import com.pritelor.NetRemoteLib.EventHelper;

/** {@hide} */
public interface IDiscoveryScanner
{
    /**
     * Seconds without a refresh before DeviceRecord.HasTimedOut reports true: 40 × 1000L gives
     * 40000 ms.
     */
    public final static int DEVICE_DISAPPEARED_TIME_OUT = 40;

    enum ScanError
    {
        NO_ERROR,
        NETWORK_ERROR,
        UNKNOWN_ERROR
    }

    /**
     * onScannerStarted on the listener receives NO_ERROR on success or a network or unknown error.
     */
    void start(IDiscoveryScannerListener iDiscoveryScannerListener,
               boolean includeSSDP);

    void stop();

    void close();

    void clean();

    void setVendorIDList(String[] vendorIDList);

    void setEventHelper(EventHelper<Long, IScanDeviceAvailabilityListener> availabilityCheckHelper,
                        long mRecordTimeout);

    void registerDeviceAvailabilityCallback(boolean useCheckProcess,
                                            IScanDeviceAvailabilityListener scanDevicesAvailabilityListener);

    void unregisterDeviceAvailabilityCallback(IScanDeviceAvailabilityListener scanDevicesAvailabilityListener);

    /**
     * Matches a speaker by its IP address string.
     */
    boolean speakerIsHandledByScanner(String ipAddress);

    interface IDiscoveryScannerListener
    {
        void onScannerStarted(ScanError error);
    }
}
