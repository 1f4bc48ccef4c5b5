package com.philips.mrslib.Generation2;

import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute0;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute1;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute2;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute3;
import com.pritelor.NetRemoteLib.Node.NodeDefs;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomCapsProtocolVersion;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute0;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute1;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute2;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute3;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsExtStaticDelayMax;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsValidModes;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoVersion;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuSoftwareUpdateProgress;
import com.pritelor.NetRemoteLib.Node.NodeSysMode;
import com.pritelor.NetRemoteLib.Node.NodeSysSleep;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.pritelor.NetRemoteLib.Radio.ISetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;

/**
 * @ingroup mrsLib
 *
 * Speaker component that talks to a device through its NetRemote node based interface.
 */
public class AirNetRemoteComponent extends AirComponent implements INodeNotificationCallback {

    private Radio mRadio;
    // Set once this component is registered as a notification listener on the radio
    private boolean isMonitoringGeneral = false;
    // Set while speaker specific events are monitored
    private boolean mMonitoringSpeaker = false;
    // Set while volume events are monitored
    private boolean mMonitoringVolumeEvents = false;

    /**
     * Last firmware update progress read from the device. It stays 0 until the first successful
     * read.
     */
    private long mIsuProgress = 0;
    private String mUUID;
    private NodeSysCapsValidModes mModes;
    /**
     * Derived from the NodeSysMode value through mModes. It stays null until both have been read.
     */
    private NodeSysCapsValidModes.Mode mMode;

