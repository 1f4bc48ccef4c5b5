package com.philips.mrslib.Generation2;

import com.pritelor.NetRemoteLib.NetRemote;
import com.pritelor.NetRemoteLib.Node.BaseSysInfoActiveSession;
import com.pritelor.NetRemoteLib.Node.BaseSysIsuControl;
import com.pritelor.NetRemoteLib.Node.BaseSysIsuState;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoActiveSession;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoControllerName;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoDmruuid;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuControl;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuState;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuSummary;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuVersion;
import com.pritelor.NetRemoteLib.Node.NodeSysNetCommitChanges;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigDhcp;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetAuthType;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetEncType;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetPassphrase;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetSSID;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.pritelor.NetRemoteLib.Radio.ISetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirService;

import java.lang.reflect.Constructor;

public class AirNetRemoteComponent extends AirComponent implements INodeNotificationCallback
{
    private AirDMR mDMR;
    private Radio mRadio;
    private String mUUID;
    private String mName;
    private String mHost;
    /**
     * Set to true from loadFirmwareAvailability and setFWState, and cleared only in
     * doFirmwareAvailableCheck.
     */
    private boolean mFWAvailable;

    /**
     * Completion callback for getRSAPublicKey. setWiFi writes nodes only from the success method.
     */
    interface GetRSAPublicKeyCallback
	{
		public void GetRSAPublicKeyCallbackSuccess();
		public void GetRSAPublicKeyCallbackError(AirComponentWifiError errorCode);
	}

