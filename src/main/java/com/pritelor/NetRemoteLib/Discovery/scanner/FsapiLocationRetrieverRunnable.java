/*
 * Fetches the XML document at an SSDP LOCATION, copies the text of its first webfsapi element into
 * a DeviceRecord's FsApiLocation and then notifies the listener. The fetch runs on whatever thread
 * runs the runnable. On a missing element or any exception it only logs, so the listener hears
 * only of successes. readXml and getText are also used by DiscoveryService to read UPnP
 * descriptions.
 */
package com.pritelor.NetRemoteLib.Discovery.scanner;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;
import com.pritelor.NetRemoteLib.NetRemote;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;
import com.pritelor.loggerlib.LogLevel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a speaker's /device document (named by an SSDP LOCATION) and takes the node API URL from
 * its webfsapi element into the record.
 */
public class FsapiLocationRetrieverRunnable implements Runnable
{
    private final String mLocation;
    private final DeviceRecord mRecord;
    private final IFsapiLocationRetrieverListener mListener;

    public FsapiLocationRetrieverRunnable(String location, DeviceRecord record, IFsapiLocationRetrieverListener listener)
    {
        mLocation = location;
        mRecord = record;
        mListener = listener;
    }

    @Override
    public void run()
    {
        try
        {
            String fsapi = getText(readXml(mLocation), "webfsapi");
            if (fsapi == null)
            {
                NetRemote.log(64, LogLevel.Warning, "No webfsapi in " + mLocation);
                return;
            }
            // The write is made under the record's monitor, so it is ordered with other code that
            // locks the same record.
            synchronized (mRecord)
            {
                mRecord.FsApiLocation = fsapi;
            }
            // Called on the running thread after the field is set, so the listener sees the new
            // FsApiLocation.
            mListener.onFsapiLocationRetrieved(mRecord);
        }
        catch (Exception e)
        {
            NetRemote.log(64, LogLevel.Warning, "Could not read " + mLocation + ": " + e);
        }
    }

    /** Fetches and parses an XML document over HTTP. */
    public static Element readXml(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With both timeouts at 5 s, a speaker that stops answering makes the fetch fail rather
        // than hang.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try
        {
            InputStream in = connection.getInputStream();
            try
            {
                return RadioHttp.xmlFactory().newDocumentBuilder().parse(in).getDocumentElement();
            }
            finally
            {
                // The stream is closed before the connection is disconnected, even when parsing
                // throws.
                in.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /** The trimmed text of the first element with this tag, or null. */
    public static String getText(Element root, String tag)
    {
        NodeList nodes = root.getElementsByTagName(tag);
        // Searches the whole subtree, so a matching nested element counts; an element with only
        // whitespace gives "" rather than null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
