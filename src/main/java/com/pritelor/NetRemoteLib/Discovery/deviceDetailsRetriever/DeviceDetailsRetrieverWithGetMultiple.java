/*
 * Fills in a discovered DeviceRecord by asking the speaker for five nodes in one GetMultiple
 * request through a dedicated RadioHttp. retrieveInfo stores the record, the vendor list and the
 * listener in fields, then sends the request. The callback reads those same fields. The callback
 * checks that every node answered, that the MAC matches any serial already known and that the
 * vendor ID is allowed. It then either writes the values into the record and reports success, or
 * reports an error. Every path ends in dispose, which clears the fields and closes the radio.
 */
package com.pritelor.NetRemoteLib.Discovery.deviceDetailsRetriever;

import android.text.TextUtils;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomDeviceTransportOptimisation;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomDeviceTransportOptimisation;
import com.pritelor.NetRemoteLib.Node.NodePlatformOEMColorProduct;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoFriendlyName;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoNetRemoteVendorId;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanMacAddress;
import com.pritelor.NetRemoteLib.Radio.IGetNodesCallback;
import com.pritelor.NetRemoteLib.Radio.NodeResponse;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;
import com.pritelor.NetRemoteLib.utils.VendorIDsUtil;

import java.util.Map;

/** {@hide} */
public class DeviceDetailsRetrieverWithGetMultiple {
    /**
     * State shared between retrieveInfo and the node callback; an instance handles one retrieval,
     * since a new call overwrites these fields.
     */
    DeviceRecord mDeviceRecord;
    private String[] mVendorIds;
    private String[] mFirmwareBlacklist;
    IDeviceDetailsListener mDeviceDetailsListener;
    RadioHttp mRadio;

    /**
     * Written into MultiroomVersion for every device that passes the checks, whatever the speaker
     * reports.
     */
    public static final String ZoundAudsyncVersion = "128";

    /**
     * Expects the record to already carry ID, FsApiLocation and DeviceInfoLocation, because they
     * build the RadioHttp; the outcome arrives only through the listener.
     */
    void retrieveInfo(
            DeviceRecord deviceRecord,
            String[] vendorIds,
            String[] firmwareBlacklist,
            IDeviceDetailsListener deviceDetailsListener)
    {
        mDeviceRecord = deviceRecord;
        mVendorIds = vendorIds;
        mFirmwareBlacklist = firmwareBlacklist;
        mDeviceDetailsListener = deviceDetailsListener;

        mRadio = new RadioHttp("GetMultiple Info Retriever " + deviceRecord.FsApiLocation, deviceRecord.ID, deviceRecord.FsApiLocation);

        // by defaut we set the speaker as available
        mRadio.setIsCheckingAvailability(false);
        mRadio.setIsAvailable(true);

        mRadio.setDDXMLLocation(deviceRecord.DeviceInfoLocation);

        makeRequestToSpeaker();
    }

    private void makeRequestToSpeaker()
    {
        // The result map is keyed by these classes, which the callback uses to look up each
        // response.
        Class[] nodesToFetch =
        {
            NodeSysInfoFriendlyName.class,
            NodeSysNetWlanMacAddress.class,
            NodePlatformOEMColorProduct.class,
            NodeMultiroomDeviceTransportOptimisation.class,
            NodeSysInfoNetRemoteVendorId.class
        };

        mRadio.getNodesMultiple(nodesToFetch, true, new IGetNodesCallback()
        {
            @Override
            public void onResult(Map<Class, NodeResponse> nodeResponses)
            {
                // A single ERROR response among the five fails the whole retrieval with
                // OTHER_ERROR, even if the other nodes answered.
                for (NodeResponse response : nodeResponses.values())
                {
                    if (response.mType == NodeResponse.NodeResponseType.ERROR)
                    {
                        if (mDeviceDetailsListener != null)
                        {
                            mDeviceDetailsListener.onDeviceDetailsError(mDeviceRecord, IDeviceDetailsListener.EDeviceDetailsResult.OTHER_ERROR);
                        }
                        dispose();
                        return;
                    }
                }

                // Each get assumes the map has an entry for every requested class; the casts rely
                // on mNodeInfo being the matching node type.
                NodeSysInfoFriendlyName sysInfoFriendlyName = (NodeSysInfoFriendlyName) nodeResponses.get(NodeSysInfoFriendlyName.class).mNodeInfo;
                NodeSysNetWlanMacAddress macAddress = (NodeSysNetWlanMacAddress) nodeResponses.get(NodeSysNetWlanMacAddress.class).mNodeInfo;
                NodePlatformOEMColorProduct colorProduct = (NodePlatformOEMColorProduct) nodeResponses.get(NodePlatformOEMColorProduct.class).mNodeInfo;
                NodeMultiroomDeviceTransportOptimisation transportOptimisation = (NodeMultiroomDeviceTransportOptimisation) nodeResponses.get(NodeMultiroomDeviceTransportOptimisation.class).mNodeInfo;
                NodeSysInfoNetRemoteVendorId vendorId = (NodeSysInfoNetRemoteVendorId) nodeResponses.get(NodeSysInfoNetRemoteVendorId.class).mNodeInfo;

                // Accepts when no serial is known yet (null or empty) or the known serial equals
                // the MAC, and the vendor ID is in the list. For example, serial "X" with MAC "Y"
                // goes to the error branch even if the vendor matches.
                if ((TextUtils.isEmpty(mDeviceRecord.SerialNumber) || mDeviceRecord.SerialNumber.contentEquals(macAddress.getValue()))
                    && VendorIDsUtil.isInVendorIDsList(vendorId.getValue(), mVendorIds))
                {
                    mDeviceRecord.IsMultiroomCapable = true;
                    mDeviceRecord.MultiroomVersion = ZoundAudsyncVersion;
                    mDeviceRecord.FriendlyName = sysInfoFriendlyName.getValue();
                    mDeviceRecord.SerialNumber = macAddress.getValue();
                    // The MAC serves as both serial and UDN, so together with FriendlyName the
                    // name fields checked by IsComplete are filled.
                    mDeviceRecord.UDN = macAddress.getValue();
                    mDeviceRecord.ModelName = colorProduct.getValue();
                    // True only for ENABLED; any other enum value stores false, so the field is no
                    // longer null after success.
                    mDeviceRecord.transportOptimized =
                            transportOptimisation.getValueEnum() == BaseMultiroomDeviceTransportOptimisation.Ord.ENABLED;

                    if (mDeviceDetailsListener != null)
                    {
                        mDeviceDetailsListener.onDeviceDetailsRetrieved(mDeviceRecord);
                    }
                    // dispose runs after the callback has already been handed the record
                    // reference, so clearing mDeviceRecord does not affect the listener.
                    dispose();
                }
                else
                {
                    if (mDeviceDetailsListener != null)
                    {
                        // A serial mismatch or a vendor ID outside the list is reported as
                        // XML_PARSE_ERROR, not as a separate result.
                        mDeviceDetailsListener.onDeviceDetailsError(mDeviceRecord, IDeviceDetailsListener.EDeviceDetailsResult.XML_PARSE_ERROR);
                    }
                    dispose();
                }
            }
        });
    }

    /**
     * Drops every stored reference and closes the radio; the callback paths call it only after
     * notifying the listener.
     */
    void dispose()
    {
        mDeviceRecord = null;
        mVendorIds = null;
        mFirmwareBlacklist = null;
        mDeviceDetailsListener = null;

        mRadio.close();
    }
}
