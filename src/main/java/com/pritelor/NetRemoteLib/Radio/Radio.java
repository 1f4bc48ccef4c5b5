/*
 * Base for one speaker: it keeps the identity copied from discovery, declares the node operations
 * a transport implements, and builds conveniences on top of them. The short getNode, getListNode
 * and setNode overloads fill in defaults (asynchronous, DEFAULT_LIST_PAGE items per page) and
 * forward to the abstract methods. Mode handling combines two reads: the valid-modes list, read
 * once with a synchronous call and cached in mValidModes, and the sys.mode value, which is a key
 * into that list. setMode and the Sync helpers read the mode list on the caller's thread before
 * they do anything else.
 */
package com.pritelor.NetRemoteLib.Radio;

import com.pritelor.NetRemoteLib.Discovery.DeviceRecord;
import com.pritelor.NetRemoteLib.Node.BaseSysPower;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsValidModes;
import com.pritelor.NetRemoteLib.Node.NodeSysMode;
import com.pritelor.NetRemoteLib.Node.NodeSysPower;
import com.pritelor.NetRemoteLib.Radio.nodeCommunication.NodeSyncGetter;

/**
 * One speaker: its identity (from discovery) and the node API. The sync flags mean that the
 * callback has run before the call returns; otherwise it runs later on the radio's own thread.
 */
public abstract class Radio
{
    /**
     * The identity fields are written only by update here and by a subclass constructor, and read
     * back through the plain getters.
     */
    protected String mFriendlyName;
    protected String mUDN;
    protected String mSN;
    protected String mModelName;
    protected String mModelNumber;
    protected String mMultiroomVersion;
    protected String mImageURL;
    protected String mIP;
    protected String mAVTransportControlURL;
    protected String mPresentationURL;

    /**
     * Filled lazily by getValidModesSync on the first successful read; nothing in this class
     * clears it, so a later change on the speaker is not seen.
     */
    private NodeSysCapsValidModes mValidModes;

    /** Takes the identity from a discovered record; true if any of it changed. */
    public synchronized boolean update(DeviceRecord record)
    {
        // The identity is snapshotted before the copy so a change in any one field, for example
        // only the IP, makes update return true.
        String before = identity();
        mFriendlyName = record.FriendlyName;
        mUDN = record.UDN;
        mSN = record.SerialNumber;
        mModelName = record.ModelName;
        mModelNumber = record.ModelNumber;
        mMultiroomVersion = record.MultiroomVersion;
        mImageURL = record.ImageURL;
        mIP = record.IP;
        mAVTransportControlURL = record.AVTransportControlURL;
        mPresentationURL = record.PresentationURL;
        // Returns false when a record repeats exactly what is already held, so a caller can skip
        // redundant refreshes.
        return !before.equals(identity());
    }

    private String identity()
    {
        // A pipe-joined string of all ten fields; equality of two such strings stands in for
        // field-by-field comparison, and null fields appear as the text null.
        return mFriendlyName + "|" + mUDN + "|" + mSN + "|" + mModelName + "|" + mModelNumber + "|"
                + mMultiroomVersion + "|" + mImageURL + "|" + mIP + "|" + mAVTransportControlURL + "|" + mPresentationURL;
    }

    public String getFriendlyName()
    {
        return mFriendlyName;
    }

    public String getUDN()
    {
        return mUDN;
    }

    public String getSN()
    {
        return mSN;
    }

    public String getModelNumber()
    {
        return mModelNumber;
    }

    public String getModelName()
    {
        return mModelName;
    }

    public String getMultiroomVersion()
    {
        return mMultiroomVersion;
    }

    public String getImageURL()
    {
        return mImageURL;
    }

    /** The control URL of the speaker's UPnP AVTransport service (its renderer), or null. */
    public String getAVTransportControlURL()
    {
        return mAVTransportControlURL;
    }

    public String getPresentationURL()
    {
        return mPresentationURL;
    }

    /**
     * Whether a session is held now; the transport decides what that means.
     */
    public abstract boolean isConnectionOk();

    public abstract String getSessionId();

    /** Opens a session; notifications flow while it lives. */
    public abstract void connect(boolean sync, IConnectionCallback callback);

    public abstract void close();

    public abstract void getNode(Class nodeType, boolean sync, IGetNodeCallback callback);

    public abstract void getNodes(Class[] nodeTypes, IGetNodesCallback callback);

    public abstract void getListNode(Class nodeType, int maxItems, boolean sync, IGetNodeCallback callback);

