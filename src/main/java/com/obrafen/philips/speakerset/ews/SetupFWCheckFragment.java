package com.obrafen.philips.speakerset.ews;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirComponent;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Software update check screen. It starts the firmware check in the background, then polls the
 * firmware state once a second. It then moves on to the progress screen or to the main activity.
 */
public class SetupFWCheckFragment extends WifiSetupFragmentSkeleton {

    protected Context mContext = null;

    private AirDMR mDMR = null;

    private TimerTask mTask = null;

    /**
     * Timer used to schedule a task to automatically check software update
     */
    private Timer mTimer = null;

    /**
     * flag indicating, that Software Version Check already was final processed
     */
    private boolean mFWAvailableCheckDone = false;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext stays null until this lifecycle step.
        mContext = getActivity();

        // The DMR is read once here and may be null; the background check and the poll both test
        // for that.
        mDMR = MainActivity.instance().getCurrentDMR();

        // start asynchronous to not block the UI calling doFirmwareAvailableCheck()
        CheckFWAvailabilityAsync performFWAvailableCheck = new CheckFWAvailabilityAsync();
        // The poll timer is only created in onPostExecute, after doFirmwareAvailableCheck returns,
        // so mTask and mTimer are null until then.
        performFWAvailableCheck.execute();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_setup_fw_check, container, false);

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
        if (activity != null)
            getParentActivity().setTitleWithoutSteps(R.string.software_update);

        // This flag is only set by the poll after mTask and mTimer exist. Re-running the
        // post-check step here is therefore safe for the cancel calls, and returning to this
        // screen after a finished check routes again by the current state.
        if (mFWAvailableCheckDone) {
            AirComponent.FW_VERSION_STATE fwState = mDMR.getComponent().getFWState();
            performPostCheckStep(fwState);
        }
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
        super.onDestroy();
        // the poll ends with the screen
        if (mTimer != null)
            mTimer.cancel();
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
     * Performs a post processing of the Version Check Software dependent upon the given firmware state
     * @param fwState
     */
    private void performPostCheckStep(AirComponent.FW_VERSION_STATE fwState) {
        // Any state other than UPDATE_AVAILABLE counts as "no update"; the poll never passes
        // CHECK_IN_PROGRESS. This runs on the Timer thread when called from the poll, and on the
        // UI thread when called from onResume; the next screen is always shown on the UI thread.
        if (fwState == AirComponent.FW_VERSION_STATE.UPDATE_AVAILABLE) {
            Analytics.instance().postSystemActionEvent("setup", "updateavailable", null); // POST event to Analytics

            // update available
            final WifiSetupActivity act = getParentActivity();
            // The timer is only stopped while attached; otherwise polling continues until
            // onDestroy, and this method runs again on the next tick.
            if (act != null) {
                // Stop polling before navigating so no further tick repeats the analytics event or
                // the navigation.
                mTask.cancel();
                mTimer.cancel();
                // purge drops the cancelled task from the timer's queue.
                mTimer.purge();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        act.showSetupFWProgress();
                    }
                });
            }
        } else {
            Analytics.instance().postSystemActionEvent("setup", "noupdateavailable", null); // POST event to Analytics

            // no update available
            final WifiSetupActivity act = getParentActivity();
            // Same cancel-then-navigate order as the update branch.
            if (act != null) {
                mTask.cancel();
                mTimer.cancel();
                mTimer.purge();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        act.finishAndStartMainActivity();
                    }
                });
            }
        }
    }

    /**
     * Runs the firmware availability check off the UI thread, then polls the firmware state
     */
    private class CheckFWAvailabilityAsync extends AsyncTask<String, Void, String> {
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

            ALog.d("WIFISetup", "CheckFWAvailabilityAsync doInBackground");

            // check fw version
            if (mDMR != null && mDMR.getComponent() != null)
                mDMR.getComponent().doFirmwareAvailableCheck();

            return "CheckFWAvailabilityAsync executed";
        }

        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
        @Override
        protected void onPostExecute(String result) {
            ALog.d("WIFISetup", "CheckFWAvailabilityAsync onPostExecute");
            // no poll once the screen is gone
            if (getActivity() == null)
                return;

            // TimerTask.run executes on the Timer's own background thread, not the UI thread.
            mTask = new TimerTask() {
                /*
                 * (non-Javadoc)
                 * @see java.util.TimerTask#run()
                 */
                @Override
                public void run() {

                    if (mDMR != null) {
                        AirComponent.FW_VERSION_STATE fwState = mDMR.getComponent().getFWState();
                        ALog.d("WIFISetup", "CheckFWAvailabilityAsync FW State = " + fwState);

                        // Keep polling while the check is in progress; the first other state ends
                        // the check.
                        if (fwState != AirComponent.FW_VERSION_STATE.CHECK_IN_PROGRESS) {
                            mFWAvailableCheckDone = true;

                            performPostCheckStep(fwState);
                        }
                    }
                }
            };

            mTimer = new Timer();
            // First poll after 1 s, then every 1 s until cancelled in performPostCheckStep or onDestroy.
            mTimer.schedule(mTask, 1000, 1000);
        }
    }
}