    // Sets DHCP, passphrase, auth type, encryption type and SSID in sequence, then commits the changes
    public void setWiFi(final String ssid, final String password, final int encType, final int authType)
    {

        // Every step of setWiFi runs only from this success callback. The error callback is empty,
        // so no Wi-Fi node is written if getRSAPublicKey fails.
        getRSAPublicKey(new GetRSAPublicKeyCallback()
        {
            @Override
            public void GetRSAPublicKeyCallbackSuccess()
            {
                try
                {
                    Class<?> aClass = NodeSysNetIpConfigDhcp.class;
                    // getConstructor(Long.class) matches only a public constructor that takes a
                    // boxed Long. The literal 1L is autoboxed when stored in the Object array. If
                    // no such constructor exists, the exception lands in the catch below.
                    Constructor<?> c = aClass.getConstructor(Long.class);
                    Object[] obj1 = new Object[] { 1L };
                    NodeInfo node = (NodeInfo) c.newInstance(obj1);

                    // Each setNode call is issued from the previous call's setNodeSuccess, so the
                    // device receives DHCP, passphrase, auth type, encryption type, SSID and
                    // commit strictly in that order. An error at any step stops the chain, so
                    // commit is never sent after a partial write.
                    mRadio.setNode(node, new ISetNodeCallback()
                    {
                        @Override
                        public void setNodeError(NodeInfo node, NodeErrorResponse error)
                        {
                            ALog.e("NetRemotePhilips", "setWiFi() error setting DHCP: " + error);
                        }

                        @Override
                        public void setNodeSuccess(NodeInfo node)
                        {
                            ALog.d("NetRemotePhilips", "setWiFi() success setting DHCP");
                            try
                            {
                                Class<?> aClass1 = NodeSysNetWlanSetPassphrase.class;
                                Constructor<?> c1 = aClass1.getConstructor(String.class);
                                // The passphrase goes to the device as the output of RSAEncrypt,
                                // never as the plain password argument. This is why setWiFi waits
                                // for getRSAPublicKey.
                                String encryptedPass = RSAEncrypt(password);
                                ALog.d("NetRemotePhilips", "Encrypted passphrase: " + encryptedPass);
                                Object[] obj2 = new Object[] { encryptedPass };
                                NodeInfo node1 = (NodeInfo) c1.newInstance(obj2);
                                mRadio.setNode(node1, new ISetNodeCallback()
                                {
                                    @Override
                                    public void setNodeError(NodeInfo node, NodeErrorResponse error)
                                    {
                                        ALog.e("NetRemotePhilips", "setWiFi() error setting passphrase: " + error);
                                    }

                                    @Override
                                    public void setNodeSuccess(NodeInfo node)
                                    {
                                        try
                                        {
                                            Class<?> aClass2 = NodeSysNetWlanSetAuthType.class;
                                            Constructor<?> c2 = aClass2.getConstructor(Long.class);
                                            Object[] obj3 = new Object[] { 3L };
                                            NodeInfo node2 = (NodeInfo) c2.newInstance(obj3);
                                            mRadio.setNode(node2, new ISetNodeCallback()
                                            {
                                                @Override
                                                public void setNodeError(NodeInfo node, NodeErrorResponse error)
                                                {
                                                }

                                                @Override
                                                public void setNodeSuccess(NodeInfo node)
                                                {
                                                    try
                                                    {
                                                        Class<?> aClass3 = NodeSysNetWlanSetEncType.class;
                                                        Constructor<?> c3 = aClass3.getConstructor(Long.class);
                                                        Object[] obj4 = new Object[] { 2L };
                                                        NodeInfo node3 = (NodeInfo) c3.newInstance(obj4);
                                                        mRadio.setNode(node3, new ISetNodeCallback()
                                                        {
                                                            @Override
                                                            public void setNodeError(NodeInfo node, NodeErrorResponse error)
                                                            {
                                                            }

                                                            @Override
                                                            public void setNodeSuccess(NodeInfo node)
                                                            {
                                                                try
                                                                {
                                                                    Class<?> aClass4 = NodeSysNetWlanSetSSID.class;
                                                                    Constructor<?> c4 = aClass4.getConstructor(String.class);
                                                                    Object[] obj5 = new Object[] { ssid };
                                                                    NodeInfo node4 = (NodeInfo) c4.newInstance(obj5);
                                                                    mRadio.setNode(node4, new ISetNodeCallback()
                                                                    {
                                                                        @Override
                                                                        public void setNodeError(NodeInfo node, NodeErrorResponse error)
                                                                        {
                                                                        }

                                                                        @Override
                                                                        public void setNodeSuccess(NodeInfo node)
                                                                        {
                                                                            ALog.d("NetRemotePhilips", "setWiFi() SSID success");
                                                                            try
                                                                            {
                                                                                // Commit is sent only after the SSID write succeeds,
                                                                                // so the earlier node writes are all accepted before
                                                                                // the commit.
                                                                                Class<?> aClass3 = NodeSysNetCommitChanges.class;
                                                                                Constructor<?> c3 = aClass3.getConstructor(Long.class);
                                                                                Object[] obj4 = new Object[] { 1L };
                                                                                NodeInfo node3 = (NodeInfo) c3.newInstance(obj4);
                                                                                mRadio.setNode(node3, new ISetNodeCallback()
                                                                                {
                                                                                    @Override
                                                                                    public void setNodeError(NodeInfo node, NodeErrorResponse error)
                                                                                    {
                                                                                    }

                                                                                    @Override
                                                                                    public void setNodeSuccess(NodeInfo node)
                                                                                    {
                                                                                        ALog.d("NetRemotePhilips", "setWifi() commitChanges success");
                                                                                    }
                                                                                });
                                                                            }
                                                                            catch (Exception e)
                                                                            {
                                                                                ALog.e("NetRemotePhilips", "setWiFi() error commiting changes: " + e.getMessage());
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                                catch (Exception e)
                                                                {
                                                                    ALog.e("NetRemotePhilips", "setWiFi() error setting SSID: " + e.getMessage());
                                                                }
                                                            }
                                                        });
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        ALog.e("NetRemotePhilips", "setWiFi() error setting encryption type: " + e.getMessage());
                                                    }
                                                }
                                            });
                                        }
                                        catch (Exception e)
                                        {
                                            ALog.e("NetRemotePhilips", "setWiFi() error setting auth type: " + e.getMessage());
                                        }
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                ALog.e("NetRemotePhilips", "setWiFi() error setting passphrase: " + e.getMessage());
                            }
                        }
                    });
                }
                catch (Exception ignore)
                {
                }
            }

            @Override
            public void GetRSAPublicKeyCallbackError(AirComponentWifiError errorCode)
            {
            }
        });
    }


	@Override
	public void loadFirmwareAvailability()
    {
        try
        {
            // This only ever sets mFWAvailable to true and never clears it. Clearing happens in
            // doFirmwareAvailableCheck.
            mRadio.getNode(NodeSysIsuState.class, false, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class aClass, NodeErrorResponse error)
                {
                    ALog.d("NetRemotePhilips", "loadFirmwareAvailability->error->" + error);
                }

                @Override
                public void getNodeResult(NodeInfo node)
                {
                    NodeSysIsuState state = (NodeSysIsuState) node;
                    BaseSysIsuState.Ord isuState = state.getValueEnum();
                    if (isuState == BaseSysIsuState.Ord.UPDATE_AVAILABLE)
                    {
                        mFWAvailable = true;
                        ALog.d("NetRemotePhilips", "loadFirmwareAvailability->update->Available");
                    }
                    else
                    {
                        ALog.d("NetRemotePhilips", "loadFirmwareAvailability->update->NOTavailable");
                    }
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", " |-loadFirmwareAvailability->error=" + e.getMessage());
        }
	}

	@Override
	public FW_VERSION_STATE getFWState()
    {
        // mFWState is reset to IDLE before the query. If the result is delivered after getNode
        // returns, the caller gets IDLE, and the real state appears only later through setFWState
        // and readFWState.
        mFWState = FW_VERSION_STATE.IDLE;
        try
        {
            mRadio.getNode(NodeSysIsuState.class, true, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class aClass, NodeErrorResponse error)
                {
                    ALog.d("NetRemotePhilips", "getFWState->error=" + error);
                }

                @Override
                public void getNodeResult(NodeInfo node)
                {
                    setFWState(node);
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", "getFWState->error=" + e.getClass().getSimpleName() + "|" + e.getMessage());
        }

		// This returns whatever mFWState holds at this point, which is either IDLE or the value
		// stored by a callback that already ran.
		return mFWState;
	}

    @Override
    public FW_VERSION_STATE readFWState()
    {
        ALog.vWithThread("NetRemotePhilips", "readFWState");
        // This reads the last stored state without querying the device.
        return mFWState;
    }

    /**
     * Enum values outside the five cases below leave mFWState unchanged. Only UPDATE_AVAILABLE
     * touches mFWAvailable, and no case clears it.
     */
    private void setFWState(NodeInfo node)
    {
        NodeSysIsuState state = (NodeSysIsuState) node;
        BaseSysIsuState.Ord isuState = state.getValueEnum();
        switch (isuState)
        {
            case UPDATE_AVAILABLE:
            {
                mFWState = FW_VERSION_STATE.UPDATE_AVAILABLE;
                mFWAvailable = true;
                ALog.d("NetRemotePhilips", "setFWState->state->update available");
                break;
            }
            case UPDATE_NOT_AVAILABLE:
            {
                mFWState = FW_VERSION_STATE.UPDATE_NOT_AVAILABLE;
                ALog.d("NetRemotePhilips", "setFWState->state->update not available");
                break;
            }
            case IDLE:
            {
                mFWState = FW_VERSION_STATE.IDLE;
                ALog.d("NetRemotePhilips", "setFWState->state->idle");
                break;
            }
            case CHECK_IN_PROGRESS:
            {
                mFWState = FW_VERSION_STATE.CHECK_IN_PROGRESS;
                ALog.d("NetRemotePhilips", "setFWState->state->check in progress");
                break;
            }
            case CHECK_FAILED:
            {
                mFWState = FW_VERSION_STATE.CHECK_FAILED;
                ALog.d("NetRemotePhilips", "setFWState->state->check failed");
                break;
            }
        }
    }

	@Override
	public boolean isNewerFirmwareKnown()
    {
        return mFWAvailable;
	}

	@Override
	public void doFirmwareAvailableCheck()
    {
        ALog.d("NetRemotePhilips","doFirmwareAvailableCheck");
        // The flag is cleared first, so a true value from an earlier check does not survive. It is
        // set again only when the device reports UPDATE_AVAILABLE.
        mFWAvailable = false;
        // No check is started while the device reports CHECK_IN_PROGRESS. In that case no
        // DMR_FW_CHECK_PERFORMED broadcast is sent from here.
        if (getFWState() == FW_VERSION_STATE.CHECK_IN_PROGRESS)
        {
            ALog.d("NetRemotePhilips","doFirmwareAvailableCheck->returning because check in progress");
        }
	    else
        {
            try
            {
                mRadio.setNode(new NodeSysIsuControl(BaseSysIsuControl.Ord.CHECK_FOR_UPDATE), new ISetNodeCallback()
                {
                    @Override
                    public void setNodeError(NodeInfo node, NodeErrorResponse error)
                    {
                        ALog.d("NetRemotePhilips", "doFirmwareAvailableCheck->GetNodeError: " + error);
                        // The same action is broadcast on error as on success, so listeners
                        // waiting for the check always get it once the set call completes.
                        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_FW_CHECK_PERFORMED"), mUUID);
                    }

                    @Override
                    public void setNodeSuccess(NodeInfo node)
                    {
                        ALog.d("NetRemotePhilips", "doFirmwareAvailableCheck->SetNodeSuccess ");
                        // The follow-up queries run on a new thread rather than inside the set
                        // callback. getFWState comes first so that mFWAvailable reflects the
                        // device before deciding whether to fetch the version.
                        Thread thread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getFWState();
                                ALog.d("NetRemotePhilips","doFirmwareAvailableCheck() FW Available:"+mFWAvailable);
                                if(mFWAvailable)
                                {
                                    // getNewFWVersion only queries the device when no version is
                                    // cached and the state is UPDATE_AVAILABLE.
                                    getNewFWVersion();
                                }
                                loadReleaseNotes();
                                ALog.d("NetRemotePhilips", "doFirmwareAvailableCheck->Success");
                                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_FW_CHECK_PERFORMED"), mUUID);
                            }
                        });
                        thread.start();
                    }
                });
            }
            catch (Exception e)
            {
                ALog.e("NetRemotePhilips", "doFirmwareAvailableCheck() error: " + e.getMessage());
            }
        }
	}

	@Override
	public void performFirmwareUpgrade()
    {
        try
        {
            // This request only asks the device to start the update. Success here means the set
            // was accepted, and progress is not tracked by this method.
            mRadio.setNode(new NodeSysIsuControl(BaseSysIsuControl.Ord.UPDATE_FIRMWARE), new ISetNodeCallback()
            {
                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse error)
                {
                    ALog.d("NetRemotePhilips", "performFirmwareUpgrade() GetNodeError: " + error);
                }

                @Override
                public void setNodeSuccess(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips", "performFirmwareUpgrade() Success");
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", "performFirmwareUpgrade() error: " + e.getMessage());
        }
	}

	@Override
	public String getNewFWVersion()
    {
        // A non-empty cached version is returned without asking the device. null or "" triggers a
        // fresh lookup.
        if(mNewFWVersion == null || mNewFWVersion.equals(""))
        {
            FW_VERSION_STATE state = getFWState();
            if(state == FW_VERSION_STATE.UPDATE_AVAILABLE)
            {
                try
                {
                    mRadio.getNode(NodeSysIsuVersion.class, true, new IGetNodeCallback()
                    {
                        @Override
                        public void getNodeError(Class aClass, NodeErrorResponse error)
                        {
                            ALog.d("NetRemotePhilips", "getNewFWVersion() GetNodeError: " + error);
                        }

                        @Override
                        public void getNodeResult(NodeInfo node)
                        {
                            NodeSysIsuVersion isuVersion = (NodeSysIsuVersion) node;
                            mNewFWVersion = isuVersion.getValue();
                            // Release notes are reloaded after a new version is stored, so
                            // mReleaseNotes matches the version just read.
                            loadReleaseNotes();
                            ALog.d("NetRemotePhilips", "getNewFWVersion() Success: " + mNewFWVersion + " : " + mReleaseNotes);
                        }
                    });
                }
                catch (Exception e)
                {
                    ALog.e("NetRemotePhilips", "getNewFWVersion() error: " + e.getMessage());
                }
            }
        }
        // The result may still be null or empty if the version callback has not run yet. Later
        // calls return the cached value once it arrives.
        return mNewFWVersion;
	}

	@Override
	public void loadReleaseNotes()
    {
        try
        {
            mRadio.getNode(NodeSysIsuSummary.class, false, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class aClass, NodeErrorResponse error)
                {
                    ALog.d("NetRemotePhilips", "loadReleaseNotes->error->" + error);
                }

                @Override
                public void getNodeResult(NodeInfo node)
                {
                    NodeSysIsuSummary isuSummary = (NodeSysIsuSummary) node;
                    mReleaseNotes = isuSummary.getValue();
                    ALog.d("NetRemotePhilips", "loadReleaseNotes->Success->Notes->" + mReleaseNotes);
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", "loadReleaseNotes->error->" + e.getMessage());
        }
	}

	@Override
	public String getDMRUUID()
    {
        String uuid = null;
        // Once the UUID has been read it is cached and never queried again. After an error
        // mDMRUUID stays null, so the next call retries.
        if (mDMRUUID != null)
        {
            uuid = mDMRUUID;
        }
        else
        {
            try
            {
                mRadio.getNode(NodeSysInfoDmruuid.class, true, new IGetNodeCallback()
                {
                    @Override
                    public void getNodeError(Class aClass, NodeErrorResponse error)
                    {
                        ALog.d("NetRemotePhilips", "getDMRUUID() GetNodeError: " + error);
                    }

                    @Override
                    public void getNodeResult(NodeInfo node)
                    {
                        NodeSysInfoDmruuid dmruuid = (NodeSysInfoDmruuid) node;
                        mDMRUUID = dmruuid.getValue();
                        ALog.d("NetRemotePhilips", "getDMRUUID() Success: " + mDMRUUID);
                    }
                });
            }
            catch (Exception e)
            {
                ALog.e("NetRemotePhilips", "getDMRUUID() error: " + e.getMessage());
            }
            // This is null if the result has not been delivered by the time getNode returns.
            uuid = mDMRUUID;
        }
        return uuid;
	}

    @Override
    public String getDeviceModel()
    {
        return mDMR != null ? mDMR.getDeviceModelNumber() : null;
    }

    @Override
	public boolean isSessionInUse()
    {
        try
        {
            mRadio.getNode(NodeSysInfoActiveSession.class, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class aClass, NodeErrorResponse error)
                {
                    ALog.d("NetRemotePhilips", "isSessionInUse() GetNodeError: " + error);
                }

                @Override
                public void getNodeResult(NodeInfo node)
                {
                    NodeSysInfoActiveSession sysInfoActiveSession = (NodeSysInfoActiveSession) node;
                    BaseSysInfoActiveSession.Ord sessionActive = sysInfoActiveSession.getValueEnum();
                    if(sessionActive == BaseSysInfoActiveSession.Ord.YES)
                    {
                        mActiveSession = true;
                        ALog.d("NetRemotePhilips", "isSessionInUse->Success->Result->true");
                    }
                    else
                    {
                        mActiveSession = false;
                        ALog.d("NetRemotePhilips", "isSessionInUse->Success->Result->false");
                    }
                }
            });
        }
        catch (Exception e)
        {
            ALog.e("NetRemotePhilips", "isSessionInUse() error: " + e.getMessage());
        }
        // This returns the value held when getNode returns. If the result arrives later, it is the
        // result of the previous query, or the field's initial value on the first call.
        return mActiveSession;
	}

    @Override
    public boolean isSessionInUseByAnotherController()
    {
        // This defaults to true. It becomes false only when no session is active, or when the
        // owner equals mThisControllerName ignoring case. A null owner while in use counts as
        // another controller.
        boolean bytAnother = true;
        boolean inUse = isSessionInUse();
        if(inUse)
        {
            String owner = getSessionOwner();
            // The comparison ignores case, so "Phone" and "phone" are the same controller.
            if(owner != null && owner.equalsIgnoreCase(mThisControllerName))
            {
                bytAnother = false;
            }
        }
        else
        {
            bytAnother = false;
        }
        return bytAnother;
    }

    private void reportConnectionLost(String action)
    {
        ALog.d("NetRemotePhilips", "reportConnectionLost() invoked with event: " + action);
        // A known host gets a fresh static HTTP radio that replaces mRadio. Without a host the
        // existing mRadio is kept and the owner check still runs.
        if(mHost != null)
        {
            NetRemote nr = AirService.getNetRemote();
            // Without a NetRemote instance the method returns early, so no owner broadcast is sent
            // for this action.
            if(nr == null)
                return;
            mRadio = nr.createStaticRadioHTTP(mHost, mName, mName);
            ALog.d("NetRemotePhilips", "reportConnectionLost() created for speaker: " + mName);
        }
        getSessionOwnerAndUpdateUI(action);
    }

    private void getSessionOwnerAndUpdateUI(final String action)
    {
        // Fire asynchronous owner check intent
        Thread t = new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                // The owner stays null when the session is free or held by this controller.
                // Listeners receive null in that case.
                String owner = null;
                if (isSessionInUseByAnotherController())
                {
                    owner = getSessionOwner();
                    ALog.d("NetRemotePhilips", "reportConnectionLost() - Session with " + mRadio.getFriendlyName() + " stolen by " + owner);
                }
                else
                {
                    ALog.d("NetRemotePhilips", "reportConnectionLost() - Session with " + mRadio.getFriendlyName() + " NOT stolen ->" + owner);
                }
                // This is always broadcast, whether or not the session was taken, with the action
                // passed in by reportConnectionLost.
                AirIntents.broadcastOwner(AirIntents.createControllerAction(action), mUUID, owner);
            }
        });
        t.start();
    }

    private void setControllerName()
    {
        try
        {
            // This uses the same reflective construction as setWiFi. The node needs a public
            // constructor taking a String.
            Class<?> aClass = NodeSysInfoControllerName.class;
            Constructor<?> c = aClass.getConstructor(String.class);
            Object[] obj = new Object[] { mThisControllerName };
            NodeInfo node = (NodeInfo) c.newInstance(obj);
            mRadio.setNode(node, new ISetNodeCallback()
            {
                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse error)
                {
                    ALog.e("NetRemotePhilips", "setControllerName() error setting name: " + error);
                }

                @Override
                public void setNodeSuccess(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips", "setControllerName() success: " + mThisControllerName);
                }
            });
        }
        catch (Exception e)
        {
        }
    }

}
