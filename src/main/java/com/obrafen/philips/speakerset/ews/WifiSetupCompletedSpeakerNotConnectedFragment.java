/*
 * Shows the screen for a finished Wi-Fi setup where the speaker was not found, with buttons to
 * start over or to quit setup. While the fragment is resumed, it listens for controller broadcasts
 * and for broadcasts from every renderer the controller already knows. When either receiver sees a
 * renderer whose UUID contains the activity's install UUID, it makes that renderer the current one
 * in MainActivity. Receivers are registered in onResume and unregistered in onPause. Both
 * receivers depend on mParent, which only onResume sets.
 */
package com.obrafen.philips.speakerset.ews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.Set;

public class WifiSetupCompletedSpeakerNotConnectedFragment extends WifiSetupFragmentSkeleton {

    /**
     * The parent activity, cached in onResume. Both receivers ignore every broadcast while this is
     * null.
     */
    private WifiSetupActivity mParent = null;
    private Button mStartOverButton = null;
    private Button mCancelSetupButton = null;

    /**
     * Set while the receiver is registered and cleared in onPause, so null means there is nothing
     * to unregister.
     */
    private AirControllerReceiver mCtrlReceiver;
    /**
     * One receiver instance is shared by the filters of all renderers. It is registered once per
     * renderer and unregistered once in onPause, which removes all its filters.
     */
    private AirDMRReceiver mDMRReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_wifisetupcompleted_speaker_not_connected, container, false);
        mStartOverButton = (Button) v.findViewById(R.id.fragment_wifisetupcompleted_speaker_not_connected_startover_bn);
        mCancelSetupButton = (Button) v.findViewById(R.id.fragment_wifisetupcompleted_speaker_not_connected_cancelsetup_bn);
        return v;
    }

    @Override
    public void onActivityCreatedInside() {
        // The layout may lack either button, so a listener is attached only to a button that was
        // found.
        if (mStartOverButton != null) {
            mStartOverButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    WifiSetupActivity wsa = getParentActivity();
                    if (wsa != null) {
                        wsa.clearBackStack();
                        wsa.showStep(SetupStep.STEP_1_1_GET_SPEAKER_READY);
                    }
                }
            });
        }

        if (mCancelSetupButton != null) {
            mCancelSetupButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    WifiSetupActivity wsa = getParentActivity();
                    if (wsa != null) {
                        wsa.finishAndStartMainActivity();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens on every resume and is undone in onPause, so registrations match
        // the time the screen is in front.
        listenToAirControllerBroadcasts();
        listenToAllDMRBroadcasts();

        WifiSetupActivity activity = getParentActivity();
        if (activity != null) {
            mParent = activity;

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

        Activity activity = getActivity();

        // A receiver is unregistered only if it is held, and the field is then cleared. A second
        // pause therefore does not unregister it again, which would throw
        // IllegalArgumentException.
        if (activity != null && mCtrlReceiver != null) {
            activity.unregisterReceiver(mCtrlReceiver);
            mCtrlReceiver = null;
        }

        if (activity != null && mDMRReceiver != null) {
            activity.unregisterReceiver(mDMRReceiver);
            mDMRReceiver = null;
        }
    }

    //
    // PRIVATE FUNCTIONS
    //

    private void listenToAirControllerBroadcasts() {
        Activity activity = getActivity();
        if (activity != null) {
            // This filter covers every action the controller broadcasts. The receiver itself drops
            // everything except DMR_LIST_CHANGED.
            IntentFilter ctrlFilter = AirController.instance().getAllActionsFilter();
            mCtrlReceiver = new AirControllerReceiver();
            activity.registerReceiver(mCtrlReceiver, ctrlFilter);
        }
    }

    private void listenToAllDMRBroadcasts() {
        // Only renderers known at resume time get a receiver here. If the set is empty, no DMR
        // receiver is registered and mDMRReceiver stays null.
        Set<AirDMR> DMRs = AirController.instance().getDMRs();

        for (AirDMR DMR : DMRs) {
            listenToDMRBroadcasts(DMR);
        }
    }

    private void listenToDMRBroadcasts(AirDMR DMR) {
        if (DMR != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // The receiver is created on the first renderer and reused for the rest, so with
                // no renderers it is never created and onPause skips it.
                if (mDMRReceiver == null) {
                    mDMRReceiver = new AirDMRReceiver();
                }

                IntentFilter DMRfilter = DMR.getActionsFilter(16);
                activity.registerReceiver(mDMRReceiver, DMRfilter);
            }
        }
    }

    private void showEndOfSetupMode() {
    }

    @Override
    public boolean onNextPressed() {
        return true;
    }

    public class AirDMRReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without a UUID extra are ignored. The UUID is resolved back to a renderer
            // through the controller, and unknown UUIDs give null and are dropped.
            String UUID = intent.getStringExtra("UUID");
            if (UUID != null) {
                AirDMR DMR = AirController.instance().getDMR(UUID);

                if (DMR != null && mParent != null) {
                    String uuid = DMR.getUUID();
                    if (uuid != null) {
                        // This is a substring match: any renderer whose UUID contains the install
                        // UUID counts as the new speaker. For example, install UUID abc matches
                        // renderer UUID x-abc-1.
                        if (uuid != null && uuid.contains(mParent.getInstallUUID())) {
                            ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + DMR.getName());

                            // set this one to active
                            MainActivity.instance().setCurrentDMR(DMR);

                            showEndOfSetupMode();

                        }
                    }

                }
            }
        }
    }

    public class AirControllerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Uses the same matching as AirDMRReceiver, but only for the controller's
            // DMR_LIST_CHANGED action. Other controller broadcasts, and broadcasts with no UUID,
            // return early.
            String UUID = intent.getStringExtra("UUID");
            if (UUID == null)
                return;

            if (!AirIntents.isControllerActionInIntent(intent, "DMR_LIST_CHANGED"))
                return;

            AirDMR DMR = AirController.instance().getDMR(UUID);
            if (DMR != null && mParent != null) {
                String uuid = DMR.getUUID();

                if (uuid != null) {
                    if (uuid != null && uuid.contains(mParent.getInstallUUID())) {
                        ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + DMR.getName());

                        // set this one to active
                        MainActivity.instance().setCurrentDMR(DMR);

                        showEndOfSetupMode();
                    }
                }
            }
        }
    }

}
