/*
 * Runs SSDP discovery and turns each speaker into one RadioHttp, kept in a map keyed by UDN
 * alongside its latest DeviceRecord. The scanner's finds reach onScanDeviceAvailable. That hands
 * each one to a single-thread executor, which reads the node API details with GET_MULTIPLE, then
 * the UPnP description, and only then adds or updates the radio and tells the listeners. A second
 * single-thread scheduler checks every 5 s for records that have timed out and asks those speakers
 * for their friendly name, dropping any that fail. mRadios and mRecords share one lock, and every
 * listener call is made outside it.
 */
package com.pritelor.NetRemoteLib.Discovery.deviceDetailsRetriever;

import android.content.Context;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;
import com.pritelor.NetRemoteLib.Discovery.IDiscoveryService;
import com.pritelor.NetRemoteLib.Discovery.IRadioDiscoveryListener;
import com.pritelor.NetRemoteLib.Discovery.scanner.FsapiLocationRetrieverRunnable;
import com.pritelor.NetRemoteLib.Discovery.scanner.IDiscoveryScanner;
import com.pritelor.NetRemoteLib.Discovery.scanner.IScanDeviceAvailabilityListener;
import com.pritelor.NetRemoteLib.Discovery.scanner.IScanListener;
import com.pritelor.NetRemoteLib.Discovery.scanner.IScanOnDemandListener;
import com.pritelor.NetRemoteLib.Discovery.scanner.SSDPScanner;
import com.pritelor.NetRemoteLib.EventHelper;
import com.pritelor.NetRemoteLib.NetRemote;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomDeviceListAll;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoFriendlyName;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;
import com.pritelor.loggerlib.LogLevel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The discovery service NetRemote hands out: SSDP finds speakers, a GET_MULTIPLE reads each one's
 * details, and every speaker becomes one RadioHttp reported to the IRadioDiscoveryListeners. A
 * speaker is lost on its SSDP byebye, or when it stops answering once its record has timed out.
 * It lives in this package because retrieveInfo is package-private.
 */
public class DiscoveryService implements IDiscoveryService, IScanDeviceAvailabilityListener
{
    /**
     * Both the first delay and the gap between availability checks; with a fixed delay the gap
     * counts from the end of one check, so a slow check pushes the next one back.
     */
    private static final long AVAILABILITY_CHECK_PERIOD_MS = 5000;

    private final Context mContext;
    private final SSDPScanner mScanner = new SSDPScanner();
    /**
     * Copy-on-write, so the loops in radioFound and radioLost can run while listeners are added or
     * removed, each loop working on a snapshot.
     */
    private final List<IRadioDiscoveryListener> mRadioListeners = new CopyOnWriteArrayList<IRadioDiscoveryListener>();
    private final List<IScanListener> mScanListeners = new CopyOnWriteArrayList<IScanListener>();
    /**
     * The monitor of this map also guards mRecords, so the two maps are always changed together.
     */
    private final Map<String, RadioHttp> mRadios = new HashMap<String, RadioHttp>();
    /**
     * Latest record per UDN, whose timestamp checkAvailability tests; replaced on every successful
     * detail read.
     */
    private final Map<String, DeviceRecord> mRecords = new HashMap<String, DeviceRecord>();
    /**
     * One thread, so detail retrievals run one at a time in arrival order and calls to radioFound
     * never overlap.
     */
    private final ExecutorService mRetrieverExecutor = Executors.newSingleThreadExecutor(daemon("NetRemote details retriever"));
    private final ScheduledExecutorService mCheckExecutor = Executors.newSingleThreadScheduledExecutor(daemon("NetRemote availability check"));
    /**
     * Non-null while the periodic check is scheduled; start and stop, both synchronized, set and
     * clear it, so repeated start calls schedule only one check.
     */
    private ScheduledFuture<?> mCheck;
    /**
     * Passed to every detail retrieval; setVendorIDsList replaces the whole array.
     */
    private String[] mVendorIds = {"undok"};
    /**
     * Volatile because the single-scan thread reads it while start and stop write it under the
     * service's own lock.
     */
    private volatile boolean mRunning;

