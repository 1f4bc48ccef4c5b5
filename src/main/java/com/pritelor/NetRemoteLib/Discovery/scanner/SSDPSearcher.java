package com.pritelor.NetRemoteLib.Discovery.scanner;

import com.pritelor.NetRemoteLib.NetRemote;
import com.pritelor.loggerlib.LogLevel;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;

/**
 * Sends MSEARCH UPNP requests on IPV4 multicast address [239.255.255.250]
 * <p/>
 * Uses SSDPScanner.AllSockets collection of multicast sockets
 * <p/>
 * {@hide}
 */
class SSDPSearcher implements Runnable
{
    private static final String SSDP_ALL_MSEARCH_QUERY = "ssdp:all";
    private static final String UPNP_ROOT_SSDP_MSEARCH_QUERY = "upnp:rootdevice";
    private static final long WAIT_BETWEEN_VENDORID_MSEARCH_MS = 500;
    /**
     * Seconds waited after each query in a burst. A burst sends three queries, so it takes about 3
     * × 6 = 18 s.
     */
    private static final int SEARCH_PACKET_INTERVAL = 6;
    /**
     * This is sent as the MX header, the number of seconds a responder may delay its reply. The
     * heartbeat also waits this long after each burst.
     */
    private static final int MX_INTERVAL_SECONDS = 5;
    /**
     * One heartbeat cycle is about 120 + 18 + 5 = 143 s.
     */
    private static final int HEARTBEAT_FREQUENCY_SECONDS = 120;

    private String[] mSearchQueries = null;
    private boolean HasBeenAborted = false;

    private final Object mLock = new Object();
    private Thread WorkerThread = null;
    private SSDPScanner mSsdpScanner = null;

    //******************************************************************************************************************

    /***
     * Constructs an SSDP searcher, and starts its worker thread.
     *
     * @param scanner the SSDPScanner instance to provide the multicast sockets
     * @param searchQueries     the SSDP queries to issue, one for each ID required
     */
    SSDPSearcher(SSDPScanner scanner,
                 String[] searchQueries)
    {
        mSsdpScanner = scanner;
        mSearchQueries = searchQueries;

        synchronized (mLock)
        {
            WorkerThread = new Thread(this, "SSDP Searcher");
            WorkerThread.start();
        }
    }

    /***
     * This needs to be called externally to close the SSDP searcher.
     */
    void Abort()
    {
        synchronized (mLock)
        {
            HasBeenAborted = true;
            if (WorkerThread != null)
            {
                // Interrupting cuts short whichever sleep the worker is in. The swallowed
                // exception then reaches the HasBeenAborted checks, which end the loop.
                WorkerThread.interrupt();
            }
            // With mSsdpScanner null, any later IssueSearch sends nothing, because it checks under
            // the same lock.
            mSsdpScanner = null;
        }
    }


    /***
     * Run operation to send initial burst of MSEARCH queries, and then regularly send queries.
     */
    public void run()
    {
        NetRemote.log(64, LogLevel.Info, "Start SSDP Searcher Thread");

        sendInitialSearchPackets();
        heartbeatSearchPackets();

        NetRemote.log(64, LogLevel.Info, "close SSDP Searcher Thread");

        synchronized (mLock)
        {
            // Cleared under the lock, so an Abort after the thread ends does not interrupt a
            // finished thread.
            WorkerThread = null;
        }
    }


    private void sendInitialSearchPackets()
    {
        sendMSEARCHBurst();
    }


    private void heartbeatSearchPackets()
    {
        // The heartbeat sleeps before its first send, because the initial burst has just gone out.
        while (!HasBeenAborted)
        {
            try
            {
                // Interruption only shortens the wait; the abort check below decides whether to
                // continue.
                Thread.sleep(HEARTBEAT_FREQUENCY_SECONDS * 1000);
            }
            catch (InterruptedException ex)
            {
            }

            if (HasBeenAborted)
            {
                break;
            }
            NetRemote.log(LogLevel.Info, "SSDP: Heartbeat search");

            sendMSEARCHBurst();

            try
            {
                Thread.sleep(MX_INTERVAL_SECONDS * 1000);
            }
            catch (InterruptedException ex)
            {
            }


            if (HasBeenAborted)
            {
                break;
            }
        }
    }

