/*
 * Turns a DeviceRecord into a JSON text and stores it in a private SharedPreferences file chosen
 * by the Wi-Fi SSID, so each network keeps its own set of speakers.
 */
package com.pritelor.NetRemoteLib.Discovery.deviceSerializer;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps the details of the speakers seen on one Wi-Fi network, one entry per speaker. */
public class DeviceDetailsSerializer
{
    private static final String PREFERENCES_PREFIX = "NetRemoteDevices_";

    private final SharedPreferences mPreferences;

    public DeviceDetailsSerializer(Context context, String wifiSSID)
    {
        // The file name is the prefix plus the SSID, e.g. "NetRemoteDevices_Home"; a null SSID
        // gives "NetRemoteDevices_null".
        mPreferences = context.getSharedPreferences(PREFERENCES_PREFIX + wifiSSID, Context.MODE_PRIVATE);
    }

    public void saveDeviceRecord(DeviceRecord record)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("ID", record.ID);
            json.put("UDN", record.UDN);
            json.put("SerialNumber", record.SerialNumber);
            json.put("FriendlyName", record.FriendlyName);
            json.put("IP", record.IP);
            json.put("FsApiLocation", record.FsApiLocation);
            json.put("DeviceInfoLocation", record.DeviceInfoLocation);
            json.put("ModelName", record.ModelName);
            json.put("ModelNumber", record.ModelNumber);
            json.put("MultiroomVersion", record.MultiroomVersion);
            json.put("VendorID", record.VendorID);
        }
        catch (JSONException e)
        {
            // If any put fails, nothing is written and the earlier entry for this speaker stays.
            return;
        }
        // Keyed by UDN, or by ID when there is no UDN, so saving a speaker again replaces its
        // entry; apply writes to disk asynchronously.
        mPreferences.edit().putString(record.UDN != null ? record.UDN : record.ID, json.toString()).apply();
    }
}
