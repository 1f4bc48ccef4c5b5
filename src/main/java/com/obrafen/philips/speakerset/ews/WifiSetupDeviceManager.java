/*
 * Runs the phone side of a speaker's Wi-Fi setup. It connects to a speaker in setup mode at a
 * fixed address and asks it to scan for access points. It picks the one whose SSID matches the
 * home network and tells the speaker to join it with the stored password. Scan and join requests
 * each get a 60-second timeout timer. After the join, controller broadcasts, renderer broadcasts
 * and a periodic poll all look for a renderer whose UUID contains the expected id. The first match
 * marks the speaker online, clears its new-speaker flag in the background, notifies the listener
 * and stops all listening.
 */
package com.obrafen.philips.speakerset.ews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.Generation2.AirAccessPoint;
import com.philips.mrslib.Generation2.AirComponent;
import com.philips.mrslib.Generation2.AirComponentSetWifiCallback;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.philips.mrslib.Generation2.AirNetRemoteComponent;
import com.obrafen.philips.speakerset.AirAsyncTask;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupDeviceManager {
    private static final String TAG="WifiSetupDeviceManager";
    /**
     * Seconds; every schedule call multiplies it by 1000, so the scan and join timeouts fire after
     * 60000 ms.
     */
    private static final int TIMEOUT_TIMER = 60;
    /**
     * Seconds between rechecks in checkDMRIsOnline while a matching renderer is not yet online.
     */
    private static final int TIMER_ISONLINE_CHECK = 2;
    /**
     * Seconds before the first run of the polling task in checkDMRIsOnline's alternative path.
     */
    private static final int TIMER_ALTERNATIVE_ISONLINE_FIRST_CHECK = 2;
    /**
     * Seconds between later runs of that polling task, which repeats until stopListening cancels
     * its timer.
     */
    private static final int TIMER_ALTERNATIVE_ISONLINE_CHECK = 5;
    /**
     * Upper bound on mRecheckTimer for scheduling another recheck; a recheck is scheduled while
     * the count is at most this value.
     */
    private static final int RECHECK_MAX_COUNT = 5;
    /**
     * Used both as the UUID of the setup component and as the prefix of the scan-completed
     * broadcast action.
     */
    protected static final String SETUP_UUID = "11111111-11111111-11111111";
    /**
     * Default address of the speaker in setup mode; the system property ews.device.ip overrides it
     * in createConnection.
     */
    protected static final String DEVICE_IP = "172.24.0.1";
    protected static final String DEVICE_PIN = "1234";
    protected static final String DEVICE_FRIENDLYNAME = "SetupDevice";
    /**
     * Static and replaced on every getInstance call, so receivers are registered and unregistered
     * against the activity passed most recently.
     */
    protected static WifiSetupActivity mParentWifiSetupActivity;
    protected static WifiSetupDeviceManager mInstance;
    protected AirAccessPoint mCurrentHomeNetwork;
    protected AirComponent mComponent;
    protected String mHomeNetworkSSID;
    protected String mScanAccessPointName;
    protected String mScanAccessPointPassword;
    protected AirComponentSetWifiCallback mScanAccessPointCallback;
    protected ScanCompletedReceiver mScanReceiver;
    protected Timer mScanTimeoutTimer;
    protected Timer mSetWifiTimeoutTimer;
    protected DeviceOnNetworkInterface mDeviceOnNetworkInterface;
    protected String mDeviceUUIDTofind;
    protected Timer mOnlineCheckTimer;
    protected Timer mAlternativeOnlineCheckTimer;
    protected AirControllerReceiver mCtrlReceiver;
    protected AirDMRReceiver mDMRReceiver;
    protected String mCurrentUUID;
    /**
     * Counts checkDMRIsOnline calls on this instance, not a timer; the shown code never resets it.
     */
    private int mRecheckTimer =0 ;
    /**
     * Set at most once per setup round under synchronized(this) in speakerIsOnline;
     * createConnection clears it for a new round.
     */
    private boolean mIsSpeakerOnline =false;

    protected WifiSetupDeviceManager(){
    }
    
    /**
     * Creates the shared instance on the first call only. Every call still stores the given
     * activity as the parent, which the scan, receiver and online-check paths then use.
     */
    public static WifiSetupDeviceManager getInstance(WifiSetupActivity parent){
        if(mInstance == null){
            mInstance = new WifiSetupDeviceManager();
        }
        mParentWifiSetupActivity = parent;        
        return mInstance;
    }

    /**
     * Clearing mIsSpeakerOnline first lets speakerIsOnline report again in this round. A connected
     * component is reused; otherwise a new remote component is built for the setup address and
     * connected synchronously for setup.
     */
    protected void createConnection(){
        ALog.d(TAG,"createConnection" );
        mIsSpeakerOnline=false;
        if(mComponent== null ||
            !mComponent.isConnected()){
            mComponent = new AirNetRemoteComponent(null,System.getProperty("ews.device.ip", DEVICE_IP), DEVICE_FRIENDLYNAME, SETUP_UUID);            
            if(mComponent instanceof AirNetRemoteComponent){
                ((AirNetRemoteComponent)mComponent).connectWithSessionSynchForSetup();
            }
            else{
                mComponent.connectWithSessionSynch();
            }
         }
        // A null UUID leaves mCurrentUUID and the activity's install UUID at their previous
        // values.
        String currentUUID = mComponent.getDMRUUID();
        if(currentUUID!=null){
            mCurrentUUID=currentUUID;
            mParentWifiSetupActivity.setInstallUUID(currentUUID);
         }
    }

    /**
     * Needs an earlier scan to have stored the home access point and setScanAndConnectionDetails
     * to have stored the password and callback. Without a stored network it reports the
     * no-home-network error at once and sends nothing to the speaker.
     */
    protected void connectToPreConfiguredAccessPoint(){
        ALog.d(TAG, "connectToPreConfiguredAccessPoint() invoked");
        if(getCurrentHomeNetwork()==null){
            if(mScanAccessPointCallback!=null){
                ALog.d(TAG, "connectToPreConfiguredAccessPoint() mScanAccessPointCallback != null, no home network");
                mScanAccessPointCallback.SetWifiCallbackError(AirComponentWifiError.WIFI_NO_HOMENETWORK_ON_SCANLIST_ERROR);
            }
        }
        else{
            startSetWifiTimeoutTimer(mScanAccessPointCallback);        
            // Captures this request's timer so its replies can be matched to it. If the timeout
            // already fired or a newer request replaced the timer, takeSetWifiTimeoutTimer returns
            // false and the reply is dropped, so the stored callback hears one outcome per
            // request.
            final Timer setWifiTimer = mSetWifiTimeoutTimer;
            mComponent.setWiFi(getCurrentHomeNetwork(), mScanAccessPointPassword, new AirComponentSetWifiCallback(){
                @Override
                public void SetWifiCallbackError(AirComponentWifiError errorCode) {
                    ALog.d(TAG, "connectToPreConfiguredAccessPoint() SetWifiCallbackError() error:" +errorCode);
                    if(!takeSetWifiTimeoutTimer(setWifiTimer)){
                        return;
                    }
                    if(mScanAccessPointCallback!=null){
                        mScanAccessPointCallback.SetWifiCallbackError(errorCode);
                    }
                }
                @Override
                public void SetWifiCallbackSuccess() {
                    ALog.d(TAG, "connectToPreConfiguredAccessPoint() SetWifiCallbackSuccess()");
                        if(!takeSetWifiTimeoutTimer(setWifiTimer)){
                            return;
                        }
                        if(mScanAccessPointCallback!=null){
                            mScanAccessPointCallback.SetWifiCallbackSuccess();
                        }
                }
            });
        }
    }

    /**
     * Stores values read later: the password and callback by connectToPreConfiguredAccessPoint,
     * and the callback also by its timeout.
     */
    protected void setScanAndConnectionDetails(String scanAccessPointName, String scanAccessPointPassword,AirComponentSetWifiCallback callback){
        ALog.d(TAG, "setScanAndConnectionDetails: " + scanAccessPointName);
        mScanAccessPointName = scanAccessPointName;
        mScanAccessPointPassword = scanAccessPointPassword;
        mScanAccessPointCallback = callback;

    }
    /**
     * The receiver and the timeout are set up before the scan starts, so a fast completion
     * broadcast is not missed. mComponent must already exist, so createConnection comes first.
     */
    public void scanForHomeNetworkAccessPoint(final ScanCompletedCallback callback){
        ALog.d(TAG, "scanForHomeNetworkAccessPoint()");
        listenToScanCompletedEventForHomeNetwork(callback);
        mComponent.scanForAccessPoints();
    }

    /**
     * The callback passed here is the wrapper from listenToScanCompletedEventForHomeNetwork, whose
     * onScanFailed stops this timer and forwards to the caller.
     */
    protected void  startScanTimeoutTimer(final ScanCompletedCallback callback){
        ALog.d(TAG, "startScanTimeoutTimer() invoked");
        stopScanTimeoutTimer();
        TimerTask task = new TimerTask(){
            @Override
            public void run(){
                // Unregistering before reporting keeps a late completion broadcast from producing
                // a second result after the timeout.
                WifiSetupDeviceManager.this.unregisterScanReceiver();
                if(callback!=null && mParentWifiSetupActivity != null){
                    ALog.d(TAG, "startScanTimeoutTimer() WIFI_SCAN_TIMEOUT");
                    callback.onScanFailed(AirComponentWifiError.WIFI_SCAN_TIMEOUT);
                }
            }
        };
        // A new Timer each time, because a cancelled Timer cannot schedule again;
        // stopScanTimeoutTimer above cancelled any earlier one.
        mScanTimeoutTimer = new Timer();
        mScanTimeoutTimer.schedule(task,TIMEOUT_TIMER * 1000);
    }

    protected void  stopScanTimeoutTimer(){
        if(mScanTimeoutTimer!=null){
            ALog.d(TAG, "stopScanTimeoutTimer() WIFI_SCAN_TIMEOUT");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer=null;
        }
    }

    /**
     * The timer task races with the setWiFi reply through takeSetWifiTimeoutTimer, and whichever
     * takes the timer first reports. The timeout reuses the WIFI_SCAN_TIMEOUT error code.
     */
    protected void  startSetWifiTimeoutTimer(final AirComponentSetWifiCallback callback){
        ALog.d(TAG, "startSetWifiTimeoutTimer() invoked");
        stopSetWifiTimeoutTimer();
        final Timer timer = new Timer();
        TimerTask task = new TimerTask(){
            @Override
            public void run(){
                if(!takeSetWifiTimeoutTimer(timer)){
                    return;
                }
                if(callback!=null && mParentWifiSetupActivity != null){
                    ALog.d(TAG, "startSetWifiTimeoutTimer() WIFI_SCAN_TIMEOUT");
                    callback.SetWifiCallbackError(AirComponentWifiError.WIFI_SCAN_TIMEOUT);
                }
            }
        };
        mSetWifiTimeoutTimer = timer;
        mSetWifiTimeoutTimer.schedule(task,TIMEOUT_TIMER * 1000);
    }

    protected void  stopSetWifiTimeoutTimer(){
        if(mSetWifiTimeoutTimer!=null){
            ALog.d(TAG, "stopSetWifiTimeoutTimer() WIFI_SCAN_TIMEOUT");
            mSetWifiTimeoutTimer.cancel();
            mSetWifiTimeoutTimer=null;
        }
    }
    /**
     * Synchronized so the timer thread and the reply thread cannot both succeed. It returns true
     * only when the given timer is still the current one, then cancels and clears it. For example,
     * if request A's timer was replaced by request B's, A's late reply gets false.
     */
    private synchronized boolean takeSetWifiTimeoutTimer(Timer timer){
        if(timer == null || timer != mSetWifiTimeoutTimer){
            return false;
        }
        stopSetWifiTimeoutTimer();
        return true;
    }
    /**
     * Ignored when the name is null or empty, or when no connected component exists.
     */
    protected void setDeviceName(String inputDeviceName){
        ALog.d(TAG, "setDeviceName(): "+inputDeviceName);
        if(inputDeviceName!=null &&
           !inputDeviceName.equals("") &&
                mComponent!=null &&
                mComponent.isConnected()){
            mComponent.setDeviceName(inputDeviceName);
        }
    }
    /**
     * With no parent activity nothing is registered and no timer is armed, so the scan started
     * afterwards never reports a result.
     */
    private void listenToScanCompletedEventForHomeNetwork(final ScanCompletedCallback callback){
        ALog.d(TAG, "listenToScanCompletedEventForHomeNetwork invoked with UUID:" + SETUP_UUID);
        if (mParentWifiSetupActivity != null) {
            ALog.d(TAG, "listenToScanCompletedEventForHomeNetwork (mParentWifiSetupActivity != null)");
            IntentFilter controllerActions = new IntentFilter();
            // Must equal the action that ScanCompletedReceiver checks, since both are built from
            // the same UUID and suffix.
            controllerActions.addAction(SETUP_UUID + "DMR_AP_SCAN_COMPLETED");
            ScanCompletedCallback scanCallback = new ScanCompletedCallback() {
                @Override
                public void onScanCompleted(List<AirAccessPoint> accessPoints) {
                    ALog.d(TAG, "onScanCompleted: listenToOwnScanCompletedEvent ");
                    stopScanTimeoutTimer();
                    if (accessPoints != null) {
                        boolean isHomeNetworkAvailable = false;
                        for (AirAccessPoint ap : accessPoints) {
                            ALog.d(TAG, "onScanCompleted: found ssid: " + ap.getSSID() + ", homeNetwork: " + getHomeNetworkSSID());
                            
                            // The first SSID equal to the home SSID wins. For example, with home
                            // SSID "Home" and scan list [Guest, Home], the second entry is stored.
                            // A null home SSID never matches, and a failed match leaves the
                            // previously stored network in place.
                            if (ap.getSSID().equals(getHomeNetworkSSID())) {
                                setCurrentHomeNetwork(ap);
                                isHomeNetworkAvailable = true;
                                break;
                            }
                        }
                        if (isHomeNetworkAvailable) {
                            ALog.d(TAG, "onScanCompleted: found home network");
                            if (callback != null) {
                                // Passes null rather than the list; the caller reads the match
                                // through getCurrentHomeNetwork.
                                callback.onScanCompleted(null);
                            }
                        } else {
                            ALog.d(TAG, "onScanCompleted: did not find home network");
                            if (callback != null &&
                                mParentWifiSetupActivity != null ) {
                                callback.onScanFailed(AirComponentWifiError.WIFI_NO_HOMENETWORK_ON_SCANLIST_ERROR);
                            }
                        }
                    } else {
                        ALog.e("WIFISetup","apList IS NULL");
                        if(callback != null && mParentWifiSetupActivity != null){
                            callback.onScanFailed(AirComponentWifiError.WIFI_NO_HOMENETWORK_ON_SCANLIST_ERROR);
                        }
                    }
                }

                @Override
                public void onScanFailed(AirComponentWifiError message) {
                    ALog.d(TAG, "onScanFailed: listenToOwnScanCompletedEvent error:" + message);
                    stopScanTimeoutTimer();
                    if (callback != null) {
                        callback.onScanFailed(message);
                    }
                }
            };
            // The receiver is created and the timeout armed before registration. If registration
            // throws, the exception is only logged and the timer still reports a timeout later.
            mScanReceiver = new ScanCompletedReceiver(SETUP_UUID,scanCallback);
            startScanTimeoutTimer(scanCallback);
             try {
                mParentWifiSetupActivity.registerReceiver(mScanReceiver, controllerActions);
                 ALog.d(TAG, "listenToScanCompletedEventForHomeNetwork registered receiver");
             } catch (Exception e) {
                 ALog.d(TAG, "listenToScanCompletedEventForHomeNetwork exception e:"+ e.getLocalizedMessage());
             }
        }
    }

    /**
     * Exceptions are swallowed because the timeout task and the receiver itself may both
     * unregister the same receiver, and Android throws when a receiver is not registered.
     */
    protected void unregisterScanReceiver(){
        ALog.d(TAG, "unregisterScanReceiver");
        if( mScanReceiver != null &&
                mParentWifiSetupActivity != null ){
            try{
                mParentWifiSetupActivity.unregisterReceiver(mScanReceiver);
            }
            catch (Exception e)
            {
            }
        }
    }
    /**
     * The target UUID and listener are stored before any receiver or poll starts, since all three
     * paths read them. Each path ends in speakerIsOnline.
     */
    public void listenForDeviceUUIDConnection(String inputUUID,DeviceOnNetworkInterface deviceOnNetworkInterface){
        ALog.d(TAG, "listenForDeviceUUIDConnection(): "+inputUUID);
        mDeviceOnNetworkInterface=deviceOnNetworkInterface;
        mDeviceUUIDTofind = inputUUID;
        listenToAirControllerBroadcasts();
        listenToDMRBroadcasts(new AirDMR(inputUUID));
        checkDeviceOnlineStateOnAlternativeWay();
    }
    private void listenToAirControllerBroadcasts(){
        ALog.d(TAG, "listenToAirControllerBroadcasts()");
        if (mParentWifiSetupActivity != null) {
            // Covers all controller actions, but AirControllerReceiver only acts on
            // DMR_LIST_CHANGED.
            IntentFilter ctrlIntent = AirController.instance().getAllActionsFilter();
            mCtrlReceiver = new AirControllerReceiver();
            mParentWifiSetupActivity.registerReceiver(mCtrlReceiver, ctrlIntent);
        }
    }
    private void listenToDMRBroadcasts(final AirDMR dmr){
        ALog.d(TAG, "listenToDMRBroadcasts(): "+dmr);
        if(dmr!=null &&
            mParentWifiSetupActivity!=null){
            // Reuses an existing receiver object and registers it with this renderer's filter.
            if(mDMRReceiver==null){
                mDMRReceiver = new AirDMRReceiver();
            }
            IntentFilter dmrActions = dmr.getActionsFilter(16);
            mParentWifiSetupActivity.registerReceiver(mDMRReceiver, dmrActions);
        }
    }
    /**
     * Fields are nulled after unregistering, so a second stopListening call skips receivers that
     * are already gone.
     */
    private synchronized void unregisterAirAndDMRReceiver(){
        ALog.d(TAG, "unregisterAirAndDMRReceiver()");
        if (mParentWifiSetupActivity != null && mCtrlReceiver != null) {
            mParentWifiSetupActivity.unregisterReceiver(mCtrlReceiver);
            mCtrlReceiver = null;
        }
        if (mParentWifiSetupActivity != null && mDMRReceiver != null) {
            mParentWifiSetupActivity.unregisterReceiver(mDMRReceiver);
            mDMRReceiver = null;
        }
    }
    public AirComponent getCurrentSetupDevice(){
        return mComponent;
    }
    public AirAccessPoint getCurrentHomeNetwork() {
        return mCurrentHomeNetwork;
    }
    public void setCurrentHomeNetwork(AirAccessPoint currentHomeNetwork) {
        mCurrentHomeNetwork = currentHomeNetwork;
    }
    public String getHomeNetworkSSID() {
        return mHomeNetworkSSID;
    }
    public void setHomeNetworkSSID(String homeNetworkSSID) {
        ALog.d("WIFISetup", "setHomeNetworkSSID() homeNetworkSSID=" + homeNetworkSSID);
        mHomeNetworkSSID = homeNetworkSSID;
    }

    /**
     * The synchronized check-and-set lets only the first caller continue; the broadcast paths and
     * the polling task can race here. The rest runs on the caller's thread, which may be a timer
     * thread.
     */
    private void speakerIsOnline(AirDMR dmr){
        ALog.d("WIFISetup", "speakerIsOnline(): " + dmr);
        synchronized(this){
            if(mIsSpeakerOnline){
                ALog.d("WIFISetup", "speaker is already online, return...");
                return;
            }
            mIsSpeakerOnline=true;
        }
        SetNewSpeakerAsync componentExecutor = new SetNewSpeakerAsync(dmr);
        AirAsyncTask.executeAsyncTaskSerially(componentExecutor, new String[0]);
        if(mDeviceOnNetworkInterface!=null){
            mDeviceOnNetworkInterface.onDeviceConnected(dmr);
        }
        stopListening();
    }
     /**
      * If the renderer is online it is reported right away; otherwise another check runs after 2
      * s. For example, the first call makes the count 1 and schedules a recheck, and the sixth
      * call, with count 6, schedules nothing more.
      */
     private void checkDMRIsOnline(final AirDMR dmr){
         ALog.d("WIFISetup", "checkDMRIsOnline(): "+dmr);
         mRecheckTimer++;
         // The previous Timer is cancelled and a new one created on every call, so mOnlineCheckTimer
         // holds the only live one, which is what stopListening cancels.
         if(mOnlineCheckTimer!=null){
             mOnlineCheckTimer.cancel();
         }
         mOnlineCheckTimer = new Timer();
         if(dmr!=null && dmr.isOnline() ){
             speakerIsOnline(dmr);
         }
         else if(mRecheckTimer<=RECHECK_MAX_COUNT && !mIsSpeakerOnline){
             TimerTask recheckTask = new TimerTask(){
                 @Override
                 public void run(){
                     checkDMRIsOnline(dmr);
                 }
             };
             mOnlineCheckTimer.schedule(recheckTask, TIMER_ISONLINE_CHECK * 1000);
         }
     }

    /**
     * Polls the controller's online renderers until stopListening cancels it. Matching uses
     * contains, so the expected id may be a part of the full renderer UUID.
     */
    private void checkDeviceOnlineStateOnAlternativeWay(){
        ALog.d("WIFISetup", "checkDeviceOnlineStateAlternativeWay()");
        TimerTask alternativeTasktask = new TimerTask(){
            @Override
            public void run(){
                for (AirDMR devDMR : AirController.instance().getOnlineDMRs()) {
                    if(devDMR.getUUID()!=null &&
                       devDMR.getUUID().contains(mDeviceUUIDTofind)){
                         speakerIsOnline(devDMR);
                         break;
                    }
            }
            }
        };
        mAlternativeOnlineCheckTimer = new Timer();
        mAlternativeOnlineCheckTimer.schedule(alternativeTasktask, TIMER_ALTERNATIVE_ISONLINE_FIRST_CHECK * 1000,
                                                                   TIMER_ALTERNATIVE_ISONLINE_CHECK * 1000 );
    }
    /**
     * Cancels both online-check timers and unregisters the controller and renderer receivers. The
     * scan receiver and the join timeout are left alone.
     */
    public void stopListening(){
        ALog.d("WIFISetup", "stopListening()");
        if(mAlternativeOnlineCheckTimer!=null){
            mAlternativeOnlineCheckTimer.cancel();
        }
        if(mOnlineCheckTimer!=null){
            mOnlineCheckTimer.cancel();
        }
        unregisterAirAndDMRReceiver();
    }
    /**
     * Scan outcome for callers; onScanCompleted receives null from the home-network path, where
     * the match is read through getCurrentHomeNetwork.
     */
    public interface ScanCompletedCallback {
        public void onScanCompleted(List<AirAccessPoint> accessPoints);
        public void onScanFailed(AirComponentWifiError message);
    }

    /**
     * Listener for when the expected speaker appears online on the home network.
     */
    public interface DeviceOnNetworkInterface {
        public void onDeviceConnected(AirDMR dmr);
        public void onDeviceConnectionError(String errorMessage);
    }
    
    /**
     * Reads the access points from mComponent when the broadcast arrives, not from the intent,
     * then unregisters itself after the first completion.
     */
    public class ScanCompletedReceiver extends BroadcastReceiver {
        private String mUUID;
        private ScanCompletedCallback mCallback;
        
        public ScanCompletedReceiver(String uuid, ScanCompletedCallback callback) {
            mUUID = uuid;
            mCallback = callback;
        } 

        @Override
        public void onReceive(Context context, Intent intent) {
            ALog.d(TAG, "ScanCompletedReceiver::onReceive invoked");

            if (AirIntents.isControllerActionInIntent(intent,
                    mUUID + "DMR_AP_SCAN_COMPLETED")) {
                ALog.d(TAG, "ACTION_DMR_AP_SCAN_COMPLETED");
                ALog.d(TAG, "onScanCompleted: " + mUUID);
                if (mCallback != null) {
                    mCallback.onScanCompleted(mComponent.getAccessPoints());
                }
                unregisterScanReceiver();
            } else {
                ALog.d(TAG, "Unhandled event from controller: " + intent.getAction());
            }
        }
    };

    /**
     * Acts only on DMR_LIST_CHANGED intents that carry a UUID extra, and only when the controller
     * knows a renderer whose UUID contains the expected id.
     */
    public class AirControllerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ALog.d("WIFISetup", "AirControllerReceiver onReceive()");
            String dmrUUID = intent.getStringExtra("UUID");
            if(dmrUUID!=null){
                if (AirIntents.isControllerActionInIntent(intent,"DMR_LIST_CHANGED")){
                    AirDMR dmr = AirController.instance().getDMR(dmrUUID);
                    if(dmr!=null){
                        String installID = dmr.getUUID();
                        if(installID!=null &&
                            installID!=null &&
                            installID.contains(mDeviceUUIDTofind)){
                            checkDMRIsOnline(dmr);
                        }
                    }
                }
            }
        }
    };

    /**
     * Reacts to any action in the renderer filter that carries a UUID extra, using the same
     * containment match as AirControllerReceiver.
     */
    public class AirDMRReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String dmrUUID = intent.getStringExtra("UUID");
            if(dmrUUID!=null){
                AirDMR dmr = AirController.instance().getDMR(dmrUUID);
                if(dmr!=null){
                   String installID = dmr.getUUID();
                   if(installID!=null &&
                           installID!=null &&
                           installID.contains(mDeviceUUIDTofind)){
                    ALog.d("WIFISetup", "New speaker:" +dmr.getName());
                        checkDMRIsOnline(dmr);
                   }
                }
            }
        }
    };
    /**
     * Queued through AirAsyncTask.executeAsyncTaskSerially, so its blocking session connect runs
     * on a background thread. Once connected it clears the speaker's new-speaker flag.
     */
    private class SetNewSpeakerAsync extends AsyncTask<String, Void, String> {
        AirDMR mDMR;

        public SetNewSpeakerAsync(AirDMR inputDMR) {
            mDMR = inputDMR;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
                // Does nothing when the renderer has no component.
                if (mDMR != null && mDMR.getComponent() != null) {
                    mDMR.getComponent().connectWithSessionSynch();
                    mDMR.getComponent().setNewSpeakerFlag(false);
                }
            return "SetNewSpeakerAsync executed";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }
}
