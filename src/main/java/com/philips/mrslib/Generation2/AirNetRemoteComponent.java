package com.philips.mrslib.Generation2;

import com.pritelor.NetRemoteLib.NetRemote;
import com.pritelor.NetRemoteLib.Node.BasePlayStatus;
import com.pritelor.NetRemoteLib.Node.BaseSysCapsValidModes;
import com.pritelor.NetRemoteLib.Node.NodeInfo;
import com.pritelor.NetRemoteLib.Node.NodePlayStatus;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsValidModes;
import com.pritelor.NetRemoteLib.Radio.ConnectionErrorResponse;
import com.pritelor.NetRemoteLib.Radio.IConnectionCallback;
import com.pritelor.NetRemoteLib.Radio.IGetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.INodeNotificationCallback;
import com.pritelor.NetRemoteLib.Radio.NodeErrorResponse;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.pritelor.NetRemoteLib.Radio.RadioHttp;
import com.pritelor.NetRemoteLib.Radio.TransportErrorDetail;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.core.logging.TimePerformanceLogger;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirService;

/*
 *	Frontier Silicon NetRemote component for Gen 2 devices
 */
public class AirNetRemoteComponent extends AirComponent implements INodeNotificationCallback {

    /**
     * Page size for list requests.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Defines the default PIN
     */
    private static String GEN2_DEVICE_PIN = "1234";

    /**
     * Start value for the RSA public key polling counter
     */
    private static final int MAX_COUNTER_GET_RSA_PUBLIC_KEY = 120;
    private static int MAX_CONNECTION_RETRIES = 5;

    private final String ROOT_KEY = "-1L";

    /**
     * The Radio object used to make API calls
     */
    private Radio mRadio = null;

    private String mUUID = null;

    private String mPlayName = null;
    private String mPlayInfo = null;

    private boolean isMonitoringGeneral = false;
    private boolean mMonitoringSpeaker = false;
    private boolean mMonitoringVolumeEvents = false;

    private boolean mFWAvailable = false;
    private boolean mMuted = false;

    private long mDuration = -1L;
    private long mPosition = -1L;

    private boolean mPreviousCapable = false;
    private boolean mNextCapable = false;
    private boolean mPauseCapable = false;
    private boolean mStopCapable = false;
    private boolean mSeekCapable = false;
    private boolean mRepeatCapable = false;
    private boolean mShuffleCapable = false;
    private boolean mPresetCapable = false;

    private NodeSysCapsValidModes.Mode mMode = null;
    private NodeSysCapsValidModes mModes = null;
    private boolean mWlanOn = false;
    private String mRSAPublicKey = null;
    private volatile int counterGetRSA = MAX_COUNTER_GET_RSA_PUBLIC_KEY;
    private String mDeviceMAC = null;
    private String mDeviceIP = null;
    private String mFriendlyDeviceName = "";
    private AirDMR mDMR = null;
    private String mHost = null;
    private String mName = null;

    /**
     * Flag to indicate whether the node is supported by the api.
     */
    private boolean isNodeSupported = false;

    private long mIsuProgress = 0;

    Thread mLoadAllNodesThread;

    private int mConnectionRetries = 0;

    /**
     * radio must not be null, because its UDN and friendly name are read at once; mHost stays
     * null, so doConnect reuses this radio.
     */
    public AirNetRemoteComponent(AirDMR dmr, Radio radio) {
        mRadio = radio;
        mUUID = radio.getUDN();
        mDMR = dmr;
        mName = radio.getFriendlyName();
    }

    /**
     * Creates the component from a host address, a name and a UUID; the radio is created on connect.
     */
    public AirNetRemoteComponent(AirDMR dmr, String host, String name, String uuid) {
        // mRadio stays null here; doConnect or doConnectForSetup creates it from mHost.
        mUUID = uuid;
        mDMR = dmr;
        mHost = host;
        mName = name;
    }

    @Override
    public synchronized boolean isConnected() {
        boolean result = false;
        try {
            // mRadio is still null after the host/name/uuid constructor until doConnect creates
            // it, so the NullPointerException is caught here and the method reports false instead
            // of throwing.
            result = mRadio.isConnectionOk();
        } catch (NullPointerException npe) {
            if (mRadio == null) {
                ALog.e("NetRemotePhilips", "mRadio is null");
            } else {
                ALog.e("NetRemotePhilips", "something else is null");
            }
        }

        return result;
    }

    @Override
    public synchronized void connectWithoutSession() {
        // Loads the nodes over the existing connection without reconnecting
        loadAllNodesInThread();
    }

