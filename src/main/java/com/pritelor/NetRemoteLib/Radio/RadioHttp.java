/*
 * Talks to a speaker's node API with plain HTTP GETs: request builds the URL from the base
 * location, the operation, the PIN and, when asked, the session id, parses the XML reply with DOM,
 * and turns HTTP, I/O and parse failures into FsapiException, which each public method converts
 * into a callback error. Asynchronous calls go through one daemon executor thread, so they run one
 * at a time in submission order; sync calls run on the caller's thread. connect opens a session
 * and starts one daemon thread that long-polls GET_NOTIFIES and hands each decoded node to every
 * listener. A 404 on a session request or a failed poll clears the session and reports
 * onDisconnected once. close ends the object's life: it marks it closed, clears the session,
 * interrupts the poller and shuts the executor down, after which asynchronous calls are dropped
 * without a callback.
 */
package com.pritelor.NetRemoteLib.Radio;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;
import com.pritelor.NetRemoteLib.NetRemote;
import com.pritelor.NetRemoteLib.Node.NodeDefs;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeListItem;
import com.pritelor.loggerlib.LogLevel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A speaker reached over HTTP at its node API base URL (http://host/fsapi). Requests carry the PIN
 * and, while a session is open, its id; GET_NOTIFIES is long-polled on a thread of its own.
 */
public class RadioHttp extends Radio
{
    /**
     * How long opening the TCP connection may take before it fails as NetworkTimeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Applies to each read, including the GET_NOTIFIES long poll; a poll reply slower than this
     * becomes NetworkTimeout, which the poll loop treats as a lost session.
     */
    private static final int READ_TIMEOUT_MS = 15000;

    private final String mName;
    private final String mFsapiLocation;
    /**
     * Sent URL-encoded as the pin parameter on every request, CREATE_SESSION included; setPIN
     * replaces this default for later requests.
     */
    private String mPin = "1234";
    /**
     * Volatile because the poll thread, the executor and callers read it without the lock; null
     * means no session, which makes isConnectionOk false, stops the poll loop and makes requests
     * go out without sid.
     */
    private volatile String mSessionId;
    /**
     * Set once by close and never reset; the poll loop and its error handling check it.
     */
    private volatile boolean mClosed;
    private boolean mIsAvailable = true;
    private boolean mIsCheckingAvailability;
    private String mDDXMLLocation;
    /**
     * Kept from the latest successful connect so sessionLost can report onDisconnected to it.
     */
    private IConnectionCallback mConnectionCallback;
    /**
     * At most one poll thread at a time; guarded by this object's lock and cleared by close or by
     * the thread itself when it ends.
     */
    private Thread mNotifyThread;
    /**
     * Copy-on-write so the poll thread can iterate while other threads add or remove listeners;
     * adding the same listener twice makes it receive each notification twice.
     */
    private final List<INodeNotificationCallback> mNotificationListeners = new CopyOnWriteArrayList<INodeNotificationCallback>();
    /**
     * A single thread keeps asynchronous requests strictly ordered, so a SET queued before a GET
     * is sent first.
     */
    private final ExecutorService mExecutor;

    public RadioHttp(String name, String id, String fsapiLocation)
    {
        mName = name;
        // Gives getFriendlyName a value before any discovery record is applied.
        mFriendlyName = name;
        mUDN = id;
        mFsapiLocation = fsapiLocation;
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r, "RadioHttp " + mName);
                // Daemon so a pending request does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public RadioHttp(DeviceRecord record)
    {
        this(record.FriendlyName, record.UDN, record.FsApiLocation);
        // Runs after this(...), so the record's identity fields overwrite those the constructor
        // set.
        update(record);
        mDDXMLLocation = record.DeviceInfoLocation;
    }

    public void setPIN(String pin)
    {
        mPin = pin;
    }

    public void setIsCheckingAvailability(boolean checking)
    {
        mIsCheckingAvailability = checking;
    }

    public void setIsAvailable(boolean available)
    {
        mIsAvailable = available;
    }

    public void setDDXMLLocation(String location)
    {
        mDDXMLLocation = location;
    }

    public String getFsApiLocation()
    {
        return mFsapiLocation;
    }

    @Override
    public boolean isConnectionOk()
    {
        // Reflects only whether a session id is held; no request is made.
        return mSessionId != null;
    }

    @Override
    public String getSessionId()
    {
        return mSessionId;
    }

    /**
     * A sync job runs right here, callbacks included, on the caller's thread; an async job is
     * queued, and once close has shut the executor it is dropped and its callback never runs.
     */
    private void run(boolean sync, Runnable job)
    {
        if (sync)
        {
            job.run();
        }
        else if (!mExecutor.isShutdown())
        {
            mExecutor.execute(job);
        }
    }

    @Override
    public void connect(final boolean sync, final IConnectionCallback callback)
    {
        run(sync, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // CREATE_SESSION goes out without a session id, since none exists yet.
                    Element root = request("CREATE_SESSION", null, false);
                    String status = text(root, "status");
                    String sessionId = text(root, "sessionId");
                    // Both an FS_OK status and a sessionId element are required; anything else
                    // reaches the callback as Fail with a ProtocolError detail naming the status.
                    if (!"FS_OK".equals(status) || sessionId == null)
                    {
                        throw new FsapiException(ErrorResponse.ErrorCode.Fail, TransportErrorDetail.ErrorCode.ProtocolError, "CREATE_SESSION " + status);
                    }
                    // Holding the lock keeps close from running between storing the session and
                    // starting the poller.
                    synchronized (RadioHttp.this)
                    {
                        mSessionId = sessionId;
                        mConnectionCallback = callback;
                        // If a poll thread from an earlier session is still running it is reused
                        // and picks up the new id on its next request.
                        startNotifications();
                    }
                    // The callback runs outside the lock, so it may call back into this object.
                    if (callback != null)
                    {
                        callback.onConnectionSuccess(RadioHttp.this);
                    }
                }
                catch (FsapiException e)
                {
                    if (callback != null)
                    {
                        callback.onConnectionError(RadioHttp.this, new ConnectionErrorResponse(e.mCode, e.mDetail));
                    }
                }
            }
        });
    }

    @Override
    public synchronized void close()
    {
        // mClosed is set first so a poll that fails because of the shutdown is not reported as a
        // lost session.
        mClosed = true;
        mSessionId = null;
        if (mNotifyThread != null)
        {
            mNotifyThread.interrupt();
            mNotifyThread = null;
        }
        // Already queued jobs still run after shutdown, but now without a session id; new async
        // calls are dropped.
        mExecutor.shutdown();
    }

    @Override
    public void getNode(final Class nodeType, boolean sync, final IGetNodeCallback callback)
    {
        run(sync, new Runnable()
        {
            @Override
            public void run()
            {
                NodeInfo node = null;
                NodeErrorResponse error = null;
                try
                {
                    // GET/{path}; an unknown class fails in path with NodeDoesNotExist before any
                    // request is sent.
                    node = readNode(nodeType, request("GET/" + path(nodeType), null, true));
                }
                catch (FsapiException e)
                {
                    // Every failure, from the network to a bad status to a parse error, arrives
                    // here as one NodeErrorResponse.
                    error = e.toNodeError();
                }
                if (callback != null)
                {
                    if (error == null)
                    {
                        callback.getNodeResult(node);
                    }
                    else
                    {
                        callback.getNodeError(nodeType, error);
                    }
                }
            }
        });
    }

    @Override
    public void getNodes(Class[] nodeTypes, IGetNodesCallback callback)
    {
        getNodesMultiple(nodeTypes, false, callback);
    }

    /** One GET_MULTIPLE request; the callback's map has an entry for every class asked for. */
    public void getNodesMultiple(final Class[] nodeTypes, boolean sync, final IGetNodesCallback callback)
    {
        run(sync, new Runnable()
        {
            @Override
            public void run()
            {
                Map<Class, NodeResponse> responses = new LinkedHashMap<Class, NodeResponse>();
                List<String> params = new ArrayList<String>();
                for (Class nodeType : nodeTypes)
                {
                    // Parameters keep the order of nodeTypes; a class with no known path is sent
                    // as an empty node parameter.
                    params.add("node=" + encode(NodeDefs.Instance().GetNodePath(nodeType)));
                }
                try
                {
                    Element root = request("GET_MULTIPLE", params, true);
                    // Replies are matched back to classes by the node path each one carries, not
                    // by position, and replies for paths NodeDefs does not know are skipped.
                    NodeList replies = root.getElementsByTagName("fsapiResponse");
                    for (int i = 0; i < replies.getLength(); i++)
                    {
                        Element reply = (Element) replies.item(i);
                        Class nodeType = NodeDefs.Instance().GetNodeClass(text(reply, "node"));
                        if (nodeType == null)
                        {
                            continue;
                        }
                        try
                        {
                            // Each reply's status is checked on its own, so one failing node does
                            // not spoil the others.
                            responses.put(nodeType, new NodeResponse(readNode(nodeType, reply), null));
                        }
                        catch (FsapiException e)
                        {
                            responses.put(nodeType, new NodeResponse(null, e.toNodeError()));
                        }
                    }
                }
                catch (FsapiException e)
                {
                    // When the whole request fails, every class gets a copy of the same error.
                    for (Class nodeType : nodeTypes)
                    {
                        responses.put(nodeType, new NodeResponse(null, e.toNodeError()));
                    }
                }
                // Any class left without a reply gets NodeDoesNotExist, so for A and B with only A
                // answered the map holds A as OK and B as ERROR; a class listed twice has one
                // entry.
                for (Class nodeType : nodeTypes)
                {
                    if (!responses.containsKey(nodeType))
                    {
                        responses.put(nodeType, new NodeResponse(null, new NodeErrorResponse(ErrorResponse.ErrorCode.NodeDoesNotExist, null)));
                    }
                }
                if (callback != null)
                {
                    callback.onResult(responses);
                }
            }
        });
    }

    @Override
    public void getListNode(Class nodeType, int maxItems, boolean sync, IGetNodeCallback callback)
    {
        // A null startKey makes readList fetch every page.
        getListNode(nodeType, null, maxItems, sync, callback);
    }

    /** A null startKey reads the whole list, page after page. */
    @Override
    public void getListNode(final Class nodeType, final Long startKey, final int maxItems, boolean sync, final IGetNodeCallback callback)
    {
        run(sync, new Runnable()
        {
            @Override
            public void run()
            {
                NodeInfo node = null;
                NodeErrorResponse error = null;
                try
                {
                    node = NodeDefs.Instance().CreateNode(nodeType, readList(nodeType, startKey, maxItems));
                }
                catch (FsapiException e)
                {
                    error = e.toNodeError();
                }
                catch (Exception e)
                {
                    // Catches what readList and CreateNode throw besides FsapiException, such as a
                    // key or number that fails to parse, and reports it as Fail with a ParseError
                    // detail naming the class.
                    error = new NodeErrorResponse(ErrorResponse.ErrorCode.Fail, new TransportErrorDetail(TransportErrorDetail.ErrorCode.ParseError, String.valueOf(nodeType)));
                }
                if (callback != null)
                {
                    if (error == null)
                    {
                        callback.getNodeResult(node);
                    }
                    else
                    {
                        callback.getNodeError(nodeType, error);
                    }
                }
            }
        });
    }

    /**
     * Pages with LIST_GET_NEXT, each request asking for up to maxItems items after startKey, where
     * -1 means from the start. With from null, maxItems 20 and 45 items keyed 0 to 44, requests
     * after -1, 19 and 39 return 20, 20 and 5 items, and the loop stops at listend or at the next
     * request's FS_LIST_END. With from set, only one page is read.
     */
    private List<NodeListItem> readList(Class nodeType, Long from, int maxItems) throws FsapiException
    {
        List<NodeListItem> items = new ArrayList<NodeListItem>();
        long startKey = from == null ? -1 : from;
        while (true)
        {
            List<String> params = new ArrayList<String>();
            params.add("maxItems=" + maxItems);
            Element root = request("LIST_GET_NEXT/" + path(nodeType) + "/" + startKey, params, true);
            String status = text(root, "status");
            // FS_LIST_END is a normal end, not an error: it returns what has been gathered, which
            // is empty when the list has no items after startKey.
            if ("FS_LIST_END".equals(status))
            {
                return items;
            }
            checkStatus(status);
            NodeList page = root.getElementsByTagName("item");
            for (int i = 0; i < page.getLength(); i++)
            {
                Element item = (Element) page.item(i);
                Map<String, String> fields = new HashMap<String, String>();
                NodeList fieldElements = item.getElementsByTagName("field");
                for (int f = 0; f < fieldElements.getLength(); f++)
                {
                    Element field = (Element) fieldElements.item(f);
                    Object value = readValue(field);
                    // Field values are kept as strings: text for c8_array, otherwise the decimal
                    // form of the parsed Long, or null when the field has no typed child.
                    fields.put(field.getAttribute("name"), value == null ? null : value.toString());
                }
                // The next page starts after the last key seen; a key that is not a number throws
                // NumberFormatException, which getListNode reports as a parse error.
                startKey = Long.parseLong(item.getAttribute("key").trim());
                items.add(new NodeListItem(startKey, fields));
            }
            // Stops after one page when the caller gave a start key, on an empty page, or when the
            // reply has a listend element; otherwise it loops for the next page.
            if (from != null || page.getLength() == 0 || root.getElementsByTagName("listend").getLength() > 0)
            {
                return items;
            }
        }
    }

    @Override
    public void setNode(final NodeInfo node, boolean sync, final ISetNodeCallback callback)
    {
        run(sync, new Runnable()
        {
            @Override
            public void run()
            {
                NodeErrorResponse error = null;
                try
                {
                    List<String> params = new ArrayList<String>();
                    // The wire value is URL-encoded here, since request appends parameters as
                    // given; a null value is sent as an empty string.
                    params.add("value=" + encode(node.getWireValue()));
                    // The path comes from node.getName(), not from NodeDefs, and only the reply
                    // status is checked.
                    checkStatus(text(request("SET/" + node.getName(), params, true), "status"));
                }
                catch (FsapiException e)
                {
                    error = e.toNodeError();
                }
                if (callback != null)
                {
                    if (error == null)
                    {
                        // Success hands back the same node object that was written; the speaker's
                        // reply value is not read.
                        callback.setNodeSuccess(node);
                    }
                    else
                    {
                        callback.setNodeError(node, error);
                    }
                }
            }
        });
    }

    @Override
    public void addNotificationListener(INodeNotificationCallback listener)
    {
        // Takes effect from the next notification delivered; a listener removed during delivery
        // may still receive the node being delivered.
        mNotificationListeners.add(listener);
    }

    @Override
    public void removeNotificationListener(INodeNotificationCallback listener)
    {
        mNotificationListeners.remove(listener);
    }

    private void startNotifications()
    {
        // Only connect calls this, inside its synchronized block, so the check and the start
        // cannot race.
        if (mNotifyThread != null)
        {
            return;
        }
        mNotifyThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                pollNotifications();
            }
        }, "RadioHttp notifies " + mName);
        // Daemon so an open long poll does not keep the JVM alive.
        mNotifyThread.setDaemon(true);
        mNotifyThread.start();
    }

    private void pollNotifications()
    {
        // Runs until close or until the session is cleared, for example by sessionLost.
        while (!mClosed && mSessionId != null)
        {
            // The session id is captured before the request so a failure is blamed only on the
            // session it was sent with.
            String pollSessionId = mSessionId;
            try
            {
                Element root = request("GET_NOTIFIES", null, true);
                // FS_TIMEOUT means the speaker had nothing to report in time; the loop polls again
                // at once.
                if ("FS_TIMEOUT".equals(text(root, "status")))
                {
                    continue;
                }
                NodeList notifies = root.getElementsByTagName("notify");
                for (int i = 0; i < notifies.getLength(); i++)
                {
                    Element notify = (Element) notifies.item(i);
                    Class nodeType = NodeDefs.Instance().GetNodeClass(notify.getAttribute("node"));
                    if (nodeType == null)
                    {
                        continue;
                    }
                    // A bad value for one notify is logged and skipped so the rest of the batch
                    // still goes out; an exception thrown by a listener lands here too and stops
                    // delivery of that node to later listeners.
                    try
                    {
                        NodeInfo node = NodeDefs.Instance().CreateNode(nodeType, readValue(notify));
                        for (INodeNotificationCallback listener : mNotificationListeners)
                        {
                            listener.onNodeUpdated(node);
                        }
                    }
                    catch (Exception e)
                    {
                        NetRemote.log(LogLevel.Warning, "Bad notification for " + nodeType + ": " + e);
                    }
                }
            }
            catch (FsapiException e)
            {
                // A failure is ignored after close or when connect has already replaced the
                // session; the loop then polls again with the current id.
                if (!mClosed && pollSessionId != null && pollSessionId.equals(mSessionId))
                {
                    sessionLost(e);
                }
            }
        }
        synchronized (this)
        {
            // Clears the field only when it still refers to this thread, so an exiting old poller
            // never forgets a newer one that a later sync connect started.
            if (mNotifyThread == Thread.currentThread())
            {
                mNotifyThread = null;
            }
        }
    }

    /** The session is gone (taken by another client, or the speaker is unreachable). */
    private void sessionLost(FsapiException e)
    {
        IConnectionCallback callback;
        // Testing and clearing the session under the lock means a failure seen by both the poll
        // thread and a request reports onDisconnected at most once per session.
        synchronized (this)
        {
            if (mSessionId == null)
            {
                return;
            }
            mSessionId = null;
            callback = mConnectionCallback;
        }
        NetRemote.log(LogLevel.Warning, "Session lost for " + mName + ": " + e.getMessage());
        // The callback runs outside the lock, on whichever thread saw the failure.
        if (callback != null)
        {
            callback.onDisconnected(this, new ConnectionErrorResponse(e.mCode, e.mDetail));
        }
    }

    private String path(Class nodeType) throws FsapiException
    {
        String path = NodeDefs.Instance().GetNodePath(nodeType);
        if (path == null)
        {
            // Carries no transport detail, so the resulting error's detail is null.
            throw new FsapiException(ErrorResponse.ErrorCode.NodeDoesNotExist, null, "unknown node " + nodeType);
        }
        return path;
    }

    private static String encode(String value)
    {
        try
        {
            // Form-encodes as UTF-8, so a space becomes a plus sign; null encodes as the empty
            // string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (IOException e)
        {
            // UTF-8 is always supported, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /** One request to {fsapi}/{operation}; returns the root element of the 200 reply. */
    private Element request(String operation, List<String> params, boolean withSession) throws FsapiException
    {
        // The session id is read once so the URL and the 404 check use the same value even if it
        // changes meanwhile.
        String sessionId = withSession ? mSessionId : null;
        // The URL has the form {base}/{operation}?pin=…&sid=…&params, for example
        // {base}/GET/{path}?pin=p&sid=s.
        StringBuilder url = new StringBuilder(mFsapiLocation).append('/').append(operation).append("?pin=").append(encode(mPin));
        if (sessionId != null)
        {
            url.append("&sid=").append(encode(sessionId));
        }
        if (params != null)
        {
            for (String param : params)
            {
                url.append('&').append(param);
            }
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // getResponseCode sends the request and waits for the status line; a timeout here is
            // caught below as NetworkTimeout.
            int code = connection.getResponseCode();
            // A 404 while a session id is sent means the speaker no longer knows that session; a
            // 404 with no session falls to the generic ProtocolError below.
            if (code == HttpURLConnection.HTTP_NOT_FOUND && sessionId != null)
            {
                FsapiException e = new FsapiException(ErrorResponse.ErrorCode.TransportError, TransportErrorDetail.ErrorCode.InvalidSession, operation + ": session " + sessionId + " is not valid");
                // GET_NOTIFIES is left to the poll loop, which checks whether the failed id is
                // still current before reporting a loss.
                if (!"GET_NOTIFIES".equals(operation))
                {
                    sessionLost(e);
                }
                throw e;
            }
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new FsapiException(ErrorResponse.ErrorCode.TransportError, TransportErrorDetail.ErrorCode.ProtocolError, operation + ": HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try
            {
                return xmlFactory().newDocumentBuilder().parse(in).getDocumentElement();
            }
            catch (IOException e)
            {
                // I/O errors while reading the body are rethrown so the outer handlers map them, a
                // read timeout becoming NetworkTimeout.
                throw e;
            }
            catch (Exception e)
            {
                // Any other parser failure, such as malformed XML, becomes a ParseError.
                throw new FsapiException(ErrorResponse.ErrorCode.TransportError, TransportErrorDetail.ErrorCode.ParseError, operation + ": " + e);
            }
            finally
            {
                in.close();
            }
        }
        catch (SocketTimeoutException e)
        {
            // Caught before IOException because SocketTimeoutException is a subclass and would
            // otherwise be reported as a plain NetworkProblem.
            throw new FsapiException(ErrorResponse.ErrorCode.NetworkTimeout, TransportErrorDetail.ErrorCode.IOProblem, operation + ": " + e);
        }
        catch (IOException e)
        {
            throw new FsapiException(ErrorResponse.ErrorCode.NetworkProblem, TransportErrorDetail.ErrorCode.ConnectionError, operation + ": " + e);
        }
        finally
        {
            if (connection != null)
            {
                // Releases the connection whether the request succeeded or failed.
                connection.disconnect();
            }
        }
    }

    /** A parser factory that does not fetch external entities or DTDs. */
    public static DocumentBuilderFactory xmlFactory()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        // Each feature is set on its own so a parser that lacks one still gets the others.
        for (String feature : features)
        {
            try
            {
                factory.setFeature(feature, false);
            }
            catch (ParserConfigurationException e)
            {
                // this parser does not offer the feature
            }
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * FS_OK passes; a known status maps to its matching code, for example FS_NODE_BLOCKED to
     * NodeBlocked, and anything else, a missing status (null) included, becomes Fail with the
     * status as the message.
     */
    private static void checkStatus(String status) throws FsapiException
    {
        if ("FS_OK".equals(status))
        {
            return;
        }
        ErrorResponse.ErrorCode code = ErrorResponse.ErrorCode.Fail;
        if ("FS_NODE_DOES_NOT_EXIST".equals(status))
        {
            code = ErrorResponse.ErrorCode.NodeDoesNotExist;
        }
        else if ("FS_NODE_BLOCKED".equals(status))
        {
            code = ErrorResponse.ErrorCode.NodeBlocked;
        }
        else if ("FS_PACKET_BAD".equals(status))
        {
            code = ErrorResponse.ErrorCode.PacketBad;
        }
        else if ("FS_TIMEOUT".equals(status))
        {
            code = ErrorResponse.ErrorCode.Timeout;
        }
        else if ("FS_LIST_END".equals(status))
        {
            code = ErrorResponse.ErrorCode.ListEnd;
        }
        throw new FsapiException(code, null, String.valueOf(status));
    }

    private NodeInfo readNode(Class nodeType, Element reply) throws FsapiException
    {
        // The status is checked first so an error reply never reaches CreateNode.
        checkStatus(text(reply, "status"));
        try
        {
            return NodeDefs.Instance().CreateNode(nodeType, readValue(reply));
        }
        catch (Exception e)
        {
            // A CreateNode failure or a number that does not parse is reported as a ParseError
            // naming the class.
            throw new FsapiException(ErrorResponse.ErrorCode.TransportError, TransportErrorDetail.ErrorCode.ParseError, nodeType + ": " + e);
        }
    }

    /** The value under parent: <value><u8>5</u8></value> or a field's typed child; Long or String. */
    private static Object readValue(Element parent)
    {
        // Uses the first value element found anywhere below parent, else parent itself, as with a
        // list field.
        Element holder = parent;
        NodeList values = parent.getElementsByTagName("value");
        if (values.getLength() > 0)
        {
            holder = (Element) values.item(0);
        }
        for (Node child = holder.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                String content = child.getTextContent();
                // c8_array text is returned untrimmed; every other typed child is parsed as a
                // Long, so <value><u8>5</u8></value> gives 5, and text that is not a number, or is
                // too large for a long, throws NumberFormatException.
                if ("c8_array".equals(child.getNodeName()))
                {
                    return content;
                }
                return Long.valueOf(content.trim());
            }
        }
        // Null when the holder has no element child.
        return null;
    }

    private static String text(Element parent, String tag)
    {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Takes the first matching descendant at any depth, trimmed, or null when there is none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Carries an ErrorResponse code and, when given a detail code, a TransportErrorDetail built
     * with the same message; toNodeError turns it into a callback error.
     */
    private static class FsapiException extends Exception
    {
        final ErrorResponse.ErrorCode mCode;
        final TransportErrorDetail mDetail;

        FsapiException(ErrorResponse.ErrorCode code, TransportErrorDetail.ErrorCode detail, String message)
        {
            super(message);
            mCode = code;
            // Errors thrown without a detail code, such as checkStatus results, keep a null
            // detail.
            mDetail = detail == null ? null : new TransportErrorDetail(detail, message);
        }

        NodeErrorResponse toNodeError()
        {
            return new NodeErrorResponse(mCode, mDetail);
        }
    }
}