    /** One page of a list node: up to maxItems items after startKey (-1 = from the first). */
    public abstract void getListNode(Class nodeType, Long startKey, int maxItems, boolean sync, IGetNodeCallback callback);

    public abstract void setNode(NodeInfo node, boolean sync, ISetNodeCallback callback);

    public abstract void addNotificationListener(INodeNotificationCallback listener);

    public abstract void removeNotificationListener(INodeNotificationCallback listener);

    public void getNode(Class nodeType, IGetNodeCallback callback)
    {
        // Defaults to an asynchronous read.
        getNode(nodeType, false, callback);
    }

    /** Every read goes to the speaker, so the second flag (no cache) needs nothing more. */
    public void getNode(Class nodeType, boolean sync, boolean noCache, IGetNodeCallback callback)
    {
        // Forwards with sync unchanged and drops noCache.
        getNode(nodeType, sync, callback);
    }

    public void getListNode(Class nodeType, IGetNodeCallback callback)
    {
        // Uses DEFAULT_LIST_PAGE, 20 items, as the page size and runs asynchronously.
        getListNode(nodeType, DEFAULT_LIST_PAGE, false, callback);
    }

    public void getListNode(Class nodeType, int maxItems, IGetNodeCallback callback)
    {
        getListNode(nodeType, maxItems, false, callback);
    }

    public void getListNode(Class nodeType, boolean sync, IGetNodeCallback callback)
    {
        // Same default page size, with the caller choosing sync.
        getListNode(nodeType, DEFAULT_LIST_PAGE, sync, callback);
    }

    public void setNode(NodeInfo node, ISetNodeCallback callback)
    {
        // Defaults to an asynchronous write.
        setNode(node, false, callback);
    }

    public NodeSyncGetter getNodeSyncGetter(Class nodeType, boolean noCache)
    {
        return new NodeSyncGetter(this, nodeType);
    }

    /** The current mode: sys.mode is a key into sys.caps.validModes. */
    public NodeSysCapsValidModes.Mode getModeSync()
    {
        // The list is read first; when it cannot be read, modes is null and the method returns
        // null without trusting the mode value.
        NodeSysCapsValidModes modes = getValidModesSync();
        NodeInfo mode = new NodeSyncGetter(this, NodeSysMode.class).get();
        // A failed read, a node of another type, or a null value all give null rather than an
        // exception.
        if (modes == null || !(mode instanceof NodeSysMode) || ((NodeSysMode) mode).getValue() == null)
        {
            return null;
        }
        // For example, with list items key 0 id IR and key 2 id Bluetooth, a sys.mode value of 2
        // gives Mode.Bluetooth; a key not in the list or an id no Mode matches gives null.
        return modes.GetModeAsEnum((NodeSysMode) mode);
    }

    public void setMode(NodeSysCapsValidModes.Mode mode, boolean sync, ISetNodeCallback callback)
    {
        NodeSysCapsValidModes modes = getValidModesSync();
        // getKey scans the list for the first item whose id matches the Mode name ignoring case,
        // so Mode.Spotify finds an item with id spotify.
        Long key = modes == null ? null : modes.getKey(mode);
        if (key == null)
        {
            // When the mode is not offered or the list could not be read, nothing is sent and the
            // error reaches the callback at once on this thread, with a null node, whatever sync
            // asked for.
            if (callback != null)
            {
                callback.setNodeError(null, new NodeErrorResponse(ErrorResponse.ErrorCode.NodeDoesNotExist, null));
            }
            return;
        }
        // The key, not the Mode name, is what the speaker receives for sys.mode.
        setNode(new NodeSysMode(key), sync, callback);
    }

    public boolean isInStandby()
    {
        NodeInfo power = new NodeSyncGetter(this, NodeSysPower.class).get();
        // True only for a NodeSysPower whose value is OFF; a failed read or any other value gives
        // false.
        return power instanceof NodeSysPower && ((NodeSysPower) power).getValueEnum() == BaseSysPower.Ord.OFF;
    }

    /**
     * Synchronized so concurrent callers do not each issue the list read; it relies on sync=true
     * having run the callback before getListNode returns.
     */
    private synchronized NodeSysCapsValidModes getValidModesSync()
    {
        if (mValidModes == null)
        {
            getListNode(NodeSysCapsValidModes.class, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeResult(NodeInfo node)
                {
                    mValidModes = (NodeSysCapsValidModes) node;
                }

                // On error the cache stays null, so the next call tries the read again.
                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse error)
                {
                }
            });
        }
        return mValidModes;
    }

    /**
     * Page size used by the getListNode overloads that take none.
     */
    protected static final int DEFAULT_LIST_PAGE = 20;
}
