/*
 * Runs the firmware-upgrade screen of the Wi-Fi setup flow. Once the activity exists, an AsyncTask
 * calls the current DMR's component to upgrade and then calls AirService's scanDevices, all off
 * the UI thread. When that finishes, it starts a five-minute countdown that moves the progress bar
 * about one percent every three seconds. From just past 20 percent, each tick checks whether the
 * speaker is online, rescanning once near 60 percent; when it is online, a helper thread cancels
 * the countdown, fills the bar to 100, pauses and opens the main screen. If the countdown runs out
 * first, onFinish opens the main screen instead, and a shared done flag stops either ending from
 * running after the other.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirService;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

public class SetupFWProgressFragment extends WifiSetupFragmentSkeleton {

    /**
     * Read once in onActivityCreated. The upgrade, the countdown and the reported percentage all
     * go through this object. The countdown is only created when it is non-null, so its callbacks
     * can rely on it.
     */
    private AirDMR mDMR = null;

    /**
     * Set in onCreateView, which the fragment lifecycle runs before onActivityCreated starts the
     * task, so it is in place before any tick or the filler thread writes to it.
     */
    private ProgressBar mProgressBar = null;

    /**
     * Sleep time between software update check
     */
    static final private int FW_CHECK_SLEEP = 3 * 1000; // 3 sec

    /**
     * Maximum number of software update check
     */
    // arranged to the total time 5min
    static final private int MAX_FW_CHECK_COUNT = 100; // FW_CHECK_SLEEP * MAX_FW_CHECK_COUNT == 5 min

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Menu callbacks are enabled, but onCreateOptionsMenu below adds no items of its own.
        setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The DMR is read once; onPostExecute checks it for null before use.
        mDMR = MainActivity.instance().getCurrentDMR();

        // start asynchronous to not block the UI calling performFirmwareUpgrade()
        PerformFWUpgradeAsync performFWUpgrade = new PerformFWUpgradeAsync();
        // execute() runs doInBackground on a worker thread and then onPostExecute on the UI
        // thread, which is where the countdown is created.
        performFWUpgrade.execute();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_setup_fw_progress, container, false);
        // The one bar that both the countdown ticks and the filler thread advance; its text label
        // is looked up separately by id on each update.
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBarFwUpgrade);

        return v;
    }

    /*
     * (non-Javadoc)
     * @see com.obrafen.philips.speakerset.ews.WifiSetupFragmentSkeleton#onActivityCreatedInside()
     */
    @Override
    public void onActivityCreatedInside() {
        // change title of the activity
        if (getParentActivity() != null) {
            getParentActivity().setTitleWithoutSteps(R.string.software_update);
            // Next is hidden and Back made invisible (it still takes its layout space), so the
            // on-screen buttons offer no way off this screen while the upgrade runs.
            getParentActivity().hideNextButton();
            getParentActivity().setBackButtonVisibility(View.INVISIBLE);
        }

    }

    /*
     * (non-Javadoc)
     * @see com.obrafen.philips.speakerset.ews.WifiSetupFragmentSkeleton#onCreateOptionsMenu(com.actionbarsherlock.view.Menu, com.actionbarsherlock.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /*
     * (non-Javadoc)
     * @see com.obrafen.philips.speakerset.ews.WifiSetupFragmentSkeleton#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the parent activity if it is a WifiSetupActivity, null otherwise
     * @return WifiSetupActivity
     */
    @Override
    protected WifiSetupActivity getParentActivity() {
        Object activity = getActivity();
        // Yields null both when the fragment is detached and when the host is some other activity;
        // every caller in this class checks for null before use.
        activity = (activity == null) ? null : activity instanceof WifiSetupActivity ? (WifiSetupActivity) activity : null;
        return (WifiSetupActivity) activity;
    }

    /*
     * (non-Javadoc)
     * @see com.obrafen.philips.speakerset.ews.WifiSetupFragmentSkeleton#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // change title of the activity
        WifiSetupActivity activity = getParentActivity();
        // The title is reapplied on every resume; nothing else is restarted, since the task and
        // countdown were started once in onActivityCreated.
        if (activity != null)
            getParentActivity().setTitleWithoutSteps(R.string.software_update);
    }

    /*
     * (non-Javadoc)
     * @see com.obrafen.philips.speakerset.ews.WifiSetupFragmentSkeleton#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * @see com.obrafen.philips.speakerset.ews.WifiSetupFragmentSkeleton#onDestroy()
     */
    @Override
    public void onDestroy() {
        // The countdown is not cancelled here: it is held by the DMR and keeps running after this
        // fragment is destroyed, until it finishes or is cancelled through the DMR.
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see com.obrafen.philips.speakerset.ews.WifiSetupFragmentSkeleton#onNextPressed()
     */
    @Override
    public boolean onNextPressed() {
        return false;
    }

    /**
     * AsyncTask performing the software upgrade
     */
    private class PerformFWUpgradeAsync extends AsyncTask<String, Void, String> {

        /**
         * Shared by onTick and onFinish of this task's countdown; it is set once, either on the
         * first online tick or on timeout, and after that both callbacks do nothing.
         */
        boolean mSpeakerUpgradeDone = false;

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected String doInBackground(String... params) {

            ALog.d("WIFISetup", "PerformFWUpgradeAsync doInBackground");

            // upgrade fw but it can take a while here
            if (mDMR != null && mDMR.getComponent() != null) {
                // Blocks this worker thread for as long as the upgrade call takes; the UI stays
                // responsive meanwhile.
                mDMR.getComponent().performFirmwareUpgrade();
                AirService.instance().scanDevices(); 
            }

            // onPostExecute ignores this string and runs even when the upgrade was not called.
            // With a DMR but no component, the countdown still starts.
            return "PerformFWUpgradeAsync executed";
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
        @Override
        protected void onPostExecute(String result) {

            ALog.d("WIFISetup", "PerformFWUpgradeAsync onPostExecute");

            // check if timer (that will update the progress bar) isn't already running, so no
            // second timer is spawned

            if (mDMR != null && mDMR.getUpgradeProgressBarTimer() == null) {
                // Because the countdown is stored on the DMR rather than on the fragment, a later
                // fragment instance that finds one already set starts no second timer.
                ALog.d("Debug", "PerformFWUpgradeAsync getUpgradeProgressBarTimer::init ");

                // Reset to -1 before the countdown starts; ticks then overwrite it with the
                // current percentage, and the filler thread sets it back to -1 when it cancels the
                // countdown.
                mDMR.setCdTimerPercentage(-1);
                // millisInFuture = Maximum number of time rollover needed
                mDMR.setUpgradeProgressBarTimer(
                        new CountDownTimer(FW_CHECK_SLEEP * MAX_FW_CHECK_COUNT, FW_CHECK_SLEEP) {
                            // countDownInterval = The interval to show progress (ms)

                            /*
                             * (non-Javadoc)
                             * @see android.os.CountDownTimer#onFinish()
                             */
                            @Override
                            public void onFinish() {
                                ALog.d("Debug", "PerformFWUpgradeAsync:: onFinish");
                                if (!mSpeakerUpgradeDone) {
                                    // The timer has already finished at this point, so cancelling
                                    // it only tidies up. The next line clears the DMR's reference
                                    // so that a later onPostExecute can start a fresh countdown.
                                    CountDownTimer timer = mDMR.getUpgradeProgressBarTimer();
                                    if (timer != null)
                                        timer.cancel();

                                    mDMR.setUpgradeProgressBarTimer(null);
                                    // Marked done before navigating, so that any tick still queued
                                    // does nothing.
                                    mSpeakerUpgradeDone = true;

                                    WifiSetupActivity activity = getParentActivity();
                                    // On timeout the main screen opens directly, with no fill
                                    // animation, and only if a WifiSetupActivity is still
                                    // attached.
                                    if (activity != null)
                                        activity.finishAndStartMainActivity();
                                }
                            }

                            /*
                             * (non-Javadoc)
                             * @see android.os.CountDownTimer#onTick(long)
                             */
                            @Override
                            public void onTick(long millisUntilFinished) {

                                if (!mSpeakerUpgradeDone) {
                                    // Equals 101 minus 100 × remaining / 300000. For example,
                                    // 300000 ms left gives 1, 150000 ms gives 51 and 3000 ms gives
                                    // 100, so each 3 s tick adds about one point.
                                    final double progress = (((double) (millisUntilFinished)) / (FW_CHECK_SLEEP * MAX_FW_CHECK_COUNT))
                                            * (-100) + 1 + 100; // percentage completed since starting
                                    ALog.d("Debug", "PerformFWUpgradeAsync::onTick :" + progress);

                                    // The cast truncates toward zero, so 50.9 shows as 50. The DMR
                                    // copy lets other code read the same percentage.
                                    mProgressBar.setProgress((int) progress);
                                    mDMR.setCdTimerPercentage((int) progress);

                                    if (getParentActivity() != null) {
                                        // The label is found through the activity on each tick
                                        // rather than cached, and only while a WifiSetupActivity
                                        // host is attached.
                                        getParentActivity().runOnUiThread(new Runnable() {
                                            /*
                                             * (non-Javadoc)
                                             * @see java.lang.Runnable#run()
                                             */
                                            @Override
                                            public void run() {
                                                TextView tv = (TextView) getActivity().findViewById(R.id.progressBarText);
                                                if (tv != null)
                                                    tv.setText(((int) progress) + "%");
                                            }
                                        });
                                    }

                                    // we need to wait for the speaker to come back online
                                    if (progress > 20.0) {
                                        
                                        // The online check only starts once progress passes 20,
                                        // roughly 60 s into the countdown. A null DMR counts as
                                        // offline.
                                        if (mDMR == null || !mDMR.isOnline()) {
                                            // This matches 120000 < remaining ≤ 123000 ms, a 3 s
                                            // window as wide as the tick interval, so usually
                                            // exactly one tick sends the rescan.
                                            if (progress >= 60.0 && progress < 61.0) {
                                                ALog.d("Debug", "PerformFWUpgradeAsync::onTick :" + progress + ", sending an SSDP scan");
                                                // try to ssdp the speaker once at 60%, to get it back into
                                                // the list of online devices
                                                AirService.instance().scanDevices();
                                            }
                                        } else {
                                            
                                            // the speaker is online
                                            mSpeakerUpgradeDone = true;

                                            // mDMR is non-null here because this is the else
                                            // branch of the null-or-offline test.
                                            ALog.d("Debug", "PerformFWUpgradeAsync::onTick :" + progress + ", " + mDMR.getName() + " is back online");

                                            // The fill loop and the final pause sleep, so they run
                                            // on their own thread instead of the tick callback's
                                            // thread. The UI changes are posted back through
                                            // runOnUiThread.
                                            Thread t = new Thread(new Runnable() {
                                                /*
                                                 * (non-Javadoc)
                                                 * @see java.lang.Runnable#run()
                                                 */
                                                @Override
                                                public void run() {
                                                    ALog.d("Debug", "PerformFWUpgradeAsync::onTick canceling countdown timer");

                                                    if (mDMR != null) {
                                                        // Cancelling the countdown through the DMR stops
                                                        // further ticks and the timeout path.
                                                        mDMR.cancelUpgradeProgressBarTimer();
                                                        mDMR.setCdTimerPercentage(-1);
                                                    }

                                                    boolean waitAnimate = true;
                                                    while (waitAnimate) {
                                                        // The bar's value is read back on each pass, and
                                                        // each pass posts one +1 step and sleeps 20 ms. From
                                                        // 40 percent, for example, that is about 60 passes,
                                                        // or roughly 1.2 s. The loop also ends as soon as
                                                        // the host activity is gone.
                                                        if (mProgressBar.getProgress() < 100 && getParentActivity() != null) {
                                                            ALog.d("Debug", "PerformFWUpgradeAsync::onTick fill progress bar :" + mProgressBar.getProgress());

                                                            // fill the progress bar, if user is still on this screen
                                                            if (getParentActivity() != null) {
                                                                getParentActivity().runOnUiThread(new Runnable() {
                                                                    /*
                                                                     * (non-Javadoc)
                                                                     * @see java.lang.Runnable#run()
                                                                     */
                                                                    @Override
                                                                    public void run() {

                                                                        // Runs on the UI thread, so every increment and the
                                                                        // matching DMR percentage and label update happen
                                                                        // there in posting order.
                                                                        mProgressBar.setProgress(mProgressBar.getProgress() + 1);
                                                                        mDMR.setCdTimerPercentage(mProgressBar.getProgress());
                                                                        // The activity is checked here because it can detach
                                                                        // between posting this runnable and running it.
                                                                        TextView tv = getActivity() == null ? null : (TextView) getActivity().findViewById(R.id.progressBarText);
                                                                        if (tv != null) {
                                                                            tv.setText(mProgressBar.getProgress() + "%");
                                                                            tv.invalidate();
                                                                        }
                                                                        mProgressBar.invalidate();
                                                                    }
                                                                });
                                                            }

                                                            try {
                                                                // the smaller the value, the faster it fills
                                                                // 400ms would take 40 seconds to full
                                                                // 60ms would take 6 seconds to full
                                                                // 20ms would take 2 seconds to full
                                                                Thread.sleep(20);
                                                            } catch (InterruptedException e) {
                                                            }
                                                        } else {
                                                            waitAnimate = false;
                                                        }
                                                    }

                                                    try {
                                                        // Holds the full bar on screen before leaving; an
                                                        // interrupt only cuts the pause short and is logged.
                                                        Thread.sleep(1200); // wait for a little bit, so the user sees what's going on
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                    ALog.d("Debug", "PerformFWUpgradeAsync::onTick done");

                                                    WifiSetupActivity activity = getParentActivity();
                                                    // The main screen opens from this worker thread, and
                                                    // only if a WifiSetupActivity is still attached;
                                                    // otherwise the thread simply ends.
                                                    if (activity != null)
                                                        activity.finishAndStartMainActivity();
                                                }
                                            });
                                            t.start();

                                        } // if
                                    } // if
                                } // if
                            } // onTick
                        }.start());
            } // if
        } // onPostExecute
    } // PerformFWUpgradeAsync
}
