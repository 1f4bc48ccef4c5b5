/*
 * Controls one networked speaker through a NetRemote Radio. Reads and writes of device nodes are
 * asynchronous (or synchronous where flagged), and their callbacks fill cached fields that the
 * getters return, then broadcast device actions keyed by mUUID. A successful connect starts
 * loadAllNodesInThread, which reads the group role synchronously and then issues the remaining
 * loads in two phases. Pushed changes arrive through onNodeUpdated and update the same caches the
 * load methods fill. Wi-Fi setup, firmware checks, multiroom grouping and list browsing are chains
 * in which each request is started from the previous request's success callback.
 */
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
import com.philips.mrslib.AirError;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirService;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.philips.cl.multiroomsoundlib.R;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute0;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute1;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute2;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomClientMute3;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomDeviceServerStatus;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomGroupBecomeServer;
import com.pritelor.NetRemoteLib.Node.BaseMultiroomGroupDestroy;
import com.pritelor.NetRemoteLib.Node.BaseNavList;
import com.pritelor.NetRemoteLib.Node.BaseNavState;
import com.pritelor.NetRemoteLib.Node.BaseSysAudioMute;
import com.pritelor.NetRemoteLib.Node.BaseSysCapsEqBands;
import com.pritelor.NetRemoteLib.Node.BaseSysFactoryReset;
import com.pritelor.NetRemoteLib.Node.BaseSysInfoActiveSession;
import com.pritelor.NetRemoteLib.Node.BaseSysIsuControl;
import com.pritelor.NetRemoteLib.Node.BaseSysIsuState;
import com.pritelor.NetRemoteLib.Node.BaseSysNetWlanInterfaceEnable;
import com.pritelor.NetRemoteLib.Node.BaseSysNetWlanRegion;
import com.pritelor.NetRemoteLib.Node.BaseSysNetWlanScanList;
import com.pritelor.NetRemoteLib.Node.BaseSysPower;
import com.pritelor.NetRemoteLib.Node.BaseSysRsaStatus;
import com.pritelor.NetRemoteLib.Node.NodeDefs;
import com.pritelor.NetRemoteLib.Node.BaseBluetoothStatus;
import com.pritelor.NetRemoteLib.Node.BasePlayControl;
import com.pritelor.NetRemoteLib.Node.BaseSysCapsLanguages;
import com.pritelor.NetRemoteLib.Node.NodeBluetoothAutoReconnect;
import com.pritelor.NetRemoteLib.Node.NodeBluetoothPairing;
import com.pritelor.NetRemoteLib.Node.NodeBluetoothStatus;
import com.pritelor.NetRemoteLib.Node.NodeInteger;
import com.pritelor.NetRemoteLib.Node.NodePlayCaps;
import com.pritelor.NetRemoteLib.Node.NodePlayControl;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoGraphicUri;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioAuxInLevelDetection;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioNotifications;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsLanguages;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomCapsMaxClients;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomCapsProtocolVersion;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute0;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute1;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute2;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientMute3;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume0;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume1;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume2;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomClientVolume3;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomDeviceClientIndex;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomDeviceListAllVersion;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomDeviceServerStatus;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupAddClient;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupAttachedClients;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupBecomeServer;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupCreate;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupDestroy;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupId;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupMasterVolume;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupName;
import com.pritelor.NetRemoteLib.Node.NodeMultiroomGroupRemoveClient;
import com.pritelor.NetRemoteLib.Node.NodeNavActionNavigate;
import com.pritelor.NetRemoteLib.Node.NodeNavActionSelectItem;
import com.pritelor.NetRemoteLib.Node.NodeNavList;
import com.pritelor.NetRemoteLib.Node.NodeNavSearchTerm;
import com.pritelor.NetRemoteLib.Node.NodeNavState;
import com.pritelor.NetRemoteLib.Node.NodeNavStatus;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoArtist;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoDuration;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoName;
import com.pritelor.NetRemoteLib.Node.NodePlayInfoText;
import com.pritelor.NetRemoteLib.Node.NodePlayPosition;
import com.pritelor.NetRemoteLib.Node.NodeS16;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioExtStaticDelay;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioMute;
import com.pritelor.NetRemoteLib.Node.NodeSysAudioVolume;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsEqBands;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsExtStaticDelayMax;
import com.pritelor.NetRemoteLib.Node.NodeSysCapsVolumeSteps;
import com.pritelor.NetRemoteLib.Node.NodeSysCfgIrAutoPlayFlag;
import com.pritelor.NetRemoteLib.Node.NodeSysFactoryReset;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoActiveSession;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoControllerName;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoDmruuid;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoFriendlyName;
import com.pritelor.NetRemoteLib.Node.NodeSysInfoVersion;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuControl;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuSoftwareUpdateProgress;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuState;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuSummary;
import com.pritelor.NetRemoteLib.Node.NodeSysIsuVersion;
import com.pritelor.NetRemoteLib.Node.NodeSysLang;
import com.pritelor.NetRemoteLib.Node.NodeSysMode;
import com.pritelor.NetRemoteLib.Node.NodeSysNetCommitChanges;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigAddress;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigDhcp;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigDnsPrimary;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigDnsSecondary;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigGateway;
import com.pritelor.NetRemoteLib.Node.NodeSysNetIpConfigSubnetMask;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanConnectedSSID;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanInterfaceEnable;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanMacAddress;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanRegion;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanRssi;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanScan;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanScanList;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSelectAP;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetAuthType;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetEncType;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetPassphrase;
import com.pritelor.NetRemoteLib.Node.NodeSysNetWlanSetSSID;
import com.pritelor.NetRemoteLib.Node.NodeSysPower;
import com.pritelor.NetRemoteLib.Node.NodeSysRsaPublicKey;
import com.pritelor.NetRemoteLib.Node.NodeSysRsaStatus;
import com.pritelor.NetRemoteLib.Node.NodeSysSleep;
import com.pritelor.NetRemoteLib.Radio.ErrorResponse;
import com.pritelor.NetRemoteLib.Radio.IGetNodesCallback;
import com.pritelor.NetRemoteLib.Radio.ISetNodeCallback;
import com.pritelor.NetRemoteLib.Radio.NodeResponse;
import com.pritelor.NetRemoteLib.Radio.nodeCommunication.NodeSyncGetter;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/*
 *	Frontier Silicon NetRemote component for Gen 2 devices
 */
