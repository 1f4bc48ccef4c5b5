/*
 * Runs the speaker Wi-Fi setup wizard by swapping fragments in one container and tracking progress
 * through a fixed five-step list with mNextSetupStepFragmentIndex. The Next and Back buttons and
 * the system back key all go through showNextStep and showPrevStep. showNextStep first lets the
 * current fragment veto the move, then picks a branch by fragment type or shows the next list
 * step. Every show*Layout method goes through showFragment, which puts each screen on the back
 * stack so going back can pop it. Between onResume and onPause a broadcast receiver tracks Wi-Fi
 * changes, and analytics events mark each lifecycle point.
 */
package com.obrafen.philips.speakerset.ews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.Generation2.AirComponent;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.AirFragmentActivity;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.DeviceJSON;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class WifiSetupActivity extends AirFragmentActivity {
    /**
     * The single container that every wizard screen replaces; findFragmentById on it always gives
     * the screen currently shown.
     */
    private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container;
    /**
     * Bundle key that carries the step index across activity recreation (written in
     * onSaveInstanceState, read in onCreate).
     */
    private static final String STATE_NEXT_STEP_INDEX = "nextSetupStepFragmentIndex";
    /**
     * Starts empty; only setInstallUUID changes it and getInstallUUID returns it unchanged.
     */
    private String mInstallUUID = "";
    protected Button btnBack;
    protected Button btnNext;

    protected LinearLayout layoutStepButtonContainer;

    protected WifiSetupDeviceManager mSetupDeviceManager;
    protected TextView txtStepTitle, txtStepIndicator;
    /**
     * Position in mStepList of the step that the next forward move shows. Only showStep raises it
     * (apart from restoring saved state in onCreate) and only showPrevStep lowers it.
     */
    protected int mNextSetupStepFragmentIndex = 0;
    /**
     * The order here is the forward path of the wizard; showStep stores a step's position plus
     * one, so reordering changes which screen Next leads to.
     */
    protected final SetupStep[] steps = {SetupStep.STEP_1_1_GET_SPEAKER_READY,
            SetupStep.STEP_1_2_GET_MOBILE_DEVICES_READY,
            SetupStep.STEP_2_1_1_PUT_SPEAKER_INTO_SETUP,
            SetupStep.STEP_2_1_2_CONNECTING_TO_SPEAKER,
            SetupStep.STEP_3_1_CONFIGURE_WIFI};
    /**
     * Fixed-size list view of the steps array, used for indexOf in showStep and get in
     * showNextStep and showPrevStep.
     */
    protected final List<SetupStep> mStepList = Arrays.asList(steps);

    /**
     * A new instance is made on every onResume and unregistered in onPause, so registrations stay
     * paired.
     */
    private AirControllerReceiver mCtrlReceiver;
    /**
     * True only between onResume and onPause; callers read it through isActivityVisible.
     */
    private boolean mActivityVisible = false;
    /**
     * Last known Wi-Fi state. onResume refreshes it and the receiver flips it, so each connect or
     * disconnect analytics event is posted only on a real change.
     */
    private boolean mWIFIConnected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifisetup);

        mSetupDeviceManager = WifiSetupDeviceManager.getInstance(this);

        txtStepTitle = (TextView) findViewById(R.id.txtStepHeader);
        txtStepIndicator = (TextView) findViewById(R.id.txtStepIndicator);

        layoutStepButtonContainer = (LinearLayout) findViewById(R.id.step_button_container);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap before the step change lands cannot move back
                // twice; setBackButtonState is the shown way to enable it again.
                btnBack.setEnabled(false);
                showPrevStep();
            }
        });

        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same double-tap guard as Back; setNextButtonState turns it on again and also
                // restores its colour.
                btnNext.setEnabled(false);
                showNextStep();
            }
        });

        // Started here, before onResume asks the controller for its actions filter to register the
        // receiver.
        AirController.instance().start(getApplication(), this, false, false);
        ALog.d("Debug", "Start called on stack");

        // On a fresh start the index is 0 and no fragment exists, so showNextStep shows STEP_1_1
        // and sets the index to 1. On recreation the fragment manager restores the screen and back
        // stack by itself, so only the index is restored; calling showNextStep here would stack a
        // second first screen.
        if (savedInstanceState == null) {
            showNextStep(); //Show first step
        } else {
            mNextSetupStepFragmentIndex = savedInstanceState.getInt(STATE_NEXT_STEP_INDEX, 0);
        }

        Analytics.instance().resumeSession();
        Analytics.instance().postSystemActionEvent("setup", "setupstarted", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home/up item leaves the wizard for the main activity instead of stepping back one
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                goUp();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private synchronized void goUp() {
        this.finishAndStartMainActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ALog.d("AirWIFI", "onResumeSetupActivity");
        // Static flag shared with MainActivity; onDestroy and finishAndStartMainActivity set it
        // back to false.
        MainActivity.setWifiSetupRunning = true;
        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null) {
            Fragment current = fragMan.findFragmentById(FRAGMENT_CONTAINER_ID);
            // Preconditions are checked only while the intro screen shows, so returning from the
            // settings screens the dialogs open checks them again.
            if (current != null && current instanceof WifiSetupIntroFragment) {
                // do precondition checking if app is started. If user switches
                // to settings to fix it, preconditions are checked again when
                // the app resumes
                validateWiFiSetupPreconditions();
            }

            mActivityVisible = true;

            Analytics.instance().resumeSession();
            Analytics.instance().postSystemActionEvent("setup", "setupresumed", null);
            // Sets the baseline for the receiver, so Wi-Fi changes that happened while paused
            // produce no event.
            mWIFIConnected = CustomWifiManager.getInstance(this).isWifiConnectedToANetwork();

            // register to get speaker notifications
            IntentFilter controllerActions = AirController.instance().getAllActionsFilter();
            // Registered only here, inside the fragment-manager check, which is why onPause tests
            // the receiver for null.
            mCtrlReceiver = new AirControllerReceiver();
            registerReceiver(mCtrlReceiver, controllerActions);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index needs saving; the fragments and back stack are saved by the fragment
        // manager.
        outState.putInt(STATE_NEXT_STEP_INDEX, mNextSetupStepFragmentIndex);
    }

    /**
     * Tells whether a fragment is one of the five screens that showStep creates, one per list
     * step. The class must match exactly, so subclasses and side screens (help, failures,
     * completion) return false and leave the index alone when popped.
     */
    private boolean isStepFragment(Fragment fragment) {
        if (fragment == null)
            return false;
        Class<?> c = fragment.getClass();
        return c == WifiSetupStep1_1Fragment.class
                || c == WifiSetupStep1_2Fragment.class
                || c == WifiSetupStep2_1_1_PutSpeakerToSetupFragment.class
                || c == WifiSetupStartFragment.class
                || c == WifiSetupConfigureSpeaker.class;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityVisible = false;
        // Null only if onResume never reached its registration, which keeps unregisterReceiver
        // from being called without a matching register.
        if (mCtrlReceiver != null)
            unregisterReceiver(mCtrlReceiver);

        Analytics.instance().postSystemActionEvent("setup", "setuppaused", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.setWifiSetupRunning = false;
        // When a device was being set up, its JSON attributes go with the setupended event;
        // otherwise the event is posted with null attributes.
        AirComponent speaker = null;
        if (mSetupDeviceManager != null) {
            speaker = mSetupDeviceManager.getCurrentSetupDevice();
        }
        JSONObject JSONAttributes = null;
        if (speaker != null) {
            JSONAttributes = DeviceJSON.getSpeakerJSON(speaker);
        }

        Analytics.instance().postSystemActionAttributesEvent("setup", "setupended",
                JSONAttributes);
    }

    public boolean isActivityVisible() {
        return mActivityVisible;
    }

    public void setInstallUUID(String installUUID) {
        // Frame 1 of a fresh Throwable's stack trace is the caller of this method, so the log
        // shows which method set the UUID.
        Log.d("WifiSetupUUID", "Set UUID: " + installUUID + "in: " + new Throwable().getStackTrace()[1].getMethodName());
        mInstallUUID = installUUID;
    }

    public String getInstallUUID() {
        return mInstallUUID;
    }

    protected void showHelpLayout() {
        ALog.d("Activitie", "showHelpLayout called");
        Fragment startHelpFragment = new WifiSetupHelpFragment();
        showFragment(startHelpFragment, true);
    }

    private void showStep1_1Layout() {
        ALog.d("Activitie", "showStep1_1Layout called");
        Fragment step1_1Fragment = new WifiSetupStep1_1Fragment();
        showFragment(step1_1Fragment, true);
    }

    protected void showStep1_2Layout() {
        ALog.d("Activitie", "showStep1_2Layout called");
        Fragment step1_2Fragment = new WifiSetupStep1_2Fragment();
        showFragment(step1_2Fragment, true);
    }

    protected void showStep1_3ALayout() {
        ALog.d("Activitie", "showStep1_3Layout called");
        Fragment step1_3Fragment = new WifiSetupStep1_3_Standard_Fragment();
        showFragment(step1_3Fragment, true);
    }

    protected void showStep1_3b_1Layout() {
        ALog.d("Activitie", "showStep1_3b_1Layout called");
        Fragment step1_3b_1Fragment = new WifiSetupStep1_3_WPS_1_Fragment();
        showFragment(step1_3b_1Fragment, true);
    }

    protected void showStep2_1WPSLayout() {
        ALog.d("Activitie", "showStep2_1WPSLayout called");
        Fragment step2_1WPSFragment = new WifiSetupStep2_1_WPS_Fragment();
        showFragment(step2_1WPSFragment, true);
    }

    protected void showWifiSetupSelectLayout() {
        ALog.d("Activitie", "showStartWifiSetupLayout called");
        Fragment startSetupFragment = new WifiSetupStep1_3_Wifi_Setup_Main_Fragment();
        showFragment(startSetupFragment, true);
    }

    private void showPutSpeakerToSetupLayout() {
        ALog.d("Activitie", "showPutSpeakerToSetupLayout called");
        Fragment putSpeakerToSetupFragment = new WifiSetupStep2_1_1_PutSpeakerToSetupFragment();
        showFragment(putSpeakerToSetupFragment, true);
    }

    private void showStartWifiSetupLayout() {
        ALog.d("Activitie", "showStartWifiSetupLayout called");
        Fragment startSetupFragment = new WifiSetupStartFragment();
        showFragment(startSetupFragment, true);
    }

    public void showStartFailedToFindAPLayout(AirComponentWifiError errorMessage) {
        ALog.d("Activitie", "showStartFailedToFindAPLayout called");
        // The error is handed to the fragment before it is shown, and its toString value becomes
        // the analytics label.
        WifiSetupFailedToFindAPFragment failedAPSetupFragment = new WifiSetupFailedToFindAPFragment();
        failedAPSetupFragment.setErrorMessage(errorMessage);
        showFragment(failedAPSetupFragment, true);
        Analytics.instance().postSystemActionEvent("setup", "error", errorMessage.toString());
    }

    public void showStartFailedToFindAPLayout(int errorMessageId) {
        ALog.d("Activitie", "showStartFailedToFindAPLayout called");
        WifiSetupFailedToFindAPFragment failedAPSetupFragment = new WifiSetupFailedToFindAPFragment();
        // The resource id is resolved with getString only for the analytics label; the fragment
        // gets the id itself.
        failedAPSetupFragment.setErrorMessage(errorMessageId);
        showFragment(failedAPSetupFragment, true);
        String error = getString(errorMessageId);
        Analytics.instance().postSystemActionEvent("setup", "error", error);
    }

    public void showStartFailedNotConnectedToHomeNetwork(AirComponentWifiError errorMessage) {
        ALog.d("Activitie", "showStartFailedNotConnectedToHomeNetwork called");
        WifiSetupFailedNotOnHomeNetworkFragment failedAPSetupFragment = new WifiSetupFailedNotOnHomeNetworkFragment();
        failedAPSetupFragment.setErrorMessage(errorMessage);
        showFragment(failedAPSetupFragment, true);
        // Same as the failed-to-find variant but with its own analytics action, so the two
        // failures can be told apart.
        Analytics.instance().postSystemActionEvent("setup", "failedtoconnectohomenetwork", errorMessage.toString());
    }

    public void showStartFailedNotConnectedToHomeNetwork(int errorMessageId) {
        ALog.d("Activitie", "showStartFailedNotConnectedToHomeNetwork called");
        WifiSetupFailedNotOnHomeNetworkFragment failedAPSetupFragment = new WifiSetupFailedNotOnHomeNetworkFragment();
        failedAPSetupFragment.setErrorMessage(errorMessageId);
        showFragment(failedAPSetupFragment, true);
        String error = getString(errorMessageId);
        Analytics.instance().postSystemActionEvent("setup", "failedtoconnectohomenetwork", error);
    }

    protected void showSetupCompleted0Layout() {
        ALog.d("Activitie", "showSetupCompleted0Layout called");
        Fragment completedFragment = new WifiSetupCompletedStep0Fragment();
        showFragment(completedFragment, true);

        // Posts the same setupviawifi action as showWifiSetupConfigureSpeakerWifi; showNextStep
        // reaches this screen when the configure screen reports setup type 0.
        Analytics.instance().postUserActionEvent("setup", "setupviawifi", null);

    }

    protected void showSetupCompletedLayout() {
        ALog.d("Activitie", "showSetupCompletedLayout called");
        Fragment completedFragment = new WifiSetupCompletedStep1Fragment();
        showFragment(completedFragment, true);
    }

    protected void showSetupCompleted2Layout() {
        ALog.d("Activitie", "showSetupCompleted2Layout called");
        Fragment completed2Fragment = new WifiSetupCompletedStep2Fragment();
        showFragment(completed2Fragment, true);
    }

    protected void showSetupDone() {
        ALog.d("Activitie", "showSetupDone called");
        Fragment doneFragment = new WifiSetupDoneFragment();
        showFragment(doneFragment, true);
    }

    protected void showWifiSetupConfigureSpeaker() {
        ALog.d("Activitie", "showWifiSetupConfigureSpeaker called");
        Fragment cFragment = new WifiSetupConfigureSpeaker();
        showFragment(cFragment, true);
    }

    protected void showWifiSetupConfigureSpeakerWifi() {
        ALog.d("Activitie", "showWifiSetupConfigureSpeakerWifi called");
        Fragment cFragment = new WifiSetupConfigureSpeakerWifiConfig();
        showFragment(cFragment, true);

        Analytics.instance().postUserActionEvent("setup", "setupviawifi", null);
    }

    protected void showWifiSetupConfigureSpeakerWPS() {
        ALog.d("Activitie", "showWifiSetupConfigureSpeakerWPS called");
        Fragment cFragment = new WifiSetupConfigureSpeakerWPSConfig();
        showFragment(cFragment, true);

        // Reached from showNextStep when the configure screen reports setup type 1.
        Analytics.instance().postUserActionEvent("setup", "setupviawps", null);
    }

    protected void showWifiSetupConfigureSpeakerManual() {
        ALog.d("Activitie", "showWifiSetupConfigureSpeakerManual called");
        Fragment cFragment = new WifiSetupConfigureSpeakerManualConfig();
        // Reached from showNextStep when the configure screen reports setup type 2. A Next press
        // on the follow-up screen after a failed connect goes straight back to the main activity.
        showFragment(cFragment, true);
    }

    protected void showWifiSetupConfigureSpeakerManualAfterConnectFail() {
        ALog.d("Activitie", "showWifiSetupConfigureSpeakerManualAfterConnectFail called");
        Fragment cFragment = new WifiSetupConfigureSpeakerManualInfoAfterFailConnect();
        showFragment(cFragment, true);
    }

    protected void showStartFailedToConnectToApLayout(AirComponentWifiError errorMessage) {
        ALog.d("Activitie", "showStartFailedToConnectToApLayout called");
        Fragment cFragment = new WifiSetupFailedToConnectToAPFragment();
        showFragment(cFragment, true);
        // The error here feeds only the analytics label; the fragment is created without it.
        Analytics.instance().postSystemActionEvent("setup", "error", errorMessage.toString());
    }

    protected void showSetupFWCheck() {
        ALog.d("WIFISetup", "showSetupFWCheck called");
        Fragment doneFragment = new SetupFWCheckFragment();
        showFragment(doneFragment, true);
    }

    protected void showSetupFWProgress() {
        ALog.d("WIFISetup", "showSetupFWProgress called");
        Fragment doneFragment = new SetupFWProgressFragment();
        showFragment(doneFragment, true);
    }
    /**
     * Pops the top back-stack entry, if there is one, then removes the given fragment in its own
     * transaction. Any exception, such as one from committing after state was saved, is swallowed,
     * so a failed removal leaves the screen in place without a crash.
     */
    public synchronized void destroyFragment(Fragment fragment) {
        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null) {
            try {
                if (fragMan.getBackStackEntryCount() > 0)
                    fragMan.popBackStack();
                FragmentTransaction fragTrans = fragMan.beginTransaction();
                if (fragTrans != null)
                    fragTrans.remove(fragment).commit();
            } catch (Exception e) {
            }
        }
    }

    public synchronized void clearBackStack() {
        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null) {
            // One pop of every entry, so no screen in between comes back (and resumes its work) on
            // the way. popBackStack is asynchronous, so the stack is not empty yet when this returns.
            fragMan.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Every caller passes true, so each screen is pushed onto the back stack and the pop in
     * showPrevStep returns to the screen before it. Returns the commit's back-stack id, or -1 when
     * commit throws, for example after onSaveInstanceState; the screen change is then dropped and
     * only logged.
     */
    private synchronized int showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
        fragTrans.replace(FRAGMENT_CONTAINER_ID, fragment);
        if (addToBackStack) {
            fragTrans.addToBackStack(null);
            ALog.d("Activitie",
                    "Added fragment to back stack: " + fragment.getClass());

        }
        // Commit the transaction
        int backStackEntry = -1;
        try {
            backStackEntry = fragTrans.commit();
            ALog.d("Activitie",
                    "Added new fragment: " + fragment.getClass());
        } catch (Exception e) {
            ALog.e("Activitie",
                    "Illegal state exception caught on swapping fragments");
        }
        return backStackEntry;
    }


    public void finishAndStartMainActivity() {
        MainActivity.setWifiSetupRunning = false;
        Intent mainIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, clearing activities above it
        // and delivering the intent to it rather than making a new one; finish then drops this
        // wizard.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(mainIntent);
        finish();
    }

    @Override
    synchronized public void onBackPressed() {
        // System back uses the same step logic as the Back button, so it never pops a screen the
        // wizard does not allow.
        showPrevStep();
    }

    /**
     * Returns true when the back press is consumed here: the intro and first step leave for the
     * main activity, and the completion screens ignore it. Any other screen returns false, so
     * showPrevStep pops the back stack. With no fragment manager it also returns true and nothing
     * moves.
     */
    protected synchronized boolean onBackPressedAction() {
        boolean ret = true;
        FragmentManager fragMan = getSupportFragmentManager();
        if (fragMan != null) {
            Fragment current = fragMan.findFragmentById(FRAGMENT_CONTAINER_ID);
            if (current != null && current instanceof WifiSetupIntroFragment) {
                finishAndStartMainActivity();
            } else if (current != null && current instanceof WifiSetupStep1_1Fragment) {
                finishAndStartMainActivity();
            } else if (current != null && (current instanceof WifiSetupCompletedStep1Fragment
                    || current instanceof WifiSetupCompletedStep2Fragment
                    || current instanceof WifiSetupDoneFragment
                    || current instanceof WifiSetupLEDLightCheckFragment
            )) {
                // completed screens consume the back press without navigating

            } else {
                ret = false;
            }
        }
        return ret;
    }

    public static boolean activityExists(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY finds only activities that can take an implicit intent; null means no
        // handler, and startActivity would throw ActivityNotFoundException.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info != null;
    }

    public static void showAdvancedWifiIfAvailable(Context context) {
        // Not every device offers this settings screen, so without a handler the call silently
        // does nothing.
        Intent i = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
        if (activityExists(context, i)) {
            context.startActivity(i);
        }
    }

    /**
     * Checks run in order and the first failure shows its dialog and returns false: Wi-Fi off,
     * poor-network avoidance on, not connected, a 5 GHz network, then the install network. For
     * example, with Wi-Fi off no later check runs. Only when all pass is the current SSID stored
     * as the home network.
     */
    public boolean validateWiFiSetupPreconditions() {
        boolean allFine = false;

        if (!CustomWifiManager.getInstance(this).isWifiOn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String wifi_disabled_msg = getResources().getString(
                    R.string.wifi_disabled_description);
            // Replaces the literal "%s" with the app name instead of formatting, so other
            // placeholders in the text stay untouched.
            wifi_disabled_msg = wifi_disabled_msg.replace("%s", getResources()
                    .getString(R.string.app_name));
            builder.setTitle(R.string.wifi_disabled_title)
                    .setMessage(wifi_disabled_msg)
                    .setPositiveButton(R.string.open_wifi_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(
                                            Settings.ACTION_WIFI_SETTINGS));
                                }
                            }).setCancelable(true);
            builder.show();
        } else if (CustomWifiManager.getInstance(this).isPoorNetworkAvoidanceEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The anonymous listener needs a final reference to pass this activity to the static
            // helper.
            final WifiSetupActivity activity = this;
            builder.setTitle(R.string.auto_network_switch_title)
                    .setMessage(R.string.auto_network_switch)
                    .setPositiveButton(R.string.open_advanced_wifi_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showAdvancedWifiIfAvailable(activity);
                                }
                            }).setCancelable(true);
            builder.show();
        } else if (!CustomWifiManager.getInstance(this).isWifiConnectedToANetwork()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wifi_not_connected_title)
                    .setMessage(R.string.wifi_not_connected_description)
                    .setPositiveButton(R.string.open_wifi_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(
                                            Settings.ACTION_WIFI_SETTINGS));
                                }
                            }).setCancelable(true);
            builder.show();
        } else if (CustomWifiManager.getInstance(this).isConnectedTo5GhzNetwork()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connected_to_5ghz_title)
                    .setMessage(R.string.connected_to_5ghz_network_description)
                    .setPositiveButton(R.string.open_wifi_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // handled in onResume()
                                    startActivity(new Intent(
                                            Settings.ACTION_WIFI_SETTINGS));
                                }
                            }).setCancelable(true);
            builder.show();
        } else if (CustomWifiManager.getInstance(this).isConnectedToPhilipsInstallNetwork()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connected_to_philips_install_title)
                    .setMessage(R.string.connected_to_philips_install_description)
                    .setPositiveButton(R.string.open_wifi_settings,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // handled in onResume()
                                    startActivity(new Intent(
                                            Settings.ACTION_WIFI_SETTINGS));
                                }
                            }).setCancelable(true);
            builder.show();

        } else {
            allFine = true;
            String connectedWifiNetwork = CustomWifiManager.getInstance(this).getSsidOfConnectedNetwork();
            // When the SSID is null, the home network SSID in the device manager keeps its earlier
            // value while the method still returns true.
            if (connectedWifiNetwork != null) {
                ALog.d("WIFISetup", "validateWiFiSetupPreconditions() connectedWifiNetwork="
                        + connectedWifiNetwork);
                WifiSetupDeviceManager.getInstance(this)
                        .setHomeNetworkSSID(connectedWifiNetwork);
            }
        }
        return allFine;
    }

    public void setStepTitle(String text, int step, int allStep) {
        txtStepTitle.setText(text);
        // Shows the position as step slash total; a step with currentStep 2 and allStep 5 shows
        // "2/5".
        txtStepIndicator.setText(step + "/" + allStep);
    }

    public void setStepTitle(SetupStep step) {
        setStepTitle(getString(step.stringResource), step.currentStep, step.allStep);
    }

    public void hideSteps() {
        // GONE removes the indicator from the layout; no method in this file makes it visible
        // again.
        txtStepIndicator.setVisibility(View.GONE);
    }

    public void showStep(SetupStep step) {

        // Each list step maps to its screen. Any other constant returns through default before the
        // index or title changes.
        switch (step) {
            case STEP_1_1_GET_SPEAKER_READY:
                showStep1_1Layout();
                break;
            case STEP_1_2_GET_MOBILE_DEVICES_READY:
                showStep1_2Layout();
                break;
            case STEP_2_1_1_PUT_SPEAKER_INTO_SETUP:
                showPutSpeakerToSetupLayout();
                break;
            case STEP_2_1_2_CONNECTING_TO_SPEAKER:
                showStartWifiSetupLayout();
                break;
            case STEP_3_1_CONFIGURE_WIFI:
                showWifiSetupConfigureSpeaker();
                break;
            default:
                return;
        }

        // Sets the index to the step's list position plus one; STEP_2_1_1 at position 2 gives 3,
        // so the next forward move shows STEP_2_1_2. Positions never come back -1, because the
        // switch returns for steps outside the list.
        mNextSetupStepFragmentIndex = mStepList.indexOf(step) + 1;

        setStepTitle(step);
    }

    public void showNextStep() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(current != null) {
            ALog.v("WIFISetup", "showNextStep->current->" + current.getClass().getSimpleName());
        }

        // notified fragment if user clicked to switch to next step
        if (current == null || current instanceof WifiSetupFragmentSkeleton == false || ((WifiSetupFragmentSkeleton)current).onNextPressed()) {

            if (current != null && current instanceof WifiSetupDoneFragment) {
                // if we are completed -> go to main activity
                this.finishAndStartMainActivity();
            } else if (current != null && current instanceof WifiSetupConfigureSpeaker) {
                WifiSetupConfigureSpeaker speakerConfigFragment =
                        (WifiSetupConfigureSpeaker) current;

                // Type 0 leads to completion, 1 to WPS and 2 to manual config; case 2 falls into
                // the empty default, and other values do nothing. None of these branches changes
                // the index.
                switch (speakerConfigFragment.getCurrentSetupType()) {
                    case 0:
                        showSetupCompleted0Layout();
                        break;
                    case 1:
                        showWifiSetupConfigureSpeakerWPS();
                        break;
                    case 2:
                        showWifiSetupConfigureSpeakerManual();
                    default:
                        break;
                }
            } else if (current != null && current instanceof WifiSetupConfigureSpeakerManualInfoAfterFailConnect) {
                ALog.v("WIFISetup", "showNextStep->BackToHome");
                this.finishAndStartMainActivity();
            } else if (mNextSetupStepFragmentIndex <= mStepList.size() - 1) {
                this.showStep(mStepList.get(mNextSetupStepFragmentIndex));
            }
        }
    }

    public void showPrevStep() {
        // An index of 0 means no step has been shown yet, so there is nothing to go back to.
        if(mNextSetupStepFragmentIndex > 0) {
            if (!onBackPressedAction()) {
                // Without a visible Back button and button bar, a back press is ignored, so
                // screens that hide the buttons also block system back.
                if (btnBack.isShown() && layoutStepButtonContainer.isShown()) {
                    // Read before the pop so the check below looks at the screen being left rather
                    // than the one that returns.
                    Fragment leaving = getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINER_ID);
                    super.onBackPressed();
                    // Only leaving a list step moves the index down; popping a side screen such as
                    // help or a failure leaves it alone. Leaving STEP_1_2 (index 2) gives index 1,
                    // and the title then shows mStepList.get(0), STEP_1_1.
                    if (isStepFragment(leaving))
                        mNextSetupStepFragmentIndex--;
                    if (mNextSetupStepFragmentIndex - 1 != -1)
                        setStepTitle(mStepList.get(mNextSetupStepFragmentIndex - 1));
                }
            }
        }
    }


    // step button configuration
    public void setNextButtonState(final boolean enabled) {
        // Posted through runOnUiThread so fragments can call it from background threads; on the UI
        // thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnNext.setEnabled(enabled);
                if (enabled) {
                    // Enabled uses the orange drawable and disabled the dark one, so button state
                    // and colour always change together here.
                    btnNext.setBackgroundResource(R.drawable.btnstate_ews_orange);
                } else {
                    btnNext.setBackgroundResource(R.drawable.btnstate_ews_dark);
                }
            }
        });
    }

    public void setNextButtonTitle(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnNext.setText(title);
            }
        });

    }

    public void hideNextButton() {
        if (btnNext != null) {
            // INVISIBLE keeps the button's space in the layout. Unlike the posted setters it
            // touches the view directly, so it must be called on the UI thread.
            btnNext.setVisibility(View.INVISIBLE);
        }
    }

    public void setNextButtonTitle(int titleResource) {
        // The string is resolved on the calling thread, and only the setText is posted.
        setNextButtonTitle(getString(titleResource));
    }

    public void setBackButtonState(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnBack.setEnabled(enabled);
            }
        });

    }

    public void setNextButtonSecondaryStyle() {
        if (btnNext != null) {
            // Uses the same dark drawable as the disabled state but leaves the enabled state as it
            // is; it also runs directly on the calling thread.
            btnNext.setBackgroundResource(R.drawable.btnstate_ews_dark);
        }
    }

    public void setBackButtonVisibility(final int viewVisibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                btnBack.setVisibility(viewVisibility);
            }
        });
    }

    public void setStepButtonsVisibility(boolean isVisible) {
        if (isVisible) {
            // INVISIBLE keeps the layout space; while hidden, isShown is false and showPrevStep
            // ignores back presses.
            layoutStepButtonContainer.setVisibility(View.VISIBLE);
        } else {
            layoutStepButtonContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitleWithoutSteps(int resID) {
        // Shows a plain title and removes the step counter, as hideSteps does.
        txtStepTitle.setText(getResources().getString(resID));
        txtStepIndicator.setVisibility(View.GONE); // hide nums
    }

    /**
     * An inner class so it can update mWIFIConnected. It posts an analytics event only when the
     * reported state differs from the stored one, so repeated broadcasts of the same state post
     * nothing.
     */
    public class AirControllerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AirIntents.isControllerActionInIntent(intent,
                    "WIFI_NOT_CONNECTED")) {

                if (mWIFIConnected) {
                    Analytics.instance().postSystemActionEvent("setup", "wifidisconnected", null);
                    mWIFIConnected = false;
                }

            } else if (AirIntents.isControllerActionInIntent(intent,
                    "WIFI_CONNECTED")) {

                if (!mWIFIConnected) {
                    Analytics.instance().postSystemActionEvent("setup", "wificonnected", null);
                    mWIFIConnected = true;
                }

            }
        }
    }
}
