/*
 * Runs the two phases of speaker Wi-Fi setup: joining an access point, then waiting for the
 * speaker to be discovered. One shared instance holds the parent activity, the callback, the
 * CustomWifiManager and the timers. getInstance must supply the activity and setCallback the
 * listener before the other methods can report anything. connectSpeakerToAccessPoint starts a
 * worker thread that scans and retries the connection once a second until a deadline passes.
 * startWaitingForSpeaker arms a main-thread timeout and a periodic discovery timer, and
 * stopWaitingForSpeaker tears both down, with most events posted to the activity's UI thread.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.syriren.alf.wifi.models.ConnectToWiFiResult;
import com.syriren.alf.wifi.models.ConnectToWiFiResultState;
import com.philips.mrslib.AirService;

import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupDeviceConnectionManager {
    /**
     * Created lazily on the first getInstance call and reused by every later call.
     */
    protected static WifiSetupDeviceConnectionManager mInstance = null;
    /**
     * Replaced on every getInstance call; each method that posts callbacks or fetches the wifi
     * manager checks it for null and does nothing when it is null.
     */
    protected static WifiSetupActivity mParentWifiSetupActivity = null;

    private WifiManagerThread mWifiThread = null;
    private CustomWifiManager mCustomWifiManager = null;
    private String mAccessPointToConnect = null;
    /**
     * Only incremented and logged by the retry task; no code here resets it.
     */
    private int mAccessPointRetryAttempts = 0;

    /**
     * Absolute deadline on the SystemClock.uptimeMillis scale; a 60 s timeout set at uptime 5,000
     * ms gives 65,000.
     */
    private long mConnectToSpeakerAccessPointTimeoutTime;
    private int mTimeoutConnectToAP = 60;
    private int mTimeoutWaitingForSpeaker = 180;

    /**
     * Its parity picks the action of the periodic discovery task; reset to 1 by
     * startWaitingForSpeaker, so the first run restarts discovery.
     */
    private int mDiscoveryRestartTimes = 1;
    private TimerTask mTimerTask = null;
    private TimerTask mTimerTaskMSEARCH = null;
    private Timer mTimerMSEARCH = null;
    /**
     * Bound to the main looper, so the waiting-for-speaker timeout runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WifiSetupDeviceConnectionCallback mCallback;

    public final static int TIMEOUT_CONNECT_TO_AP = 60;
    public final static int TIMEOUT_WAITING_FOR_SPEAKER = 180;

    /**
     * Seconds; with a first run after 10 s, the discovery task fires at 10, 40, 70 s and so on.
     */
    private final static int MSEARCH_PERIOD = 30;
    private final static int MSEARCH_FIRST_EXECUTION = 10;

    // ------------------------------------------------------------------------
    // Singleton pattern
    // ------------------------------------------------------------------------
    // Only allow WifiSetupDeviceConnectionManager class to be instantiated.
    protected WifiSetupDeviceConnectionManager() {
    }

    public static WifiSetupDeviceConnectionManager getInstance(WifiSetupActivity parent) {
        ALog.d("WIFISetup", "WifiSetupDeviceConnectionManager getInstance(): " + parent);
        if (mInstance == null) {
            mInstance = new WifiSetupDeviceConnectionManager();
        }

        // Set even when the instance already exists, so the most recent activity receives the
        // runOnUiThread posts.
        mParentWifiSetupActivity = parent;
        return mInstance;
    }

    public void setCallback(WifiSetupDeviceConnectionCallback callback){
        mCallback = callback;
    }


    // ------------------------------------------------------------------------
    // Connect speaker to Access Point via wifi manager interface
    // ------------------------------------------------------------------------
    public void connectSpeakerToAccessPoint(String accessPoint) {
        connectSpeakerToAccessPoint(accessPoint, TIMEOUT_CONNECT_TO_AP);
    }

    /**
     * Stores the SSID and the timeout that the worker thread reads, reports the start, then
     * connects off the calling thread.
     */
    public void connectSpeakerToAccessPoint(String accessPoint, int timeout) {
        ALog.d("WIFISetup", "connectSpeakerToAccessPoint() - AP: " + accessPoint + ", timeout: " + timeout);
        mAccessPointToConnect = accessPoint;

        mTimeoutConnectToAP = timeout;

        if (mParentWifiSetupActivity != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null){
                        mCallback.onConnectToSpeakerStarted();
                    }
                }
            };
            // Posted rather than called, so the started event may arrive after the worker thread
            // has begun.
            mParentWifiSetupActivity.runOnUiThread(runnable);
        }

        // Each call starts a new thread; an earlier thread is not stopped.
        mWifiThread = new WifiManagerThread();
        mWifiThread.start();
    }

    public void stopWifiScan() {
        ALog.d("WIFISetup", "stopWifiScan()");
        if (mCustomWifiManager != null) {
            mCustomWifiManager.stopScan();
        }
    }

    /**
     * Keeps the scan and the connection attempt off the UI thread; without a parent activity it
     * does nothing.
     */
    class WifiManagerThread extends Thread {
        @Override
        public void run() {
            if (mParentWifiSetupActivity != null) {
                mCustomWifiManager = CustomWifiManager.getInstance(mParentWifiSetupActivity);

                // The scan is started before the first attempt and stopped on success or timeout.
                mCustomWifiManager.startScan();

                connectToSpeakerAccessPoint(mTimeoutConnectToAP);
            }
        }
    }

    private void connectToSpeakerAccessPoint(int timeout) {
        ALog.d("WIFISetup", "connectToSpeakerAccessPoint() - timeout: " + timeout);

        mConnectToSpeakerAccessPointTimeoutTime = SystemClock.uptimeMillis() + (timeout * 1000);
        doConnectToSpeakerAccessPoint();
    }

    /**
     * Makes one attempt; on failure it reschedules itself one second later until the deadline,
     * then reports a timeout, so a 60 s timeout allows roughly 60 attempts minus the time spent
     * connecting.
     */
    private void doConnectToSpeakerAccessPoint() {
        ALog.d("WIFISetup", "doConnectToSpeakerAccessPoint() - ms to timeout: " + (mConnectToSpeakerAccessPointTimeoutTime - SystemClock.uptimeMillis()));
        if (mParentWifiSetupActivity != null) {
            final String homeNetworkSSID = mAccessPointToConnect;
            if (homeNetworkSSID != null) {
                // If the manager was already released, for example by stopWaitingForSpeaker, the
                // attempt ends with no callback.
                if (mCustomWifiManager != null) {
                    ConnectToWiFiResult connectToWiFiResult = mCustomWifiManager.connectToWifiNetworks(homeNetworkSSID);
                    if (connectToWiFiResult.getState() != ConnectToWiFiResultState.SUCCESS) {

                        final TimerTask newTimer = new TimerTask() {
                            @Override
                            public void run() {
                                mAccessPointRetryAttempts++;
                                ALog.d("WIFISetup", "Retrying to connect to ap: " + mAccessPointRetryAttempts);
                                doConnectToSpeakerAccessPoint();

                            }
                        };

                        // The deadline is checked only after a failed attempt, so a success is
                        // still accepted whatever the time.
                        if (SystemClock.uptimeMillis() < mConnectToSpeakerAccessPointTimeoutTime){  //Retry while the timeout has not passed.
                            // A new one-shot Timer per retry; cancelling it inside its own task
                            // ends that Timer's thread after the single run.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    // Called directly, so the retry and any later retries run on
                                    // this Timer's thread.
                                    newTimer.run();
                                }
                            }, 1000);

                            ALog.d("WIFISetup", "Retrying to connect to appdev access point");
                            if (mParentWifiSetupActivity != null) {
                                mParentWifiSetupActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCallback != null){
                                            mCallback.onConnectToSpeakerRetry();
                                        }
                                    }
                                });
                            }
                        }else{
                            ALog.e("WIFISetup", "Exceeded retry attempts.");
                            if (mParentWifiSetupActivity != null) {
                                mParentWifiSetupActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCallback != null){
                                            mCallback.onConnectToSpeakerTimedout();
                                        }

                                        // Cleanup runs on the UI thread after the timeout
                                        // callback.
                                        if (mCustomWifiManager != null) {
                                            mCustomWifiManager.stopScan();
                                            mCustomWifiManager = null;
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // On success the scan is stopped and the manager dropped before the done
                        // event is posted.
                        if (mCustomWifiManager != null) {
                            mCustomWifiManager.stopScan();
                            mCustomWifiManager = null;
                        }
                        if (mParentWifiSetupActivity != null) {
                            mParentWifiSetupActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCallback != null){
                                        mCallback.onConnectToSpeakerDone();
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                // Unlike the other paths, this callback is called directly on the current thread,
                // not posted to the UI thread.
                if (mCallback != null){
                    mCallback.onConnectToSpeakerTimedout();
                }
                if (mCustomWifiManager != null) {
                    mCustomWifiManager.stopScan();
                    mCustomWifiManager = null;
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // waiting for speaker added, wait for discovery
    // ------------------------------------------------------------------------
    public void startWaitingForSpeaker() {
        startWaitingForSpeaker(TIMEOUT_WAITING_FOR_SPEAKER);
    }

    /**
     * Resets the discovery counter, reports the start, and schedules both the overall timeout and
     * the periodic discovery task.
     */
    public void startWaitingForSpeaker(int timeout) {
        ALog.d("WIFISetup", "startWaitingForSpeaker with timeout: " + timeout);
        mDiscoveryRestartTimes = 1;
        mTimeoutWaitingForSpeaker = timeout;

        if (mParentWifiSetupActivity != null) {
            mParentWifiSetupActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null){
                        mCallback.onWaitingForSpeakerStarted();
                    }
                }
            });
        }

        // Used only as a Runnable posted to mHandler, not scheduled on a Timer.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mParentWifiSetupActivity != null) {
                    mParentWifiSetupActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null){
                                mCallback.onWaitingForSpeakerTimedout();
                            }
                        }
                    });
                }
            }
        };

        mTimerTaskMSEARCH = new TimerTask() {
            @Override
            public void run() {
                // Odd runs restart discovery and even runs toggle wifi: run 1 at 10 s restarts
                // discovery, run 2 at 40 s toggles wifi, run 3 at 70 s restarts discovery.
                if (mDiscoveryRestartTimes % 2 == 0) {
                    // Turn the wifi off and on
                    mCustomWifiManager = CustomWifiManager.getInstance(mParentWifiSetupActivity);
                    if (mCustomWifiManager != null) {
                        mCustomWifiManager.turnOffWifi();
                        mCustomWifiManager.turnOnWifi();
                    }
                } else {
                    // On the other runs restart the discovery
                    AirService.instance().restartDiscovery();
                }

                mDiscoveryRestartTimes++;
            }
        };

        // Timeout in milliseconds; the default 180 gives 180,000 ms.
        mHandler.postDelayed(mTimerTask, (mTimeoutWaitingForSpeaker * 1000));

        // Cancels any earlier discovery timer so only one periodic task keeps running.
        if (mTimerMSEARCH != null) {
            mTimerMSEARCH.cancel();
        }
        final Timer timerMSEARCH = new Timer();
        mTimerMSEARCH = timerMSEARCH;
        timerMSEARCH.schedule(mTimerTaskMSEARCH, MSEARCH_FIRST_EXECUTION * 1000, MSEARCH_PERIOD * 1000);
    }

    /**
     * Stops the aggressive scan, removes the timeout, cancels the discovery task and timer, then
     * releases the wifi manager.
     */
    public void stopWaitingForSpeaker() {
        ALog.d("WIFISetup", "stopWaitingForSpeaker() ");

        //Stop discovery
        AirService.instance().stopAggressiveScan();

        //Stop search timer.
        if (mTimerTask != null) {
            // Removal works because it is the same Runnable object that was posted.
            mHandler.removeCallbacks(mTimerTask);
            mTimerTask = null;
        }

        if (mTimerTaskMSEARCH != null) {
            mTimerTaskMSEARCH.cancel();
            mTimerTaskMSEARCH = null;
        }

        if (mTimerMSEARCH != null) {
            mTimerMSEARCH.cancel();
            mTimerMSEARCH = null;
        }


        // The scan is stopped and the manager released on a separate thread, so the caller does
        // not wait for it.
        new Thread(){
            @Override
            public void run(){
                //Stop scanning and release the wifi manager
                if (mCustomWifiManager != null) {
                    mCustomWifiManager.stopScan();
                    mCustomWifiManager = null;
                }
            }
        }.start();
    }

    /**
     * Events for the two phases: started, retry, done and timed out for connecting; started and
     * timed out for waiting.
     */
    interface WifiSetupDeviceConnectionCallback{
        void onConnectToSpeakerStarted();
        void onConnectToSpeakerRetry();
        void onConnectToSpeakerDone();
        void onConnectToSpeakerTimedout();
        void onWaitingForSpeakerStarted();
        void onWaitingForSpeakerTimedout();
    }
}