/**
 * Drives one radio over NetRemote. Every request is asynchronous, and its callback fills cached
 * fields. The getters only read those caches, so a getter returns the previous value until the
 * matching load or set call completes. Changes are announced as device actions for mUUID through
 * AirIntents.
 *
 * Device component backed by a NetRemote Radio. It reads and writes device nodes and drives
 * multiroom grouping.
 *
 * Speaker component that drives a device's multiroom group through the NetRemote node API. Local
 * group state (role, id, name, slave list) changes only when the device answers, never when a
 * request is sent.
 *
 * Speaker component that talks to a device through its NetRemote node based interface.
 *
 * This class interacts with the Frontier GEN2 devices.
 *
 * @ingroup mrsLib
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
    /**
     * Upper bound checked by retryConnect. The count is compared with <= before it is incremented,
     * so counts 0 through 5 each allow one more attempt: up to six reconnects follow an unbroken
     * run of connection errors.
     */
    private static int MAX_CONNECTION_RETRIES = 5;

    /**
     * Start key that marks the first page of the current navigation level. runCommand maps it to
     * the number -1 itself because Long.valueOf cannot parse the trailing L. browsePage treats a
     * folder key as a new level only when paging starts from this key.
     */
    private final String ROOT_KEY = "-1L";

    /**
     * nav.action.navigate value that goes up one level.
     */
    private static final Long NAV_UP = 0xFFFFFFFFL;

    // Set while the speaker's navigation is on (nav.state); turning it on starts at the top level
    private boolean mBrowseSessionOpen = false;
    /**
     * Station last passed to play() and returned by getActiveStation. It is recorded before the
     * select request is answered, so it names the requested item even when the speaker refuses it.
     */
    private AirStation mActiveStation = null;

    /**
     * The Radio object used to make API calls
     */
    private Radio mRadio = null;

    /**
     * Identifier that device actions from this component are keyed by. The first constructor takes
     * it from the radio's UDN; the second takes it from the caller.
     */
    private String mUUID = null;

    /**
     * Title of the playing item, filled by downloadServiceMetadata or a pushed NodePlayInfoName.
     * resetMetadata sets it to null on a mode change, and the change test in
     * downloadServiceMetadata then treats the next read as new and broadcasts it.
     */
    private String mPlayName = null;
    /**
     * Second metadata line: the artist in Spotify mode and the info text in other modes. Pushed
     * NodePlayInfoText and NodePlayInfoArtist nodes both write into it.
     */
    private String mPlayInfo = null;

    // Set once this component is registered as a notification listener on the radio
    private boolean isMonitoringGeneral = false;
    // Set while speaker specific events are monitored
    private boolean mMonitoringSpeaker = false;
    // Set while volume events are monitored
    private boolean mMonitoringVolumeEvents = false;

    /**
     * Set by loadFirmwareAvailability or setFWState when the update state reports an available
     * update. doFirmwareAvailableCheck clears it before it starts a new check, and
     * isNewerFirmwareKnown returns it.
     */
    private boolean mFWAvailable = false;
    /**
     * Local mute state of this speaker. It is set by loadMute and by a confirmed setMute. A pushed
     * mute node reaches it through loadMute.
     */
    private boolean mMuted = false;

    /**
     * Duration of the playing item as last read by loadDuration, which updateControls requests.
     * The value -1 means nothing has been read yet.
     */
    private long mDuration = -1L;
    /**
     * Playback position as last read by loadPosition or confirmed by seek. It is in milliseconds,
     * like the duration, and is -1 until the first read.
     */
    private long mPosition = -1L;

    /**
     * Transport capability flags. updateControls fills them from play.caps, and the can* getters
     * return them.
     */
    private boolean mPreviousCapable = false;
    private boolean mNextCapable = false;
    private boolean mPauseCapable = false;
    private boolean mStopCapable = false;
    private boolean mSeekCapable = false;
    private boolean mRepeatCapable = false;
    private boolean mShuffleCapable = false;
    private boolean mPresetCapable = false;

    // The last play status read or notified (null until known), the artwork of the playing item
    // with its address, and the languages of the last browseLanguages.
    private BasePlayStatus.Ord mPlayStatus = null;
    /**
     * Address of the image held in mArtwork, or null when there is none. downloadArtwork compares
     * each new address with it and skips the fetch and the broadcast when the address is
     * unchanged.
     */
    private String mArtworkUri = null;
    private Bitmap mArtwork = null;
    /**
     * Starts empty, so a language read before any browseLanguages produces a current-language
     * setting with a null name.
     */
    private List<AirDeviceSetting> mLanguages = new ArrayList<AirDeviceSetting>();

    /**
     * Current input mode, mapped from sys.mode through mModes. It stays null until both the valid
     * modes and the mode have been read, and until then the is*Mode checks report false.
     */
    private NodeSysCapsValidModes.Mode mMode = null;
    /**
     * Valid-modes list read by discoverSources. loadMode and the mode push in onNodeUpdated need
     * it to turn a sys.mode value into a Mode enum.
     */
    private NodeSysCapsValidModes mModes = null;
	//is the WLAN on?
    private boolean mWlanOn = false;
    /**
     * Public key text stored by getRSAPublicKey. RSAEncrypt reads it as a hex exponent and a hex
     * modulus separated by a colon. A failed key read resets it to null.
     */
    private String mRSAPublicKey = null;
    /**
     * Number of status polls still allowed for getRSAPublicKey. It drops by one on each poll that
     * finds no key and returns to the start value when polling gives up. It is volatile because
     * the polls run on Timer threads.
     */
    private volatile int counterGetRSA = MAX_COUNTER_GET_RSA_PUBLIC_KEY;
	//network interface MAC address from NetRemote.
    private String mDeviceMAC = null;
    /**
     * Dotted form of the speaker's IP address. getIpAddress clears it and reads it again on each
     * call.
     */
    private String mDeviceIP = null;
	//current set device name.
    private String mFriendlyDeviceName = "";
	//reference to the matching DMR for the component
    private AirDMR mDMR = null;
    /**
     * Host address given to the second constructor. When it is set, doConnect, doConnectForSetup
     * and reportConnectionLost create a new static radio for this host instead of reusing mRadio.
     */
    private String mHost = null;
    /**
     * Speaker name. It is used as both names of a static radio and in log lines.
     */
    private String mName = null;

    /**
     * Flag to indicate whether the node is supported by the api.
     */
    private boolean isNodeSupported = false;

    /**
     * Last firmware update progress read by getFirmwareProgress. A failed read keeps the previous
     * value.
     */
    private long mIsuProgress = 0;

    /**
     * Thread running the latest loadAllNodes pass. loadAllNodesInThread logs its state and then
     * replaces it with a new thread.
     */
    Thread mLoadAllNodesThread;

    /**
     * Reconnect attempts made since the last successful connect. retryConnect raises it, and
     * onConnectionSuccess resets it to 0.
     */
    private int mConnectionRetries = 0;

    /**
     * Wraps a radio that already exists. mHost stays null, so a later connect reuses this radio
     * instead of creating a static one.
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
        // mRadio stays null in this constructor, so isConnected reports false until doConnect
        // creates the radio for mHost.
        mUUID = uuid;
        mDMR = dmr;
        mHost = host;
        mName = name;
    }

    /**
     * Reports the radio's connection state. With no radio yet, the call throws
     * NullPointerException, which is caught and logged, so the method returns false instead of
     * failing.
     */
    @Override
    public synchronized boolean isConnected() {
        boolean result = false;
        try {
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

    /**
     * Starts a new background node load over the current connection. It does not connect and does
     * not check the connection state first.
     */
    @Override
    public synchronized void connectWithoutSession() {
        // Loads the nodes over the existing connection without reconnecting
        loadAllNodesInThread();
    }

    /**
     * Asynchronous session connect. It is skipped when the radio already reports a live
     * connection. Results arrive in doConnect's callbacks, which load nodes, report a loss or
     * retry.
     */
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
            unRegisterSpeakerEvents();
            // false selects the asynchronous connect, so this returns before the connection is
            // made.
            doConnect(true, false);
        }
    }


    /**
     * Same as connectWithSession, but it passes synchronous=true so the connect attempt is over on
     * return. doGroupChanges relies on this to test isConnected straight after.
     */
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
     * Setup variant. It connects through doConnectForSetup, which registers speaker events on
     * success but loads no nodes and makes no reconnect attempt.
     */
    public synchronized void connectWithSessionSynchForSetup() {

        if (!isConnected()) {
            doConnectForSetup();
        }
    }

    /**
     * Creates the radio when a host is known, sets the fixed PIN, and connects. Success starts the
     * background node load. Disconnection clears the monitoring flags and reports the loss. A
     * connection error clears the flags and hands over to retryConnect.
     */
    private synchronized void doConnect(boolean withSession, boolean synchronous) {
        ALog.d("NetRemotePhilips", "doConnect->withSession=" + withSession + "|synchronous=" + synchronous);

        if (isConnected()) {
            ALog.d("NetRemotePhilips", "doConnect-> already has connection.");
        } else {
            ALog.d("NetRemotePhilips", "doConnect-> No connection.");


            // With a host, each attempt replaces mRadio with a new static radio, so a retry starts
            // from a new radio object instead of the failed one.
            if (mHost != null) {
                ALog.d("NetRemotePhilips", "doConnect() about to create new static instance connection withSession:" + withSession + ", host=" + mHost + "|name=" + mName);

                NetRemote nr = AirService.getNetRemote();
                // Without a NetRemote instance there is nothing to connect with, and the method
                // returns without calling any callback.
                if (nr == null) {
                    return;
                }

                mRadio = nr.createStaticRadioHTTP(mHost, mName, mName);

                ALog.d("NetRemotePhilips", "doConnect() created for speaker: " + mName);
            } else {
                ALog.d("NetRemotePhilips", "doConnect() about to create new connection withSession=" + withSession + "|name=" + mName);
            }

            ((RadioHttp) mRadio).setPIN(AirNetRemoteComponent.GEN2_DEVICE_PIN);
            // The connect mode follows the synchronous flag. These three callbacks are where the
            // outcome of this connect changes the component's state.
            mRadio.connect(synchronous, new IConnectionCallback() {


                @Override
                public void onConnectionSuccess(Radio radio) {
                    synchronized (this) {
                        ALog.d("NetRemotePhilips", "onConnectionSuccess: " + radio.getFriendlyName() + "->sessionID" + mRadio.getSessionId());
                        // Reset connection retries count on success.
                        mConnectionRetries = 0;


                        ALog.e("NetRemotePhilips", "onConnectionSuccess->isConnectionOk->" + mRadio.isConnectionOk());
                        // Node loading runs on its own thread, so this connection callback returns
                        // at once.
                        loadAllNodesInThread();
                    }
                }


                @Override
                public void onDisconnected(Radio radio, ConnectionErrorResponse error) {
                    synchronized (this) {

                        ALog.d("NetRemotePhilips", "onDisconnected->" + error + ", for speaker: " + radio.getFriendlyName());
                        logConnectionError("ConnectionLost: ", radio, error);


                        // The listener registration ends with the connection. Clearing the flags
                        // lets registerForEvents add the listener again after a reconnect, because
                        // it returns early while isMonitoringGeneral is set.
                        mMonitoringSpeaker = false;
                        mMonitoringVolumeEvents = false;
                        isMonitoringGeneral = false;
                        // reportConnectionLost may replace mRadio for a host-based speaker. It
                        // then checks on a thread whether another controller holds the session,
                        // and broadcasts CTL_CONNECTION_LOST with the owner it finds.
                        reportConnectionLost("CTL_CONNECTION_LOST");
                    }
                }

                @Override
                public void onConnectionError(Radio radio, ConnectionErrorResponse error) {
                    synchronized (this) {
                        ALog.d("NetRemotePhilips", "ConnectionError: " + error + ", for speaker: " + radio.getFriendlyName());
                        logConnectionError("ConnectionError: ", radio, error);

                        // Flags are cleared as on disconnection. retryConnect below decides
                        // whether another attempt is made.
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

    /**
     * Setup connect, always synchronous. On success it resets the retry count and registers
     * speaker events on a thread. Unlike doConnect, it loads no nodes. Errors and disconnections
     * are only logged, with no retry and no broadcast.
     */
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
        // true requests a synchronous connect, so setup code can check isConnected right after the
        // call returns.
        mRadio.connect(true, new IConnectionCallback() {

            @Override
            public void onConnectionSuccess(Radio radio) {
                synchronized (this) {
                    ALog.d("NetRemotePhilips", "doConnectForSetup->ConnectionSuccess: " + radio.getFriendlyName());

                    // The event registration runs on a named thread, so the connection callback
                    // does not wait for it.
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
     * Runs loadAllNodes on a new thread named T_DevInfoCrawler. An earlier thread that has not
     * terminated is logged and left running; the field then points at the new thread.
     */
    private void loadAllNodesInThread() {
        if (mLoadAllNodesThread != null) {
            ALog.e("NetRemotePhilips", "loadAllNodesInThread->alive->" + mLoadAllNodesThread.isAlive());
            ALog.e("NetRemotePhilips", "loadAllNodesInThread->getState->" + mLoadAllNodesThread.getState());

            if (mLoadAllNodesThread.getState() != Thread.State.TERMINATED) {
                ALog.e("NetRemotePhilips", "loadAllNodesInThread->shouldNotStartNewThread");
            }

        }


        // The thread reads mRadio when it runs, not when it is created, so it uses whatever radio
        // is current at that moment.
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

    /**
     * Reads the group role synchronously first, because loadPhase2Nodes decides from mGroupRole
     * whether to load slave volumes and mutes. The reads that follow are asynchronous, and their
     * callbacks fill the caches in whatever order answers arrive.
     */
    private void loadAllNodes() {
        loadGroupRoleSync();

        /*
         * Register for events only when connected
         */
        if (isConnected()) {
            // The controller name is written before events are registered. getSessionOwner later
            // reads the same node back, and isSessionInUseByAnotherController compares it with
            // mThisControllerName.
            setControllerName();
            registerSpeakerEvents();
            registerVolumeEvents();
        } else {
            ALog.v("NetRemotePhilips", "loadAllNodes->NotConnectedSoSkippingRqsts");
        }


        // Protocol version, mode, RSSI, client index and icon are requested whatever the
        // connection state.
        loadProtocolVersion();
        // loadMode maps the mode through mModes. If the valid modes have not been read yet, this
        // read leaves mMode unchanged.
        loadMode();
        updateRSSI();
        loadDeviceClientIndex();
        loadDeviceIcon();

        if (!isConnected()) {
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

    /**
     * Second batch of reads: firmware version and availability, delay limits and value, EQ bands,
     * release notes, mute, volume and device settings. Slave state follows when this speaker is
     * master, and a firmware update check comes last.
     */
    private void loadPhase2Nodes() {
        ALog.v("NetRemotePhilips", "loadPhase2Nodes");

        loadFWVersion();
        loadFirmwareAvailability();
        loadMaxStaticDelay();
        loadAudioDelay();
        // A null callback loads the bands only to fill mLastEqBands. getToplevelSettings checks
        // that cache to decide whether the sound settings entry appears.
        browseEQBands(null);
        loadReleaseNotes();

        // true makes loadMute and loadVolume broadcast once their values arrive, so screens opened
        // before the load ends redraw.
        loadMute(true);
        loadVolume(true);
        loadDeviceSettings();


        // Slave information is only loaded by the group master
        if (mGroupRole == AirGroup.GROUP_ROLE.IS_MASTER) {
            ALog.v("NetRemotePhilips", "loadPhase2Nodes->Master->CallSlaveInfo");

            // Reached only when mGroupRole, set synchronously by loadGroupRoleSync at the start of
            // loadAllNodes, says this speaker is master.
            loadGroupVolume(true);
            loadSlaveMutes(true);
            loadSlaveVolumes();
        } else {
            ALog.v("NetRemotePhilips", "loadPhase2Nodes->Master->NotMaster->Skip");
        }

        // doFirmwareAvailableCheck reads the update state synchronously before it decides whether
        // to start a check, so it runs last in this pass.
        doFirmwareAvailableCheck();
    }

    /**
     * Schedules one reconnect after a 2 second pause on a new thread. This happens only when the
     * DMR exists and reports online and the retry count is within MAX_CONNECTION_RETRIES. A
     * successful connect resets the count, so the limit applies to consecutive failures.
     */
    private void retryConnect(final boolean withSession, final Radio radio) {
        ALog.d("NetRemotePhilips", "retryConnect(): already retried:" + mConnectionRetries + ", for speaker: " + radio.getFriendlyName());

        if (mDMR != null && mDMR.isOnline()) {
            if (mConnectionRetries <= MAX_CONNECTION_RETRIES) {
                Thread retryThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ALog.d("NetRemotePhilips", "retryConnect(): waiting before re-connecting to speaker: " + radio.getFriendlyName());
                        // Wait before reconnecting
                        try {
                            // The pause is on the retry thread, not in the connection callback, so
                            // the callback returns at once. An interrupt only ends the wait early.
                            Thread.sleep(2000L);
                        } catch (Exception e) {
                        }
                        // The count is raised before the attempt, so the attempt's error, arriving
                        // later, is checked against the raised count.
                        mConnectionRetries++;
                        // The retry connects asynchronously even when the first connect was
                        // synchronous.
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

    /**
     * Hands mDMR to the controller. loadGroupInfo calls this at each end of its chain, on success
     * and on error, so the controller receives the DMR with whatever group data was read.
     */
    private void propagateDMR() {
        ALog.d("DiscoveryLayer", "+DMR3: " + mName + ", uuid:" + mUUID);
        TimePerformanceLogger.log("+DMR3", mName);
        AirController.instance().addDMR(mDMR);
    }

    /**
     * Logs the transport error detail of a connection error.
     */
    private void logConnectionError(String logTag, Radio radio, ConnectionErrorResponse error) {
        // Only the five transport codes tested below produce a log line. Other codes, a missing
        // transport detail and null arguments are passed over.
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


    /**
     * Asks the DMR to download its icon. Exceptions are caught and logged so they do not end the
     * node-loading thread that calls this.
     */
    private void loadDeviceIcon() {
        /*
        * Download the icon
        */
        try {
            if (mDMR != null) {
                mDMR.downloadIcon();
            }

        } catch (Exception e) {
            ALog.d("NetRemotePhilips", "loadDeviceIcon() exception: " + e.getMessage() + ", for radio: " + mRadio.getFriendlyName());
        }
    }

    /**
     * Reads the list of valid modes into mModes and sets the availability flags for AuxIn, IR,
     * Spotify and Bluetooth. Nothing here clears a flag, so a flag set by an earlier read stays
     * set.
     */
    private void discoverSources() {
        mRadio.getListNode(NodeSysCapsValidModes.class, new IGetNodeCallback() {
            @Override
            public void getNodeResult(NodeInfo node) {
                ALog.d("NetRemotePhilips", "discoverSources->success " + mRadio.getFriendlyName());
                // Stored before the loop, so the loadMode calls below can map sys.mode through it.
                mModes = (NodeSysCapsValidModes) node;


                ALog.d("NetRemotePhilips", "discoverSources->Modes->" + mModes.getEntries().toString());

                // For each mode entry, the matching flag is set, loadMode is requested again and
                // the DMR's sources are refreshed. A list of 6 entries therefore issues 6 mode
                // reads and 6 source refreshes.
                for (int counter = 0; counter < mModes.getEntries().size(); counter++) {
                    BaseSysCapsValidModes.ListItem listItem = mModes.getEntries().get(counter);
                    NodeSysCapsValidModes.Mode thisMode = NodeSysCapsValidModes.ConvertIdToEnum(listItem.getId());


                    if (thisMode == NodeSysCapsValidModes.Mode.AuxIn) {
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


    /**
     * Reads play.status and stores it for getState. PLAYING, BUFFERING and REBUFFERING set
     * mPlaying to true; any other status sets it to false.
     */
    @Override
    public void loadPlayState(final boolean sendBroadcast) {
        ALog.d("NetRemotePhilips", "loadPlayState->invoked");
        mRadio.getNode(NodePlayStatus.class, false, true, new IGetNodeCallback() {

            @Override
            public void getNodeResult(NodeInfo node) {
                NodePlayStatus playState = (NodePlayStatus) node;
                boolean stateChange = false;
                // The raw status is kept alongside mPlaying, so getState can tell paused from
                // stopped.
                mPlayStatus = playState.getValueEnum();


                // Example: going from PAUSED (mPlaying false) to BUFFERING sets mPlaying true and
                // stateChange true. BUFFERING to PLAYING leaves both unchanged, so nothing is
                // broadcast.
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

                // A broadcast needs both the caller's request and a change of mPlaying; a change
                // between PLAYING and BUFFERING alone stays silent.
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

    /**
     * isSpotifyPlaying refers to the playing state OF THE SPOTIFY MODE! therefore if the mode is
     * not Spotify, we can only return false
     */
    @Override
    public boolean isSpotifyPlaying() {
        // Both parts are cached values, so the answer lags until the mode and play state reads
        // have completed.
        return isSpotifyMode() ? isPlaying() : false;
    }

    /**
     * Switches to internet radio unless a synchronous mode read already reports IR. The IR
     * auto-play flag and the mode go out as two separate asynchronous writes, so the mode change
     * does not wait for the flag write to finish.
     */
    @Override
    public void setRadioMode() {
        if (mRadio.getModeSync() == NodeSysCapsValidModes.Mode.IR) {
            ALog.v("NetRemotePhilips", "setRadioMode->Already->Mode.IR");
        } else {
            // The flag value is sent as the node's Long constructor argument.
            final NodeSysCfgIrAutoPlayFlag nodeAutoPlayOFF = new NodeSysCfgIrAutoPlayFlag(Long.valueOf(1));
            mRadio.setNode(nodeAutoPlayOFF, false, new ISetNodeCallback() {
                public void setNodeSuccess(NodeInfo arg0) {
                    ALog.d("NetRemotePhilips", "Success setting IR AutoPlay to off");
                }

                public void setNodeError(NodeInfo arg0, NodeErrorResponse arg1) {
                    ALog.e("NetRemotePhilips", "Error setting IR AutoPlay to off, error:" + arg1);
                }
            });
            mRadio.setMode(NodeSysCapsValidModes.Mode.IR, false, new ISetNodeCallback() {
                @Override
                public void setNodeError(NodeInfo result, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "Error setting Internet Radio mode:" + error);
                }

                @Override
                public void setNodeSuccess(NodeInfo result) {
                    ALog.d("NetRemotePhilips", "Internet Radio mode set");
                    // mMode is taken from a fresh synchronous read instead of being assumed.
                    // DMR_MODE_CHANGED is then sent both as a device action and as a source change
                    // carrying the mode's text.
                    mMode=mRadio.getModeSync();
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MODE_CHANGED"), mUUID);
                    AirIntents.broadcastSourceChange("DMR_MODE_CHANGED", String.valueOf(mMode));
                }
            });
        }
    }

    /**
     * Compares the cached mMode. It is null until both the modes and the mode have been read, so
     * this returns false before then.
     */
    @Override
    public boolean isSpotifyMode() {
        ALog.d("NetRemotePhilips","isSpotifyMode->return->Mode="+mMode);
        return mMode==NodeSysCapsValidModes.Mode.Spotify?true:false;
    }

    /**
     * Reads the current mute node and writes its toggled value back. mMuted is not changed here;
     * the cache follows through a later loadMute or a pushed mute node.
     */
    @Override
    public void toggleMute() {
        mRadio.getNode(NodeSysAudioMute.class, false, new IGetNodeCallback()
        {
            public void getNodeError(@SuppressWarnings("rawtypes") Class arg0, NodeErrorResponse arg1) {}
            public void getNodeResult(final NodeInfo result) {
                final NodeSysAudioMute muteStatus = (NodeSysAudioMute) result;
                // This setNode call has no synchronous flag, unlike setMute, which passes false.
                mRadio.setNode(muteStatus.ToggleValue(), new ISetNodeCallback() {
                    public void setNodeSuccess(NodeInfo arg0) {
                        ALog.e("NetRemotePhilips", "toggleMute() success");
                    }

                    public void setNodeError(NodeInfo arg0, NodeErrorResponse arg1) {
                        ALog.e("NetRemotePhilips", "toggleMute() error:" + arg1);
                    }
                });
            }
        });
    }

    /**
     * Turns the speaker's number of volume steps into the highest step index: 33 steps give
     * mMaxVolume 32. The percent conversions divide and multiply by this value.
     */
    @Override
    public void initMaxVolume() {
        mRadio.getNode(NodeSysCapsVolumeSteps.class, false, new IGetNodeCallback()
        {
            public void getNodeResult(NodeInfo result) {
                ALog.d("NetRemotePhilips","initMaxVolume->success");
                NodeSysCapsVolumeSteps nodeVolumeSteps=(NodeSysCapsVolumeSteps)result;
                mMaxVolume=nodeVolumeSteps.getValue().intValue()-1;
            }
            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips","initMaxVolume->error->"+error);
            }
        });
    }

    @Override
    public int getMaxVolume() {
        return mMaxVolume;
    }

    /**
     * Reads the volume step into mVolume. When broadcastEvent is set, DMR_VOLUME_CHANGED goes out
     * whether or not the value changed.
     */
    public void loadVolume(final boolean broadcastEvent) {
        mRadio.getNode(NodeSysAudioVolume.class, false, new IGetNodeCallback()
        {
            public void getNodeResult(NodeInfo result) {
                NodeSysAudioVolume nodeVolume=(NodeSysAudioVolume)result;
                mVolume = nodeVolume.getValue().intValue();
                ALog.d("NetRemotePhilips", "loadVolume() success, step:" + mVolume);
                if (broadcastEvent) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
                }
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "loadVolume() error: " + error);
            }
        });
    }

    /**
     * Converts the cached step to a percentage of mMaxVolume and truncates it: step 11 of 32 is
     * 34.375 and is returned as 34. Zero and negative steps are returned unchanged.
     */
    @Override
    public int getVolumePercent() {
        float vol = getVolume();
        if(vol<=0)return (int)vol;
        // Float division keeps the fraction until the cast below drops it.
        float ff = vol/(float) mMaxVolume*100f;
        return (int)ff;
    }

    /**
     * Reverse of getVolumePercent, with rounding: 34% of 32 is 10.88, which rounds to step 11, and
     * reading that back gives 34 again. A percentage of zero or less is passed through as the
     * step.
     */
    @Override
    public void setVolumePercent(final int volumePercent) {
        final int vol;
        if(volumePercent<=0)vol = volumePercent;
        else{
            float f = (((float) volumePercent / 100f) * (float) mMaxVolume);
            // Math.round rounds to the nearest step, so 33% of 32 (10.56) becomes 11, not 10.
            vol = Math.round(f);
        }
        setVolume(vol);
    }

    /**
     * Writes the step. On success, mVolume takes it and DMR_VOLUME_CHANGED goes out. The failure
     * path broadcasts the same action with mVolume unchanged, so listeners redraw the old value.
     */
    @Override
    public void setVolume(final int volumeStep) {
        mRadio.setNode(new NodeSysAudioVolume(Long.valueOf(volumeStep)), new ISetNodeCallback()
        {
            public void setNodeSuccess(NodeInfo result) {
                ALog.d("NetRemotePhilips", "setVolume() succeeded, step:" + mVolume);
                mVolume = volumeStep;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
            }

            public void setNodeError(NodeInfo result, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "setVolume() failed: " + error);
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
            }
        });
    }

    /**
     * Same conversion as getVolumePercent applied to mGroupVolume. It is scaled by this speaker's
     * mMaxVolume: 16 of 32 gives 50.
     */
    @Override
    public int getGroupVolumePercent() {
        float vol = getGroupVolume();
        if(vol<=0)return (int)vol;
        float ff = vol/(float) mMaxVolume*100f;
        return (int)ff;
    }

    /**
     * Same rounding as setVolumePercent, sent through setGroupVolume.
     */
    @Override
    public void setGroupVolumePercent(final int volumePercent) {
        final int vol;
        if(volumePercent<=0)vol = volumePercent;
        else{
            float f = (((float) volumePercent / 100f) * (float) mMaxVolume);
            vol = Math.round(f);
        }
        setGroupVolume(vol);
    }

    /**
     * Writes the group master volume step. mGroupVolume changes only on success, and both outcomes
     * broadcast DMR_GROUP_VOLUME_CHANGED so listeners read the current value.
     */
    public void setGroupVolume(final int volumeStep) {
        mRadio.setNode(new NodeMultiroomGroupMasterVolume(Long.valueOf(volumeStep)), new ISetNodeCallback()
        {
            public void setNodeSuccess(NodeInfo arg0) {
                ALog.d("NetRemotePhilips", "setGroupVolume() succeeded, step:" + volumeStep);
                mGroupVolume = volumeStep;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
            }

            public void setNodeError(NodeInfo arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "setGroupVolume() failed: " + error);
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
            }
        });
    }

    /**
     * Broadcasts DMR_GROUP_VOLUME_CHANGED when the value read differs from the cache, and again
     * when broadcastEvent is set. The comparison has to run before mGroupVolume is overwritten, or
     * no difference would be seen.
     */
    public void loadGroupVolume(final boolean broadcastEvent) {
        mRadio.getNode(NodeMultiroomGroupMasterVolume.class, false, new IGetNodeCallback()
        {
            @SuppressWarnings("deprecation")
            public void getNodeResult(NodeInfo result) {
                NodeMultiroomGroupMasterVolume nodeVolume=(NodeMultiroomGroupMasterVolume)result;
                if (mGroupVolume != nodeVolume.getValue().intValue()) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
                }
                mGroupVolume = nodeVolume.getValue().intValue();
                ALog.d("NetRemotePhilips", "loadGroupVolume() success, step:" + mGroupVolume);
                if (broadcastEvent) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
                }
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "loadGroupVolume() error: " + error);
            }
        });
    }

    /**
     * Writes the mute node without waiting. mMuted changes and DMR_MUTE_CHANGED goes out only
     * after the speaker confirms; a refusal is only logged.
     */
    @Override
    public void setMute(final boolean muted) {
        mRadio.setNode(new NodeSysAudioMute(muted ? BaseSysAudioMute.Ord.MUTE : BaseSysAudioMute.Ord.NOT_MUTE)
        , false, new ISetNodeCallback()
        {
            public void setNodeSuccess(NodeInfo arg0) {
                mMuted = muted;
                ALog.d("NetRemotePhilips", "setMute() succeeded mute:" + muted + ", for: " + mRadio.getFriendlyName());
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID);
            }

            public void setNodeError(NodeInfo arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "setMute() failed: " + error);
            }
        });
    }

    @Override
    public boolean isMute() {
        return mMuted;
    }

    /**
     * Reads the mute node into mMuted. Any value other than MUTE counts as not muted.
     */
    @Override
    public void loadMute(final boolean broadcastEvent) {
        ALog.v("NetRemotePhilips", "loadMute->invoked->broadcastEvent->" + broadcastEvent);
        mRadio.getNode(NodeSysAudioMute.class, false, new IGetNodeCallback()
        {
            public void getNodeResult(NodeInfo result) {
                NodeSysAudioMute nodeMuted = (NodeSysAudioMute) result;

                if (nodeMuted.getValueEnum() == BaseSysAudioMute.Ord.MUTE) {
                    mMuted = true;
                } else {
                    mMuted = false;
                }
                ALog.d("NetRemotePhilips", "loadMute-->muted==" + mMuted);
                // Sent after each successful read when requested, changed or not.
                if (broadcastEvent) {
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID);
                }
            }
            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips", "loadMute->error: " + error);
            }
        });
    }

    /**
     * the group mute is implemented by calling set mute for master and all slaves
     */
    @Override
    public void setGroupMute(final boolean mute) {
        ALog.d("NetRemotePhilips", "setGroupMute() mute: " + mute + ", invoked for: " + mRadio.getFriendlyName());
        setMute(mute);
        // Slaves are addressed by their client index from getSlaveNumber. That index picks one of
        // the four client mute nodes in setSlaveMute; other indexes send nothing.
        for (AirDMR slave : getSlaves()) {
            setSlaveMute(mute, (int) slave.getComponent().getSlaveNumber());
        }
    }

    /**
     * The group is muted only if the master (when known) and every slave are muted.
     */
    @Override
    public boolean isGroupMute() {
        // The master check reads the mute cache of mDMR's component. The slave checks read
        // mSlaveMute through isSlaveMute. The result therefore reflects the last loads, not a
        // fresh read, and with no slaves the master's state decides alone.
        ALog.d("NetRemotePhilips","isGroupMute->for->"+mRadio.getFriendlyName());
        if(mDMR!=null&&!mDMR.getComponent().isMute())
        {
            ALog.d("NetRemotePhilips","isGroupMute->Master->isMute->false");
            return false;
        }

        for (AirDMR slave : getSlaves()) {
            if(!isSlaveMute((int)slave.getComponent().getSlaveNumber()))
            {
                ALog.d("NetRemotePhilips","isGroupMute->slave->isMute->false");
                return false;
            }
        }
        ALog.d("NetRemotePhilips","isGroupMute->true");
        return true;
    }

    /**
     * Stores the item's duration from play.info.duration. A failed read keeps the previous value.
     */
    public void loadDuration() {
        mRadio.getNode(NodePlayInfoDuration.class, false, new IGetNodeCallback()
        {
            @SuppressWarnings("deprecation")
            public void getNodeResult(NodeInfo result) {
                NodePlayInfoDuration nodeDuration=(NodePlayInfoDuration)result;
                mDuration=nodeDuration.getValue();
                ALog.d("NetRemotePhilips","getDuration->success->duration=="+mDuration);
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips","getDuration->error->"+error);
            }
        });
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * Stores the playback position from play.position. A failed read keeps the previous value.
     * seek also writes the cache after a confirmed move.
     */
    public void loadPosition() {
        mRadio.getNode(NodePlayPosition.class, false, new IGetNodeCallback()
        {
            @SuppressWarnings("deprecation")
            public void getNodeResult(NodeInfo result) {
                NodePlayPosition nodePosition=(NodePlayPosition)result;
                mPosition=nodePosition.getValue();
                ALog.d("NetRemotePhilips","getPosition->success->position=="+mPosition);
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips","getPosition->error->"+error);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public long getPosition() {
        return mPosition;
    }

    /**
     * Maps the cached play status to a media status. BUFFERING and REBUFFERING both become
     * TRANSITIONING, and any status other than PLAYING, PAUSED or those two becomes STOPPED.
     */
    @Override
    public AirDMR.MediaStatus getState() {
        // Null until a play status has been read or notified.
        if (mPlayStatus == null) {
            return null;
        }
        switch (mPlayStatus) {
            case PLAYING:
                return AirDMR.MediaStatus.PLAYING;
            case PAUSED:
                return AirDMR.MediaStatus.PAUSED;
            case BUFFERING:
            case REBUFFERING:
                return AirDMR.MediaStatus.TRANSITIONING;
            default:
                return AirDMR.MediaStatus.STOPPED;
        }
    }

    /**
     * Reads the playing item's artwork address and fetches the image when the address changed; a
     * new image (or none) is announced with DMR_MEDIA_STATE_CHANGED. The screens call this again on
     * that action, so an unchanged address fetches and broadcasts nothing.
     */
    @Override
    public void downloadArtwork() {
        mRadio.getNode(NodePlayInfoGraphicUri.class, false, new IGetNodeCallback()
        {
            public void getNodeResult(NodeInfo result) {
                String uri = ((NodePlayInfoGraphicUri) result).getValue();
                // An empty address is treated as no artwork, so an empty and a missing address
                // both compare equal to a null mArtworkUri.
                if (uri != null && uri.length() == 0) {
                    uri = null;
                }
                // Null-safe comparison. Null against null, or equal text, means unchanged, and the
                // method ends here without fetching or broadcasting.
                if (uri == null ? mArtworkUri == null : uri.equals(mArtworkUri)) {
                    return;
                }
                Bitmap artwork = null;
                if (uri != null) {
                    try {
                        // The image is fetched on the node callback's thread, with 5 second
                        // connect and read timeouts.
                        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        InputStream in = connection.getInputStream();
                        // decodeStream returns null for data it cannot decode. That null is stored
                        // like having no artwork, and the broadcast still goes out.
                        artwork = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        // The address stays unknown, so the next call tries again.
                        ALog.e("NetRemotePhilips","downloadArtwork->" + uri + "->error->" + e);
                        return;
                    }
                }
                // The address and the image are stored together, only after a fetch has finished
                // or no address exists, so the cached address names the image that is held.
                mArtworkUri = uri;
                mArtwork = artwork;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
            }

            public void getNodeError(Class arg0, NodeErrorResponse error) {
                ALog.e("NetRemotePhilips","downloadArtwork->error->"+error);
            }
        });
    }

    @Override
    public Bitmap getArtwork() {
        return mArtwork;
    }

    /**
     * This will cause an asynchronous request to load service metadata. If the value changes,
     * a "DMR_MEDIA_STATE_CHANGED" action will be broadcast which you can listen to
     */
    @Override
    public void downloadServiceMetadata() {
        ALog.d("NetRemotePhilips", "downloadServiceMetadata->invoked");
        // In Spotify mode, the name and the artist are read with two separate requests, and each
        // broadcasts on its own change. Other modes read the info text and the name in one
        // getNodes call and broadcast at most once.
        if (mMode == NodeSysCapsValidModes.Mode.Spotify) {
            ALog.d("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoName");
            mRadio.getNode(NodePlayInfoName.class, false, true, new IGetNodeCallback() {
                @Override
                public void getNodeError(@SuppressWarnings("rawtypes") Class arg0, NodeErrorResponse arg1) {
                }

                @Override
                public void getNodeResult(NodeInfo result) {
                    if (result instanceof NodePlayInfoName) {
                        boolean broadcast = false;
                        String name = ((NodePlayInfoName) result).getValue();
                        // A null cache counts as changed, so the first read after resetMetadata
                        // broadcasts even when the text is the same as before.
                        if (mPlayName == null || !mPlayName.equals(name)) {
                            mPlayName = name;
                            broadcast = true;
                        }
                        if (broadcast) {
                            AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                                    "DMR_MEDIA_STATE_CHANGED"), mUUID);
                        }
                    }
                    ALog.d("NetRemotePhilips", "downloadServiceMetadata->playname->" + mPlayName);
                }
            });
            ALog.d("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoArtist");
            mRadio.getNode(NodePlayInfoArtist.class, false, true, new IGetNodeCallback() {
                @Override
                public void getNodeError(@SuppressWarnings("rawtypes") Class arg0, NodeErrorResponse arg1) {
                }

                @Override
                public void getNodeResult(NodeInfo result) {
                    if (result instanceof NodePlayInfoArtist) {
                        boolean broadcast = false;
                        String info = ((NodePlayInfoArtist) result).getValue();
                        if (mPlayInfo == null || !mPlayInfo.equals(info)) {
                            mPlayInfo = info;
                            broadcast = true;
                        }
                        if (broadcast) {
                            AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                                    "DMR_MEDIA_STATE_CHANGED"), mUUID);
                        }
                    }
                    ALog.d("NetRemotePhilips", "downloadServiceMetadata->artist=" + mPlayInfo);
                }
            });
        } else {
            ALog.d("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoText&NodePlayInfoName");
            mRadio.getNodes(new Class[]{NodePlayInfoText.class, NodePlayInfoName.class},  new IGetNodesCallback()
            {
                public void onResult(@SuppressWarnings("rawtypes") Map<Class, NodeResponse> results) {
                    boolean broadcast=false;

                    // Each node's response is checked for missing node info before use. A missing
                    // one is logged and leaves its cached value as it was.
                    if(results.get(NodePlayInfoName.class).mNodeInfo!=null) {
                        String name = ((NodePlayInfoName) results.get(NodePlayInfoName.class).mNodeInfo).getValue();
                        if(mPlayName==null||!mPlayName.equals(name)){ mPlayName=name; broadcast=true; }
                    } else ALog.e("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoName->mNodeInfo->null");
                    if(results.get(NodePlayInfoText.class).mNodeInfo!=null) {
                        String info = ((NodePlayInfoText) results.get(NodePlayInfoText.class).mNodeInfo).getValue();
                        if(mPlayInfo==null||!mPlayInfo.equals(info)){ mPlayInfo=info; broadcast=true; }
                    } else ALog.e("NetRemotePhilips", "downloadServiceMetadata->NodePlayInfoText->mNodeInfo->null");

                    if(broadcast) AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID,
                    "DMR_MEDIA_STATE_CHANGED"), mUUID);
                    ALog.d("NetRemotePhilips", "downloadServiceMetadata->result:" + mPlayName);
                }
            });
        }
        // Listener registration is requested after the reads are started. registerForEvents does
        // nothing when the listener is already registered or the radio is not connected.
        registerForEvents();
    }

    @Override
    public String getServiceMetadataName() {
        return mPlayName;
    }

    @Override
    public String getServiceMetadataInfo() {
        return mPlayInfo;
    }

    /**
     * Clears both metadata strings when the mode changes, so the next downloadServiceMetadata
     * result counts as new and is broadcast.
     */
    private void resetMetadata() {
        mPlayName=null;
        mPlayInfo=null;
    }

    /**
     * Power ON means not in standby; any other power value counts as standby. Results that are not
     * power nodes, and errors, leave mStandbyOn as it was.
     */
    @Override
    public void loadStandby()
    {
        ALog.v("NetRemotePhilips","loadStandby->invoked");
        mRadio.getNode(NodeSysPower.class, false, true, new IGetNodeCallback() {
            @Override
            public void getNodeError(@SuppressWarnings("rawtypes") Class arg0, NodeErrorResponse arg1) {
            }
            @Override
            public void getNodeResult(NodeInfo result) {
                if(result instanceof NodeSysPower) {
                    if (((NodeSysPower) result).getValueEnum() == BaseSysPower.Ord.ON) {
                        mStandbyOn=false;
                        ALog.v("NetRemotePhilips","loadStandby==false");
                    }else{
                        mStandbyOn=true;
                        ALog.v("NetRemotePhilips","loadStandby==true");
                    }
                }
            }
        });
    }

	@Override
	public boolean isStandbyOn() {
		return mStandbyOn;
	}

	/**
	 * Picks the target from the radio's own standby state rather than from mStandbyOn: in standby
	 * it sends ON, otherwise OFF. On success it reloads the cached flag and broadcasts
	 * DMR_SOURCES_UPDATED; errors are only logged.
	 */
	@Override
	public void toggleStandby(){
		BaseSysPower.Ord ordValue = BaseSysPower.Ord.OFF; //default to 'OFF'
		if (mRadio.isInStandby()) ordValue = BaseSysPower.Ord.ON; //this device is in standby, default to 'ON'
		
		NodeSysPower nodeToSet = new NodeSysPower(ordValue);
		this.mRadio.setNode(nodeToSet, new ISetNodeCallback(){

			@Override
			public void setNodeSuccess(NodeInfo node) {
				//standby state flipped, reload.
				AirNetRemoteComponent.this.loadStandby();

				// The standby test here asks the radio again, so the log reports the radio's view
				// after the write.
				if (mRadio.isInStandby()){
					ALog.d("NetRemotePhilips", "toggleStandby->" + mRadio.getFriendlyName() + " now in standby.");
				} else {
					ALog.d("NetRemotePhilips", "toggleStandby->" + mRadio.getFriendlyName() + " now out of standby.");
				}
				AirIntents.broadcastAction(AirIntents.createDeviceAction(AirNetRemoteComponent.this.mUUID, "DMR_SOURCES_UPDATED"), AirNetRemoteComponent.this.mUUID);
			}

			@Override
			public void setNodeError(NodeInfo node, NodeErrorResponse error) {
				ALog.d("NetRemotePhilips","toggleStandby->failure");
			}
		});
		
	}

	@Override
	public List<AirDeviceSetting> getToplevelSettings() {
		// Entries are added in a fixed order; all but the sound settings and audio delay entries
		// are always present (a page tells a speaker without its function so).
		List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
		
		// The sound settings entry appears only after browseEQBands has cached at least one band.
		if ((mLastEqBands != null) && !mLastEqBands.isEmpty()){
			settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_SOUND_SETTINGS, 
					AirService.instance().getResources().getString(R.string.sound_settings), true));
		}
		
		// A step of -1 leaves out the audio delay entry. loadAudioDelay and setAudioDelay replace
		// it with the value the speaker reports.
		if ((mAudioDelayStep != -1L)){
			settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_AUDIO_DELAY, 
					AirService.instance().getResources().getString(R.string.setting_audio_delay_title), true));
		}
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_LANGUAGE, 
				AirService.instance().getResources().getString(R.string.language_settings), true));
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_AUDIO_NOTIFICATION, 
				AirService.instance().getResources().getString(R.string.audio_notification_settings), true));
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_SLEEP_TIMER, 
				AirService.instance().getResources().getString(R.string.sleep_timer), true));
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_AUX_IN_DETECTION, 
				AirService.instance().getResources().getString(R.string.auto_audio_in_settings), true));
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_BLUETOOTH, 
				AirService.instance().getResources().getString(R.string.source_bluetooth), true));
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_NETWORK_SETTINGS, 
				AirService.instance().getResources().getString(R.string.network_settings), true));
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_FIRMWARE_UPGRADE, 
				AirService.instance().getResources().getString(R.string.firmware_upgrade_settings), true));
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_FACTORY_RESET, 
				AirService.instance().getResources().getString(R.string.factory_reset_settings), true));
		
		settings.add(new AirDeviceSetting(AirDeviceSetting.TYPE_LEGAL, 
				AirService.instance().getResources().getString(R.string.legal_settings), true));
		
		return settings;
	}

	/**
	 * Reads up to 30 band descriptions, then reads each band's current value from a node class
	 * looked up by name. Results go into one list that is re-sorted after each arrival and cached
	 * in mLastEqBands. A given callback receives the list once its size equals the band count.
	 */
	@Override
	public void browseEQBands(AirComponentBandsCallback bandsCallback) {
		final AirComponentBandsCallback callback = bandsCallback;
		// Created on each call and shared by that call's band callbacks, so separate calls build
		// separate lists.
		final List<AirEQBandSetting> mBands = new ArrayList<AirEQBandSetting>();
		//first, we need to get the actual number of bands for this radio
		mRadio.getListNode(NodeSysCapsEqBands.class, 30, new IGetNodeCallback() {
			@Override
			public void getNodeResult(NodeInfo node) {
				ALog.d("NetRemotePhilips","getEQBands->success");
				NodeSysCapsEqBands bands = (NodeSysCapsEqBands) node;
				if (mBands != null) {
					mBands.clear();
				}
				for (int i = 0; i < bands.getEntries().size(); i++) {
					final BaseSysCapsEqBands.ListItem item = bands.getEntries().get(i);
					try {
						// The band key picks the value node: key 2 maps to the class registered
						// under netRemote.sys.audio.eqCustom.param2.
						Class nodeType = NodeDefs.Instance().GetNodeClass("netRemote.sys.audio.eqCustom.param" + item.getKey());
						mRadio.getNode(nodeType, false, new IGetNodeCallback() {
							//then, querying each band should give us the EQ values!
							@Override
							public void getNodeResult(NodeInfo node) {
								ALog.d("NetRemotePhilips","getEQBand() success");
								NodeS16 valueNode = (NodeS16)node;
								Long value = valueNode.getValue();
								// The band keeps its node so setEQBand can replace it after a
								// write. Label, maximum and minimum come from the capability
								// entry.
								AirNetRemoteEQBand band = new AirNetRemoteEQBand(node,item.getKey(), item.getLabel(), item.getMax(), item.getMin(), value);
								mBands.add(band);
								// Sorting uses the bands' natural order, so the list order does
								// not depend on which value reads finish first.
								if (mBands.size() > 1) Collections.sort(mBands);
								//cache last bands retrieved successfully.
								mLastEqBands = mBands;
								// Example: with 5 bands, the callback runs when the fifth value
								// arrives, with all five bands sorted.
								if ((callback != null) && (mBands.size() == bands.Size())){
									callback.bandsResults(mBands);
								}
							}
							
							//an error occurred.
							@Override
							public void getNodeError(Class nodeType, NodeErrorResponse error) {
								ALog.d("NetRemotePhilips","getEQBand() error: " + error);
							}
						});
					} catch (SecurityException e) {
					} catch (IllegalArgumentException e) {
						ALog.d("NetRemotePhilips", e.getLocalizedMessage());
					}
				}
			}

			@Override
			public void getNodeError(Class nodeType, NodeErrorResponse error) {
				ALog.d("NetRemotePhilips","getEQBands->error->" + error);
			}
		});

	}
	
	/**
	 * Builds the band's parameter node through its Long constructor found by reflection. It
	 * updates the band's local value before sending, and on success stores the returned node on
	 * the band. A band of another type, or a reflection or send exception, results in no request
	 * and no log.
	 */
	@Override
	public void setEQBand(AirEQBandSetting band, int value) {
		//only support setting bands associated with AirNetRemoteEQBands
		if ((band != null) && (band instanceof AirNetRemoteEQBand)){
			Long lProgress = Long.valueOf(value);
			NodeInfo node;
			try {
				Class nodeType = NodeDefs.Instance().GetNodeClass("netRemote.sys.audio.eqCustom.param" + band.getKey());
				Class[] paramNodeSingature = new Class[1];
				paramNodeSingature[0] = Long.class;
				Constructor con = nodeType.getConstructor(paramNodeSingature);
				Object[] paramValues = new Object[1];
				paramValues[0] = lProgress;
				node = (NodeInfo) con.newInstance(paramValues);
				// The local value changes before the speaker answers, so the band reports the new
				// value at once.
				band.setValue((long) value);
				mRadio.setNode(node, new ISetNodeCallback() {

					@Override
					public void setNodeSuccess(NodeInfo node) {
						//make sure node set on band
						if (band instanceof AirNetRemoteEQBand){
							((AirNetRemoteEQBand)band).setNode(node);
						}
						ALog.d("NetRemotePhilips", "setEQBands success");
					}

					@Override
					public void setNodeError(NodeInfo node, NodeErrorResponse error) {
						ALog.e("NetRemotePhilips", "setEQBands error:" + error);
					}

				});
			} catch (Exception e1) {
			}
		}

	}
	
	/**
	 * Name held by the radio object. No request is made to the speaker.
	 */
	@Override
	public String getDeviceNameFromRadio(){
		return mRadio.getFriendlyName();
	}
	
	/**
	 * Clears the cached name, then reads the friendly name synchronously. The return value is
	 * empty when the read fails or throws, and the speaker's name otherwise.
	 */
	@Override
	public String getDeviceNameFriendly() {
		mFriendlyDeviceName = ""; //default to empty name
		try {
			mRadio.getNode(NodeSysInfoFriendlyName.class,true, true, new IGetNodeCallback() {

				@Override
				public void getNodeError(Class nodeType, NodeErrorResponse error) {
					ALog.d("NetRemotePhilips","getDeviceNameFriendly() GetNodeError: " + error);
				}

				@Override
				public void getNodeResult(NodeInfo node) {
					NodeSysInfoFriendlyName name = (NodeSysInfoFriendlyName) node;
					mFriendlyDeviceName = name.getValue();
				}
			});
		} catch (Exception e) {
			ALog.e("NetRemotePhilips","getDeviceNameFriendly() error: " + e.getMessage()); 
		}
		return mFriendlyDeviceName;
	}
	
	/**
	 * Writes a new friendly name. null is ignored. No cache is updated here, so the next
	 * getDeviceNameFriendly reads the speaker's value.
	 */
	@Override
	public void setDeviceName(String name){
		if (name != null){
			NodeInfo nodeToSet = null;
			try {
				nodeToSet = new NodeSysInfoFriendlyName(name);
				mRadio.setNode(nodeToSet, new ISetNodeCallback() {
	
					@Override
					public void setNodeSuccess(NodeInfo node) {
						ALog.d("NetRemotePhilips","setDeviceName success name:"+name);
					}
	
					@Override
					public void setNodeError(NodeInfo node, NodeErrorResponse error) {
						ALog.e("NetRemotePhilips","setDeviceName error:"+error+", name:"+name);
					}
				});
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Reads eleven network nodes in one request and fills mNetworkSettings under fixed keys: 501
	 * WLAN state; 502 SSID, 504 MAC and 505 region while WLAN is on; then 508 to 512 for IP, mask,
	 * gateway, primary DNS and secondary DNS. Key 503 is filled by updateRSSI.
	 */
	@Override
	public void loadNetworkSettings() {
		ALog.d("NetRemotePhilips","loadNetworkSettings->invoked for " + mRadio.getFriendlyName());
		mRadio.getNodes(new Class[]{NodeSysNetWlanInterfaceEnable.class, NodeSysNetIpConfigAddress.class, NodeSysNetIpConfigDhcp.class,
				NodeSysNetIpConfigDnsPrimary.class, NodeSysNetIpConfigDnsSecondary.class, NodeSysNetIpConfigGateway.class, NodeSysNetIpConfigSubnetMask.class,
				NodeSysNetWlanMacAddress.class, NodeSysNetWlanConnectedSSID.class, NodeSysNetWlanRegion.class, NodeSysNetWlanRssi.class  },
				new IGetNodesCallback() {

					@Override
					public void onResult(Map<Class, NodeResponse> nodes) {
						ALog.d("NetRemotePhilips","loadNetworkSettings() result for " + mRadio.getFriendlyName());
						
						// A missing node makes its cast or getValue throw. The catch logs it and
						// skips the rest, including the broadcast; entries stored before the
						// failure stay in place.
						try{
							//detect whether wlan is on or not
							BaseSysNetWlanInterfaceEnable.Ord mWlanInterfaceOrd = ((NodeSysNetWlanInterfaceEnable)nodes.get(NodeSysNetWlanInterfaceEnable.class).mNodeInfo).getValueEnum();
							// Only INTERFACE_ENABLE counts as WLAN on. The flag chosen here
							// decides whether the MAC and region reads below run.
							if (mWlanInterfaceOrd == BaseSysNetWlanInterfaceEnable.Ord.INTERFACE_ENABLE){
								mWlanOn = true;
								ALog.d("NetRemotePhilips","loadNetworkSettings() WLAN ON for " + mRadio.getFriendlyName());
								AirDeviceNetSetting wlanEnabledSetting = new AirDeviceNetSetting(2, 
										AirService.instance().getResources().getString(R.string.net_wlan), 
										R.string.enabled);
								mNetworkSettings.put(501, wlanEnabledSetting);
								String wlanConnectedSSIDValue = ((NodeSysNetWlanConnectedSSID)nodes.get(NodeSysNetWlanConnectedSSID.class).mNodeInfo).getValue();
								AirDeviceNetSetting wlanSSIDSetting = new AirDeviceNetSetting(17, 
										AirService.instance().getResources().getString(R.string.net_ssid), 
										wlanConnectedSSIDValue, false);
								mNetworkSettings.put(502, wlanSSIDSetting);
							} else {
								mWlanOn = false;
								ALog.d("NetRemotePhilips","loadNetworkSettings() WLAN OFF for " + mRadio.getFriendlyName());
								AirDeviceNetSetting wlanDisabledSetting = new AirDeviceNetSetting(2, 
										AirService.instance().getResources().getString(R.string.net_wlan), 
										AirService.instance().getResources().getString(R.string.disabled), false);
								mNetworkSettings.put(501, wlanDisabledSetting);
							}
							
							//if the wlan is on, try to grab the proper settings for it
							if (mWlanOn){
								//mDeviceMAC (wlan interface MAC)
								mDeviceMAC = ((NodeSysNetWlanMacAddress)nodes.get(NodeSysNetWlanMacAddress.class).mNodeInfo).getValue();
								AirDeviceNetSetting wlanMACSetting = new AirDeviceNetSetting(13, 
										AirService.instance().getResources().getString(R.string.net_macaddress), 
										mDeviceMAC, false);
								mNetworkSettings.put(504, wlanMACSetting);
								
								// Six regions are named; any other region value is shown as an
								// unknown region.
								BaseSysNetWlanRegion.Ord mWlanRegionOrd = ((NodeSysNetWlanRegion)nodes.get(NodeSysNetWlanRegion.class).mNodeInfo).getValueEnum();
								AirDeviceNetSetting regionSetting;
								if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.EUROPE){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.europe), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.CANADA){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.canada), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.FRANCE){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.france), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.JAPAN){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.japan), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.SPAIN){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.spain), false);
								} else if (mWlanRegionOrd == BaseSysNetWlanRegion.Ord.USA){
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.usa), false);
								} else {
									regionSetting = new AirDeviceNetSetting(2, 
											AirService.instance().getResources().getString(R.string.net_region), 
											AirService.instance().getResources().getString(R.string.unknown_region), false);
								}
								mNetworkSettings.put(505, regionSetting);
							}
							//IP address
							Long ipValue = ((NodeSysNetIpConfigAddress)nodes.get(NodeSysNetIpConfigAddress.class).mNodeInfo).getValue();
							// IP, mask, gateway and DNS values arrive as Long numbers and are
							// stored as such. getIPAddress produces the dotted text.
							AirDeviceNetSetting ipSetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_ipaddress), 
																				ipValue, false);
							mNetworkSettings.put(508, ipSetting);
							ALog.d("NetRemotePhilips","loadNetworkSettings() ip: " + ipSetting.getIPAddress() + ", for radio: " + mRadio.getFriendlyName());
							if (mDMR != null){
								ALog.d("NetRemotePhilips","loadNetworkSettings() set ip: " + ipSetting.getIPAddress() + ", for radio: " + mRadio.getFriendlyName());
								// The DMR receives the same dotted address the settings entry
								// shows.
								mDMR.setIP(ipSetting.getIPAddress());
							}
		
							//subnet mask
							Long maskValue = ((NodeSysNetIpConfigSubnetMask)nodes.get(NodeSysNetIpConfigSubnetMask.class).mNodeInfo).getValue();
							AirDeviceNetSetting maskSetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_subnetmask), 
																				maskValue, false);
							mNetworkSettings.put(509, maskSetting);
							//gateway
							Long gatewayValue = ((NodeSysNetIpConfigGateway)nodes.get(NodeSysNetIpConfigGateway.class).mNodeInfo).getValue();
							AirDeviceNetSetting gatewaySetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_gateway), 
																				gatewayValue, false);
							mNetworkSettings.put(510, gatewaySetting);
							//primary DNS
							Long primaryDNSValue = ((NodeSysNetIpConfigDnsPrimary)nodes.get(NodeSysNetIpConfigDnsPrimary.class).mNodeInfo).getValue();
							AirDeviceNetSetting primaryDNSSetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_primarydns), 
																				primaryDNSValue, false);
							mNetworkSettings.put(511, primaryDNSSetting);
							//secondary DNS
							Long secondaryDNSValue = ((NodeSysNetIpConfigDnsSecondary)nodes.get(NodeSysNetIpConfigDnsSecondary.class).mNodeInfo).getValue();
							AirDeviceNetSetting secondaryDNSSetting = new AirDeviceNetSetting(12, 
																				AirService.instance().getResources().getString(R.string.net_secondarydns), 
																				secondaryDNSValue, false);
							mNetworkSettings.put(512, secondaryDNSSetting);
						
							//trigger update to the network settings
							AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY"), mUUID);
							ALog.d("NetRemotePhilips","browseNetworkSettings success");
						} catch (Exception e){
							ALog.e("NetRemotePhilips","browseNetworkSettings: " + e.getMessage());
						}
					}

		});
	}

	/**
	 * Reads signal strength into mRSSI and settings entry 503. DMR_RSSI_UPDATED goes out even when
	 * the read fails, so listeners redraw the last known value.
	 */
	@Override
	public void updateRSSI() {
		mRadio.getNodes(new Class[]{NodeSysNetWlanConnectedSSID.class, NodeSysNetWlanRssi.class}, new IGetNodesCallback() {

			@Override
			public void onResult(Map<Class, NodeResponse> nodeResponses) {
				try {
					Long rssiValue = ((NodeSysNetWlanRssi)nodeResponses.get(NodeSysNetWlanRssi.class).mNodeInfo).getValue();
					mRSSI = new RSSI(rssiValue);
					mNetworkSettings.put(503, 
							new AirDeviceNetSetting(6, 
													AirService.instance().getResources().getString(R.string.net_rssi), 
													mRSSI.getRSSIString(), false));
					ALog.d("NetRemotePhilips","updateRSSI success: " + mRSSI.getRSSIString());
				} catch (Exception e){
					ALog.e("NetRemotePhilips","updateRSSI: " + e.getMessage());
				}
				//rssi update triggered
				AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_RSSI_UPDATED"), mUUID);
			}
		});
	}
	
	@Override
	public RSSI getRSSI(){
		return mRSSI;
	}

    /**
     * Result of getRSAPublicKey. Success means mRSAPublicKey now holds the key; an error carries
     * the code that the Wi-Fi caller passes on.
     */
    interface GetRSAPublicKeyCallback
    {
        public void GetRSAPublicKeyCallbackError(AirComponentWifiError errorCode);

        public void GetRSAPublicKeyCallbackSuccess();
    }


	/**
	 * Converts the external static delay to steps by dividing by 1000 and then by mStepSize. With
	 * mStepSize 10, 50000 becomes 50 and then 5, while zero stays 0. Integer division drops
	 * remainders, so 59000 also gives 5.
	 */
	@Override
	public void loadAudioDelay()
	{
        mRadio.getNode(NodeSysAudioExtStaticDelay.class, false, new IGetNodeCallback() {
            @Override
            public void getNodeResult(NodeInfo node)
            {
                ALog.d("NetRemotePhilips", "loadAudioDelaySetting success");
                if (node instanceof NodeSysAudioExtStaticDelay)
                {
                    long delay = ((NodeSysAudioExtStaticDelay) node).getValue();
                    if (delay != 0) {
                        delay = (delay / 1000) / mStepSize;
                    }
                    mAudioDelayStep = delay;
                    ALog.d("NetRemotePhilips", "loadAudioDelaySetting success, delay: "+mAudioDelayStep);
                    // Broadcast after each successful read, whether the step changed or not.
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_AUDIO_DELAY_CHANGED"), mUUID);
                }
            }

            @Override
            public void getNodeError(Class nodeType, NodeErrorResponse error) {
                ALog.d("NetRemotePhilips", "loadAudioDelaySetting error: " + error+", speaker: "+mRadio.getFriendlyName());
            }
        });
	}
	
	/**
	 * Clamps the step to the range 0 to mMaxAudioDelayStep, then scales it up by 1000 and
	 * mStepSize. With mStepSize 10 and a maximum of 5, a request of 7 is sent as 50000. The node
	 * returned on success is converted back to steps, and DMR_AUDIO_DELAY_CHANGED goes out on
	 * success and on error.
	 */
	@Override
	public void setAudioDelay(long delayStep)
	{
		ALog.d("NetRemotePhilips", "setAudioDelay("+delayStep+" step)->on="+mRadio.getFriendlyName());
        if (delayStep < 0) {
            delayStep = 0;
        }
        if (delayStep > mMaxAudioDelayStep) {
            delayStep = mMaxAudioDelayStep;
        }
        delayStep = (delayStep * 1000) * mStepSize;

        try {
            Constructor<?> con;
            // The node is built through its Long constructor by reflection. An exception here
            // means no request and no broadcast.
            con = NodeSysAudioExtStaticDelay.class.getConstructor(Long.class);
            Object[] args = new Object[] { delayStep };
            NodeInfo delayNode = (NodeInfo) con.newInstance(args);
            mRadio.setNode(delayNode, new ISetNodeCallback()
            {
                @Override
                public void setNodeSuccess(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips", "setAudioDelay() success");
                    if (node instanceof NodeSysAudioExtStaticDelay)
                    {
                        long delay = ((NodeSysAudioExtStaticDelay) node).getValue();
                        if (delay != 0) {
                            delay = (delay / 1000) / mStepSize;
                        }
                        mAudioDelayStep = delay;
                        ALog.d("NetRemotePhilips", "setAudioDelay() success, delay: "+mAudioDelayStep);
                    }
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_AUDIO_DELAY_CHANGED"), mUUID);
                }

                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "setAudioDelay() error: " + error+", speaker: "+mRadio.getFriendlyName());
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_AUDIO_DELAY_CHANGED"), mUUID);
                }
            });
        }
        catch (Exception e) {
        }
	}

    /**
     * Starts a scan by writing 1 to the scan node; results are not read here. When a scan node
     * update arrives, onNodeUpdated reads the list through getListOfAccessPoints on a thread.
     */
    @Override
    public void scanForAccessPoints()
    {
        try {
            Constructor<?> con;
            con = NodeSysNetWlanScan.class.getConstructor(Long.class);
            Object[] args = new Object[] { 1L };
            NodeInfo scanNode = (NodeInfo) con.newInstance(args);
            mRadio.setNode(scanNode, new ISetNodeCallback() {
                @Override
                public void setNodeSuccess(NodeInfo node) {
                    ALog.d("NetRemotePhilips", "scanForAccessPoints->success->now waiting for completion");
                }

                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                    ALog.e("NetRemotePhilips", "scanForAccessPoints->Error scanning access points=" + error);
                }
            });

        }
        catch (Exception e) {
        }
    }

    /**
     * 
     * @return the access points collected so far, or null if there are none.
     */
    private List<AirAccessPoint> getListOfAccessPoints()
    {
    	ALog.vWithThread("NetRemotePhilips", "getListOfAccessPoints");
    	
        final List<AirAccessPoint> accessPoints = new ArrayList<AirAccessPoint>();

        // Each scan entry becomes an AirAccessPoint with its key, SSID, privacy and WPS values.
        // The SSID is stored as received and converted from hex only for the log line.
        mRadio.getListNode(NodeSysNetWlanScanList.class, true, new IGetNodeCallback() {
            @Override
            public void getNodeResult(NodeInfo node) {
                ALog.d("NetRemotePhilips", "getListOfAccessPoints->success");
                NodeSysNetWlanScanList scanList = (NodeSysNetWlanScanList) node;
                for( int i=0; i<scanList.getEntries().size(); i++ )
                {
                    BaseSysNetWlanScanList.ListItem scanItem = scanList.getEntries().get(i);
                    ALog.d("NetRemotePhilips", "     |-" + AirDeviceNetSetting.convertHexToASCII(scanItem.getSSID()));
                    AirAccessPoint accessPoint = new AirAccessPoint(scanItem.getKey(), scanItem.getSSID(), scanItem.getPrivacy(), scanItem.getWpsCapability());
                    accessPoints.add(accessPoint);
                }
            	// DMR_AP_SCAN_COMPLETED goes out from the result callback after the entries are
            	// added.
            	AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_AP_SCAN_COMPLETED"), mUUID);
                ALog.d("NetRemotePhilips", "getListOfAccessPoints->for=" + mUUID);
            }

            @Override
            public void getNodeError(Class nodeType, NodeErrorResponse error)
            {
                ALog.d("NetRemotePhilips", " |-getAccessPoints->error=" + error);
            }
        });
        // An empty list is returned as null, so callers treat null as no access points.
        if( accessPoints.isEmpty() )
        	return null;
        return accessPoints;
    }

    /**
     * Polls the key status one second after each call, using a new Timer each time. KEY_AVAILABLE
     * leads to a read of the key into mRSAPublicKey. Otherwise the counter drops by one and
     * another poll is scheduled. With the start value 120, the 121st poll that still finds no key
     * resets the counter and reports RSA_PUBLIC_KEY_GENERATION_ERROR.
     */
    private void getRSAPublicKey(final GetRSAPublicKeyCallback callback)
    {
        ALog.v("NetRemotePhilips", "getRSAPublicKey");

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling at the start makes the Timer one-shot: its thread ends after this
                // run, and the next poll creates a new Timer.
                timer.cancel();
                try {

                    //get node status
                    mRadio.getNode(NodeSysRsaStatus.class, true, new IGetNodeCallback() {
                        @Override
                        public void getNodeResult(NodeInfo node) {
                            ALog.d("NetRemotePhilips", "NodeSysRsaStatus() GetNodeResult: \"" + node + "\"");

                            //check node status
                            NodeSysRsaStatus status = (NodeSysRsaStatus) node;
                            if (status.getValueEnum().equals(BaseSysRsaStatus.Ord.KEY_AVAILABLE)) {
                                mRadio.getNode(NodeSysRsaPublicKey.class, true, new IGetNodeCallback()
                                {
                                    @Override
                                    public void getNodeResult(NodeInfo node) {

                                        // The key is taken from the node's toString text, which
                                        // RSAEncrypt splits into exponent and modulus at the
                                        // colon.
                                        String rsaPublicKey = node.toString();
                                        ALog.d("NetRemotePhilips", "getRSAPublicKey() GetNodeResult: \"" + rsaPublicKey + "\"");


                                        mRSAPublicKey = rsaPublicKey;
                                        if (callback != null)
                                            callback.GetRSAPublicKeyCallbackSuccess();
                                    }

                                    @Override
                                    public void getNodeError(Class nodeType, NodeErrorResponse error) {
                                        ALog.d("NetRemotePhilips", "getRSAPublicKey() GetNodeError:" + error.getErrorCode());
                                        mRSAPublicKey = null;
                                        if (callback != null)
                                            callback.GetRSAPublicKeyCallbackError(AirComponentWifiError.RSA_PUBLIC_KEY_GENERATION_ERROR);
                                    }
                                });
                            } else if (counterGetRSA == 0) {
                                // The counter is reset before the error is reported, so a later
                                // setWiFi starts with the full number of polls.
                                counterGetRSA = MAX_COUNTER_GET_RSA_PUBLIC_KEY;
                                if (callback != null)
                                    callback.GetRSAPublicKeyCallbackError(AirComponentWifiError.RSA_PUBLIC_KEY_GENERATION_ERROR);
                            } else {
                                ALog.d("NetRemotePhilips", "getRSAPublicKey() retrying... counter:" + counterGetRSA);
                                counterGetRSA--;
                                getRSAPublicKey(callback);
                            }
                        }

                        @Override
                        public void getNodeError(Class nodeType, NodeErrorResponse error) {

                            // A status read error ends polling at once and leaves the counter as
                            // it is.
                            ALog.d("NetRemotePhilips", "NodeSysRsaStatus() error: \"" + error + "\"");
                            if (callback != null)
                                callback.GetRSAPublicKeyCallbackError(AirComponentWifiError.RSA_PUBLIC_KEY_GENERATION_ERROR);
                        }
                    });

                } catch (Exception e1) {
                    ALog.e("NetRemotePhilips", "getRSAPublicKey() error: " + e1.getMessage());
                    // An exception while issuing the status read also restores the counter before
                    // the error is reported.
                    counterGetRSA = MAX_COUNTER_GET_RSA_PUBLIC_KEY;
                    callback.GetRSAPublicKeyCallbackError(AirComponentWifiError.RSA_PUBLIC_KEY_GENERATION_ERROR);
                }

            }
        };

        // The first poll runs one second after the call, so even a key that is already available
        // arrives only after that delay.
        timer.schedule(task, 1000L);
    }

    /**
     * Builds an RSA public key from mRSAPublicKey's hex exponent and modulus, encrypts the UTF-8
     * text with PKCS#1 v1.5 padding, and returns the result as lowercase hex. Failures inside the
     * try are logged and return null. Parsing happens before the try, so badly formed key text
     * throws to the caller.
     */
    @SuppressLint("TrulyRandom")
    private String RSAEncrypt(String text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        String exponent = null;
        String modulus = null;

        String[] parts = mRSAPublicKey.split(":");
        exponent = parts[0];
        modulus = parts[1];

        // Both parts are parsed as hexadecimal digits, with no 0x prefix.
        BigInteger e = new BigInteger(exponent, 16);
        BigInteger m = new BigInteger(modulus, 16);

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
        RSAPublicKey pubKey = null;

        String encrypetd = null;
        try {
            KeyFactory fact = KeyFactory.getInstance("RSA");
            pubKey = (RSAPublicKey) fact.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // PKCS#1 v1.5 encryption padding is random, so the same password gives a different hex
            // string each time.
            byte[] encryptedBytes = cipher.doFinal(text.getBytes("UTF-8"));
            encrypetd = bytesToHex(encryptedBytes);
        } catch (Exception ex) {
            ALog.e("NetRemotePhilips", "RSAEncrypt() error: " + ex.getMessage());
        }

        return encrypetd;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first: byte 0xAB gives "ab", and byte
     * -1 is masked to 255 and gives "ff". An empty array gives an empty string.
     */
    private String bytesToHex(byte[] bytes)
    {
        final char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];

        int v;
        for ( int j = 0; j < bytes.length; j++ )
        {
            // Masking with 0xFF undoes sign extension, so the shift below sees a value from 0 to
            // 255.
            v = bytes[j] & 0xFF;

            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

	/**
	 * Joins the speaker to an access point through a chain in which each step starts from the
	 * previous success. The steps are: fetch the RSA key, enable WLAN, enable DHCP, send the
	 * encrypted passphrase when a password is given, then select the access point and commit
	 * through setAccessPoint. Key, DHCP and passphrase failures reach wifiCallback as errors.
	 */
	@Override
	public void setWiFi(final AirAccessPoint ap, final String password, final AirComponentSetWifiCallback wifiCallback)
	{
		ALog.v("NetRemotePhilips", "setWiFi->called");
		
		getRSAPublicKey(new GetRSAPublicKeyCallback() {

            @Override
            public void GetRSAPublicKeyCallbackError(AirComponentWifiError errorCode)
            {
				if( wifiCallback != null )
					wifiCallback.SetWifiCallbackError(errorCode);            	
            }
			
			@Override
			public void GetRSAPublicKeyCallbackSuccess()
			{
		        try {
		            Constructor<?> con;
		            con = NodeSysNetWlanInterfaceEnable.class.getConstructor(Long.class);
		            Object[] args = new Object[] { 1L };
		            NodeInfo wifiNode = (NodeInfo) con.newInstance(args);

	                mRadio.setNode(wifiNode, new ISetNodeCallback() {
	                    @Override
	                    public void setNodeSuccess(NodeInfo node) {
	                        ALog.d("NetRemotePhilips", "setWiFi() success setting WiFi on");

	                        try {
	                            Constructor<?> con;
	                            con = NodeSysNetIpConfigDhcp.class.getConstructor(Long.class);
	                            Object[] args = new Object[] { 1L };
	                            NodeInfo dhcpNode = (NodeInfo) con.newInstance(args);
	                            mRadio.setNode(dhcpNode, new ISetNodeCallback() {
	                                @Override
	                                public void setNodeSuccess(NodeInfo node)
	                                {
	                                    ALog.d("NetRemotePhilips", "setWiFi() success setting DHCP");

	                                    // A null or empty password skips the passphrase step and
	                                    // goes straight to selecting the access point.
	                                    if (password == null || password.equals(""))
	                                    {
	                                    	setAccessPoint(ap, wifiCallback);
	                                    }
	                                    else
	                                    {
	                                        try {
	                                            Constructor<?> con = NodeSysNetWlanSetPassphrase.class.getConstructor(String.class);
	                                            // Encryption uses the key fetched at the start of
	                                            // this chain, held in mRSAPublicKey.
	                                            String passPhrase = RSAEncrypt(password);
	                                            ALog.d("NetRemotePhilips", "Encrypted passphrase: " + passPhrase);

	                                            Object[] args = new Object[] { passPhrase };
	                                            NodeInfo passphraseNode = (NodeInfo) con.newInstance(args);

	                                            mRadio.setNode(passphraseNode, new ISetNodeCallback()
	                                            {
	                                                @Override
	                                                public void setNodeSuccess(NodeInfo node)
	                                                {
	                                                	// The access point is selected only after the
	                                                	// speaker has accepted the passphrase.
	                                                	setAccessPoint(ap, wifiCallback);
	                                                }

	                                                @Override
	                                                public void setNodeError(NodeInfo node, NodeErrorResponse error)
	                                                {
	                                                    ALog.e("NetRemotePhilips", "setWiFi() error setting passphrase: " + error);

	            										if( wifiCallback != null )
	            											wifiCallback.SetWifiCallbackError(AirComponentWifiError.WIFI_SET_PASSPHARE_ERROR);
	                                                }
	                                            });

	                                        } catch (Exception e2) {
	                                            ALog.e("NetRemotePhilips", "setWiFi() error setting passphrase: " + e2.getMessage());
	                                            if( wifiCallback != null )
	                                                wifiCallback.SetWifiCallbackError(AirComponentWifiError.WIFI_SET_PASSPHARE_ERROR);
	                                        }
	                                    }
	                                }

	                                @Override
	                                public void setNodeError(NodeInfo node, NodeErrorResponse error) {
	                                    ALog.e("NetRemotePhilips", "setWiFi() error setting DHCP: " + error);
	                                    if( wifiCallback != null )
	                                        wifiCallback.SetWifiCallbackError(AirComponentWifiError.WIFI_SET_PASSPHARE_ERROR);
	                                }
	                            });
	                        } catch (Exception e1) {
	                        }
	                    }

	                    @Override
	                    public void setNodeError(NodeInfo node, NodeErrorResponse error) {
	                        ALog.e("NetRemotePhilips", "setWiFi() error setting WiFi on: " + error);
	                    }
	                });

		        } catch (Exception e) {
		        }
			}
		});
	}

    // Sets DHCP, passphrase, auth type, encryption type and SSID in sequence, then commits the changes
    public void setWiFi(final String ssid, final String password, final int encType, final int authType)
    {

        // Same chain shape for a network given by SSID: key, DHCP, passphrase, authentication
        // type, encryption type, SSID, commit. Each write starts in the previous success callback,
        // so a refused write ends the chain at that step. The authentication and encryption types
        // sent are the fixed values 3 and 2.
        getRSAPublicKey(new GetRSAPublicKeyCallback()
        {
            @Override
            public void GetRSAPublicKeyCallbackSuccess()
            {
                try
                {
                    Class<?> dhcpNodeClass = NodeSysNetIpConfigDhcp.class;
                    Constructor<?> dhcpConstructor = dhcpNodeClass.getConstructor(Long.class);
                    Object[] dhcpArgs = new Object[] { 1L };
                    NodeInfo dhcpNode = (NodeInfo) dhcpConstructor.newInstance(dhcpArgs);

                    mRadio.setNode(dhcpNode, new ISetNodeCallback()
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
                                Class<?> passphraseNodeClass = NodeSysNetWlanSetPassphrase.class;
                                Constructor<?> passphraseConstructor = passphraseNodeClass.getConstructor(String.class);
                                // Unlike the access point variant, the password is encrypted even
                                // when it is empty.
                                String encryptedPass = RSAEncrypt(password);
                                ALog.d("NetRemotePhilips", "Encrypted passphrase: " + encryptedPass);
                                Object[] passphraseArgs = new Object[] { encryptedPass };
                                NodeInfo passphraseNode = (NodeInfo) passphraseConstructor.newInstance(passphraseArgs);
                                mRadio.setNode(passphraseNode, new ISetNodeCallback()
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
                                            Class<?> authTypeNodeClass = NodeSysNetWlanSetAuthType.class;
                                            Constructor<?> authTypeConstructor = authTypeNodeClass.getConstructor(Long.class);
                                            Object[] authTypeArgs = new Object[] { 3L };
                                            NodeInfo authTypeNode = (NodeInfo) authTypeConstructor.newInstance(authTypeArgs);
                                            mRadio.setNode(authTypeNode, new ISetNodeCallback()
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
                                                        Class<?> encTypeNodeClass = NodeSysNetWlanSetEncType.class;
                                                        Constructor<?> encTypeConstructor = encTypeNodeClass.getConstructor(Long.class);
                                                        Object[] encTypeArgs = new Object[] { 2L };
                                                        NodeInfo encTypeNode = (NodeInfo) encTypeConstructor.newInstance(encTypeArgs);
                                                        mRadio.setNode(encTypeNode, new ISetNodeCallback()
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
                                                                    Class<?> ssidNodeClass = NodeSysNetWlanSetSSID.class;
                                                                    Constructor<?> ssidConstructor = ssidNodeClass.getConstructor(String.class);
                                                                    Object[] ssidArgs = new Object[] { ssid };
                                                                    NodeInfo ssidNode = (NodeInfo) ssidConstructor.newInstance(ssidArgs);
                                                                    mRadio.setNode(ssidNode, new ISetNodeCallback()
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
                                                                                Class<?> commitNodeClass = NodeSysNetCommitChanges.class;
                                                                                Constructor<?> commitConstructor = commitNodeClass.getConstructor(Long.class);
                                                                                Object[] commitArgs = new Object[] { 1L };
                                                                                // The commit is the last write; it follows the SSID
                                                                                // write and takes the same value as in
                                                                                // setAccessPoint.
                                                                                NodeInfo commitNode = (NodeInfo) commitConstructor.newInstance(commitArgs);
                                                                                mRadio.setNode(commitNode, new ISetNodeCallback()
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


	/**
	 * Sets mFWAvailable on UPDATE_AVAILABLE. Other states leave the flag as it was;
	 * doFirmwareAvailableCheck clears it.
	 */
	@Override
	public void loadFirmwareAvailability()
    {
        try
        {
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

	/**
	 * Resets mFWState to IDLE, reads the update state synchronously through setFWState, and
	 * returns the result. If the read fails, the caller sees IDLE.
	 */
	@Override
	public FW_VERSION_STATE getFWState()
    {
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

		return mFWState;
	}

    /**
     * Returns the cached state without a request.
     */
    @Override
    public FW_VERSION_STATE readFWState()
    {
        ALog.vWithThread("NetRemotePhilips", "readFWState");
        return mFWState;
    }

    /**
     * Maps the five update states one to one. A value outside them leaves mFWState as it was.
     * UPDATE_AVAILABLE also raises mFWAvailable, and no case here lowers it.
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

	/**
	 * Clears mFWAvailable and then asks the speaker to check for updates, unless a check is
	 * already in progress, in which case nothing is broadcast. When the request is accepted, a
	 * thread reads the state, the new version if one is available, and the release notes, then
	 * broadcasts DMR_FW_CHECK_PERFORMED. A refused request broadcasts it at once.
	 */
	@Override
	public void doFirmwareAvailableCheck()
    {
        ALog.d("NetRemotePhilips","doFirmwareAvailableCheck");
        mFWAvailable = false;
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
                        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_FW_CHECK_PERFORMED"), mUUID);
                    }

                    @Override
                    public void setNodeSuccess(NodeInfo node)
                    {
                        ALog.d("NetRemotePhilips", "doFirmwareAvailableCheck->SetNodeSuccess ");
                        // The follow-up reads are synchronous, so they run on their own thread
                        // instead of in the set callback.
                        Thread thread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getFWState();
                                ALog.d("NetRemotePhilips","doFirmwareAvailableCheck() FW Available:"+mFWAvailable);
                                if(mFWAvailable)
                                {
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

	/**
	 * Asks the speaker to install the update. Outcomes are only logged; progress is read
	 * separately through getFirmwareProgress.
	 */
	@Override
	public void performFirmwareUpgrade()
    {
        try
        {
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

	/**
	 * Returns the cached version once it is non-empty. Otherwise it reads the update state and,
	 * only when an update is available, reads the version synchronously and then loads the release
	 * notes. In the other cases the cached value, possibly null or empty, is returned.
	 */
	@Override
	public String getNewFWVersion()
    {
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
        return mNewFWVersion;
	}

	/**
	 * Stores the update summary text in mReleaseNotes. Errors keep the previous notes.
	 */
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

	/**
	 * Returns the cached renderer UUID, reading it synchronously the first time. A failed read
	 * returns null, and the next call tries again.
	 */
	@Override
	public String getDMRUUID()
    {
        String uuid = null;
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
            uuid = mDMRUUID;
        }
        return uuid;
	}

    @Override
    public String getDeviceModel()
    {
        return mDMR != null ? mDMR.getDeviceModelNumber() : null;
    }

    /**
     * Reads synchronously whether the speaker reports an active session. On failure, the previous
     * mActiveSession is returned.
     */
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
        return mActiveSession;
	}

    /**
     * True when a session is active and its owner is unknown or differs from mThisControllerName,
     * ignoring case. False when no session is active or this controller owns it.
     */
    @Override
    public boolean isSessionInUseByAnotherController()
    {
        boolean bytAnother = true;
        boolean inUse = isSessionInUse();
        if(inUse)
        {
            String owner = getSessionOwner();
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

    /**
     * With a host, mRadio is replaced by a new static radio before the owner check. The check and
     * the broadcast run on a thread.
     */
    private void reportConnectionLost(String action)
    {
        ALog.d("NetRemotePhilips", "reportConnectionLost() invoked with event: " + action);
        if(mHost != null)
        {
            NetRemote nr = AirService.getNetRemote();
            if(nr == null)
                return;
            mRadio = nr.createStaticRadioHTTP(mHost, mName, mName);
            ALog.d("NetRemotePhilips", "reportConnectionLost() created for speaker: " + mName);
        }
        getSessionOwnerAndUpdateUI(action);
    }

    /**
     * Broadcasts the controller action with the session owner when another controller holds the
     * session, and with a null owner otherwise, so receivers can tell a taken session from a plain
     * loss.
     */
    private void getSessionOwnerAndUpdateUI(final String action)
    {
        // Fire asynchronous owner check intent
        Thread t = new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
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
                AirIntents.broadcastOwner(AirIntents.createControllerAction(action), mUUID, owner);
            }
        });
        t.start();
    }

    /**
     * Writes mThisControllerName into the speaker's controller name node, which getSessionOwner
     * later reads back. A reflection failure sends nothing.
     */
    private void setControllerName()
    {
        try
        {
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

    /**
     * @return the controller name that owns the current session, if it was fetched
     */
    @Override
    public String getSessionOwner()
    {
        // Cleared first, so a failed synchronous read returns null instead of an older owner.
        mSessionOwner = null;
        try
        {
            mRadio.getNode(NodeSysInfoControllerName.class, true, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse nodeErrorResponse)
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

    /**
     * True once a MAC has been read by loadNetworkSettings or getWifiMACaddress.
     */
    @Override
    public boolean isWifiMACaddressAvailable()
    {
        return mDeviceMAC != null;
    }

    /**
     * Returns the cached MAC after the first successful read. Until then, each call reads
     * synchronously and may return null.
     */
    @Override
    public String getWifiMACaddress()
    {
        if (mDeviceMAC != null) {
            return mDeviceMAC;
        }
        try
        {
            mRadio.getNode(NodeSysNetWlanMacAddress.class, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse nodeErrorResponse)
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

    /**
     * Selects the access point by its scan key, then commits the network changes. A refused
     * selection reports WIFI_SELECT_AP_ERROR. Both the success and the error of the commit report
     * success to wifiCallback.
     */
    private void setAccessPoint(AirAccessPoint ap, AirComponentSetWifiCallback wifiCallback)
    {
        try
        {
            Constructor<?> con = NodeSysNetWlanSelectAP.class.getConstructor(Long.class);
            Object[] args = new Object[] {ap.getKey()};
            NodeInfo apNode = (NodeInfo)con.newInstance(args);
            mRadio.setNode(apNode, new ISetNodeCallback()
            {
                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse nodeErrorResponse)
                {
                    ALog.e("NetRemotePhilips","setWiFi() error selecting AP: " + nodeErrorResponse);
                    if (wifiCallback != null) wifiCallback.SetWifiCallbackError(AirComponentWifiError.WIFI_SELECT_AP_ERROR);
                }
                @Override
                public void setNodeSuccess(NodeInfo node)
                {
                    ALog.d("NetRemotePhilips","setWiFi() SelectAP success");
                    // Commit it
                    try {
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
                                // The commit error is logged with the node rather than the error
                                // response.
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
            mRadio.setNode(new NodeSysFactoryReset(BaseSysFactoryReset.Ord.RESET), new ISetNodeCallback()
            {
                @Override
                public void setNodeError(NodeInfo node, NodeErrorResponse nodeErrorResponse)
                {
                    ALog.d("NetRemotePhilips", "performFactoryReset() GetNodeError: " + nodeErrorResponse);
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

    /**
     * Probes a node with a synchronous read: a result marks it supported, while an error or
     * exception leaves the flag false. The flag is a field reset at the start of each probe.
     */
    protected boolean isNodeSupported(final Class<?> nodeClass)
    {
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

    /**
     * Reads the become-server node synchronously. SERVER makes this speaker master, CLIENT makes
     * it a slave, and any other value sets no role. loadAllNodes calls this first so the role is
     * set before the phase 2 reads test it.
     */
    public void loadGroupRoleSync()
    {
        NodeSyncGetter nodeSyncGetter = mRadio.getNodeSyncGetter(NodeMultiroomGroupBecomeServer.class, true);
        NodeMultiroomGroupBecomeServer nodeMultiroomGroupBecomeServer = (NodeMultiroomGroupBecomeServer) nodeSyncGetter.get();
        NodeErrorResponse nodeErrorResponse = nodeSyncGetter.mErrorResponse;
        // An error response is logged and processing continues with whatever node the getter
        // returned.
        if (nodeErrorResponse!=null && !nodeErrorResponse.getOverallSuccess()) {
            ALog.e("NetRemotePhilips", "loadGroupRoleSync->" + mRadio.getFriendlyName() + "->error->" + nodeErrorResponse.toString());
        }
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

    /**
     * Reads this speaker's client index within its group. Only a slave whose index is from 0 to
     * mMaxSlaves-1 records it, as itself under that index in mSlaveDMRs and as its own slave
     * number. With mMaxSlaves 4, index 2 is recorded and index 4 is ignored.
     */
    @Override
    public void loadDeviceClientIndex()
    {
        try
        {
            mRadio.getNode(NodeMultiroomDeviceClientIndex.class, false, true, new IGetNodeCallback()
            {
                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse nodeErrorResponse)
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
                            if (isSlave() && clientNumber >= 0 && clientNumber < mMaxSlaves)
                            {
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

        // Nothing happens without a group name, or when both lists are null. Both branches run the
        // work on a new thread, because doChainedGroupChanges sleeps between requests.
        if ((groupName != null) && ((groupAdditions != null) || groupRemovals != null))
        {
            // if already connected with a session, don't connect again
            if (!isConnected())
            {
                ALog.d("NetRemotePhilips", "doGroupChanges() invoked w/o session, groupName: "+groupName+", groupID: "+groupID);
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // Synchronous connect, so isConnected below reflects the outcome of this
                        // attempt.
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

    /**
     * A speaker that is not master creates the group, or passes creation to a better master,
     * through doChainedGroupChangesComplete; removals are not used on that path. A master removes
     * slaves first and then adds them, one request at a time.
     */
    private void doChainedGroupChanges(final String groupName,
                                       final ArrayList<AirDMR> groupAdditions,
                                       final ArrayList<AirDMR> groupRemovals, final boolean optimiseGroup) {
        ALog.d("NetRemotePhilips", "doChainedGroupChanges() invoked groupName: "+groupName);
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
            if (groupRemovals != null) {
                for (AirDMR slave : groupRemovals) {
                    try {
                        // A 200 ms pause comes before each request, so 2 removals and 3 additions
                        // take about one second of waiting in total.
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
     * With optimiseGroup, getBestMaster may pick a speaker from groupAdditions with a clearly
     * stronger signal. If this speaker stays master, it creates the group and adds the slaves
     * after creation succeeds. Otherwise the list is rewritten to drop the new master and include
     * this speaker, and the new master's component runs doGroupChanges with it.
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
                    mSlaves.clear();    // the group is recreated, so start from an empty list of slaves
                    // Slaves are added from the success callback, so they join a group that exists
                    // on the speaker.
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
            // groupAdditions is changed in place, so the caller's list now holds this speaker
            // instead of the chosen master.
            groupAdditions.remove(proposedMaster);
            groupAdditions.add(mDMR);
            // A null groupID and optimiseGroup false are passed, so in this class's handling the
            // chosen master creates the group itself without picking another master.
            proposedMaster.getComponent().doGroupChanges(null, groupName, groupAdditions, null, false);
            AirIntents.broadcastAction(AirIntents.createControllerAction("CTL_GROUP_CREATION_NEW_MASTER"), proposedMaster.getUUID());
        }
    }

    /**
     * Returns proposedMaster unless the strongest addition beats its signal by more than 5. For
     * example, a proposal at -60 and a best addition at -52 differ by 8, so the master switches;
     * -57 differs by 3, so the proposal is kept. A null proposal returns null, and an empty or
     * null list returns the proposal.
     */
    @Override
    public AirDMR getBestMaster(ArrayList<AirDMR> groupAdditions, AirDMR proposedMaster) {
        ALog.d("NetRemotePhilips", "getBestMaster() : " + mRadio.getFriendlyName());
        AirDMR bestMaster = proposedMaster;
        if (proposedMaster == null) {
            bestMaster = null;
        }
        else if (groupAdditions == null || groupAdditions.isEmpty()) {
            bestMaster = proposedMaster;
        }
        else {
            long proposedMastersRSSI = 0;
            try {
                // An RSSI that cannot be read counts as 0 for the proposed master.
                proposedMastersRSSI = proposedMaster.getComponent().getRSSI().getRSSINumber();
            } catch (Exception e) {
                ALog.d("NetRemotePhilips", "getBestMaster() exception getting proposedMaster's RSSI, error: " + e.getMessage()+" for "+mRadio.getFriendlyName());
            }
            ALog.d("NetRemotePhilips", "getBestMaster() : " + mRadio.getFriendlyName()+", proposedMastersRSSI: "+proposedMastersRSSI);

            // sort groupAdditions by RSSI descending
            Collections.sort(groupAdditions, new Comparator<AirDMR>() {
                // Descending order puts the strongest signal first, and a missing RSSI makes the
                // pair compare equal. The sort reorders the caller's list.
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
                        return 0;   // no change in order
                    }
                    return 0;
                }
            });
            long diff = 0;
            try {
                // If the first addition's RSSI cannot be read, diff stays 0 and the proposal is
                // kept.
                diff = groupAdditions.get(0).getComponent().getRSSI().getRSSINumber() - proposedMastersRSSI;
            } catch (Exception e) {
                ALog.d("NetRemotePhilips", "getBestMaster() exception getting RSSI, error: " + e.getMessage());
            }
            ALog.d("NetRemotePhilips", "getBestMaster() : " + mRadio.getFriendlyName()+", diff: "+diff);
            if (diff > 5) {
                bestMaster = groupAdditions.get(0);
            }
            ALog.d("NetRemotePhilips", "getBestMaster() bestMaster is " + bestMaster.getName());

        }
        return bestMaster;
    }

    @Override
    public synchronized void destroyGroup() {
        // Sends the destroy request. When the speaker confirms, clearGroupInfo empties the slave
        // list for a master and resets role, group ID and name.
        ALog.d("NetRemotePhilips", "destroyGroup() invoked : " + mRadio.getFriendlyName());
        if (!isConnected()) {
            ALog.d("NetRemotePhilips", "destroyGroup->NotConnected->ignore");
        }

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
        // Asks the speaker to add the slave by its UDN. setSlave records it locally after the
        // speaker confirms.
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
        // Adds the slave to mSlaves unless it is already there, so repeated confirmations or loads
        // do not duplicate it. null is ignored.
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
        // When the speaker confirms, the slave's component receives this master's group ID, name,
        // slave number and sync version with role IS_NONE, and the slave leaves mSlaves.
        if (slave != null) {
            if (!isConnected()) {
                ALog.w("NetRemotePhilips", "removeSlave->isConnected==false->ignore");
            }

            try {
                NodeMultiroomGroupRemoveClient groupNode = new NodeMultiroomGroupRemoveClient( slave.getUDN());
                mRadio.setNode(groupNode, new ISetNodeCallback() {
                    public void setNodeSuccess(NodeInfo node) {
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
        // Empties mSlaves only when this speaker was master, then resets role, group ID and name.
        // Slave volume and mute caches are left as they are.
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
        // Full reload that broadcasts CTL_GROUP_UPDATED and has no completion callback.
        ALog.d("NetRemotePhilips","loadGroupInfo->" + mRadio.getFriendlyName());
        loadGroupInfo(true, null);
    }

    /**
     * Chained reads of role, then group ID, then group name, each started from the previous
     * result. After the name, the group goes to AirController, the DMR is propagated, the callback
     * runs and, if requested, CTL_GROUP_UPDATED is broadcast. Errors and exceptions along the
     * chain still propagate the DMR and run the callback, so refreshGroupDefinitions gets its
     * completion.
     */
    public void loadGroupInfo(final boolean sendGroupChangeIntent, final AirNetRemoteGroupInfoChangeFinished callback) {
        ALog.d("NetRemotePhilips","loadGroupInfo(" + sendGroupChangeIntent + ") ->for=" + mRadio.getFriendlyName());
        // Client index and mode reloads start alongside and are not waited for.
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
                            // On the master side, mute, group volume and slave mutes are refreshed
                            // without broadcasting; loadSlaveVolumes broadcasts for each client it
                            // reads.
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


                                                        // The controller receives the ID, name and role read
                                                        // here, with fixed values for the remaining group
                                                        // arguments.
                                                        AirController.instance().setGroup(mGroupID, mGroupName, mGroupRole, -1L, "0", mUUID);
                                                        ALog.d("NetRemotePhilips","GROUP: " + mRadio.getFriendlyName() + ", groupRole:" + mGroupRole + ", groupName:" + mGroupName + ", groupID:" + mGroupID);
                                                        propagateDMR();

                                                        if(callback != null) {
                                                            callback.onAirNetRemoteGroupInfoChangeFinished();
                                                        }

                                                        if( sendGroupChangeIntent ) {
                                                            AirIntents.broadcastAction(AirIntents.createControllerAction("CTL_GROUP_UPDATED"), mUUID);
                                                        }
                                                    }
                                                } // callback for node result

                                                @Override
                                                public void getNodeError(Class nodeType, NodeErrorResponse error) {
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

    /**
     * Writes the group ID into the become-server node. mGroupRole is not changed here; it follows
     * from a later loadGroupInfo or loadGroupRoleSync.
     */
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
     * Stores the speaker's maximum number of clients. This bounds the slave loops, isSlaveMute,
     * loadDeviceClientIndex and getSlaveCapacity.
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
     * Reads one volume node for each client index below mMaxSlaves, looking up each class by name,
     * and stores the value in mSlaveVolume with a DMR_VOLUME_CHANGED for that client. The callback
     * matches the classes for indexes 0 to 3.
     */
    public void loadSlaveVolumes() {
        for (int i = 0; i < mMaxSlaves; i++) {
            Class<?> slaveVolumeNode = NodeDefs.Instance().GetNodeClass("netRemote.multiroom.client.volume" + i);
            if (slaveVolumeNode != null) {
                mRadio.getNode(slaveVolumeNode, false, new IGetNodeCallback() {
                    @Override
                    public void getNodeResult(NodeInfo node) {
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

    /**
     * Scales by the slave's own maximum rather than mMaxVolume: 50% of 24 is step 12, and 33% of
     * 24 is 7.92, rounded to 8. Percentages of zero or less pass through as steps.
     */
    @Override
    public void setSlaveVolumePercent(final int volumePercent,final int clientNumber, final int slaveMaxVolume) {

        int vol;
        if(volumePercent <= 0) {
            vol = volumePercent;
        } else {
            float f = (float)volumePercent / (float)100.0 * slaveMaxVolume;
            vol = Math.round(f);
        }

        setSlaveVolume(vol, clientNumber);
    }

    /**
     * Chooses the client volume node for indexes 0 to 3; other indexes build no node and send
     * nothing. mSlaveVolume changes only after the speaker confirms, and both outcomes broadcast
     * DMR_VOLUME_CHANGED.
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
                        mSlaveVolume[clientNumber] = volume;
                        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
                    }

                    @Override
                    public void setNodeError(NodeInfo node, NodeErrorResponse error) {
                        ALog.e("NetRemotePhilips", "setSlaveVolume() failed on " + mRadio.getFriendlyName() + " clientNumber: " + clientNumber + ", error:" + error);
                        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
                    }
                });
            }
        }catch (Exception e) {
            ALog.e("NetRemotePhilips", "setSlaveVolume() exception with " + mRadio.getFriendlyName() + " clientNumber: " + clientNumber + ", exception:" + e.getMessage());
        }
    }

    /**
     * Uses the same index mapping for mute. mSlaveMute changes on confirmation, and
     * DMR_MUTE_CHANGED goes out on success, on refusal and on an exception.
     */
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
            if (node != null) {
                mRadio.setNode(node, new ISetNodeCallback() {
                    @Override
                    public void setNodeSuccess(NodeInfo node) {
                        ALog.d("NetRemotePhilips", "setSlaveMute("+clientNumber+") succeeded mute:"+muted);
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

    /**
     * Returns the cached mute for a valid index, and false for an index outside 0 to mMaxSlaves-1,
     * including while mMaxSlaves is still 0.
     */
    @Override
    public boolean isSlaveMute(int slaveNumber) {
        boolean result = false;

        if (slaveNumber >= 0 && slaveNumber < mMaxSlaves) {
            ALog.e("NetRemotePhilips", "xxx");
            result = mSlaveMute[slaveNumber];
        }
        return result;
    }

    /**
     * Reads the mute node of each client index below mMaxSlaves, looking up each class by name.
     * MUTE sets the cache true and any other value sets it false. sendBroadcast adds
     * DMR_MUTE_CHANGED after each client's result.
     */
    @Override
    public void loadSlaveMutes(final boolean sendBroadcast) {

        for (int i = 0; i < mMaxSlaves; i++) {
            Class<?> slaveMuteNode =
                    NodeDefs.Instance().GetNodeClass("netRemote.multiroom.client.mute" + i);
            if (slaveMuteNode != null) {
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
        // Matches by UDN, and only while this speaker is master. An empty slave list or another
        // role gives false.
        boolean result = false;
        synchronized (mSlaves) {
            if (mSlaves.size() != 0 && getGroupRole() == AirGroup.GROUP_ROLE.IS_MASTER) {
                for (AirDMR speaker : mSlaves) {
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

    /**
     * Free slave places: with mMaxSlaves 4 and 3 slaves it returns 1. It returns 0 while
     * mMaxSlaves is 0.
     */
    @Override
    public long getSlaveCapacity() {
        long width = 0;
        synchronized (mSlaves) {
            if (mMaxSlaves != 0) {
                if (mMaxSlaves - mSlaves.size() == 0) {
                    ALog.e("NetRemotePhilips", "getSlaveCapacity() is 0");
                }
                width = mMaxSlaves - mSlaves.size();
            }
        }
        return width;
    }

    @Override
    public void refreshGroupDefinitions() {
        // Resets the controller's group data, reloads this speaker's group info, and refreshes all
        // group definitions once that reload reports completion. Play state and standby reads
        // start at the same time without broadcasting.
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

    /**
     * Returns false without a request.
     */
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

    /**
     * Reads the update progress synchronously and returns it. A failed read returns the last
     * value.
     */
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
                public void getNodeError(Class nodeType, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "getFirmwareProgress->GetNodeError="
                            + error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "getFirmwareProgress() error: "+ e.getMessage());
        }
        return mIsuProgress;
    }

    /**
     * True while the cached sleep duration is positive. The value comes from loadSleepState or a
     * confirmed setSleep.
     */
    @Override
    public boolean isSleepOn() {
        if (mSleepDuration > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the remaining sleep time read from the speaker. Errors keep the previous value.
     */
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
                public void getNodeError(Class nodeType, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "loadSleepState() GetNodeError: "
                            +error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "loadSleepState() error: " + e.getMessage());
        }
    }

    /**
     * Writes the sleep time and caches the value the speaker returns in the success node. A
     * confirmed 0 makes isSleepOn report false.
     */
    @Override
    public void setSleep(long seconds) {
        ALog.d("NetRemotePhilips", "setSleep->"+seconds);
        NodeSysSleep sleepValue = new NodeSysSleep(seconds);
        try {
            mRadio.setNode(sleepValue, new ISetNodeCallback() {
                @Override
                public void setNodeSuccess(NodeInfo node) {
                    ALog.d("NetRemotePhilips", "setSleep->Success");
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

    /**
     * Stores the installed firmware version in mFWVersion. A null node is only logged.
     */
    private void loadFWVersion()
    {
        try {
            mRadio.getNode(NodeSysInfoVersion.class, new IGetNodeCallback()
            {
                @Override
                public void getNodeResult(NodeInfo node)
                {
                    NodeSysInfoVersion fwVersion = (NodeSysInfoVersion)node;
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
                public void getNodeError(Class nodeType, NodeErrorResponse error)
                {
                    ALog.d("NetRemotePhilips", "loadFWVersion->error->" + error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "loadFWVersion() error: "+ e.getMessage());
        }
    }

    /**
     * Stores the multiroom protocol version and passes it to
     * AirController.setAsHighestProtocolVersion.
     */
    @Override
    public void loadProtocolVersion() {
        try {
            mRadio.getNode(NodeMultiroomCapsProtocolVersion.class, new IGetNodeCallback() {

                @Override
                public void getNodeResult(NodeInfo node) {
                    if (node instanceof NodeMultiroomCapsProtocolVersion) {
                        mProtocolVersion = ((NodeMultiroomCapsProtocolVersion) node).getValue();
                        AirController.instance().setAsHighestProtocolVersion(mProtocolVersion);
                        ALog.d("NetRemotePhilips", "loadProtocolVersion->protocolVersion="+
                                mProtocolVersion);
                    } else {
                        ALog.e("NetRemotePhilips", "loadProtocolVersion->Success->"+
                                "ButNotInstanceOf");
                    }
                }

                @Override
                public void getNodeError(Class nodeType, NodeErrorResponse error) {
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

    /**
     * Maps the sys.mode value to a Mode through mModes. Without the valid-modes list, mMode is
     * left unchanged, and this method broadcasts nothing.
     */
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
                public void getNodeError(Class nodeType, NodeErrorResponse error) {
                    ALog.d("NetRemotePhilips", "loadMode GetNodeError: "+
                            error);
                }
            });
        }
        catch (Exception e) {
            ALog.e("NetRemotePhilips", "loadMode error: "+ e.getMessage());
        }
    }

    /**
     * Converts the maximum delay to steps in the same way as loadAudioDelay: with mStepSize 10,
     * 200000 becomes 20. A zero maximum leaves mMaxAudioDelayStep as it was.
     */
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
                            if(maxStaticDelay!=0)
                            {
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

    /**
     * Adds the notification listener when connected and marks speaker monitoring on.
     * registerForEvents refuses a second registration while isMonitoringGeneral is set.
     */
    @Override
    public synchronized void registerSpeakerEvents() {
        ALog.v("NetRemotePhilips", "registerSpeakerEvents->invoked");

        if (mMonitoringSpeaker) {
            ALog.w("NetRemotePhilips", "registerSpeakerEvents->already->NOT(return)");
        }

        if (!isConnected()) {
            ALog.w("NetRemotePhilips", "registerSpeakerEvents->NotConnected-OR-"
                    + "NoSession->return");
        } else {
            registerForEvents();
            mMonitoringSpeaker = true;
            ALog.e("NetRemotePhilips", "registerSpeakerEvents->Done->Monitoring events");
        }
    }

    /**
     * Removes the listener only when connected and monitoring. Volume monitoring uses the same
     * listener, so volume notifications stop with it.
     */
    @Override
    public synchronized void unRegisterSpeakerEvents() {
        ALog.v("NetRemotePhilips", "unRegisterSpeakerEvents");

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
                if (isConnected()) {
                    unregisterForEvents();
                    mMonitoringVolumeEvents = false;
                }
            }
        }
    }

    /**
     * Adds this component as the radio's notification listener when connected and not already
     * registered. isMonitoringGeneral is the guard, and the disconnection callbacks clear it.
     */
    private void registerForEvents() {
        ALog.v("NetRemotePhilips", "registerForEvents->"+mRadio.getFriendlyName());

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
     * Removes the listener and clears the guard without checking the connection; the callers check
     * it first.
     */
    private void unregisterForEvents() {
        ALog.v("NetRemotePhilips", "unregisterForEvents");

        mRadio.removeNotificationListener(this);
        isMonitoringGeneral = false;
    }

    //region Notifications
    @Override
    public void onNodeUpdated(NodeInfo node)
      {
      // Handles a pushed node by type. One node can match several independent if tests, and each
      // match updates its cache and broadcasts. Volume, client mute, power and play status nodes
      // carry their value, while device mute, mode follow-ups, capabilities and artwork trigger
      // fresh reads.
      ALog.v("NetRemotePhilips", "onNodeUpdated->" + node.getName());
      if (node instanceof NodePlayStatus)
        {
        NodePlayStatus status = (NodePlayStatus) node;
        ALog.d("NetRemotePhilips", "Playing status changed: " + status.toString());
        // Same PLAYING, BUFFERING and REBUFFERING grouping as loadPlayState. Here each status push
        // also starts metadata and mode reads.
        mPlayStatus = status.getValueEnum();
        boolean stateChanged = false;
        if (status.getValueEnum() == BasePlayStatus.Ord.PLAYING ||
            status.getValueEnum() == BasePlayStatus.Ord.BUFFERING ||
            status.getValueEnum() == BasePlayStatus.Ord.REBUFFERING)
          {
          if (!mPlaying)
            {
            stateChanged = true;
            }
          mPlaying = true;
          }
        else
          {
          if (mPlaying)
            {
            stateChanged = true;
            }
          mPlaying = false;
          }
        downloadServiceMetadata();
        loadMode();
        // A change of mPlaying announces both the sources and the media state.
        if (stateChanged)
          {
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_SOURCES_UPDATED"), mUUID);
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
          }
        }
      // The pushed name is stored and broadcast at once. downloadServiceMetadata then reads both
      // lines again and broadcasts again only if they differ.
      if (node instanceof NodePlayInfoName)
        {
        NodePlayInfoName niname = (NodePlayInfoName) node;
        mPlayName = niname.getValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
        downloadServiceMetadata();
        }
      if (node instanceof NodePlayInfoText)
        {
        NodePlayInfoText niname = (NodePlayInfoText) node;
        mPlayInfo = niname.getValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
        downloadServiceMetadata();
        }
      // Artist and info text share mPlayInfo.
      if (node instanceof NodePlayInfoArtist)
        {
        NodePlayInfoArtist niname = (NodePlayInfoArtist) node;
        mPlayInfo = niname.getValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
        downloadServiceMetadata();
        }

      // The mute node is read again rather than parsed, so loadMute(true) updates the cache and
      // broadcasts.
      if (node instanceof NodeSysAudioMute)
        {
        loadMute(true);
        }
      if (node instanceof NodeSysAudioVolume)
        {
        NodeSysAudioVolume nodeVolume = (NodeSysAudioVolume) node;
        mVolume = nodeVolume.getValue().intValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID);
        }
      if (node instanceof NodeMultiroomGroupMasterVolume)
        {
        NodeMultiroomGroupMasterVolume nodeVolume = (NodeMultiroomGroupMasterVolume) node;
        mGroupVolume = nodeVolume.getValue().intValue();
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_VOLUME_CHANGED"), mUUID);
        }

      // Client volumes 0 to 3 use broadcastClientVolume, so receivers know which client changed.
      if (node instanceof NodeMultiroomClientVolume0)
        {
        NodeMultiroomClientVolume0 nodeClass = (NodeMultiroomClientVolume0) node;
        mSlaveVolume[0] = nodeClass.getValue().intValue();
        ALog.d("Volume", "onNodeUpdated->slaveNumber:0 changed to " + mSlaveVolume[0]);
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID, 0);
        }
      if (node instanceof NodeMultiroomClientVolume1)
        {
        NodeMultiroomClientVolume1 nodeClass = (NodeMultiroomClientVolume1) node;
        mSlaveVolume[1] = nodeClass.getValue().intValue();
        ALog.d("Volume", "onNodeUpdated->slaveNumber:1 changed to " + mSlaveVolume[1]);
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID, 1);
        }
      if (node instanceof NodeMultiroomClientVolume2)
        {
        NodeMultiroomClientVolume2 nodeClass = (NodeMultiroomClientVolume2) node;
        mSlaveVolume[2] = nodeClass.getValue().intValue();
        ALog.d("Volume", "onNodeUpdated->slaveNumber:2 changed to " + mSlaveVolume[2]);
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID, 2);
        }

      if (node instanceof NodeMultiroomClientVolume3)
        {
        NodeMultiroomClientVolume3 nodeClass = (NodeMultiroomClientVolume3) node;
        mSlaveVolume[3] = nodeClass.getValue().intValue();
        ALog.d("Volume", "onNodeUpdated->slaveNumber:3 changed to " + mSlaveVolume[3]);
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_VOLUME_CHANGED"), mUUID, 3);
        }

      // Client mutes carry their value: MUTE sets the cache true, anything else false, and the
      // client index goes with the broadcast.
      if (node instanceof NodeMultiroomClientMute0)
        {
        NodeMultiroomClientMute0 nodeClass = (NodeMultiroomClientMute0) node;
        if (nodeClass.getValueEnum() == BaseMultiroomClientMute0.Ord.MUTE)
          {
          mSlaveMute[0] = true;
          }
        else
          {
          mSlaveMute[0] = false;
          }
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID, 0);
        }
      if (node instanceof NodeMultiroomClientMute1)
        {
        NodeMultiroomClientMute1 nodeClass = (NodeMultiroomClientMute1) node;
        if (nodeClass.getValueEnum() == BaseMultiroomClientMute1.Ord.MUTE)
          {
          mSlaveMute[1] = true;
          }
        else
          {
          mSlaveMute[1] = false;
          }
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID, 1);
        }
      if (node instanceof NodeMultiroomClientMute2)
        {
        NodeMultiroomClientMute2 nodeClass = (NodeMultiroomClientMute2) node;
        if (nodeClass.getValueEnum() == BaseMultiroomClientMute2.Ord.MUTE)
          {
          mSlaveMute[2] = true;
          }
        else
          {
          mSlaveMute[2] = false;
          }
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID, 2);
        }
      if (node instanceof NodeMultiroomClientMute3)
        {
        NodeMultiroomClientMute3 nodeClass = (NodeMultiroomClientMute3) node;
        if (nodeClass.getValueEnum() == BaseMultiroomClientMute3.Ord.MUTE)
          {
          mSlaveMute[3] = true;
          }
        else
          {
          mSlaveMute[3] = false;
          }
        AirIntents.broadcastClientVolume(AirIntents.createDeviceAction(mUUID, "DMR_MUTE_CHANGED"), mUUID, 3);
        }

      // Power ON clears standby; other values set it.
      if (node instanceof NodeSysPower)
        {
        NodeSysPower nodeClass = (NodeSysPower) node;
        if (nodeClass.getValueEnum() == BaseSysPower.Ord.ON)
          {
          mStandbyOn = false;
          }
        else
          {
          mStandbyOn = true;
          }
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_SOURCES_UPDATED"), mUUID);
        }

      // mModes must be loaded for the mapping; without it the mode push is dropped and nothing is
      // broadcast. A mapped mode clears the metadata, so the next reads announce the new item.
      if (node != null &&  node instanceof NodeSysMode)
        {
        if (mModes != null)
          {
          mMode = mModes.GetModeAsEnum((NodeSysMode) node);
          ALog.d("NetRemotePhilips", "NodeChanged() NodeSysMode mode: " + mMode);
          resetMetadata();
          ALog.d("NetRemotePhilips", "NodeChanged() resetMetadata");
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MODE_CHANGED"), mUUID);
          AirIntents.broadcastSourceChange("DMR_MODE_CHANGED", String.valueOf(mMode));
          }
        }


      // A change of the device list version reloads group info and broadcasts CTL_GROUP_UPDATED.
      if (node instanceof NodeMultiroomDeviceListAllVersion)
        {
        ALog.d("NetRemotePhilips", "NodeMultiroomDeviceListAllVersion Node changed : " + node.toString());
        loadGroupInfo();
        }
      if (node instanceof NodeMultiroomGroupAttachedClients)
        {
        ALog.d("NetRemotePhilips", "NodeMultiroomGroupAttachedClients Node changed " + node.getName() + ": " + node.toString());
        }
      // Server status values other than the three listed leave mGroupStatus as it was, but
      // DMR_GROUP_STATUS_UPDATED is still sent.
      if (node instanceof NodeMultiroomDeviceServerStatus)
        {
        NodeMultiroomDeviceServerStatus status = (NodeMultiroomDeviceServerStatus)node;
        if(status.getValueEnum().equals(BaseMultiroomDeviceServerStatus.Ord.STREAM_UNPRESENTABLE)){
          mGroupStatus = AirGroup.GROUP_STATUS.STREAM_UNPRESENTABLE;
        } else if (status.getValueEnum().equals(BaseMultiroomDeviceServerStatus.Ord.STREAM_PRESENTABLE)){
          mGroupStatus = AirGroup.GROUP_STATUS.STREAM_PRESENTABLE;
        } else if (status.getValueEnum().equals(BaseMultiroomDeviceServerStatus.Ord.STREAM_STARTING)){
          mGroupStatus = AirGroup.GROUP_STATUS.STREAM_STARTING;

        }
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_GROUP_STATUS_UPDATED"), mUUID);
        }

      if(node instanceof NodeNavStatus)
        {
        ALog.d("NetRemotePhilips", "NodeNavStatus Node changed: " + node.toString());
        }

      // setFWState updates the cache from the pushed state, then the release notes are reloaded
      // and DMR_FW_CHECK_PERFORMED is sent.
      if (node instanceof NodeSysIsuState)
        {
        setFWState(node);
        NodeSysIsuState state = (NodeSysIsuState) node;
        ALog.d("NetRemotePhilips", "NodeSysIsuState changed: " + state.getValue());
          ALog.d("NetRemotePhilips", "checkFirmwareAvailable() Success");
          loadReleaseNotes();
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_FW_CHECK_PERFORMED"), mUUID);
        }

      // The list read runs on its own thread and stores its result in mAccessPoints.
      if(node instanceof NodeSysNetWlanScan)
        {
        ALog.d("NetRemotePhilips", " |-scanForAccessPoints->NodeChanged");
        Thread thread = new Thread(new Runnable()
          {
          @Override
          public void run()
            {
            mAccessPoints = getListOfAccessPoints();
            }
          });
        thread.setName("getAPList_T");
        thread.start();
        }

      // Controls and artwork are read again; settings and the Bluetooth status are taken as sent.
      if (node instanceof NodePlayCaps)
        {
        updateControls();
        }
      if (node instanceof NodePlayInfoGraphicUri)
        {
        downloadArtwork();
        }
      // takeDeviceSetting returns at once for node types it does not handle, so it can run for
      // each push.
      takeDeviceSetting(node);
      }
    //endregion

    /**
     * Reads the on/off settings, the Bluetooth status and the language in one request. A node the
     * speaker lacks leaves its setting unsupported.
     */
    private void loadDeviceSettings()
      {
      // Each response that carries node info goes to takeDeviceSetting, which broadcasts once for
      // each setting it takes.
      mRadio.getNodes(new Class[]{NodeSysAudioNotifications.class, NodeSysAudioAuxInLevelDetection.class,
          NodeBluetoothAutoReconnect.class, NodeBluetoothStatus.class, NodeSysLang.class}, new IGetNodesCallback()
        {
        public void onResult(@SuppressWarnings("rawtypes") Map<Class, NodeResponse> results)
          {
          for (NodeResponse response : results.values())
            {
            if (response.mNodeInfo != null)
              {
              takeDeviceSetting(response.mNodeInfo);
              }
            }
          }
        });
      }

    /**
     * Reads one setting node into the cached values. With sync the read is over on return, and the
     * result tells whether the speaker has the node.
     */
    private boolean loadDeviceSetting(final Class<?> nodeClass, boolean sync)
      {
      // A one-element array lets the anonymous callback record success in a local. With sync false
      // the method returns before the callback runs, so it returns false even when the read later
      // succeeds.
      final boolean[] read = new boolean[1];
      mRadio.getNode(nodeClass, sync, new IGetNodeCallback()
        {
        @Override
        public void getNodeResult(NodeInfo node)
          {
          read[0] = true;
          takeDeviceSetting(node);
          }

        @Override
        public void getNodeError(Class clazz, NodeErrorResponse error)
          {
          ALog.d("NetRemotePhilips", "loadDeviceSetting->" + nodeClass.getSimpleName() + "->error->" + error);
          }
        });
      return read[0];
      }

    /**
     * Takes a setting node (read, confirmed or notified) into the cached values and announces it:
     * DMR_BLUETOOTH_STATUS_CHANGED for the Bluetooth status, DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY
     * for the others. Other nodes are left alone.
     */
    private void takeDeviceSetting(NodeInfo node)
      {
      // on is true only for an integer node whose value is exactly 1: 1 gives true, 0 or 2 give
      // false, and a node that is not an integer gives false.
      boolean on = node instanceof NodeInteger && Long.valueOf(1).equals(((NodeInteger) node).getValue());
      if (node instanceof NodeBluetoothStatus)
        {
        BaseBluetoothStatus.Ord status = ((NodeBluetoothStatus) node).getValueEnum();
        // The status is mapped by constant name onto AirNetRemoteBluetoothStatus, so both enums
        // must share names or valueOf throws IllegalArgumentException. A null status becomes
        // UNKNOWN.
        mBluetoothStatus = status == null ? AirNetRemoteBluetoothStatus.UNKNOWN : AirNetRemoteBluetoothStatus.valueOf(status.name());
        AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_BLUETOOTH_STATUS_CHANGED"), mUUID);
        return;
        }
      if (node instanceof NodeSysAudioNotifications)
        {
        // An audio notification or aux-in node that is read or notified marks the feature
        // supported as well as setting its state.
        mAudioNotificationSupported = true;
        mAudioNotificationEnabled = on;
        }
      else if (node instanceof NodeSysAudioAuxInLevelDetection)
        {
        mAuxInLevelDetectionSupported = true;
        mAuxInLevelDetectionEnabled = on;
        }
      else if (node instanceof NodeBluetoothAutoReconnect)
        {
        mBluetoothAutoReconnectionEnabled = on;
        }
      else if (node instanceof NodeSysLang)
        {
        // The key is what the language rows compare; the name comes from the last browsed list.
        Long key = ((NodeSysLang) node).getValue();
        // A key with no match in mLanguages keeps a setting with a null name; with a match, the
        // browsed entry itself becomes current.
        mCurrentLanguageSetting = new AirLanguageSetting(key, null);
        for (AirDeviceSetting lang : mLanguages)
          {
          if (((AirLanguageSetting) lang).getKey().equals(key))
            {
            mCurrentLanguageSetting = (AirLanguageSetting) lang;
            }
          }
        }
      else
        {
        // Nodes of other types end here without a broadcast.
        return;
        }
      AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY"), mUUID);
      }

    /**
     * Sets a setting node; the confirmed value is taken into the cached values, a refusal is
     * announced with DMR_DEVICE_SETTINGS_CHANGE_FAILED.
     */
    private void setDeviceSetting(NodeInfo node)
      {
      // The speaker's confirming node, not the requested one, goes through takeDeviceSetting, so
      // the cache holds what the speaker reports.
      mRadio.setNode(node, false, new ISetNodeCallback()
        {
        public void setNodeSuccess(NodeInfo result)
          {
          takeDeviceSetting(result);
          }

        public void setNodeError(NodeInfo result, NodeErrorResponse error)
          {
          ALog.e("NetRemotePhilips", "setDeviceSetting->" + result.getName() + "->error->" + error);
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_DEVICE_SETTINGS_CHANGE_FAILED"), mUUID);
          }
        });
      }

    /**
     * Sends a transport command; the speaker decides the play status and item that follow, so both
     * are read back (DMR_MEDIA_STATE_CHANGED when they changed).
     */
    private void sendPlayControl(final BasePlayControl.Ord control)
      {
      // The write does not wait; the reads that follow start only after the speaker accepts the
      // command, and a refusal is only logged.
      mRadio.setNode(new NodePlayControl(control), false, new ISetNodeCallback()
        {
        public void setNodeSuccess(NodeInfo result)
          {
          ALog.d("NetRemotePhilips", "playControl->" + control + "->success");
          loadPlayState(true);
          downloadServiceMetadata();
          }

        public void setNodeError(NodeInfo result, NodeErrorResponse error)
          {
          ALog.e("NetRemotePhilips", "playControl->" + control + "->error->" + error);
          }
        });
      }

    /**
     * Switches the speaker's input like setRadioMode: mMode is read back after the speaker accepts,
     * then DMR_MODE_CHANGED goes out.
     */
    private void switchMode(final NodeSysCapsValidModes.Mode mode)
      {
      // Unlike setRadioMode, this sends no source-change broadcast and writes no auto-play flag.
      mRadio.setMode(mode, false, new ISetNodeCallback()
        {
        @Override
        public void setNodeError(NodeInfo result, NodeErrorResponse error)
          {
          ALog.d("NetRemotePhilips", "Error setting mode " + mode + ":" + error);
          }

        @Override
        public void setNodeSuccess(NodeInfo result)
          {
          ALog.d("NetRemotePhilips", "Mode " + mode + " set");
          mMode = mRadio.getModeSync();
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MODE_CHANGED"), mUUID);
          }
        });
      }

    /**
     * Returns true only if the synchronous read succeeded. The read also refreshes the cached
     * state and broadcasts through takeDeviceSetting.
     */
    @Override
    public boolean isAudioNotificationSupported()
      {
      // Read when the settings screen asks, so the switch it shows next has the speaker's value.
      return loadDeviceSetting(NodeSysAudioNotifications.class, true);
      }

    @Override
    public void setAuxInLevelDetection(boolean enable)
      {
      // 1 enables and 0 disables. The confirmed value returns through setDeviceSetting.
      setDeviceSetting(new NodeSysAudioAuxInLevelDetection(enable ? 1L : 0L));
      }

    @Override
    public void setBluetoothAutoReconnection(boolean enable)
      {
      setDeviceSetting(new NodeBluetoothAutoReconnect(enable ? 1L : 0L));
      }

    @Override
    public boolean isBluetoothAutoReconnectionSupported()
      {
      // Support means the node could be read synchronously just now; the read also refreshes the
      // cached flag.
      return loadDeviceSetting(NodeBluetoothAutoReconnect.class, true);
      }

    @Override
    public void setBluetoothPairingMode(boolean enable)
      {
      // The speaker sets the Bluetooth status that follows; it is read back after the change.
      mRadio.setNode(new NodeBluetoothPairing(enable ? 1L : 0L), false, new ISetNodeCallback()
        {
        public void setNodeSuccess(NodeInfo result)
          {
          // An asynchronous reread. takeDeviceSetting broadcasts DMR_BLUETOOTH_STATUS_CHANGED when
          // the status arrives.
          loadDeviceSetting(NodeBluetoothStatus.class, false);
          }

        public void setNodeError(NodeInfo result, NodeErrorResponse error)
          {
          ALog.e("NetRemotePhilips", "setBluetoothPairingMode->error->" + error);
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_DEVICE_SETTINGS_CHANGE_FAILED"), mUUID);
          }
        });
      }

    @Override
    public boolean isBluetoothStatusSupported()
      {
      // Synchronous probe that also refreshes mBluetoothStatus and broadcasts its change.
      return loadDeviceSetting(NodeBluetoothStatus.class, true);
      }

    @Override
    public boolean isInternetRadioPlaying()
      {
      // True only in IR mode while mPlaying is set; both are cached values.
      boolean internetRadioPlaying = false;
      if (isRadioMode())
        {
        internetRadioPlaying = isPlaying();
        }
      return internetRadioPlaying;
      }

    @Override
    public boolean isRadioMode()
      {
      return (mMode == NodeSysCapsValidModes.Mode.IR);
      }

    @Override
    public boolean isAuxInMode()
      {
      return (mMode == NodeSysCapsValidModes.Mode.AuxIn);
      }

    @Override
    public void setAuxInMode()
      {
      switchMode(NodeSysCapsValidModes.Mode.AuxIn);
      }

    @Override
    public boolean isDMRMode()
      {
      return (mMode == NodeSysCapsValidModes.Mode.DMR);
      }

    @Override
    public void setDLNAMode()
      {
      // Switches the speaker to its music player (renderer) mode and waits for the answer, so a
      // caller can start the renderer right after; DMR_MODE_CHANGED follows a change.
      if (mRadio.getModeSync() == NodeSysCapsValidModes.Mode.DMR) {
          // Already in renderer mode: the cache is corrected and nothing is broadcast.
          mMode = NodeSysCapsValidModes.Mode.DMR;
          return;
      }
      mRadio.setMode(NodeSysCapsValidModes.Mode.DMR, true, new ISetNodeCallback() {
          @Override
          public void setNodeError(NodeInfo result, NodeErrorResponse error) {
              ALog.e("NetRemotePhilips", "Error setting DMR mode:" + error);
          }

          @Override
          public void setNodeSuccess(NodeInfo result) {
              // The mode is set to the requested one instead of being read back, because the
              // speaker has accepted it.
              mMode = NodeSysCapsValidModes.Mode.DMR;
              AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MODE_CHANGED"), mUUID);
          }
      });
      }

    @Override
    public void initialiseBrowseSession()
      {
      if (!mBrowseSessionOpen)
        {
        // Turns navigation on once per session. The flag changes before the request, so a refused
        // request still counts as open until closeBrowseSession.
        mBrowseSessionOpen = true;
        runNavigation(null, new NodeInfo[] {new NodeNavState(BaseNavState.Ord.ON)}, null);
        }
      }

    @Override
    public void closeBrowseSession()
      {
      if (mBrowseSessionOpen)
        {
        mBrowseSessionOpen = false;
        // Sends nav.state OFF through the STOP command, with no callback.
        runCommand(null, new AirNetRemoteCommand(AirNetRemoteCommand.STOP));
        }
      }

    @Override
    public void browsePage(AirComponentBrowseCallback browseCallback, Long selectedStationKey, String startKey)
      {
      // A key other than -1 opens that folder of the current level, on the first page only.
      boolean newLevel = selectedStationKey != null && selectedStationKey != -1L && ROOT_KEY.equals(startKey);
      // Example: opening folder key 12 from ROOT_KEY sends navigate 12 and then reads the first 30
      // entries. A later page passes the last key returned and reads on without navigating.
      runCommand(browseCallback, new AirNetRemoteCommand(AirNetRemoteCommand.GETNODELIST, startKey, newLevel, PAGE_SIZE, selectedStationKey));
      }

    @Override
    public void searchPage(AirComponentBrowseCallback browseCallback, Long searchKey, String startKey, String criteria)
      {
      // Navigates into the search entry, sets the search term, and then reads a page from
      // startKey.
      runCommand(browseCallback, new AirNetRemoteCommand(AirNetRemoteCommand.SEARCH, searchKey, startKey, criteria));
      }

    @Override
    public void navigateUp()
      {
      // Navigates with NAV_UP and reads no list; the caller browses again to see the parent level.
      runNavigation(null, new NodeInfo[] {new NodeNavActionNavigate(NAV_UP)}, null);
      }

    @Override
    public void play(AirStation station)
      {
      mActiveStation = station;
      // Selecting the item is the only request sent; play state and metadata follow through pushed
      // nodes.
      runCommand(null, new AirNetRemoteCommand(AirNetRemoteCommand.PLAY, station));
      }

    /**
     * Turns a command into the navigation nodes it sets and, for a list, the key its page starts
     * after.
     */
    private void runCommand(AirComponentBrowseCallback browseCallback, AirNetRemoteCommand command)
      {
      // PLAY and STOP leave startKey null, so runNavigation only sets nodes and reads no list.
      List<NodeInfo> nodes = new ArrayList<NodeInfo>();
      String startKey = null;
      switch (command.getCommandType())
        {
        case AirNetRemoteCommand.GETNODELIST:
          if (command.isNewLevel())
            {
            nodes.add(new NodeNavActionNavigate(command.getUserData()));
            }
          startKey = command.getKey();
          break;
        case AirNetRemoteCommand.SEARCH:
          nodes.add(new NodeNavActionNavigate(command.getSearchKey()));
          nodes.add(new NodeNavSearchTerm(command.getCriteria()));
          startKey = command.getStartKey();
          break;
        case AirNetRemoteCommand.PLAY:
          nodes.add(new NodeNavActionSelectItem(command.getStation().getKey()));
          break;
        case AirNetRemoteCommand.STOP:
          nodes.add(new NodeNavState(BaseNavState.Ord.OFF));
          break;
        }
      // ROOT_KEY is mapped to -1 because Long.valueOf cannot parse it; other keys must be plain
      // decimal numbers.
      runNavigation(browseCallback, nodes.toArray(new NodeInfo[nodes.size()]),
          startKey == null ? null : (ROOT_KEY.equals(startKey) ? Long.valueOf(-1L) : Long.valueOf(startKey)));
      }

    /**
     * Sets the nodes one after the other on the radio's request thread, then, with a start key,
     * reads one page of nav.list into AirNetRemoteStations: browseResults (end of list when the
     * page is short, the last key to go on from), browseFinished for an empty page, browseError
     * on the first failure.
     */
    private void runNavigation(final AirComponentBrowseCallback browseCallback, final NodeInfo[] nodes, final Long startKey)
      {
      // Recursion on a shrinking copy: for nodes [navigate, term] it sets navigate, then [term],
      // then [], which reads the list. An error at any step stops the rest.
      if (nodes.length > 0)
        {
        mRadio.setNode(nodes[0], false, new ISetNodeCallback()
          {
          public void setNodeSuccess(NodeInfo result)
            {
            runNavigation(browseCallback, Arrays.copyOfRange(nodes, 1, nodes.length), startKey);
            }

          public void setNodeError(NodeInfo result, NodeErrorResponse error)
            {
            browseFailed(browseCallback, result + ": " + error);
            }
          });
        }
      else if (startKey != null)
        {
        mRadio.getListNode(NodeNavList.class, startKey, PAGE_SIZE, false, new IGetNodeCallback()
          {
          @Override
          public void getNodeResult(NodeInfo node)
            {
            List<Object> stations = new ArrayList<Object>();
            // lastKey starts at startKey, and an empty page goes to browseFinished instead of
            // results.
            Long lastKey = startKey;
            for (BaseNavList.ListItem item : ((NodeNavList) node).getEntries())
              {
              stations.add(new AirNetRemoteStation(item.getKey(), item.getName(), item.getType()));
              lastKey = item.getKey();
              }
            if (browseCallback == null)
              {
              return;
              }
            if (stations.isEmpty())
              {
              browseCallback.browseFinished();
              }
            else
              {
              // Example with PAGE_SIZE 30: 30 entries report more to come from the last key, while
              // 12 entries report the end of the list.
              browseCallback.browseResults(stations, stations.size() < PAGE_SIZE, String.valueOf(lastKey));
              }
            }

          @Override
          public void getNodeError(@SuppressWarnings("rawtypes") Class nodeType, NodeErrorResponse error)
            {
            browseFailed(browseCallback, "nav.list: " + error);
            }
          });
        }
      }

    /**
     * Logs the reason and gives the callback a fixed fatal error; the reason text is not passed
     * on.
     */
    private void browseFailed(AirComponentBrowseCallback browseCallback, String reason)
      {
      ALog.e("NetRemotePhilips", "browse->error->" + reason);
      if (browseCallback != null)
        {
        browseCallback.browseError(new AirError(AirService.instance().getResources().getString(R.string.fatal_error),
            AirService.instance().getResources().getString(R.string.fatal_error_browsing_internet_radio), AirError.FATAL_ERROR));
        }
      }

    @Override
    public void stop()
      {
      // Stop, pause, resume and the skips all go through sendPlayControl, which reads state and
      // metadata back after the speaker accepts.
      sendPlayControl(BasePlayControl.Ord.STOP);
      }

    @Override
    public void pause()
      {
      sendPlayControl(BasePlayControl.Ord.PAUSE);
      }

    @Override
    public void resume()
      {
      sendPlayControl(BasePlayControl.Ord.PLAY);
      }

    @Override
    public boolean canStop()
      {
      // Capability getters only return their flags, which are false until updateControls reads
      // the speaker's play.caps.
      return mStopCapable;
      }

    @Override
    public boolean canPause()
      {
      return mPauseCapable;
      }

    @Override
    public boolean canSeek()
      {
      return mSeekCapable;
      }

    @Override
    public void seek(final long position)
      {
      // The position is in milliseconds, as getPosition and getDuration give it.
      mRadio.setNode(new NodePlayPosition(position), false, new ISetNodeCallback()
        {
        public void setNodeSuccess(NodeInfo result)
          {
          // The cache takes the requested position on confirmation; the next loadPosition replaces
          // it with the speaker's value.
          mPosition = position;
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
          }

        public void setNodeError(NodeInfo result, NodeErrorResponse error)
          {
          ALog.e("NetRemotePhilips", "seek->error->" + error);
          }
        });
      }

    @Override
    public boolean canNext()
      {
      return mNextCapable;
      }

    @Override
    public boolean canPrevious()
      {
      return mPreviousCapable;
      }

    @Override
    public boolean canShuffle()
      {
      return mShuffleCapable;
      }

    @Override
    public boolean canRepeat()
      {
      return mRepeatCapable;
      }

    @Override
    public boolean canPreset()
      {
      return(mPresetCapable);
      }

    @Override
    public void updateControls()
      {
      // DMR_PLAYBACK_CONTROLS_UPDATED only redraws the controls, so it may go out on every read.
      mRadio.getNode(NodePlayCaps.class, false, new IGetNodeCallback()
        {
        public void getNodeResult(NodeInfo result)
          {
          NodePlayCaps caps = (NodePlayCaps) result;
          // Compared before the store, so the change can be detected.
          boolean pauseChanged = mPauseCapable != caps.can(NodePlayCaps.PAUSE);
          mPauseCapable = caps.can(NodePlayCaps.PAUSE);
          mStopCapable = caps.can(NodePlayCaps.STOP);
          mNextCapable = caps.can(NodePlayCaps.NEXT);
          mPreviousCapable = caps.can(NodePlayCaps.PREVIOUS);
          mSeekCapable = caps.can(NodePlayCaps.SEEK);
          mShuffleCapable = caps.can(NodePlayCaps.SHUFFLE);
          mRepeatCapable = caps.can(NodePlayCaps.REPEAT);
          AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_PLAYBACK_CONTROLS_UPDATED"), mUUID);
          // The players draw playing or paused only for an item that can pause, so they redraw
          // the media state once that is known.
          if (pauseChanged)
            {
            AirIntents.broadcastAction(AirIntents.createDeviceAction(mUUID, "DMR_MEDIA_STATE_CHANGED"), mUUID);
            }
          }

        public void getNodeError(Class arg0, NodeErrorResponse error)
          {
          ALog.e("NetRemotePhilips", "updateControls->error->" + error);
          }
        });
      // Duration and position are requested together with the capabilities and cached
      // independently, with no broadcast of their own.
      loadDuration();
      loadPosition();
      }

    @Override
    public void skipPrevious()
      {
      sendPlayControl(BasePlayControl.Ord.PREVIOUS);
      }

    @Override
    public void skipNext()
      {
      sendPlayControl(BasePlayControl.Ord.NEXT);
      }

    @Override
    public AirStation getActiveStation()
      {
      return mActiveStation;
      }

    @Override
    public void browsePresets(AirComponentBrowseCallback presetsCallback)
      {
      ALog.e("NetRemotePhilips", "browsePresets->NEEDED??");
      }

    @Override
    public void setAudioNotifications(boolean enable)
      {
      setDeviceSetting(new NodeSysAudioNotifications(enable ? 1L : 0L));
      }

    @Override
    public boolean isLanguageSupported()
      {
      return isNodeSupported(NodeSysLang.class);
      }

    @Override
    public void browseLanguages(final AirComponentLanguageCallback langsCallback)
      {
      mRadio.getListNode(NodeSysCapsLanguages.class, new IGetNodeCallback()
        {
        public void getNodeResult(NodeInfo node)
          {
          List<AirDeviceSetting> langs = new ArrayList<AirDeviceSetting>();
          for (BaseSysCapsLanguages.ListItem item : ((NodeSysCapsLanguages) node).getEntries())
            {
            // Each entry becomes a setting with its key and label.
            langs.add(new AirLanguageSetting(item.getKey(), item.getLabel()));
            }
          // Stored before the current-language read, so takeDeviceSetting can find the matching
          // row.
          mLanguages = langs;
          // The rows tick the current language, so it is read before they are handed on.
          loadDeviceSetting(NodeSysLang.class, true);
          langsCallback.languageResults(langs);
          }

        public void getNodeError(Class arg0, NodeErrorResponse error)
          {
          ALog.e("NetRemotePhilips", "browseLanguages->error->" + error);
          // The failure is reported to the callback after it is logged.
          langsCallback.languageQueryFailed();
          }
        });
      }

    @Override
    public void setLanguage(AirLanguageSetting lang)
      {
      // The language rows redraw at once and tick the chosen language; the speaker's answer follows.
      mCurrentLanguageSetting = lang;
      // A refusal broadcasts DMR_DEVICE_SETTINGS_CHANGE_FAILED, while mCurrentLanguageSetting
      // keeps the chosen language until the next language read.
      setDeviceSetting(new NodeSysLang(lang.getKey()));
      }

    public void loadCurrentLanguage()
      {
      // Asynchronous read; the result reaches mCurrentLanguageSetting through takeDeviceSetting.
      loadDeviceSetting(NodeSysLang.class, false);
      }

    @Override
    public boolean isBluetoothMode()
      {
      return (mMode == NodeSysCapsValidModes.Mode.Bluetooth);
      }

    @Override
    public void setBluetoothMode()
      {
      // Goes through switchMode, so mMode is read back after the speaker accepts.
      switchMode(NodeSysCapsValidModes.Mode.Bluetooth);
      }

    @Override
    public boolean isBluetoothPairingModeEnabled()
      {
      // Reads the cached Bluetooth status, so it lags a pairing change until the status reread
      // arrives.
      return (getBluetoothStatus() == AirNetRemoteBluetoothStatus.PAIRING);
      }
}
