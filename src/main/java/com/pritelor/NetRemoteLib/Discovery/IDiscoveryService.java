/*
 * Declares how callers drive device discovery. Callers can add and remove scan listeners and
 * start, stop, rescan or run a single scan on demand. They tear the service down through close and
 * cleanup, and can reinitialise it. Settings cover the Bonjour service types, the vendor IDs,
 * whether device details are fetched with GetMultiple, and adding speakers taken from a multiroom
 * device list. A single scan lasts 15000 ms (15 seconds).
 */
package com.pritelor.NetRemoteLib.Discovery;

import com.pritelor.NetRemoteLib.Discovery.scanner.IScanListener;
import com.pritelor.NetRemoteLib.Discovery.scanner.IScanOnDemandListener;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomDeviceListAll;

/**
 * DiscoveryService includes mDNS scan + SSDP scan. Abstracted through IDiscoveryService
 * interface 
 * {@hide}
 */
public interface IDiscoveryService
{
    boolean addListener(IScanListener myListener);

    boolean removeListener(IScanListener myListener);

    void start(boolean doDnsDumpNotScan);

    public boolean isRunning();

    void reInit();

    void close();

    void stop();

    void rescan();

    void singleScanOnDemand(boolean rescan,
                            IScanOnDemandListener scanOnDemandListener);

    void cleanup();

    void setBonjourServiceTypeList(String[] serviceTypeList);

    void setVendorIDsList(String[] vendorIDsList);

    void setUseGetMultipleForDeviceDetailsRetrieval(boolean status);

    void allowSpeakerToBeAddedFromDeviceListAll(boolean allow);

    void tryToAddSpeakerFromDeviceListAll(BaseMultiroomDeviceListAll.ListItem listItem);

    /**
     * Duration of a single scan for devices
     */
    public static final long SINGLE_SCAN_FOR_DEVICES_TIME_MS = 15000;
}
