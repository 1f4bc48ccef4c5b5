package com.philips.mrslib.Generation2;

import com.pritelor.NetRemoteLib.Node.BaseMultiroomGroupBecomeServer;
import com.pritelor.NetRemoteLib.Node.BaseSysFactoryReset;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomDeviceClientIndex;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupBecomeServer;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupCreate;
import com.pritelor.NetRemoteLib.Node.NodeSysFactoryReset;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoControllerName;
import com.pritelor.NetRemoteLib.Node.NodeSysNetCommitChanges;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigAddress;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanMacAddress;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSelectAP;
import com.pritelor.NetRemoteLib.Radio.ErrorResponse;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.pritelor.NetRemoteLib.Radio.ISetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.pritelor.NetRemoteLib.Radio.nodeCommunication.NodeSyncGetter;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Device component backed by a NetRemote Radio. It reads and writes device nodes and drives
 * multiroom grouping.
 */
public class AirNetRemoteComponent extends AirComponent implements INodeNotificationCallback {

    private Radio mRadio;

    private String mUUID;

    private String mDeviceMAC;

    private String mDeviceIP;

    private AirDMR mDMR;

    private boolean isNodeSupported;


    /**
     * @return the controller name that owns the current session, if it was fetched
     */
    @Override
    public String getSessionOwner()
    {
        // The field is cleared first so that a failed fetch returns null rather than an earlier
        // owner. Whatever the callback stored by the time getNode returns is what the caller gets.
        mSessionOwner = null;
        try
        {
            mRadio.getNode(NodeSysInfoControllerName.class, true, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class node, NodeErrorResponse nodeErrorResponse)
                {
                    ALog.d("NetRemotePhilips", "getSessionOwner() GetNodeError: "+nodeErrorResponse);
                }

                @Override
                public void getNodeResult(NodeInfo node)
                {
                    NodeSysInfoControllerName controllerName = (NodeSysInfoControllerName)node;
                    mSessionOwner = controllerName.getValue();
                    ALog.d("NetRemotePhilips", "getSessionOwner() Success");
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", "getSessionOwner() error: "+e.getMessage());
        }
        return mSessionOwner;
    }

    @Override
    public boolean isWifiMACaddressAvailable()
    {
        // This is true only after getWifiMACaddress has stored a value.
        return mDeviceMAC != null;
    }

    @Override
    public String getWifiMACaddress()
    {
        // Once a MAC address has been fetched it is cached and never requested again.
        if (mDeviceMAC != null) {
            return mDeviceMAC;
        }
        try
        {
            mRadio.getNode(NodeSysNetWlanMacAddress.class, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class node, NodeErrorResponse nodeErrorResponse)
                {
                    ALog.d("NetRemotePhilips", "getMACaddress->GetNodeError: " + nodeErrorResponse);
                }

                @Override
                public void getNodeResult(NodeInfo node)
                {
                    NodeSysNetWlanMacAddress controllerName = (NodeSysNetWlanMacAddress) node;
                    mDeviceMAC = controllerName.getValue();
                    ALog.d("NetRemotePhilips", "getMACaddress->Success");
                }
            });
        }
        catch(Exception e)
        {
            ALog.e("NetRemotePhilips", "getMACaddress->error: "+e.getMessage());
        }
        return mDeviceMAC;
    }

    private void setAccessPoint(AirAccessPoint ap, AirComponentSetWifiCallback wifiCallback)
    {
        try
        {
            // Both nodes are built through their Long constructors. The selected access point
            // comes from ap.getKey().
            Constructor<?> con = NodeSysNetWlanSelectAP.class.getConstructor(Long.class);
            Object[] args = new Object[] {ap.getKey()};
            NodeInfo apNode = (NodeInfo)con.newInstance(args);
            mRadio.setNode(apNode, new ISetNodeCallback()
            {
                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse nodeErrorResponse)
                {
                    ALog.e("NetRemotePhilips","setWiFi() error selecting AP: " + nodeErrorResponse);
                    // The callback is optional. A failed selection reports WIFI_SELECT_AP_ERROR
                    // and nothing is committed.
                    if (wifiCallback != null) wifiCallback.SetWifiCallbackError(AirComponentWifiError.WIFI_SELECT_AP_ERROR);
                }
                @Override
                public void setNodeSuccess(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips","setWiFi() SelectAP success");
                    // Commit it
                    try {
                        // The commit is sent only after the access point selection has succeeded.
                        Constructor<?> con = NodeSysNetCommitChanges.class.getConstructor(Long.class);
                        Object[] args = new Object[] {1L};
                        NodeInfo commitNode = (NodeInfo)con.newInstance(args);
                        mRadio.setNode(commitNode, new ISetNodeCallback()
                        {
                            @Override
                            public void setNodeError(NodeInfo nodeGroupState,
                                                     NodeErrorResponse nodeErrorResponse)
                            {
                                ALog.e("NetRemotePhilips", "setWifi() error:" + nodeGroupState);
                                if (wifiCallback != null) wifiCallback.SetWifiCallbackSuccess();
                            }

                            @Override
                            public void setNodeSuccess(NodeInfo nodeCommitChanges)
                            {
                                ALog.d("NetRemotePhilips", "setWifi() commitChanges success");
                                if (wifiCallback != null) wifiCallback.SetWifiCallbackSuccess();
                            }
                        });
                    } catch (Exception e) {
                        ALog.e("NetRemotePhilips", "setWiFi() error commiting changes: " + e.getMessage());
                    }
                }
            });
        }
        catch(Exception e)
        {
            ALog.e("NetRemotePhilips","setWiFi() error setting SSID: "+e.getMessage());
        }
    }

    /*
     * Performs factory reset
     */
    @Override
    public void performFactoryReset(final AirComponentFactoryResetCallback frCallback)
    {
        try
        {
            // The callback may be null. An exception while sending is only logged, and the
            // callback is not called.
            mRadio.setNode(new NodeSysFactoryReset(BaseSysFactoryReset.Ord.RESET), new ISetNodeCallback()
            {
                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse nodeErrorResponse)
                {
                    ALog.d("NetRemotePhilips", "performFactoryReset() GetNodeError: " + nodeErrorResponse);
                    // A missing error response is reported as a failure. Only NetworkProblem and
                    // NetworkTimeout are turned into success.
                    if (nodeErrorResponse != null)
                    {
                        ErrorResponse.ErrorCode errorcode = nodeErrorResponse.getErrorCode();
                        ALog.d("NetRemotePhilips", "performFactoryReset() GetNodeErrorCode: " + errorcode);
                        if (errorcode.equals(ErrorResponse.ErrorCode.NetworkProblem)
                                || errorcode.equals(ErrorResponse.ErrorCode.NetworkTimeout))
                        {   // network errors are reported as success
                            if (frCallback != null) frCallback.onFactoryResetCallbackSuccess();
                        }
                        else if (frCallback != null) frCallback.onFactoryResetCallbackError();
                    }
                    else if (frCallback != null) frCallback.onFactoryResetCallbackError();
                }
                @Override
                public void setNodeSuccess(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips", "performFactoryReset() Success");
                    if (frCallback != null) frCallback.onFactoryResetCallbackSuccess();
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", "performFactoryReset() error: "+e.getMessage());
        }
    }

    protected boolean isNodeSupported(final Class<?> nodeClass)
    {
        // The flag is reset first and set to true only by a successful get. Any error or exception
        // leaves it false.
        isNodeSupported = false;
        try
        {
            mRadio.getNode(nodeClass, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeResult(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips", "is" + nodeClass.getName() + "Supported() GetNodeResult(): " + node);
                    isNodeSupported = true;
                }

                @Override
                public void getNodeError(Class clazz, NodeErrorResponse nodeError)
                {
                    ALog.e("NetRemotePhilips", "is" + nodeClass.getName() + "Supported() GetNodeError(): " + nodeError);
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", "is" + nodeClass.getName() + "Supported() error: "+e.getMessage());
        }

        return isNodeSupported;
    }

    /*
     * returns IP address
     */
    @Override
    public String getIpAddress()
    {
        // The field is cleared first, so a failed fetch returns null. The node's long value is
        // converted to text by AirDeviceNetSetting.convertLongToIP.
        mDeviceIP = null;
        try
        {
            mRadio.getNode(NodeSysNetIpConfigAddress.class, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class nodeClass, NodeErrorResponse nodeErrorResponse)
                {
                    ALog.d("NetRemotePhilips", "getIpAddress() GetNodeError: " + nodeErrorResponse);
                }

                @Override
                public void getNodeResult(NodeInfo node)
                {
                    NodeSysNetIpConfigAddress controllerName = (NodeSysNetIpConfigAddress) node;
                    mDeviceIP = AirDeviceNetSetting.convertLongToIP(controllerName.getValue());
                    ALog.d("NetRemotePhilips", "getIpAddress() Success");
                }
            });
        }
        catch(Exception e)
        {
            ALog.e("NetRemotePhilips", "getIpAddress() error: " + e.getMessage());
        }
        return mDeviceIP;
    }

    public void loadGroupRoleSync()
    {
        // The role is read through a synchronous getter, so the caller waits for the answer. An
        // error response is only logged, and the role is still derived from the returned node.
        NodeSyncGetter nodeSyncGetter = mRadio.getNodeSyncGetter(NodeMultiroomGroupBecomeServer.class, true);
        NodeMultiroomGroupBecomeServer nodeMultiroomGroupBecomeServer = (NodeMultiroomGroupBecomeServer) nodeSyncGetter.get();
        NodeErrorResponse nodeErrorResponse = nodeSyncGetter.mErrorResponse;
        if (nodeErrorResponse!=null && !nodeErrorResponse.getOverallSuccess()) {
            ALog.e("NetRemotePhilips", "loadGroupRoleSync->" + mRadio.getFriendlyName() + "->error->" + nodeErrorResponse.toString());
        }
        // SERVER maps to IS_MASTER and CLIENT to IS_SLAVE. Any other value maps to IS_NONE.
        if (nodeMultiroomGroupBecomeServer.getValueEnum() == BaseMultiroomGroupBecomeServer.Ord.SERVER) {
            mGroupRole = AirGroup.GROUP_ROLE.IS_MASTER;
            ALog.v("NetRemotePhilips", "loadGroupRoleSync->" + mRadio.getFriendlyName() + "->IS_MASTER-" + isMaster());
        } else if (nodeMultiroomGroupBecomeServer.getValueEnum() == BaseMultiroomGroupBecomeServer.Ord.CLIENT) {
            mGroupRole = AirGroup.GROUP_ROLE.IS_SLAVE;
            ALog.v("NetRemotePhilips", "loadGroupRoleSync->" + mRadio.getFriendlyName() + "->IS_SLAVE " + isSlave());
        } else {
            mGroupRole = AirGroup.GROUP_ROLE.IS_NONE;
            ALog.v("NetRemotePhilips", "loadGroupRoleSync->" + mRadio.getFriendlyName() + "->NONE");
        }
    }

    @Override
    public void loadDeviceClientIndex()
    {
        try
        {
            mRadio.getNode(NodeMultiroomDeviceClientIndex.class, false, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class node, NodeErrorResponse nodeErrorResponse)
                {
                    ALog.e("NetRemotePhilips", "loadDeviceClientIndex->" + mRadio.getFriendlyName() + "->error: " + nodeErrorResponse);
                }

                @Override
                public void getNodeResult(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips", "loadDeviceClientIndex->success->" + mRadio.getFriendlyName());

                    if (node instanceof NodeMultiroomDeviceClientIndex) {
                        NodeMultiroomDeviceClientIndex clientNode = (NodeMultiroomDeviceClientIndex) node;
                        if (clientNode != null) {
                            long clientNumber = clientNode.getValue();
                            // Only a slave records its index. The index must be in [0,
                            // mMaxSlaves), and this range check runs before the value is narrowed
                            // to int. Indices outside it are ignored.
                            if (isSlave() && clientNumber >= 0 && clientNumber < mMaxSlaves)
                            {
                                // This device's own DMR is stored under its client index.
                                mSlaveDMRs.put(((Long)clientNumber).intValue(), mDMR);
                                setSlaveNumber(clientNumber);
                                ALog.d("NetRemotePhilips", "loadDeviceClientIndex->" + mRadio.getFriendlyName() + "->DMR->" + mDMR.getName() + "->setClientNumber:" + clientNumber);
                            }
                        }
                    }
                    ALog.d("NetRemotePhilips", "loadDeviceClientIndex->Success");
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", "loadDeviceClientIndex->" + mRadio.getFriendlyName() + "->error: "+e.getMessage());
        }
    }

    @Override
    public String getGroupMaster()
    {
        // This always returns null.
        return null;
    }


    /*
     * Applies the group additions and removals on a background thread,
     * connecting with a session first if there is none.
     */
    @Override
    public void doGroupChanges(final String groupID,
                               final String groupName,
                               final ArrayList<AirDMR> groupAdditions,
                               final ArrayList<AirDMR> groupRemovals, final boolean optimiseGroup) {
        ALog.d("NetRemotePhilips", "doGroupChanges->invoked");

        // Nothing happens unless groupName is set and at least one of the lists is non-null.
        // groupID is only logged.
        if ((groupName != null) && ((groupAdditions != null) || groupRemovals != null))
        {
            // if already connected with a session, don't connect again
            if (!isConnected())
            {
                ALog.d("NetRemotePhilips", "doGroupChanges() invoked w/o session, groupName: "+groupName+", groupID: "+groupID);
                // Each call starts its own thread. Without a session, that thread first connects
                // synchronously and gives up if it is still not connected.
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        connectWithSessionSynch();
                        if (!isConnected())
                        {
                            ALog.e("NetRemotePhilips", "doGroupChanges->cannot->ConnectWithSessionSynch");
                        }
                        else doChainedGroupChanges(groupName, groupAdditions, groupRemovals, optimiseGroup);
                    }
                });
                thread.start();
            }
            else
            {
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        ALog.d("NetRemotePhilips", "doGroupChanges() invoked w/ session, groupName: "+groupName+", groupID: "+groupID);
                        doChainedGroupChanges(groupName, groupAdditions, groupRemovals, optimiseGroup);
                    }
                });
                thread.start();
            }
        }
    }

    private void doChainedGroupChanges(final String groupName,
                                       final ArrayList<AirDMR> groupAdditions,
                                       final ArrayList<AirDMR> groupRemovals, final boolean optimiseGroup) {
        ALog.d("NetRemotePhilips", "doChainedGroupChanges() invoked groupName: "+groupName);
        // A non-master builds a new group from the additions. The removals list is not used on
        // this path.
        if (!isMaster()) {
            ALog.d("NetRemotePhilips", "doChainedGroupChanges() not master");
            if (!isConnected()) {
                ALog.e("NetRemotePhilips", "doChainedGroupChanges() not connected, returning-->TODO/SURE?");
            }
            else {
                try {
                    ALog.d("NetRemotePhilips", "doChainedGroupChanges() about to call doChainedGroupChangesComplete() for " + mRadio.getFriendlyName());
                    doChainedGroupChangesComplete(groupName, groupAdditions, optimiseGroup);
                } catch (Exception e) { }
            }
        } else {
            ALog.d("NetRemotePhilips", "doChainedGroupChanges() about to process removals & additions for " + mRadio.getFriendlyName());
            // Removals are applied before additions, and each request is preceded by a 200 ms
            // pause.
            if (groupRemovals != null) {
                for (AirDMR slave : groupRemovals) {
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {}
                    removeSlave(slave);
                }
            }
            if (groupAdditions != null) {
                for (AirDMR slave : groupAdditions) {
                    try { Thread.sleep(200);} catch (Exception e) {}
                    addSlave(slave);
                }
            }
        }
    }

    /**
     * Synchronized so that group creations on this component run one at a time. If optimiseGroup
     * is set, this device stays master only when the best candidate has the same UUID.
     */
    private synchronized void doChainedGroupChangesComplete(final String groupName,
                                       final ArrayList<AirDMR> groupAdditions,
                                       final boolean optimiseGroup) {
        ALog.d("NetRemotePhilips", "doChainedGroupChangesComplete() : " + mDMR.getName() + ", groupName:" + groupName);
        AirDMR proposedMaster = mDMR;
        if (optimiseGroup) { // pick the device with the strongest signal as master
            proposedMaster = getBestMaster(groupAdditions, mDMR);
        }

        if (proposedMaster.getUUID().equals(mDMR.getUUID())) {
            ALog.d("NetRemotePhilips", "doChainedGroupChangesComplete() : " + mRadio.getFriendlyName() + ", using proposedMaster : " + mDMR.getName());

            NodeMultiroomGroupCreate groupNode = new NodeMultiroomGroupCreate(groupName);
            mRadio.setNode(groupNode, new ISetNodeCallback() {
                @Override
                public void setNodeError(NodeInfo nodeError, NodeErrorResponse nodeErrorResponse) {
                    ALog.e("NetRemotePhilips", "doChainedGroupChanges() createGroup() error: " + nodeErrorResponse);
                }

                @Override
                public void setNodeSuccess(NodeInfo nodeInfo) {
                    ALog.d("NetRemotePhilips", "doChainedGroupChanges() createGroup() success: " + mRadio.getFriendlyName());
                    // Slaves are added one at a time, 200 ms apart. CTL_GROUP_CREATED is broadcast
                    // only after all of them have been added.
                    mSlaves.clear();    // the group is recreated, so start from an empty list of slaves
                    for (AirDMR slave : groupAdditions) {
                        try { Thread.sleep(200);} catch (Exception e) {}
                        addSlave(slave);
                    }
                    AirIntents.broadcastAction(AirIntents.createControllerAction("CTL_GROUP_CREATED"), mUUID);
                }
            });
        }
        else {
            ALog.d("NetRemotePhilips", "doChainedGroupChangesComplete() : " + mRadio.getFriendlyName() + ", using new Master : " + proposedMaster.getName());
            // This changes the caller's list: the new master is taken out and this device is
            // added, so the new master sees this device as one of its slaves.
            groupAdditions.remove(proposedMaster);
            groupAdditions.add(mDMR);
            // The new master gets no removals and optimiseGroup false, so it creates the group
            // itself instead of picking yet another master and handing the request on again.
            proposedMaster.getComponent().doGroupChanges(null, groupName, groupAdditions, null, false);
            AirIntents.broadcastAction(AirIntents.createControllerAction("CTL_GROUP_CREATION_NEW_MASTER"), proposedMaster.getUUID());
        }
    }

    @Override
    public AirDMR getBestMaster(ArrayList<AirDMR> groupAdditions, AirDMR proposedMaster) {
        ALog.d("NetRemotePhilips", "getBestMaster() : " + mRadio.getFriendlyName());
        AirDMR bestMaster = proposedMaster;
        // A null proposal yields null. With no additions, the proposal is returned unchanged.
        if (proposedMaster == null) {
            bestMaster = null;
        }
        else if (groupAdditions == null || groupAdditions.isEmpty()) {
            bestMaster = proposedMaster;
        }
        else {
            // If the proposed master's RSSI cannot be read, it counts as 0 in the comparison.
            long proposedMastersRSSI = 0;
            try {
                proposedMastersRSSI = proposedMaster.getComponent().getRSSI().getRSSINumber();
            } catch (Exception e) {
                ALog.d("NetRemotePhilips", "getBestMaster() exception getting proposedMaster's RSSI, error: " + e.getMessage()+" for "+mRadio.getFriendlyName());
            }
            ALog.d("NetRemotePhilips", "getBestMaster() : " + mRadio.getFriendlyName()+", proposedMastersRSSI: "+proposedMastersRSSI);

            // sort groupAdditions by RSSI descending
            Collections.sort(groupAdditions, new Comparator<AirDMR>() {
                @Override
                public int compare(AirDMR dmr1, AirDMR dmr2) {
                    try {
                        long signal1 = dmr1.getComponent().getRSSI().getRSSINumber();
                        long signal2 = dmr2.getComponent().getRSSI().getRSSINumber();
                        if (signal1 < signal2) {
                            return 1;
                        } else if (signal1 == signal2) {
                            return 0;
                        } else if (signal1 > signal2) {
                            return -1;
                        }
                    } catch (Exception e) {
                        // If either RSSI cannot be read, the pair counts as equal and keeps its
                        // relative order.
                        return 0;   // no change in order
                    }
                    return 0;
                }
            });
            // If the top RSSI cannot be read, diff stays 0 and the proposed master is kept.
            long diff = 0;
            try {
                diff = groupAdditions.get(0).getComponent().getRSSI().getRSSINumber() - proposedMastersRSSI;
            } catch (Exception e) {
                ALog.d("NetRemotePhilips", "getBestMaster() exception getting RSSI, error: " + e.getMessage());
            }
            ALog.d("NetRemotePhilips", "getBestMaster() : " + mRadio.getFriendlyName()+", diff: "+diff);
            // The proposed master is replaced only when the strongest addition is more than 5
            // higher. For example, with a proposed RSSI of -60, a top RSSI of -54 gives a diff of
            // 6 and switches, while -55 gives 5 and keeps the proposed master.
            if (diff > 5) {
                bestMaster = groupAdditions.get(0);
            }
            ALog.d("NetRemotePhilips", "getBestMaster() bestMaster is " + bestMaster.getName());

        }
        return bestMaster;
    }


}