    public DiscoveryService(Context context)
    {
        mContext = context;
        mScanner.setEventHelper(new EventHelper<Long, IScanDeviceAvailabilityListener>(), 0);
        // Registers this service as the scanner's availability callback, so the scanner's finds
        // and losses arrive through onScanDeviceAvailable and onScanDeviceDisappeared.
        mScanner.registerDeviceAvailabilityCallback(false, this);
    }

    /**
     * Named daemon threads, so neither executor keeps the JVM alive on its own.
     */
    private static ThreadFactory daemon(final String name)
    {
        return new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public void addRadioDiscoveryListener(IRadioDiscoveryListener listener)
    {
        mRadioListeners.add(listener);
        // A new listener is told at once, on the caller's thread, about every radio already known,
        // so it needs no separate query.
        for (Radio radio : getRadios())
        {
            listener.onRadioFound(radio);
        }
    }

    public void removeRadioDiscoveryListener(IRadioDiscoveryListener listener)
    {
        mRadioListeners.remove(listener);
    }

    private List<Radio> getRadios()
    {
        synchronized (mRadios)
        {
            // A snapshot copy, so callers can iterate and call listeners while the map changes.
            return new ArrayList<Radio>(mRadios.values());
        }
    }

    @Override
    public boolean addListener(IScanListener listener)
    {
        return mScanListeners.add(listener);
    }

    @Override
    public boolean removeListener(IScanListener listener)
    {
        return mScanListeners.remove(listener);
    }

    /** Only SSDP is scanned here, so doDnsDumpNotScan changes nothing. */
    @Override
    public synchronized void start(boolean doDnsDumpNotScan)
    {
        // Each call goes on to the scanner's start; the mCheck test keeps it to one periodic check
        // however often start is called.
        mRunning = true;
        mScanner.start(new IDiscoveryScanner.IDiscoveryScannerListener()
        {
            @Override
            public void onScannerStarted(IDiscoveryScanner.ScanError error)
            {
                // The scanner's error is only logged, whatever its value; the service does not act
                // on it.
                NetRemote.log(64, LogLevel.Info, "Discovery: scanner started: " + error);
            }
        }, true);
        if (mCheck == null)
        {
            mCheck = mCheckExecutor.scheduleWithFixedDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    checkAvailability();
                }
            }, AVAILABILITY_CHECK_PERIOD_MS, AVAILABILITY_CHECK_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public boolean isRunning()
    {
        return mRunning;
    }

    @Override
    public void reInit()
    {
        // cleanup reports every speaker lost first; only a running service then searches again, so
        // after stop reInit just empties the maps.
        cleanup();
        if (mRunning)
        {
            rescan();
        }
    }

    @Override
    public synchronized void stop()
    {
        // The check is cancelled without interrupting one already running; known radios are kept
        // and no loss is reported.
        mRunning = false;
        mScanner.stop();
        if (mCheck != null)
        {
            mCheck.cancel(false);
            mCheck = null;
        }
    }

    @Override
    public void close()
    {
        stop();
        mScanner.close();
        // Listeners are cleared before the radios are closed, so closing reports no losses to
        // anyone.
        mRadioListeners.clear();
        mScanListeners.clear();
        for (Radio radio : getRadios())
        {
            radio.close();
        }
        synchronized (mRadios)
        {
            mRadios.clear();
            mRecords.clear();
        }
        // shutdownNow interrupts any running retrieval or check and drops queued ones.
        mRetrieverExecutor.shutdownNow();
        mCheckExecutor.shutdownNow();
    }

    /** Restarts the SSDP search (a new burst of M-SEARCH). */
    @Override
    public void rescan()
    {
        start(false);
    }

    /** Reports the radios known after one scan period. */
    @Override
    public void singleScanOnDemand(final boolean rescan, final IScanOnDemandListener scanOnDemandListener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A stopped service is started here and left running; a running one searches again
                // only when rescan is true.
                if (rescan || !mRunning)
                {
                    rescan();
                }
                try
                {
                    // SINGLE_SCAN_FOR_DEVICES_TIME_MS comes from IDiscoveryService; the result is
                    // every radio known when it elapses, including ones found before this call.
                    Thread.sleep(SINGLE_SCAN_FOR_DEVICES_TIME_MS);
                }
                catch (InterruptedException e)
                {
                    // An interrupted wait ends the thread without calling the listener.
                    return;
                }
                // The listener is called on this background thread, not the UI thread.
                scanOnDemandListener.onScanResults(getRadios());
            }
        }, "NetRemote single scan").start();
    }

    /** Forgets every speaker (each is reported lost); the next search finds them again. */
    @Override
    public void cleanup()
    {
        mScanner.clean();
        List<String> udns;
        synchronized (mRadios)
        {
            // The UDNs are copied so that radioLost, which takes the lock itself and then calls
            // listeners, runs outside it.
            udns = new ArrayList<String>(mRadios.keySet());
        }
        for (String udn : udns)
        {
            radioLost(udn);
        }
    }

    /** mDNS is not scanned by this service. */
    @Override
    public void setBonjourServiceTypeList(String[] serviceTypeList)
    {
    }

    @Override
    public void setVendorIDsList(String[] vendorIDsList)
    {
        mVendorIds = vendorIDsList;
        // The new list is used by later retrievals and also passed to the scanner; records already
        // retrieved are not read again.
        mScanner.setVendorIDList(vendorIDsList);
    }

    /** GET_MULTIPLE is the only way this service reads a speaker's details. */
    @Override
    public void setUseGetMultipleForDeviceDetailsRetrieval(boolean status)
    {
    }

    /** Speakers are only taken from SSDP here, never from another speaker's device list. */
    @Override
    public void allowSpeakerToBeAddedFromDeviceListAll(boolean allow)
    {
    }

    @Override
    public void tryToAddSpeakerFromDeviceListAll(BaseMultiroomDeviceListAll.ListItem listItem)
    {
    }

    @Override
    public void onScanDeviceAvailable(final DeviceRecord record)
    {
        // Queued rather than done in the scanner's callback, so a slow speaker holds up only the
        // retrievals behind it.
        mRetrieverExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                new DeviceDetailsRetrieverWithGetMultiple().retrieveInfo(record, mVendorIds, null, new IDeviceDetailsListener()
                {
                    @Override
                    public void onDeviceDetailsRetrieved(DeviceRecord deviceRecord)
                    {
                        // The description is read before radioFound, so the radio is created or
                        // updated with model number, icon and URLs already set; both run on the
                        // retriever thread.
                        readDeviceDescription(deviceRecord);
                        radioFound(deviceRecord);
                    }

                    @Override
                    public void onDeviceDetailsError(DeviceRecord deviceRecord, EDeviceDetailsResult errorCode)
                    {
                        NetRemote.log(64, LogLevel.Warning, "Discovery: no details for " + deviceRecord + ": " + errorCode);
                        // the next SSDP reply from this speaker tries again
                        deviceRecord.Invalidated = true;
                    }
                });
            }
        });
    }

    @Override
    public void onScanDeviceDisappeared(DeviceRecord record)
    {
        // Losses are matched by UDN, the key of both maps; a record without one is ignored.
        if (record.UDN != null)
        {
            radioLost(record.UDN);
        }
    }

    /** Model number, icon, web page and renderer come from the UPnP description (dd.xml), when there is one. */
    private void readDeviceDescription(DeviceRecord record)
    {
        if (record.DeviceInfoLocation == null)
        {
            // Without a description URL the record keeps whatever model number and URLs it had.
            return;
        }
        try
        {
            Element root = FsapiLocationRetrieverRunnable.readXml(record.DeviceInfoLocation);
            // A missing modelNumber sets ModelNumber to null; getText searches the whole document,
            // so "url" takes the first url element anywhere, such as the first icon's.
            record.ModelNumber = FsapiLocationRetrieverRunnable.getText(root, "modelNumber");
            String icon = FsapiLocationRetrieverRunnable.getText(root, "url");
            if (icon != null)
            {
                record.ImageURL = new URL(new URL(record.DeviceInfoLocation), icon).toString();
            }
            String presentation = FsapiLocationRetrieverRunnable.getText(root, "presentationURL");
            if (presentation != null)
            {
                record.PresentationURL = new URL(new URL(record.DeviceInfoLocation), presentation).toString();
            }
            NodeList services = root.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++)
            {
                Element service = (Element) services.item(i);
                String type = FsapiLocationRetrieverRunnable.getText(service, "serviceType");
                String control = FsapiLocationRetrieverRunnable.getText(service, "controlURL");
                // Any AVTransport version matches; if several services match, the last one wins.
                if (type != null && type.startsWith("urn:schemas-upnp-org:service:AVTransport:") && control != null)
                {
                    record.AVTransportControlURL = new URL(new URL(record.DeviceInfoLocation), control).toString();
                }
            }
        }
        catch (Exception e)
        {
            // A network, parse or URL failure is only logged; fields set before it stay set and
            // the speaker is still added with a partial record.
            NetRemote.log(64, LogLevel.Warning, "Discovery: could not read " + record.DeviceInfoLocation + ": " + e);
        }
    }

    private void radioFound(DeviceRecord record)
    {
        RadioHttp radio;
        boolean found = false;
        boolean updated = false;
        synchronized (mRadios)
        {
            radio = mRadios.get(record.UDN);
            if (radio == null)
            {
                radio = new RadioHttp(record);
                mRadios.put(record.UDN, radio);
                found = true;
            }
            else
            {
                // Listeners get onRadioUpdated only when update returns true; otherwise a repeat
                // retrieval is reported to no one.
                updated = radio.update(record);
            }
            // The newest record replaces the stored one and its timestamp is refreshed, so each
            // successful retrieval restarts the record's timeout.
            mRecords.put(record.UDN, record);
            record.refreshTimeStamp();
        }
        for (IRadioDiscoveryListener listener : mRadioListeners)
        {
            if (found)
            {
                listener.onRadioFound(radio);
            }
            else if (updated)
            {
                listener.onRadioUpdated(radio);
            }
        }
    }

    private void radioLost(String udn)
    {
        RadioHttp radio;
        synchronized (mRadios)
        {
            // Removed under the lock, so a second radioLost for the same UDN finds null and
            // reports nothing.
            radio = mRadios.remove(udn);
            mRecords.remove(udn);
        }
        if (radio != null)
        {
            for (IRadioDiscoveryListener listener : mRadioListeners)
            {
                listener.onRadioLost(radio);
            }
            // The radio is closed only after every listener has been told it is lost.
            radio.close();
        }
    }

    /** A speaker whose record has timed out is asked for its name; no answer means it is lost. */
    private void checkAvailability()
    {
        Map<String, DeviceRecord> records;
        synchronized (mRadios)
        {
            // Works on a copy, so the requests and radioLost can run without holding the lock.
            records = new HashMap<String, DeviceRecord>(mRecords);
        }
        for (final Map.Entry<String, DeviceRecord> entry : records.entrySet())
        {
            final DeviceRecord record = entry.getValue();
            RadioHttp radio;
            synchronized (mRadios)
            {
                radio = mRadios.get(entry.getKey());
            }
            // Radios removed since the copy, and records that have not timed out, are skipped;
            // each timed-out speaker gets one friendly-name request per check.
            if (radio == null || !record.HasTimedOut())
            {
                continue;
            }
            radio.getNode(NodeSysInfoFriendlyName.class, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeResult(NodeInfo node)
                {
                    // An answer restarts the timeout, so the speaker is asked again only after
                    // another full timeout.
                    record.refreshTimeStamp();
                }

                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse error)
                {
                    // Any error loses the speaker at once; a later SSDP reply and detail read
                    // bring it back as a new RadioHttp.
                    record.Invalidated = true;
                    radioLost(entry.getKey());
                }
            });
        }
    }
}