    @Override
    public synchronized void connectWithSession() {
        if (mRadio != null) {
            ALog.d("NetRemotePhilips", "connectWithSession() invoked for radio:" + mRadio.getFriendlyName());
        } else {
            ALog.d("NetRemotePhilips", "connectWithSession() invoked...");
        }

        // if we already have a connection no need to do this again
        if (!isConnected()) {
            ALog.d("NetRemotePhilips", "connectWithSession() closing existing sessionless connection");
            // Speaker event registration is dropped before the new connection is made.
            unRegisterSpeakerEvents();
            doConnect(true, false);
        }
    }


    @Override
    public synchronized void connectWithSessionSynch() {
        if (mRadio != null) {
            ALog.d("NetRemotePhilips", "connectWithSessionSynch->invoked->for=" + mRadio.getFriendlyName());
        } else {
            ALog.e("NetRemotePhilips", "connectWithSessionSynch->invoked->NoRadio!");
        }

        // if we already have a connection no need to do this again
        if (!isConnected()) {
            ALog.d("NetRemotePhilips", "connectWithSessionSynch() closing existing sessionless connection");
            unRegisterSpeakerEvents();
            doConnect(true, true);
        }
    }

    /**
     * Setup connections are synchronous and skip the speaker unregistration done by the other
     * connect methods.
     */
    public synchronized void connectWithSessionSynchForSetup() {

        if (!isConnected()) {
            // doConnectForSetup does not check the connection itself, so this check is what stops
            // a second setup connect.
            doConnectForSetup();
        }
    }

    private synchronized void doConnect(boolean withSession, boolean synchronous) {
        ALog.d("NetRemotePhilips", "doConnect->withSession=" + withSession + "|synchronous=" + synchronous);

        // A delayed retry thread can get here after another path has already reconnected, so the
        // connection is checked again before a new radio is created.
        if (isConnected()) {
            ALog.d("NetRemotePhilips", "doConnect-> already has connection.");
        } else {
            ALog.d("NetRemotePhilips", "doConnect-> No connection.");


            if (mHost != null) {
                ALog.d("NetRemotePhilips", "doConnect() about to create new static instance connection withSession:" + withSession + ", host=" + mHost + "|name=" + mName);

                NetRemote nr = AirService.getNetRemote();
                if (nr == null) {
                    // Without a NetRemote instance the method returns before connect, so no
                    // callback fires and no retry is scheduled.
                    return;
                }

                // When a host is known, every connect attempt, retries included, replaces mRadio
                // with a newly created radio object.
                mRadio = nr.createStaticRadioHTTP(mHost, mName, mName);

                ALog.d("NetRemotePhilips", "doConnect() created for speaker: " + mName);
            } else {
                ALog.d("NetRemotePhilips", "doConnect() about to create new connection withSession=" + withSession + "|name=" + mName);
            }

            ((RadioHttp) mRadio).setPIN(AirNetRemoteComponent.GEN2_DEVICE_PIN);
            // The PIN is set on the preceding line before connecting, and that cast requires
            // mRadio to be a RadioHttp.
            mRadio.connect(synchronous, new IConnectionCallback() {


                @Override
                public void onConnectionSuccess(Radio radio) {
                    // Inside the anonymous callback, this is the IConnectionCallback instance, so
                    // this block does not hold the component's monitor that the synchronized
                    // methods use.
                    synchronized (this) {
                        ALog.d("NetRemotePhilips", "onConnectionSuccess: " + radio.getFriendlyName() + "->sessionID" + mRadio.getSessionId());
                        // Reset connection retries count on success.
                        mConnectionRetries = 0;


                        ALog.e("NetRemotePhilips", "onConnectionSuccess->isConnectionOk->" + mRadio.isConnectionOk());
                        loadAllNodesInThread();
                    }
                }


                @Override
                public void onDisconnected(Radio radio, ConnectionErrorResponse error) {
                    synchronized (this) {

                        ALog.d("NetRemotePhilips", "onDisconnected->" + error + ", for speaker: " + radio.getFriendlyName());
                        logConnectionError("ConnectionLost: ", radio, error);


                        mMonitoringSpeaker = false;
                        mMonitoringVolumeEvents = false;
                        isMonitoringGeneral = false;
                        // A dropped connection is only reported; unlike onConnectionError, this
                        // path does not schedule a reconnect.
                        reportConnectionLost("CTL_CONNECTION_LOST");
                    }
                }

                @Override
                public void onConnectionError(Radio radio, ConnectionErrorResponse error) {
                    synchronized (this) {
                        ALog.d("NetRemotePhilips", "ConnectionError: " + error + ", for speaker: " + radio.getFriendlyName());
                        logConnectionError("ConnectionError: ", radio, error);

                        // The monitoring flags are cleared so they do not claim active monitoring
                        // on a dead connection, and a reconnect is then attempted.
                        mMonitoringSpeaker = false;
                        mMonitoringVolumeEvents = false;
                        isMonitoringGeneral = false;
                        /*
                         * Try to re-establish the dead connection
                         */
                        retryConnect(withSession, radio);
                    }
                }


            });
        }
    }