    /***
     * Send a series of MSEARCH requests in a timely manner, to encourage responses.
     */
    void sendMSEARCHBurst()
    {
        // The order is ssdp:all, upnp:rootdevice, then ssdp:all again. Abort is only checked
        // between queries, so the first always goes out.
        IssueSearch(SSDP_ALL_MSEARCH_QUERY);
        waitForResponses();

        if (!HasBeenAborted)
        {
            IssueSearch(UPNP_ROOT_SSDP_MSEARCH_QUERY);
            waitForResponses();
        }

        if (!HasBeenAborted)
        {
            IssueSearch(SSDP_ALL_MSEARCH_QUERY);
            waitForResponses();
        }
    }

    private void waitForResponses()
    {
        try
        {
            Thread.sleep(SEARCH_PACKET_INTERVAL * 1000);
        }
        catch (InterruptedException ex)
        {
        }
    }


    /***
     * Loop through each SSDP query, and issue a query, and await the result. A wait is performed
     * after each query, to increase the searching resolution.
     */
    void IssueSearchForAllVendorIds()
    {
        for (String query : mSearchQueries)
        {
            IssueSearch(query);

            try
            {
                Thread.sleep(WAIT_BETWEEN_VENDORID_MSEARCH_MS);
            }
            catch (InterruptedException ex)
            {
            }

            if (HasBeenAborted)
            {
                return;
            }
        }
    }


    /***
     * Sends a multicast UPNP packet based on a given query. The packet is sent on all relevant IPV4
     * sockets, to address 239.255.255.250.
     *
     * @param query SSDP search filter
     */
    void IssueSearch(String query)
    {
        // Lines end in CRLF and a blank line ends the header block, as SSDP's HTTP-over-UDP format
        // requires.
        String msg = "";
        msg += "M-SEARCH * HTTP/1.1\r\n";
        msg += "ST: " + query + "\r\n";
        msg += "MX: " + MX_INTERVAL_SECONDS + "\r\n";
        msg += "MAN: \"ssdp:discover\"\r\n";
        msg += "HOST: 239.255.255.250:1900\r\n";
        msg += "\r\n";

        String errorMsg;
        Iterator<DatagramSocket> keys;

        synchronized (mLock)
        {
            if (mSsdpScanner != null)
            {
                // Locks are taken in the order mLock, then AllSockets. Other code locking both
                // must use this order to avoid deadlock.
                synchronized (mSsdpScanner.AllSockets)
                {
                    keys = mSsdpScanner.AllSockets.keySet().iterator();
                    while (keys.hasNext())
                    {
                        DatagramSocket sock = keys.next();
                        // AllSockets maps each socket to an InetAddress. Only entries whose
                        // address text contains the SSDP group are used.
                        InetAddress ib = mSsdpScanner.AllSockets.get(sock);

                        // only sockets bound to the SSDP multicast group
                        if (ib.toString().contains("239.255.255.250"))
                        {
                            // send M-SEARCH, in a try/catch as is possible the socket has become bad
                            try
                            {
                                // The length comes from msg.length(), which equals the byte count
                                // only while the message is ASCII. A non-ASCII query would break
                                // that.
                                DatagramPacket searchPacket = new DatagramPacket(msg.getBytes(), msg.length(), InetAddress.getByName("239.255.255.250"), 1900);
                                // A send failure on one socket is logged in the catch below, and
                                // the loop moves on to the remaining sockets.
                                sock.send(searchPacket);

                                NetRemote.log(128, LogLevel.Info, "SSDP: Issued search packet on interface address " + ib.toString() + " with query " + query + ".");
                                NetRemote.log(128, LogLevel.Info, "SSDP Issued MSEARCH:\n" + msg);
                            }
                            catch (Exception ex)
                            {
                                errorMsg = "SSDP: Failed to TX search packet on interface address " + ib.toString() + ". " + ex.getMessage();
                                NetRemote.log(64, LogLevel.Error, errorMsg);
                            }
                        }
                    }
                }
            }
        }
    }
}
