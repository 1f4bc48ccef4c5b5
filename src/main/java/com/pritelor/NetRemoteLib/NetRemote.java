/*
 * Wraps one DiscoveryService made from the Context and forwards vendor IDs, listeners and close to
 * it. Static log methods write to Android's Log under the tag "NetRemote"; their mask argument is
 * ignored, and the two-argument form always logs at Info. createStaticRadioHTTP makes radios for
 * fixed addresses outside discovery.
 */
package com.pritelor.NetRemoteLib;

import android.content.Context;
import android.util.Log;

import com.pritelor.NetRemoteLib.Discovery.IDiscoveryService;
import com.pritelor.NetRemoteLib.Discovery.IRadioDiscoveryListener;
import com.pritelor.NetRemoteLib.Discovery.deviceDetailsRetriever.DiscoveryService;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;
import com.pritelor.loggerlib.LogLevel;

/** Entry point of the library: speaker discovery and radios for known addresses. */
public class NetRemote
{
    private static final String TAG = "NetRemote";
    private static final String VERSION = "1.0";

    private final DiscoveryService mDiscoveryService;

    /** flags: given by the app (1); this library defines no flag. */
    public NetRemote(Context context, int flags)
    {
        // flags is neither stored nor passed on.
        mDiscoveryService = new DiscoveryService(context);
    }

    public static String getVersion()
    {
        return VERSION;
    }

    public static void log(int mask, LogLevel level, String msg)
    {
        log(level, msg);
    }

    public static void log(int mask, String msg)
    {
        log(LogLevel.Info, msg);
    }

    public static void log(LogLevel level, String msg)
    {
        // Any other level, including LogLevel.Info or null, maps to Log.INFO.
        int priority = Log.INFO;
        if (level == LogLevel.Debug)
        {
            priority = Log.DEBUG;
        }
        else if (level == LogLevel.Warning)
        {
            priority = Log.WARN;
        }
        else if (level == LogLevel.Error)
        {
            priority = Log.ERROR;
        }
        Log.println(priority, TAG, msg);
    }

    public static void assertTrue(boolean condition)
    {
        if (!condition)
        {
            // Element 1 of the stack trace is the caller of assertTrue, so the log names the
            // failing check; nothing is thrown.
            log(LogLevel.Error, "assertion failed at " + new Throwable().getStackTrace()[1]);
        }
    }

    public void setVendorIDsList(String[] vendorIDs)
    {
        mDiscoveryService.setVendorIDsList(vendorIDs);
    }

    public IDiscoveryService getDiscoveryService()
    {
        return mDiscoveryService;
    }

    public void addRadioDiscoveryListener(IRadioDiscoveryListener listener)
    {
        mDiscoveryService.addRadioDiscoveryListener(listener);
    }

    public void removeRadioDiscoveryListener(IRadioDiscoveryListener listener)
    {
        mDiscoveryService.removeRadioDiscoveryListener(listener);
    }

    public void close()
    {
        // Stops discovery, drops every listener, closes each radio it found and shuts down the
        // service's executors.
        mDiscoveryService.close();
    }

    /** A radio for a speaker at a known host, with its node API at http://host/fsapi. */
    public Radio createStaticRadioHTTP(String host, String name, String id)
    {
        return new RadioHttp(name, id, "http://" + host + "/fsapi");
    }
}