    private synchronized void doConnectForSetup() {

        if (mHost != null) {
            ALog.d("NetRemotePhilips", "doConnect() about to create new static instance connection withSession:true, host=" + mHost + "|name=" + mName);

            NetRemote nr = AirService.getNetRemote();
            if (nr == null) {
                return;
            }

            mRadio = nr.createStaticRadioHTTP(mHost, mName, mName);


            ALog.d("NetRemotePhilips", "doConnectForSetup->speaker=" + mName);
        } else {
            ALog.e("NetRemotePhilips", "doConnectForSetup->about to create new connection withSession=true|name=" + mName);
        }

        ((RadioHttp) mRadio).setPIN(AirNetRemoteComponent.GEN2_DEVICE_PIN);
        // Setup always connects synchronously and, on any error, only logs; it never retries and
        // never loads the other nodes.
        mRadio.connect(true, new IConnectionCallback() {

            @Override
            public void onConnectionSuccess(Radio radio) {
                synchronized (this) {
                    ALog.d("NetRemotePhilips", "doConnectForSetup->ConnectionSuccess: " + radio.getFriendlyName());

                    // After a setup connect, the crawler thread only resets the retry count and
                    // registers speaker events.
                    Thread crawlThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Reset connection retries count on success.
                            mConnectionRetries = 0;

                            ALog.vWithThread("NetRemotePhilips", "ConnectionSuccess->InfoCrawler->" + mRadio.getFriendlyName());
                            registerSpeakerEvents();
                        }
                    });
                    crawlThread.setName("T_DevInfoCrawlerSetup");
                    crawlThread.start();
                }
            }

            @Override
            public void onDisconnected(Radio radio, ConnectionErrorResponse error) {
                synchronized (this) {
                    ALog.d("NetRemotePhilips", "doConnectForSetup->ConnectionLost: " + error + ", for speaker: " + radio.getFriendlyName());
                    logConnectionError("ConnectionLost: ", radio, error);
                }
            }

