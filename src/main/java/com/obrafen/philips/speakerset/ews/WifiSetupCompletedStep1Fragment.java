/*
 * Runs the step in which the speaker is told to join the home network and the app waits for it to
 * appear there. After a 5-second delay on a background thread, the fragment asks the connection
 * manager to connect the speaker to the home SSID. The manager reports progress through the
 * callback methods here, which update the status text, start waiting, or switch the activity to a
 * failure screen. In parallel, while the fragment is resumed, the device manager listens for a
 * renderer carrying the install UUID; finding one makes it current and shows the done state. A
 * connection timeout sets mWasWifiConnectionIssue, and the next resume rechecks the phone's SSID
 * to either carry on or report the timeout again.
 */
package com.obrafen.philips.speakerset.ews;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

public class WifiSetupCompletedStep1Fragment extends WifiSetupFragmentSkeleton implements WifiSetupDeviceConnectionManager.WifiSetupDeviceConnectionCallback {

    private ProgressBar mProgressBar = null;
    private TextView mTextView = null;
    /**
     * Set when connecting timed out. It stops the automatic connect attempt and makes onResume
     * check the phone's current network instead.
     */
    private boolean mWasWifiConnectionIssue = false;
    private WifiSetupDeviceManager mWifiSetupDeviceManager;
    private WifiSetupDeviceConnectionManager mWifiSetupDeviceConnectionManager;
    /**
     * Wall-clock milliseconds at view creation, as a string, sent with the setup-done analytics
     * event.
     */
    private String mStartTimestamp = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wifisetupcompleted, container, false);

        mProgressBar = (ProgressBar) v.findViewById(R.id.fragment_wifisetupcompleted_pb);
        mProgressBar.getIndeterminateDrawable().setColorFilter(getParentActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_IN);

        mTextView = (TextView) v.findViewById(R.id.fragment_wifisetupcompleted3_tv);

        mStartTimestamp = String.valueOf(System.currentTimeMillis());

        return v;
    }

    @Override
    public void onActivityCreatedInside() {
        ALog.d("WIFISetup", "WifiSetupCompletedStep1Fragment onActivityCreatedInside()");

        getParentActivity().setStepButtonsVisibility(false);

        mWifiSetupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());
        mWifiSetupDeviceConnectionManager = WifiSetupDeviceConnectionManager.getInstance(getParentActivity());
        // This fragment is registered as the callback before the connect is started, so the
        // manager's progress reports come back to it.
        mWifiSetupDeviceConnectionManager.setCallback(this);

        // Skipped after a connection issue, so returning to this step does not start a second
        // connect attempt.
        if (!mWasWifiConnectionIssue) {
            new Thread() {
                public void run() {
                    try {
                        // Waits 5000 ms off the UI thread before connecting. An interrupt only
                        // ends the wait early, and the connect still goes ahead.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {

                    }
                    mWifiSetupDeviceConnectionManager.connectSpeakerToAccessPoint(mWifiSetupDeviceManager.getHomeNetworkSSID());
                }
            }.start();
        }
    }

    @Override
    public void onResume() {
        ALog.d("WIFISetup", "WifiSetupCompletedStep1Fragment onResume()");
        super.onResume();

        // After a timeout, the phone may now be on a different network. If it is on the home SSID,
        // the flag is cleared and the flow continues as if the connect had succeeded. If the SSID
        // is null or different, the timeout is reported again.
        if (mWasWifiConnectionIssue) {
            ALog.d("WIFISetup", "WifiSetupCompletedStep1Fragment mWasWifiConnectionIssue");
            if (getParentActivity() == null) return;
            String connectedSSID = CustomWifiManager.getInstance(getParentActivity()).getSsidOfConnectedNetwork();
            if (connectedSSID != null && connectedSSID.equals(WifiSetupDeviceManager.getInstance(getParentActivity()).getHomeNetworkSSID())) {
                ALog.d("WIFISetup", "WifiSetupCompletedStep1Fragment SSID ok");
                mWasWifiConnectionIssue = false;
                this.onConnectToSpeakerDone();
            } else {
                ALog.d("WIFISetup", "WifiSetupCompletedStep1Fragment SSID NOT ok");
                this.onConnectToSpeakerTimedout();
            }
        }

        // Relies on mWifiSetupDeviceManager having been set in onActivityCreatedInside. Listening
        // is stopped again in onPause.
        mWifiSetupDeviceManager.listenForDeviceUUIDConnection(this.getParentActivity().getInstallUUID(),
                                new WifiSetupDeviceManager.DeviceOnNetworkInterface() {
            @Override
            public void onDeviceConnectionError(String error) {
                ALog.d("WIFISetup", "onDeviceConnectionError: " + error);
            }

            @Override
            public void onDeviceConnected(final AirDMR DMR) {
                ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + DMR.getName());
                // Setting the current renderer is posted to the UI thread, so this works whichever
                // thread delivers the callback.
                if (getParentActivity() != null) {
                    getParentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.instance().setCurrentDMR(DMR);
                        }
                    });
                }
                // Ends the connection manager's wait, since the speaker has now been found.
                if (mWifiSetupDeviceConnectionManager != null) {
                    mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
                }
                showEndOfSetupMode();
            }
        });

        WifiSetupActivity activity = getParentActivity();
        if (activity != null) {

            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(R.string.setup);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Listening lasts only while the fragment is resumed. The connection manager's wait is
        // stopped separately, in onDestroy.
        if (mWifiSetupDeviceManager != null) {
            mWifiSetupDeviceManager.stopListening();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWifiSetupDeviceConnectionManager != null) {
            mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
        }
    }

    private void showEndOfSetupMode() {
        ALog.d("WIFISetup", "showEndOfSetupMode()");
        // UI changes are posted to the UI thread because this method is also reached from the
        // device-found callback.
        if (getParentActivity() != null) {
            getParentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mProgressBar.setEnabled(false);
                    }

                    if (mTextView != null) {
                        mTextView.setText(R.string.setup_done);
                    }
                }
            });
        }

        if (mWifiSetupDeviceConnectionManager != null) {
            mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
        }

        WifiSetupActivity parentActivity = getParentActivity();
        if (parentActivity != null) {
            parentActivity.showSetupDone();
        }
        // The event carries the start timestamp captured at view creation, not the time of
        // completion.
        Analytics.instance().postScreenEvent("setup", "setupdone", mStartTimestamp);
    }

    @Override
    public boolean onNextPressed() {
        return true;
    }

    @Override
    public void onConnectToSpeakerRetry() {
        ALog.d("WIFISetup", "onConnectToSpeakerRetry()");
    }

    @Override
    public void onConnectToSpeakerTimedout() {
        ALog.e("WIFISetup", "onConnectToSpeakerTimedout()");
        WifiSetupActivity parentActivity = getParentActivity();
        if (parentActivity != null) {
            mWasWifiConnectionIssue = true;
            parentActivity.showStartFailedNotConnectedToHomeNetwork(AirComponentWifiError.HOME_NETWORK_CONNECTION_ERROR);
        }
    }

    @Override
    public void onConnectToSpeakerDone() {
        ALog.d("WIFISetup", "onConnectToSpeakerDone()");
        if (mWifiSetupDeviceConnectionManager != null) {
            mWifiSetupDeviceConnectionManager.startWaitingForSpeaker();
        }
    }

    @Override
    public void onConnectToSpeakerStarted() {
        ALog.d("WIFISetup", "onConnectToSpeakerStarted()");
        if (mTextView != null) {
            mTextView.setText(R.string.checking_wifi_network);
        }
    }

    @Override
    public void onWaitingForSpeakerStarted() {
        if (mTextView != null) {
            mTextView.setText(R.string.finishing_setup);
        }
    }

    @Override
    public void onWaitingForSpeakerTimedout() {
        ALog.d("WIFISetup", "onWaitingForSpeakerTimedout()");

        if (mWifiSetupDeviceConnectionManager != null) {
            mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
        }

        WifiSetupActivity parentActivity = getParentActivity();
        if (parentActivity != null) {
            parentActivity.showStartFailedToFindAPLayout(AirComponentWifiError.SPEAKER_NOT_DISCOVERED_WRONG_PWD);
        }
    }

}
