/*
 * Saves one DeviceRecord on a worker thread. The record is saved under the Wi-Fi SSID given at
 * construction. run builds a DeviceDetailsSerializer, saves the record, tells the optional
 * listener, and then clears every field.
 */
package com.pritelor.NetRemoteLib.Discovery.deviceSerializer;

import android.content.Context;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;

/** {@hide} */
public class DeviceDetailsSerializerRunnable implements Runnable
{
    private Context mContext;
    private String mWiFiSSID;
    private DeviceRecord mDeviceRecord;
    private IDeviceDetailsSerializerListener mListener;

    public DeviceDetailsSerializerRunnable(Context context,
                                              String WiFiSSID,
                                              DeviceRecord deviceRecord,
                                              IDeviceDetailsSerializerListener listener)
    {
        mContext = context;
        mWiFiSSID = WiFiSSID;
        mDeviceRecord = deviceRecord;
        mListener = listener;
    }

    @Override
    public void run()
    {
        // A fresh serializer is built on each run from the context and SSID, and nothing is kept
        // between runs.
        DeviceDetailsSerializer deviceDetailsSerializer =
                new DeviceDetailsSerializer(mContext, mWiFiSSID);

        deviceDetailsSerializer.saveDeviceRecord(mDeviceRecord);
        
        if (mListener != null)
        {
            mListener.onDeviceDetailsSaved();
        }

        // After this every field is null, so one instance carries its data for exactly one run.
        dispose();
    }

    private void dispose()
    {
        mContext = null;
        mWiFiSSID = null;
        mDeviceRecord = null;
        mListener = null;
    }
}