            @Override
            public void onConnectionError(Radio radio, ConnectionErrorResponse error) {
                synchronized (this) {
                    ALog.d("NetRemotePhilips", "doConnectForSetup->ConnectionError: " + error + ", for speaker: " + radio.getFriendlyName());
                    logConnectionError("ConnectionError: ", radio, error);
                }
            }
        });
    }

    /**
     * Node loading runs on its own thread named T_DevInfoCrawler, so the connection callbacks
     * return without waiting for it.
     */
    private void loadAllNodesInThread() {
        if (mLoadAllNodesThread != null) {
            ALog.e("NetRemotePhilips", "loadAllNodesInThread->alive->" + mLoadAllNodesThread.isAlive());
            ALog.e("NetRemotePhilips", "loadAllNodesInThread->getState->" + mLoadAllNodesThread.getState());

            // A loader that is still running is only logged; a new thread is started anyway, so
            // two loaders can run at the same time.
            if (mLoadAllNodesThread.getState() != Thread.State.TERMINATED) {
                ALog.e("NetRemotePhilips", "loadAllNodesInThread->shouldNotStartNewThread");
            }

        }


        mLoadAllNodesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ALog.vWithThread("NetRemotePhilips", "loadAllNodesInThread->" + mRadio.getFriendlyName());

                loadAllNodes();
                ALog.v("NetRemotePhilips", "loadAllNodesInThread->end->" + mRadio.getFriendlyName());
            }
        });
        mLoadAllNodesThread.setName("T_DevInfoCrawler");
        mLoadAllNodesThread.start();
    }

    private void loadAllNodes() {
        loadGroupRoleSync();

        /*
         * Register for events only when connected
         */
        if (isConnected()) {
            // Controller name and event registration are requested only while a connection exists
            // at this point.
            setControllerName();
            registerSpeakerEvents();
            registerVolumeEvents();
        } else {
            ALog.v("NetRemotePhilips", "loadAllNodes->NotConnectedSoSkippingRqsts");
        }


        loadProtocolVersion();
        loadMode();
        updateRSSI();
        loadDeviceClientIndex();
        loadDeviceIcon();

        if (!isConnected()) {
            // These loads run only when isConnected() is false at this point in the sequence.
            discoverSources();
            loadMaxSlaves();
            initMaxVolume();
            loadNetworkSettings();
            refreshGroupDefinitions();
        }

        /*
         * The remaining nodes are loaded in a second phase
         */
        loadPhase2Nodes();
    }

    private void loadPhase2Nodes() {
        ALog.v("NetRemotePhilips", "loadPhase2Nodes");

        loadFWVersion();
        loadFirmwareAvailability();
        loadMaxStaticDelay();
        loadAudioDelay();
        browseEQBands(null);
        loadReleaseNotes();

        loadMute(true);
        loadVolume(true);


        // Slave information is only loaded by the group master
        if (mGroupRole == AirGroup.GROUP_ROLE.IS_MASTER) {
            ALog.v("NetRemotePhilips", "loadPhase2Nodes->Master->CallSlaveInfo");

            loadGroupVolume(true);
            loadSlaveMutes(true);
            loadSlaveVolumes();
        } else {
            ALog.v("NetRemotePhilips", "loadPhase2Nodes->Master->NotMaster->Skip");
        }

        // The firmware check runs last, after loadFWVersion and loadFirmwareAvailability in this
        // phase.
        doFirmwareAvailableCheck();
    }

    private void retryConnect(final boolean withSession, final Radio radio) {
        ALog.d("NetRemotePhilips", "retryConnect(): already retried:" + mConnectionRetries + ", for speaker: " + radio.getFriendlyName());

        // Reconnects are attempted only while the DMR exists and is online; otherwise the error
        // ends here.
        if (mDMR != null && mDMR.isOnline()) {
            // The check passes while the count is 0 through 5, so with MAX_CONNECTION_RETRIES = 5
            // up to six reconnects are scheduled before the max-retries message is logged.
            if (mConnectionRetries <= MAX_CONNECTION_RETRIES) {
                Thread retryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ALog.d("NetRemotePhilips", "retryConnect(): waiting before re-connecting to speaker: " + radio.getFriendlyName());
                        // Wait before reconnecting
                        try {
                            // The reconnect waits two seconds; an interrupt is ignored and the
                            // reconnect goes ahead.
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        // The count is raised only after the two-second wait and is reset to 0
                        // only in onConnectionSuccess, so a string of failures counts up across
                        // the retries.
                        mConnectionRetries++;
                        // Retries always connect asynchronously, whatever the original synchronous
                        // flag was; only withSession is carried over.
                        doConnect(withSession, false);
                    }
                });
                retryThread.start();
            } else {
                ALog.d("NetRemotePhilips", "retryConnect(): **** MAX retries reached **** - already retried:" + mConnectionRetries + ", for speaker: " + radio.getFriendlyName());
            }
        } else {
            ALog.d("NetRemotePhilips", "retryConnect(): DMR is offline (" + radio.getFriendlyName() + "), returning");
        }
    }

    private void propagateDMR() {
        ALog.d("DiscoveryLayer", "+DMR3: " + mName + ", uuid:" + mUUID);
        TimePerformanceLogger.log("+DMR3", mName);
        AirController.instance().addDMR(mDMR);
    }

    /**
     * Logs the transport error detail of a connection error.
     */
    private void logConnectionError(String logTag, Radio radio, ConnectionErrorResponse error) {
        // Nothing is logged when the radio, the error or its transport detail is null, or when the
        // error code is not one of the five listed here.
        if (radio != null && error != null && error.getTransportDetail() != null) {
            if (error.getTransportDetail().getErrorCode() == TransportErrorDetail.ErrorCode.InvalidSession) {
                ALog.e("NetRemotePhilips", logTag + radio.getFriendlyName() + ", SessionInvalid: " + error);
            } else if (error.getTransportDetail().getErrorCode() == TransportErrorDetail.ErrorCode.ConnectionError) {
                ALog.e("NetRemotePhilips", logTag + radio.getFriendlyName() + ", ConnectionError: " + error);
            } else if (error.getTransportDetail().getErrorCode() == TransportErrorDetail.ErrorCode.IOProblem) {
                ALog.e("NetRemotePhilips", logTag + radio.getFriendlyName() + ", IOProblem: " + error);
            } else if (error.getTransportDetail().getErrorCode() == TransportErrorDetail.ErrorCode.ProtocolError) {
                ALog.e("NetRemotePhilips", logTag + radio.getFriendlyName() + ", ProtocolError: " + error);
            } else if (error.getTransportDetail().getErrorCode() == TransportErrorDetail.ErrorCode.ParseError) {
                ALog.e("NetRemotePhilips", logTag + radio.getFriendlyName() + ", ParseError: " + error);
            }
        }
    }


    private void loadDeviceIcon() {
        /*
        * Download the icon
        */
        try {
            // The icon download is skipped when there is no DMR; any exception is logged and does
            // not stop the rest of the node loading.
            if (mDMR != null) {
                mDMR.downloadIcon();
            }

        } catch (Exception e) {
            ALog.d("NetRemotePhilips", "loadDeviceIcon() exception: " + e.getMessage() + ", for radio: " + mRadio.getFriendlyName());
        }
    }

    private void discoverSources() {
        mRadio.getListNode(NodeSysCapsValidModes.class, new IGetNodeCallback() {
            @Override
            public void getNodeResult(NodeInfo node) {
                ALog.d("NetRemotePhilips", "discoverSources->success " + mRadio.getFriendlyName());
                mModes = (NodeSysCapsValidModes) node;


                // getEntries() must not be null here; the loop below calls it again on every pass.
                ALog.d("NetRemotePhilips", "discoverSources->Modes->" + mModes.getEntries().toString());

                for (int counter = 0; counter < mModes.getEntries().size(); counter++) {
                    BaseSysCapsValidModes.ListItem listItem = mModes.getEntries().get(counter);
                    NodeSysCapsValidModes.Mode thisMode = NodeSysCapsValidModes.ConvertIdToEnum(listItem.getId());


                    if (thisMode == NodeSysCapsValidModes.Mode.AuxIn) {
                        // The availability flags are only ever set to true here, never cleared, so
                        // a mode that disappears from the list stays marked as available.
                        bAuxInModeAvailable = true;
                        ALog.d("NetRemotePhilips", "Detected AuxIn: " + listItem.getLabel());
                    } else if (thisMode == NodeSysCapsValidModes.Mode.IR) {
                        bIRModeAvailable = true;
                        ALog.d("NetRemotePhilips", "Detected IR: " + listItem.getLabel());
                    } else if (thisMode == NodeSysCapsValidModes.Mode.Spotify) {
                        bSpotifyModeAvailable = true;
                        ALog.d("NetRemotePhilips", "discoverSources->DetectedSpotify: " + listItem.getLabel());
                    } else if (thisMode == NodeSysCapsValidModes.Mode.Bluetooth) {
                        bBluetoothModeAvailable = true;
                        ALog.d("NetRemotePhilips", "Detected Bluetooth: " + listItem.getLabel());
                    }
                    // loadMode and setSources run once per mode entry inside the loop, and an
                    // empty mode list calls neither.
                    loadMode();

                    if (mDMR != null) {
                        mDMR.setSources();
                    }


                }

            }

            @Override
            public void getNodeError(Class nodeType, NodeErrorResponse error) {
                ALog.d("NetRemotePhilips", "discoverSources() failure: " + error);
            }
        });
    }


    @Override
    public void loadPlayState(final boolean sendBroadcast) {
        ALog.d("NetRemotePhilips", "loadPlayState->invoked");
        mRadio.getNode(NodePlayStatus.class, false, true, new IGetNodeCallback() {

            @Override
            public void getNodeResult(NodeInfo node) {
                NodePlayStatus playState = (NodePlayStatus) node;
                boolean stateChange = false;


                // BUFFERING and REBUFFERING count as playing, the same as PLAYING; every other
                // state counts as not playing.
                if (playState.getValueEnum() == BasePlayStatus.Ord.PLAYING || playState.getValueEnum() == BasePlayStatus.Ord.BUFFERING || playState.getValueEnum() == BasePlayStatus.Ord.REBUFFERING) {
                    if (!mPlaying) {
                        stateChange = true;
                    }
                    mPlaying = true;


                } else {
                    if (mPlaying) {
                        stateChange = true;
                    }
                    mPlaying = false;
                }


                ALog.d("NetRemotePhilips", "loadPlayState->playing->" + mPlaying + "->changed->" + stateChange + "->for->" + mRadio.getFriendlyName());

                // mPlaying is updated either way, but the broadcast goes out only when it is
                // requested and the playing state has actually changed.
                if (sendBroadcast && stateChange) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
                }

            }

            @Override
            public void getNodeError(Class nodeType, NodeErrorResponse error) {
                ALog.d("NetRemotePhilips", "loadPlayState->error->" + error);
            }
        });
    }


}
