package com.philips.mrslib.Generation2;

import com.pritelor.NetRemoteLib.Node.BaseMultiroomGroupBecomeServer;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomGroupDestroy;
import com.pritelor.NetRemoteLib.Node.NodeDefs;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomCapsMaxClients;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume0;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume1;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume2;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume3;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupAddClient;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupBecomeServer;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupDestroy;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupId;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupName;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupRemoveClient;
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
 * Speaker component that drives a device's multiroom group through the NetRemote node API. Local
 * group state (role, id, name, slave list) changes only when the device answers, never when a
 * request is sent.
 */
public class AirNetRemoteComponent extends AirComponent implements INodeNotificationCallback
{
     private Radio mRadio;
     private AirDMR mDMR;
     /**
      * Device id used as the key for every controller update and intent broadcast this component
      * sends.
      */
     private String mUUID;

    @Override
    public synchronized void destroyGroup() {
        ALog.d("NetRemotePhilips", "destroyGroup() invoked : " + mRadio.getFriendlyName());
        if (!isConnected()) {
            ALog.d("NetRemotePhilips", "destroyGroup->NotConnected->ignore");
        }

        // Any exception while sending is caught and dropped, and no callback fires in that case.
        try {
            NodeMultiroomGroupDestroy groupNode = new NodeMultiroomGroupDestroy(BaseMultiroomGroupDestroy.Ord.DESTROY);
            mRadio.setNode(groupNode, new ISetNodeCallback() {
                public void setNodeSuccess(NodeInfo node) {
                    ALog.d("NetRemotePhilips", "destroyGroup() success: " + mRadio.getFriendlyName());
                    clearGroupInfo();
                } // callback for setNodeSuccess
                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                    ALog.e("NetRemotePhilips", "destroyGroup() error: " + error);
                } // callback for setNodeError
            });
        } catch (Exception e) {};
    }

    @Override
    public synchronized void addSlave(final AirDMR slave) {
        if (!isConnected()) {
            ALog.w("NetRemotePhilips", "addSlave->isConnected==false->ignore");
        }

        try {
            NodeMultiroomGroupAddClient groupNode = new NodeMultiroomGroupAddClient(slave.getUDN());
            mRadio.setNode(groupNode, new ISetNodeCallback() {
                public void setNodeSuccess(NodeInfo node) {
                    setSlave(slave);
                    ALog.d("NetRemotePhilips", "addSlave() success: " + slave.getName() + " to master: " + mDMR.getName());
                } // callback for setNodeSuccess
                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                    ALog.e("NetRemotePhilips", "addSlave() error: " + error);
                } // callback for setNodeError
            });
        } catch (Exception e) {};
    }

    @Override
    public synchronized void setSlave(final AirDMR slave)
    {
        if( slave != null ) {
            ALog.d("NetRemotePhilips", "setSlave() attempt... name:" + slave.getName() + ", groupName:" + slave.getComponent().getGroupName());
            synchronized (mSlaves) {
                if (!mSlaves.contains(slave)) {
                    mSlaves.add(slave);
                    ALog.d("NetRemotePhilips", "setSlave() name:" + slave.getName() + ", groupName:" + slave.getComponent().getGroupName());
                }
            }
        }
    }

    @Override
    public synchronized void removeSlave(final AirDMR slave) {
        if (slave != null) {
            if (!isConnected()) {
                ALog.w("NetRemotePhilips", "removeSlave->isConnected==false->ignore");
            }

            try {
                NodeMultiroomGroupRemoveClient groupNode = new NodeMultiroomGroupRemoveClient( slave.getUDN());
                mRadio.setNode(groupNode, new ISetNodeCallback() {
                    public void setNodeSuccess(NodeInfo node) {
                        // The slave keeps this group's id, name, slave number and sync version but
                        // gets role IS_NONE. The master's list is updated only after that.
                        slave.getComponent().setGroupInfo(getGroupID(), getGroupName(), getSlaveNumber(), getSynchVersion(), AirGroup.GROUP_ROLE.IS_NONE);
                        mSlaves.remove(slave);
                        ALog.d("NetRemotePhilips", "removeSlave() success masterName: " + mRadio.getFriendlyName() + " slaveName: " + slave.getName());
                    } // callback for setNodeSuccess
                    public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                        ALog.d("NetRemotePhilips", "removeSlave() error: " + error + ", masterName: " + mRadio.getFriendlyName() + " slaveName: " + slave.getName());
                    } // callback for setNodeError
                });
            } catch (Exception e) {};
        }
    }

    @Override
    public void clearGroupInfo() {
        ALog.d("NetRemotePhilips","clearGroupInfo->speaker=" + mRadio.getFriendlyName());

        if( getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER ) {
            synchronized( mSlaves ) {
                if (mSlaves != null) {
                    mSlaves.clear();
                }
            }
        }

        mGroupRole = AirGroup.GROUP_ROLE.IS_NONE;
        mGroupID = null;
        mGroupName = null;
    }

    @Override
    public void loadGroupInfo()
    {
        ALog.d("NetRemotePhilips","loadGroupInfo->" + mRadio.getFriendlyName());
        loadGroupInfo(true, null);
    }

    /**
     * Reads role, then group id, then group name. Each read starts from the previous one's result,
     * so the controller update always sees all three together. Every error and exception path
     * still calls propagateDMR and the callback, so a caller waiting on the callback is released
     * even when the chain stops early.
     */
    public void loadGroupInfo(final boolean sendGroupChangeIntent, final AirNetRemoteGroupInfoChangeFinished callback) {
        ALog.d("NetRemotePhilips","loadGroupInfo(" + sendGroupChangeIntent + ") ->for=" + mRadio.getFriendlyName());
        loadDeviceClientIndex();
        loadMode();

        try {
            mRadio.getNode(NodeMultiroomGroupBecomeServer.class, false, true, new IGetNodeCallback() {
                @Override
                public void getNodeResult(NodeInfo node) {
                    ALog.d("NetRemotePhilips","loadGroupInfo->NodeMultiroomGroupBecomeServer->success=" + mRadio.getFriendlyName());
                    if (node instanceof NodeMultiroomGroupBecomeServer) {
                        NodeMultiroomGroupBecomeServer server = (NodeMultiroomGroupBecomeServer) node;
                        if (server.getValueEnum() == BaseMultiroomGroupBecomeServer.Ord.SERVER) {
                            // Only a master reads its own mute, group volume and the per-client
                            // volumes and mutes. A client or ungrouped speaker does not.
                            mGroupRole = AirGroup.GROUP_ROLE.IS_MASTER;

                            loadMute(false);
                            loadGroupVolume(false);
                            loadSlaveVolumes();
                            loadSlaveMutes(false);

                        } else if (server.getValueEnum() == BaseMultiroomGroupBecomeServer.Ord.CLIENT) {
                            mGroupRole = AirGroup.GROUP_ROLE.IS_SLAVE;
                        } else {
                            mGroupRole = AirGroup.GROUP_ROLE.IS_NONE;
                        }

                        ALog.d("NetRemotePhilips","loadGroupInfo->role=" + mGroupRole + " : " + mRadio.getFriendlyName());

                        try {
                            mRadio.getNode(NodeMultiroomGroupId.class, false, true, new IGetNodeCallback() {
                                @Override
                                public void getNodeResult(NodeInfo node) {
                                    ALog.d("NetRemotePhilips","loadGroupID->success->" + mRadio.getFriendlyName());
                                    if (node instanceof NodeMultiroomGroupId) {
                                        NodeMultiroomGroupId groupID = (NodeMultiroomGroupId) node;
                                        mGroupID = groupID.getValue();
                                        ALog.d("NetRemotePhilips","loadGroupID->success->" + mRadio.getFriendlyName() + " |-groupID=" + mGroupID);

                                        try {
                                            mRadio.getNode(NodeMultiroomGroupName.class, false, true, new IGetNodeCallback() {
                                                @Override
                                                public void getNodeResult(NodeInfo node) {
                                                    ALog.d("NetRemotePhilips","loadGroupName() success: " + mRadio.getFriendlyName());
                                                    if (node instanceof NodeMultiroomGroupName) {
                                                        NodeMultiroomGroupName groupName = (NodeMultiroomGroupName) node;
                                                        mGroupName = groupName.getValue();

                                                        ALog.d("NetRemotePhilips","loadGroupName() success: " + mRadio.getFriendlyName() + ", groupName: " + mGroupName);


                                                        // This is reached only after all three reads
                                                        // succeed, so the controller never gets a role
                                                        // paired with a stale id or name from this load.
                                                        AirController.instance().setGroup(mGroupID, mGroupName, mGroupRole, -1L, "0", mUUID);
                                                        ALog.d("NetRemotePhilips","GROUP: " + mRadio.getFriendlyName() + ", groupRole:" + mGroupRole + ", groupName:" + mGroupName + ", groupID:" + mGroupID);
                                                        propagateDMR();

                                                        if(callback != null) {
                                                            callback.onAirNetRemoteGroupInfoChangeFinished();
                                                        }

                                                        // The group-changed intent is sent only on this
                                                        // full-success path. Error paths notify the callback
                                                        // but broadcast nothing.
                                                        if( sendGroupChangeIntent ) {
                                                            AirIntents.broadcastAction(AirIntents.createControllerAction("CTL_GROUP_UPDATED"), mUUID);
                                                        }
                                                    }
                                                } // callback for node result

                                                @Override
                                                public void getNodeError(Class nodeType, NodeErrorResponse error) {
                                                    // mGroupRole and mGroupID were already updated by
                                                    // the earlier reads, so they keep their new values
                                                    // even though the name read failed.
                                                    ALog.e("NetRemotePhilips","loadGroupName() error: " + error);
                                                    propagateDMR();
                                                    if(callback != null) {
                                                        callback.onAirNetRemoteGroupInfoChangeFinished();
                                                    }
                                                }
                                            });
                                        } catch (Exception e) {
                                            ALog.e("NetRemotePhilips", "loadGroupInfo() -1- exception: " + e.getMessage());
                                            propagateDMR();
                                            if(callback != null) {
                                                callback.onAirNetRemoteGroupInfoChangeFinished();
                                            }
                                        };
                                    }
                                } // callback for node result

                                @Override
                                public void getNodeError(Class nodeType, NodeErrorResponse error) {
                                    ALog.e("NetRemotePhilips","loadGroupID() error: " + error);
                                    propagateDMR();
                                    if(callback != null) {
                                        callback.onAirNetRemoteGroupInfoChangeFinished();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            ALog.e("NetRemotePhilips", "loadGroupInfo() -2- exception: " + e.getMessage());
                            propagateDMR();
                            if(callback != null) {
                                callback.onAirNetRemoteGroupInfoChangeFinished();
                            }
                        };
                    }
                } // callback for node result
                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse error) {
                    ALog.e("NetRemotePhilips","loadGroupInfo() error: " + error);
                    propagateDMR();
                    if(callback != null) {
                        callback.onAirNetRemoteGroupInfoChangeFinished();
                    }
                }
            });
        } catch (Exception e) {
            ALog.e("NetRemotePhilips", "loadGroupInfo() -3- exception: " + e.getMessage());
            propagateDMR();
            if(callback != null) {
                callback.onAirNetRemoteGroupInfoChangeFinished();
            }
        };
    }

    @Override
    public void becomeMaster(final long groupID) {
        try {
            NodeMultiroomGroupBecomeServer groupNode = new NodeMultiroomGroupBecomeServer(Long.valueOf(groupID));
            mRadio.setNode(groupNode, new ISetNodeCallback() {
                public void setNodeSuccess(NodeInfo node) {
                    ALog.d("NetRemotePhilips", "becomeMaster() success: " + mRadio.getFriendlyName() + " groupID: " + groupID);
                } // callback for setNodeSuccess
                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                    ALog.e("NetRemotePhilips", "becomeMaster() error: " + error);
                } // callback for setNodeError
            });
        } catch (Exception e) {}
    }

    /**
     * Sets the upper bound used by loadSlaveVolumes. On error or an unexpected node type,
     * mMaxSlaves keeps its previous value.
     */
    private void loadMaxSlaves() {
        try {
            mRadio.getNode(NodeMultiroomCapsMaxClients.class, false, new IGetNodeCallback() {
                @Override
                public void getNodeResult(NodeInfo node) {
                    if( node instanceof  NodeMultiroomCapsMaxClients ) {
                        NodeMultiroomCapsMaxClients maxClients = (NodeMultiroomCapsMaxClients)node;
                        mMaxSlaves = maxClients.getValue();
                        ALog.d("NetRemotePhilips","loadMaxSlaves->success->max->" +mMaxSlaves + "->Master->" + mRadio.getFriendlyName());
                    }
                } // callback for node result

                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse error) {
                    ALog.e("NetRemotePhilips", "loadMaxSlaves->error: " + error + "->speaker->" + mRadio.getFriendlyName() );
                }
            });
        } catch( Exception e) {}
    }

    /**
     * Looks up one node class per client index by name, for example index 2 gives
     * "netRemote.multiroom.client.volume2". Indexes with no registered class are skipped, and with
     * mMaxSlaves at 0 nothing is read.
     */
    public void loadSlaveVolumes() {
        for (int i = 0; i < mMaxSlaves; i++) {
            Class<?> slaveVolumeNode = NodeDefs.Instance().GetNodeClass("netRemote.multiroom.client.volume" + i);
            if (slaveVolumeNode != null) {
                mRadio.getNode(slaveVolumeNode, false, new IGetNodeCallback() {
                    @Override
                    public void getNodeResult(NodeInfo node) {
                        // Only volume nodes 0 to 3 are handled, so only mSlaveVolume[0..3] are
                        // ever written here. Each result arrives on its own and broadcasts with
                        // its own client index.
                        if(node instanceof NodeMultiroomClientVolume0) {
                            NodeMultiroomClientVolume0 nodeClass = (NodeMultiroomClientVolume0) node;
                            mSlaveVolume[0] = nodeClass.getValue().intValue();
                            AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"),mUUID,0);
                        } else if(node instanceof NodeMultiroomClientVolume1) {
                            NodeMultiroomClientVolume1 nodeClass = (NodeMultiroomClientVolume1) node;
                            mSlaveVolume[1] = nodeClass.getValue().intValue();
                            AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"),mUUID,1);
                        } else if(node instanceof NodeMultiroomClientVolume2) {
                            NodeMultiroomClientVolume2 nodeClass = (NodeMultiroomClientVolume2) node;
                            mSlaveVolume[2] = nodeClass.getValue().intValue();
                            AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"),mUUID,2);
                        } else if(node instanceof NodeMultiroomClientVolume3) {
                            NodeMultiroomClientVolume3 nodeClass = (NodeMultiroomClientVolume3) node;
                            mSlaveVolume[3] = nodeClass.getValue().intValue();
                            AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"),mUUID,3);
                        }
                    }
                    @Override
                    public void getNodeError(Class nodeType, NodeErrorResponse error) {
                        ALog.e("NetRemotePhilips","loadSlaveVolumes() error for " + mRadio.getFriendlyName() + " error: " + error);
                    }
                });
            }
        }
    }

    @Override
    public void setSlaveVolumePercent(final int volumePercent,final int clientNumber, final int slaveMaxVolume) {

        int vol;
        if(volumePercent <= 0) {
            vol = volumePercent;
        } else {
            // The division is done in float so a percentage below 100 does not truncate to zero
            // before it is multiplied.
            float f = (float)volumePercent / (float)100.0 * slaveMaxVolume;
            vol = Math.round(f);
        }

        setSlaveVolume(vol, clientNumber);
    }

    /**
     * clientNumber must be 0 to 3. Any other value builds no node, so nothing is sent and nothing
     * is broadcast.
     */
    public void setSlaveVolume(final int volume, final int clientNumber)
    {
        ALog.d("NetRemotePhilips","setSlaveVolume() invoked with step: " + volume + ", clientNumber" + clientNumber);

        try {
            NodeInfo node = null;

            if(clientNumber == 0) {
                node = new NodeMultiroomClientVolume0((long) volume);
            } else if(clientNumber == 1) {
                node = new NodeMultiroomClientVolume1((long) volume);
            } else if(clientNumber == 2) {
                node = new NodeMultiroomClientVolume2((long) volume);
            } else if(clientNumber == 3) {
                node = new NodeMultiroomClientVolume3((long) volume);
            }

            if(node != null) {
                mRadio.setNode(node, new ISetNodeCallback() {
                    @Override
                    public void setNodeSuccess(NodeInfo node) {
                        ALog.d("NetRemotePhilips", "setSlaveVolume() succeeded, step: "  + volume);
                        // The cached volume changes only after the device accepts the value.
                        mSlaveVolume[clientNumber] = volume;
                        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
                    }

                    @Override
                    public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                        ALog.e("NetRemotePhilips", "setSlaveVolume() failed on " + mRadio.getFriendlyName() + " clientNumber: " + clientNumber + ", error:" + error);
                        // The change intent is broadcast on failure too, so listeners re-read the
                        // cached volume, which is unchanged, and drop any optimistic value they
                        // showed.
                        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
                    }
                });
            }
        }catch (Exception e) {
            // Only exceptions raised while building or sending the node land here. Device-side
            // rejections arrive through setNodeError instead.
            ALog.e("NetRemotePhilips", "setSlaveVolume() exception with " + mRadio.getFriendlyName() + " clientNumber: " + clientNumber + ", exception:" + e.getMessage());
        }
    }

}