    @Override
    public void setSlaveMute(final boolean muted, final int clientNumber) {
        try {
            NodeInfo node = null;
            if (clientNumber == 0) {
                node = new NodeMultiroomClientMute0(muted ? BaseMultiroomClientMute0.Ord.MUTE
                        : BaseMultiroomClientMute0.Ord.NOT_MUTE);
            } else if (clientNumber == 1) {
                node = new NodeMultiroomClientMute1(muted ? BaseMultiroomClientMute1.Ord.MUTE
                        : BaseMultiroomClientMute1.Ord.NOT_MUTE);
            } else if (clientNumber == 2) {
                node = new NodeMultiroomClientMute2(muted ? BaseMultiroomClientMute2.Ord.MUTE
                        : BaseMultiroomClientMute2.Ord.NOT_MUTE);
            } else if (clientNumber == 3) {
                node = new NodeMultiroomClientMute3(muted ? BaseMultiroomClientMute3.Ord.MUTE
                        : BaseMultiroomClientMute3.Ord.NOT_MUTE);
            }
            // Only client numbers 0 to 3 have a mute node. Any other number sends nothing, leaves
            // the cache alone and broadcasts no DMR_MUTE_CHANGED.
            if (node != null) {
                mRadio.setNode(node, new ISetNodeCallback() {
                    @Override
                    public void setNodeSuccess(NodeInfo node) {
                        ALog.d("NetRemotePhilips", "setSlaveMute("+clientNumber+") succeeded mute:"+muted);
                        // The cached mute changes only after the device confirms the set. On error
                        // or exception the cache keeps its old value, but the broadcast still goes
                        // out.
                        mSlaveMute[clientNumber] = muted;

                        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                                "DMR_MUTE_CHANGED"), mUUID);
                    }

                    @Override
                    public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                        ALog.e("NetRemotePhilips", "setSlaveMute() failed on " +
                                mRadio.getFriendlyName() + " clientNumber: " + clientNumber +
                                ", error:" + error);
                        // Broadcast anyway so the UI refreshes its mute state
                        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                                "DMR_MUTE_CHANGED"), mUUID);
                    }
                });
            }
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "setSlaveMute() Exception:"+e);
            AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID);
        }
    }

    @Override
    public boolean isSlaveMute(int slaveNumber) {
        boolean result = false;

        // Indexes outside 0 to mMaxSlaves-1 report not muted instead of indexing the array.
        if (slaveNumber >= 0 && slaveNumber < mMaxSlaves) {
            ALog.e("NetRemotePhilips", "xxx");
            result = mSlaveMute[slaveNumber];
        }
        return result;
    }

    @Override
    public void loadSlaveMutes(final boolean sendBroadcast) {

        for (int i = 0; i < mMaxSlaves; i++) {
            Class<?> slaveMuteNode =
                    NodeDefs.Instance().GetNodeClass("netRemote.multiroom.client.mute" + i);
            // A slave index with no registered node class is skipped without an error.
            if (slaveMuteNode != null) {
                // Each slave is read with its own request, and every result broadcasts separately
                // when sendBroadcast is set. With four slaves, listeners can get up to four
                // DMR_MUTE_CHANGED actions.
                mRadio.getNode(slaveMuteNode, false, new IGetNodeCallback() {
                    @Override
                    public void getNodeResult(NodeInfo node) {
                        if (node instanceof NodeMultiroomClientMute0) {
                            NodeMultiroomClientMute0 nodeClass = ((NodeMultiroomClientMute0) node);

                            if (nodeClass.getValueEnum() == BaseMultiroomClientMute0.Ord.MUTE) {
                                mSlaveMute[0] = true;
                            } else {
                                mSlaveMute[0] = false;
                            }
                        } else if (node instanceof NodeMultiroomClientMute1) {
                            NodeMultiroomClientMute1 nodeClass = ((NodeMultiroomClientMute1) node);
                            if (nodeClass.getValueEnum() == BaseMultiroomClientMute1.Ord.MUTE) {
                                mSlaveMute[1] = true;
                            } else {
                                mSlaveMute[1] = false;
                            }
                        } else if (node instanceof NodeMultiroomClientMute2) {
                            NodeMultiroomClientMute2 nodeClass = ((NodeMultiroomClientMute2) node);
                            if (nodeClass.getValueEnum() == BaseMultiroomClientMute2.Ord.MUTE) {
                                mSlaveMute[2] = true;
                            } else {
                                mSlaveMute[2] = false;
                            }
                        } else if (node instanceof NodeMultiroomClientMute3) {
                            NodeMultiroomClientMute3 nodeClass = ((NodeMultiroomClientMute3) node);
                            if (nodeClass.getValueEnum() == BaseMultiroomClientMute3.Ord.MUTE) {
                                mSlaveMute[3] = true;
                            } else {
                                mSlaveMute[3] = false;
                            }
                        }

                        if (sendBroadcast) {
                            AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                                    "DMR_MUTE_CHANGED"), mUUID);
                        }
                    }

                    @Override
                    public void getNodeError(Class nodeType, NodeErrorResponse error) {
                        ALog.e("NetRemotePhilips", "loadSlaveMutes error for "
                                + mRadio.getFriendlyName() + " error: "
                                + error);
                    }

                });
            }
        }
    }


    /*
     *Method used to check if there is a current slave which matches the argument passed in
     * @param slaveUDN The UDN of the speaker to find
     * @return Return true if a matching slave is found else return false
     */
    @Override
    public boolean isSlaveOfThisMaster(String slaveUDN) {
        boolean result = false;
        // Same lock as getSlaveCapacity, so the slave list cannot change during the scan.
        synchronized (mSlaves) {
            // A speaker that is not the group master never reports a slave, even if mSlaves is not
            // empty.
            if (mSlaves.size() != 0 && getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER) {
                for (AirDMR speaker : mSlaves) {
                    // Null entries in mSlaves are skipped.
                    if (speaker != null && speaker.getUDN().equals(slaveUDN)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public long getMaxSlaves() {
        return mMaxSlaves;
    }

    @Override
    public long getSlaveCapacity() {
        long width = 0;
        synchronized (mSlaves) {
            if (mMaxSlaves != 0) {
                if (mMaxSlaves - mSlaves.size() == 0) {
                    ALog.e("NetRemotePhilips", "getSlaveCapacity() is 0");
                }
                // Free slave slots are the maximum minus the current slaves. For example, 4
                // maximum and 1 slave gives 3. With mMaxSlaves at 0 this returns 0.
                width = mMaxSlaves - mSlaves.size();
            }
        }
        return width;
    }

    @Override
    public void refreshGroupDefinitions() {
        ALog.v("NetRemotePhilips", "refreshGroupDefinitions");

        // resetGroupInfo must be called before loadGroupInfo, whose callback may arrive at any time
        AirController.instance().resetGroupInfo();

        loadGroupInfo(false, new AirNetRemoteGroupInfoChangeFinished() {

            @Override
            public void onAirNetRemoteGroupInfoChangeFinished() {
                // Once the group info is loaded, refresh all group definitions
                AirController.instance().refreshAllGroupDefinitions(mUUID);
            }
        });
        // Read playstate immediately
        loadPlayState(false);
        loadStandby();
    }

    @Override
    public boolean isNewSpeaker() {
        ALog.e("NetRemotePhilips", "isNewSpeaker: ");
        return false;
    }

    @Override
    public void setNewSpeakerFlag(boolean isNew) {
        // Not implemented for Gen 2
        ALog.e("NetRemotePhilips", "setNewSpeakerFlag: "+isNew);
    }

    @Override
    public long getFirmwareProgress() {
        ALog.d("NetRemotePhilips", "getFirmwareProgress");
        try {
            mRadio.getNode(NodeSysIsuSoftwareUpdateProgress.class, true, new IGetNodeCallback() {
                @Override
                public void getNodeResult(NodeInfo node) {
                    NodeSysIsuSoftwareUpdateProgress isuProgress =
                            (NodeSysIsuSoftwareUpdateProgress) node;
                    mIsuProgress = isuProgress.getValue();
                    ALog.d("NetRemotePhilips", "getFirmwareProgress->Success="
                            + mIsuProgress + "<->" + mReleaseNotes);
                }

                @Override
                public void getNodeError(Class node, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "getFirmwareProgress->GetNodeError="
                            + error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "getFirmwareProgress() error: "+ e.getMessage());
        }
        // The value returned is whatever mIsuProgress holds now. The request started above updates
        // it only when its callback runs, so a caller that polls sees each result on a later call.
        return mIsuProgress;
    }

    @Override
    public boolean isSleepOn() {
        // Any positive remaining sleep duration counts as on. Zero means sleep is off.
        if (mSleepDuration > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void loadSleepState() {
        ALog.d("NetRemotePhilips", "loadSleepState");
        try {
            mRadio.getNode(NodeSysSleep.class, false, new IGetNodeCallback() {
                @Override
                public void getNodeResult(NodeInfo node) {
                    NodeSysSleep sleepNode = (NodeSysSleep) node;
                    mSleepDuration = sleepNode.getValue();
                    ALog.d("NetRemotePhilips", "loadSleepState() Success: " + mIsuProgress
                            + " : " + mReleaseNotes);
                }

                @Override
                public void getNodeError(Class node, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "loadSleepState() GetNodeError: "
                            +error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "loadSleepState() error: " + e.getMessage());
        }
    }

    @Override
    public void setSleep(long seconds) {
        ALog.d("NetRemotePhilips", "setSleep->"+seconds);
        NodeSysSleep sleepValue = new NodeSysSleep(seconds);
        try {
            mRadio.setNode(sleepValue, new ISetNodeCallback() {
                @Override
                public void setNodeSuccess(NodeInfo node) {
                    ALog.d("NetRemotePhilips", "setSleep->Success");
                    // The cached duration comes from the node the device confirmed. A failed set
                    // leaves the old duration.
                    NodeSysSleep sleepNode = (NodeSysSleep) node;
                    mSleepDuration = sleepNode.getValue();
                }

                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                    ALog.e("NetRemotePhilips", "setSleep->GetNodeError="+error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "setSleep() error: "+ e.getMessage());
        }
    }

    private void loadFWVersion()
    {
        try {
            mRadio.getNode(NodeSysInfoVersion.class, new IGetNodeCallback()
            {
                @Override
                public void getNodeResult(NodeInfo node)
                {
                    NodeSysInfoVersion fwVersion = (NodeSysInfoVersion)node;
                    // A null result keeps the previous firmware version.
                    if(fwVersion != null)
                    {
                        mFWVersion = fwVersion.getValue();
                        ALog.d("NetRemotePhilips", "loadFWVersion->Success->"+
                                fwVersion.getValue());
                    }
                    else
                    {
                        ALog.d("NetRemotePhilips", "loadFWVersion->Success");
                    }
                }

                @Override
                public void getNodeError(Class node, NodeErrorResponse error)
                {
                    ALog.d("NetRemotePhilips", "loadFWVersion->error->" + error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "loadFWVersion() error: "+ e.getMessage());
        }
    }

    @Override
    public void loadProtocolVersion() {
        try {
            mRadio.getNode(NodeMultiroomCapsProtocolVersion.class, new IGetNodeCallback() {

                @Override
                public void getNodeResult(NodeInfo node) {
                    // A result of another node type is only logged, and mProtocolVersion is not
                    // touched.
                    if (node instanceof NodeMultiroomCapsProtocolVersion) {
                        mProtocolVersion = ((NodeMultiroomCapsProtocolVersion) node).getValue();
                        // Every speaker reports its protocol version, so the controller can keep
                        // the highest one it has seen.
                        AirController.instance().setAsHighestProtocolVersion(mProtocolVersion);
                        ALog.d("NetRemotePhilips", "loadProtocolVersion->protocolVersion="+
                                mProtocolVersion);
                    } else {
                        ALog.e("NetRemotePhilips", "loadProtocolVersion->Success->"+
                                "ButNotInstanceOf");
                    }
                }

                @Override
                public void getNodeError(Class node, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "loadProtocolVersion->GetNodeError: "
                            +error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", " |-loadProtocolVersion() error: "+
                    e.getMessage());
        }
    }

    private void loadMode() {
        try {
            mRadio.getNode(NodeSysMode.class, new IGetNodeCallback() {

                @Override
                public void getNodeResult(NodeInfo node) {
                    ALog.d("NetRemotePhilips", "loadMode Success");
                    if (node != null) {
                        if (node instanceof NodeSysMode) {
                            // The valid modes may not be loaded yet
                            if (mModes != null) {
                                mMode = mModes.GetModeAsEnum((NodeSysMode) node);
                                ALog.d("NetRemotePhilips", "loadMode Success "+
                                        "mode:" + String.valueOf(mMode));
                            }
                        }
                    }
                }

                @Override
                public void getNodeError(Class node, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "loadMode GetNodeError: "+
                            error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "loadMode error: "+ e.getMessage());
        }
    }

    private void loadMaxStaticDelay() {
        try {
            mRadio.getNode(NodeSysCapsExtStaticDelayMax.class, new IGetNodeCallback() {

                @Override
                public void getNodeResult(NodeInfo node) {
                    ALog.d("NetRemotePhilips", " |-loadMaxStaticDelay GetNodeResult " +
                            "for " +mRadio.getFriendlyName());
                    if (node != null) {
                        if (node instanceof NodeSysCapsExtStaticDelayMax) {
                            NodeSysCapsExtStaticDelayMax max = (NodeSysCapsExtStaticDelayMax)node;

                            long maxStaticDelay = max.getValue();
                            // A reported maximum of 0 leaves the previous mMaxAudioDelayStep in
                            // place.
                            if(maxStaticDelay!=0)
                            {
                                // Both divisions are integer divisions. For example, 205000 / 1000
                                // = 205, and with mStepSize 10 that gives 20 steps.
                                mMaxAudioDelayStep = (maxStaticDelay/1000)/mStepSize;
                            }
                            ALog.d("NetRemotePhilips", " |-loadMaxStaticDelay value:" +
                                    mMaxAudioDelayStep+", for "+ mRadio.getFriendlyName());
                        }
                    }
                }

                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", " |-loadMaxStaticDelay GetNodeError: "
                            +error+", for " +mRadio.getFriendlyName());
                }

            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", " |-loadMaxStaticDelay error: "+
                    e.getMessage());
        }
    }

    @Override
    public synchronized void registerSpeakerEvents() {
        ALog.v("NetRemotePhilips", "registerSpeakerEvents->invoked");

        // This only logs and does not return. A repeated call still reaches registerForEvents,
        // which ignores the duplicate.
        if (mMonitoringSpeaker) {
            ALog.w("NetRemotePhilips", "registerSpeakerEvents->already->NOT(return)");
        }

        // mMonitoringSpeaker is set only when connected. A call while disconnected has to be
        // repeated later.
        if (!isConnected()) {
            ALog.w("NetRemotePhilips", "registerSpeakerEvents->NotConnected-OR-"
                    + "NoSession->return");
        } else {
            registerForEvents();
            mMonitoringSpeaker = true;
            ALog.e("NetRemotePhilips", "registerSpeakerEvents->Done->Monitoring events");
        }
    }

    @Override
    public synchronized void unRegisterSpeakerEvents() {
        ALog.v("NetRemotePhilips", "unRegisterSpeakerEvents");

        // While disconnected nothing is removed and the flag stays set.
        if (isConnected() && mMonitoringSpeaker) {
            unregisterForEvents();
            mMonitoringSpeaker = false;
        }
    }

    /**
     * @ingroup mrsFunc
     *
     * Register the interest in monitoring for volume control updates
     */
    @Override
    public void registerVolumeEvents() {
        // This is the same monitor as the synchronized speaker-event methods, so volume and
        // speaker registration never run at the same time.
        synchronized (this) {
            if (mMonitoringVolumeEvents) {
                ALog.w("NetRemotePhilips", "registerVolumeEvents->already->NOT("
                        + "return)");
            }

            if (!isConnected()) {
                ALog.w("NetRemotePhilips", "registerVolumeEvents->notConnected");
            } else {
                registerForEvents();
                mMonitoringVolumeEvents = true;
            }
        }
    }

    /**
     * @ingroup mrsFunc
     *
     * Unregister the interest in monitoring for volume control updates
     */
    @Override
    public void unRegisterVolumeEvents() {
        synchronized (this) {
            if (mMonitoringVolumeEvents) {
                // While disconnected the listener stays, and mMonitoringVolumeEvents stays true.
                if (isConnected()) {
                    unregisterForEvents();
                    mMonitoringVolumeEvents = false;
                }
            }
        }
    }

    /**
     * The radio gets a single notification listener, shared by speaker events and volume events.
     * The isMonitoringGeneral check keeps a second registration from adding this component twice.
     */
    private void registerForEvents() {
        ALog.v("NetRemotePhilips", "registerForEvents->"+mRadio.getFriendlyName());

        // An earlier registration from either speaker or volume events already covers this call.
        if (isMonitoringGeneral) {
            ALog.w("NetRemotePhilips", "registerForEvents->already->Return");
        }
        // NOT CONNECTED
        else if (!isConnected()) {
            ALog.w("NetRemotePhilips", "registerForEvents->notConnected->soCannotRegister");
        } else {
            mRadio.addNotificationListener(this);
            isMonitoringGeneral = true;
        }
    }

    /**
     * This always removes the shared listener and clears isMonitoringGeneral, even if the other
     * kind of monitoring still has its flag set. After that, neither kind receives notifications
     * until registerForEvents runs again.
     */
    private void unregisterForEvents() {
        ALog.v("NetRemotePhilips", "unregisterForEvents");

        mRadio.removeNotificationListener(this);
        isMonitoringGeneral = false;
    }
}
