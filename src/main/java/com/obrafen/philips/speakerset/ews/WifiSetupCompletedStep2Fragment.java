/*
 * Waits for the newly set-up speaker to appear on the network, with two timers bounding the wait.
 * While the fragment is resumed, the device manager listens for a renderer carrying the install
 * UUID; a match makes it current and calls showEndOfSetupMode. On each resume, a starting task
 * fires after 3 seconds, shows the waiting message and arms a 90-second timeout task. If that
 * timeout runs before a match, the fragment is removed and the speaker-not-discovered failure is
 * shown. mSuccessfullyCompletedStep is the shared flag that turns both timer tasks into no-ops
 * once the speaker has been found.
 */
package com.obrafen.philips.speakerset.ews;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupCompletedStep2Fragment extends WifiSetupFragmentSkeleton {

    private TextView mTextView = null;
    private TimerTask mTimerTask = null;
    private TimerTask mStartingTimerTask = null;
    private Timer mTimer = null;
    /**
     * showEndOfSetupMode writes this flag and the timer tasks read it on the Timer thread. Once it
     * is true, neither task does anything.
     */
    private boolean mSuccessfullyCompletedStep = false;
    /**
     * Holds this fragment for the anonymous tasks and runnables, where this would refer to the
     * task rather than the fragment.
     */
    private SherlockFragment mFragment = null;
    private WifiSetupDeviceManager mWifiSetupDeviceManager;

    /**
     * In seconds; it is multiplied by 1000 when the timeout task is scheduled, giving 90 000 ms.
     */
    private static final int SCAN_TIMEOUT = 90;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_wifisetupcompleted, container, false);

        mTextView = (TextView) v.findViewById(R.id.fragment_wifisetupcompleted3_tv);

        if (mTextView != null) {
            mTextView.setText(R.string.starting_setup);
        }

        return v;
    }

    @Override
    public void onActivityCreatedInside() {
        // Must run before onResume, which uses mWifiSetupDeviceManager directly.
        mFragment = this;
        mWifiSetupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        mWifiSetupDeviceManager.listenForDeviceUUIDConnection(this.getParentActivity().getInstallUUID(),
                new WifiSetupDeviceManager.DeviceOnNetworkInterface() {
                    @Override
                    public void onDeviceConnectionError(String error) {
                        ALog.d("WIFISetup", "onDeviceConnectionError: " + error);
                    }

                    @Override
                    public void onDeviceConnected(final AirDMR DMR) {
                        ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + DMR.getName());
                        if (getParentActivity() != null) {
                            getParentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    MainActivity.instance().setCurrentDMR(DMR);
                                }
                            });
                        }
                        // Finishing the step cancels the pending timers and sets the flag, so a
                        // task that is already running does not report failure.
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

        // A TimerTask cannot be scheduled twice, so any earlier starting task is cancelled and a
        // new one is built on every resume.
        if (mStartingTimerTask != null) {
            mStartingTimerTask.cancel();
        }
        mStartingTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. The text change is posted to the UI thread, while
                // connectToSpeaker is called directly because it does its own posting.
                if (!mSuccessfullyCompletedStep) {
                    WifiSetupActivity wsa = (WifiSetupActivity)getActivity();
                    if (wsa != null) {
                        wsa.runOnUiThread(new Runnable() {
                            public void run() {
                                if (mTextView != null) {
                                    mTextView.setText(R.string.waiting_for_speaker_to_connect);
                                }
                            }
                        });
                        connectToSpeaker();
                    }
                }
            }
        };

        // A 3000 ms grace period before the waiting message and the timeout start.
        int startDelay = 3000;
        // The Timer is created when first needed and shared by both tasks. onDestroy cancels it
        // and clears the field, since a cancelled Timer cannot accept new tasks.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(mStartingTimerTask, startDelay);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Listening stops while paused, but the timers keep running until success or onDestroy.
        mWifiSetupDeviceManager.stopListening();
    }

    @Override public void onDestroy() {
        super.onDestroy();

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        if (mStartingTimerTask != null) {
            mStartingTimerTask.cancel();
            mStartingTimerTask = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    //
    // PRIVATE FUNCTIONS
    //

    private void connectToSpeaker() {
        ALog.d("WIFISetup", "connectToSpeaker()");

        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mTextView != null) {
                        mTextView.setText(R.string.waiting_for_speaker_to_connect);
                    }
                }
            });

            // Cancels any earlier timeout before a fresh task is built, since the old one cannot
            // be scheduled again.
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (!mSuccessfullyCompletedStep) {
                        WifiSetupActivity wsa = (WifiSetupActivity)getActivity();
                        if (wsa != null) {
                            wsa.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The parent is fetched again on the UI thread because the
                                    // activity can go away between the Timer-thread check and this
                                    // run.
                                    WifiSetupActivity wsa2 = getParentActivity();
                                    if (wsa2 != null) {
                                        wsa2.destroyFragment(mFragment);
                                        wsa2.showStartFailedToFindAPLayout(AirComponentWifiError.SPEAKER_NOT_DISCOVERED_WRONG_PWD);
                                    }
                                }
                            });
                        }
                    }
                }
            };

            if (mTimer == null) {
                mTimer = new Timer();
            }
            // SCAN_TIMEOUT * 1000 = 90 000 ms, counted from when the starting task fired. Failure
            // therefore comes about 93 s after resume.
            mTimer.schedule(mTimerTask, SCAN_TIMEOUT * 1000);
        }
    }

    private void showEndOfSetupMode() {
        // The flag is set first, so a timer task firing at the same moment sees success even when
        // no activity is attached and the cancels below are skipped.
        mSuccessfullyCompletedStep = true;

        WifiSetupActivity activity = getParentActivity();
        if (activity != null) {
            activity.destroyFragment(mFragment);
            activity.showSetupDone();

            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }

            if (mStartingTimerTask != null) {
                mStartingTimerTask.cancel();
                mStartingTimerTask = null;
            }
        }
    }

    @Override
    public boolean onNextPressed() {
        return true;
    }
}
