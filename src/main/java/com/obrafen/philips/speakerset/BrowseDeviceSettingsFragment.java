/*
 * Shows one screen of a speaker's device settings: the top-level list with a header of the
 * speaker's name, model, serial, firmware, network and signal strength when the type is TYPE_HOME,
 * or one sub-screen (sound, language, network, sleep timer, audio delay and others) chosen by the
 * type stored in the fragment's arguments. onResume registers broadcast receivers, picks the
 * current renderer into mDMR, builds the list adapter for the type and, on home, starts the signal
 * strength timer. onPause undoes each of those steps and saves the scroll position. Renderer
 * broadcasts and library callbacks rebuild mAdapter or refresh the header views, and the callbacks
 * move to the UI thread before they touch mAdapter. Tapping a container row asks the parent
 * BrowseFragment to push a new instance of this fragment with the child type.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirService;
import com.philips.mrslib.Generation2.AirComponentBandsCallback;
import com.philips.mrslib.Generation2.AirComponentLanguageCallback;
import com.philips.mrslib.Generation2.AirDeviceNameSetting;
import com.philips.mrslib.Generation2.AirDeviceNetSetting;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.philips.mrslib.Generation2.RSSI;
import com.obrafen.philips.speakerset.settings.DeviceAdvancedNetSettingsListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceNetRSSISettingsListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceNetSettingsListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsAudioDelayListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsAudioInDetectionListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsAudioNotificationListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsBluetoothListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsFactoryResetListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsFunctionNotSupportedListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsLanguageListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsLegalListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsListAdapter;
import com.obrafen.philips.speakerset.settings.DeviceSettingsSleepTimerListAdapter;
import com.obrafen.philips.speakerset.settings.EnhancedDeviceSettingsListAdapter;
import com.obrafen.philips.speakerset.settings.SoundSettingsListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements AirComponentBandsCallback so that the sound settings screen can pass itself to the
 * component's band queries and get the bands back in bandsResults. One instance serves exactly one
 * type for its whole life. Moving down a level creates a new instance through newInstance rather
 * than changing mCurrentType.
 */
public class BrowseDeviceSettingsFragment extends SherlockListFragment implements AirComponentBandsCallback {

    /**
     * Marks the top-level screen. Every other value this class handles is one of the
     * AirDeviceSetting type constants used in the switches below.
     */
    public static final int TYPE_HOME = -1;
    /**
     * Static, so it is shared by every instance for the life of the process. Once the poor-signal
     * dialog has been shown from either onActivityCreated or updateCurrentDMR, neither place shows
     * it again.
     */
    private static boolean bPoorSignalWarningShown = false;
    /**
     * Argument key under which newInstance stores the type. getBreadCrumbName reads the same key
     * by its literal text, so the two must be changed together.
     */
    private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";
    /**
     * Argument key for the name of the row that opened a sub-screen. setScreenTitle and
     * getBreadCrumbName read it back as the title.
     */
    private static final String PARENT_CONTAINER_TITLE = "com.philips.airstudio.parentcontainertitle";

    /**
     * Set once in onCreate. It decides which views are shown, which receivers are registered,
     * which adapter is built and which analytics event is posted.
     */
    private int mCurrentType = TYPE_HOME;
    /**
     * The renderer whose settings are shown. Only updateCurrentDMR assigns it, but timer tasks and
     * AsyncTask background methods read it as well as the UI thread does.
     */
    private AirDMR mDMR;
    /**
     * While true, any row click shows the session-expired dialog instead of navigating.
     */
    private boolean mBlockingEventOccurred = false;
    /**
     * The current list adapter. Its concrete class tells the renderer receiver which screen is
     * showing, for example the network or audio delay screen. Some browse methods replace it, and
     * others reuse it whenever it is non-null.
     */
    private DeviceSettingsListAdapter mAdapter = null;
    private TextView txtGeneralSettingDescription;

    private DMRChangeReceiver mChangeReceiver;
    private DMRModeChangeReceiver mModeChangeReceiver;
    private AirControllerReceiver mCtrlReceiver;
    private AirDMRReceiver mDMRReceiver;

    /**
     * Scroll state saved in onPause and applied again in onResume after the list has been rebuilt.
     * mTop is the pixel offset of the first visible row's top edge.
     */
    private int mFirstVisiblePosition = 0;
    private int mTop = 0;

    /**
     * The header views below are looked up only on the home screen, in onCreateView. On
     * sub-screens they stay null, which is why every method that writes to them checks them first.
     */
    private TextView txtSpeakerInfoModel;
    private TextView txtSpeakerInfoSerial;
    private TextView txtSpeakerInfoVersion;
    private TextView txtNetworkInfoIP;
    private TextView txtNetworkInfoSSID;
    private TextView etSpeakerName;
    private LinearLayout speakerNamingLayout;
    private ImageView iconIV;
    private ImageView ivSpeakerSignal;
    private TextView txtSignalStrength;
    /**
     * Refreshes the signal strength every 20 seconds on its own thread while a home screen is
     * resumed. onPause cancels it.
     */
    private Timer mRSSITimer = null;
    /**
     * Ticks once a second on the sleep timer screen. onPause cancels it, and browseSleepTimer
     * creates it again when onResume repopulates the list.
     */
    private Timer mDurationTimer = null;
    /**
     * Milliseconds since the epoch, as text. It is taken in onCreate and sent with the screen
     * event in onDestroy.
     */
    private String mStartTimestamp = null; // for analytics

    /**
     * Create a new instance of the fragment showing the given setting type.
     */
    public static BrowseDeviceSettingsFragment newInstance(int type, Bundle args) {
        // When the caller passes a Bundle, the type is written into that same Bundle, which then
        // becomes the fragment's arguments. A null args gets a fresh Bundle instead. For example,
        // newInstance(AirDeviceSetting.TYPE_LEGAL, args) with PARENT_CONTAINER_TITLE already in
        // args gives a fragment whose onCreate reads TYPE_LEGAL and whose title comes from that
        // same Bundle.
        ALog.d("BrowseSettings", "newInstance(): "+type);
        BrowseDeviceSettingsFragment f = new BrowseDeviceSettingsFragment();

        // Supply the setting type as an argument.
        if(args == null) {
            args = new Bundle();
        }
        args.putInt(FRAGMENT_TYPE_KEY, type);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Takes the analytics start time first, then reads the type. If there are no arguments, or
        // the key is missing, the fragment stays on TYPE_HOME.
        ALog.d("BrowseSettings", "onCreate()");
        /* Analytics */
        mStartTimestamp = String.valueOf(System.currentTimeMillis());

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ALog.d("BrowseSettings", "onCreateView()");
        // The speaker header block is shown and its views cached only on the home screen. The
        // later UI updates write into those cached fields.
        View v = inflater.inflate(R.layout.fragment_browsesettings, container, false);

        txtGeneralSettingDescription = (TextView) v.findViewById(R.id.txtBrowseSettingsGeneralDescription);

        View speakerMinimal = v.findViewById(R.id.layout_speaker_minimal);
        if(mCurrentType == TYPE_HOME) {
            speakerMinimal.setVisibility(View.VISIBLE);
            loadSpeakerInfoResources(v);
        } else {
            speakerMinimal.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ALog.d("BrowseSettings", "onActivityCreated()");
        // On home, this checks the poor-signal dialog once for the renderer the activity already
        // has. This is separate from the check in updateCurrentDMR, which only runs when the
        // renderer changes.
        super.onActivityCreated(savedInstanceState);
        if(mCurrentType == TYPE_HOME) {
            configureSpeakerInfoResources();
            if(!bPoorSignalWarningShown) {
                final MainActivity parent = (MainActivity) getActivity();
                if (parent != null) {
                    AirDMR currentDMR = parent.getCurrentDMR();
                    if (currentDMR != null) {
                        RSSI rssi = currentDMR.getComponent().getRSSI();
                        if (rssi != null && rssi.isPoor()) {
                            // The dialog is built on AirController's activity, not on this
                            // fragment's context. If show() throws, the exception is dropped and
                            // the flag stays true, so no later attempt is made.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AirController.instance().getActivity());
                            builder.setTitle(R.string.network_strength_poor)
                                    .setMessage(R.string.network_strength_poor_description)
                                    .setPositiveButton(R.string.gen_txt_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The OK click sets the flag again, although show()
                                            // already set it to true.
                                            bPoorSignalWarningShown = true;
                                        }
                                    });
                            // Showing the dialog can fail, so it is guarded to avoid a crash
                            try {
                                // Set before the call to .show() so that it can't get shown again
                                // before the user clicks OK on the dialog box
                                bPoorSignalWarningShown = true;
                                builder.show();
                            } catch(WindowManager.BadTokenException e) {
                                // catch the current issue to avoid crash
                            } catch(Exception e) {

                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Every adapter assigned through this override also resizes the list to fit all of its
        // rows, via getListViewSize.
        super.setListAdapter(adapter);
        getListViewSize(this.getListView());
    }

    /**
     * Sets the list's height to the sum of all row heights plus the dividers between them. For
     * example, three rows measuring 100, 120 and 100 px with a 2 px divider give 320 + 2×2 = 324
     * px. With zero rows or one row, width and height both become MATCH_PARENT instead. A row that
     * returns a null view adds nothing. The list must already have layout params, because their
     * height field is written directly.
     */
    public static void getListViewSize(ListView myListView) {
        if(myListView == null) return;

        ListAdapter myListAdapter = myListView.getAdapter();
        if(myListAdapter == null) return;

        int totalHeight = 0;
        View listItem;
        ViewGroup.LayoutParams params = myListView.getLayoutParams();

        if(myListAdapter.getCount() > 1) {
            for (int size = 0; size < myListAdapter.getCount(); size++) {
                listItem = myListAdapter.getView(size, null, myListView);
                if(listItem == null) continue;

                // A measure spec of 0 means UNSPECIFIED with size 0, so each row reports its
                // natural height rather than a height fitted to the list's width.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            params.height = (totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1)));
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        myListView.setLayoutParams(params);
    }

    /*
     * Lifecycle events that must open up connections to the API
     *
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        ALog.d("BrowseSettings", "onResume() invoked");

        // The controller receiver is registered first (home only), then the renderer-change
        // receiver. After that, updateCurrentDMR sets mDMR and registers its own renderer
        // receiver. The mode receiver comes last. onPause unregisters all four.
        initialiseAirControllerReceiver();

        initialiseDMRChangeReceiver();
        updateCurrentDMR();
        initialiseDMRModeChangeReceiver();

        // Initialise the actionview
        showCustomActionView(mCurrentType);

        // apply placeholders
        applyPlaceholders();

        // disable focus on the list
        if(this.getListView() != null) {
            this.getListView().setFocusable(false);
            this.getListView().setFocusableInTouchMode(false);
        }

        if(mDMR != null) {
            // The list can only be filled once updateCurrentDMR has found a renderer. Without one,
            // the empty view keeps the browsing text set just above.
            populateSettings();
        }

        if(this.getListView() != null) {
            // The scroll position is restored only after the adapter has its rows, so the saved
            // position refers to real content.
            this.getListView().setSelectionFromTop(mFirstVisiblePosition, mTop);
        }

        if(mCurrentType == TYPE_HOME) {
            // Only the home screen shows signal strength, so only it runs the periodic updater.
            updateSignalStrength();
        }

        // Fills the header straight from mDMR on the UI thread, so values appear without waiting
        // for the AsyncTasks that populateSettings started.
        renderUIFields();
    }

    private void setScreenTitle() {
        // Does nothing until both an activity and mDMR exist. Sub-screens pass whatever
        // PARENT_CONTAINER_TITLE holds, which is null if the key was never set.
        final MainActivity parent = (MainActivity) getActivity();
        if (parent != null && mDMR != null) {
            ActionBar bar = parent.getSupportActionBar();
            if (bar != null) {
                if(mCurrentType == TYPE_HOME) {
                    bar.setTitle(R.string.device_settings);
                } else {
                    // set title from current fragment's arguments
                    Bundle bundle = getArguments();
                    if(bundle != null) {
                        bar.setTitle(bundle.getString(PARENT_CONTAINER_TITLE));
                    }
                }
            }
        }
    }

    private void populateSettings() {
        // The second log line records the immediate caller by taking frame 1 of a new stack trace.
        // The home screen loads the component's top-level list, and every other type goes through
        // the per-type switch in browseSettings.
        ALog.d("BrowseSettings", "populateSettings() for type: "+mCurrentType);
        ALog.d("BrowseSettings", "populateSettings() called: "+new Throwable().getStackTrace()[1]);

        if (mCurrentType == TYPE_HOME) {
            browseSettingsRoot();
        } else {
            browseSettings();
        }
    }

    @Override
    public void onPause() {
        // Each receiver is unregistered only if it is non-null, and then set to null, matching
        // what onResume and updateCurrentDMR registered. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, and mCtrlReceiver exists only on the home
        // screen.
        super.onPause();
        ALog.d("BrowseSettings", "onPause() invoked");

        Activity parent = getActivity();
        if(parent != null) {
            // Unregister for broadcast from AirController
            if (mCtrlReceiver != null) {
                parent.unregisterReceiver(mCtrlReceiver);
                mCtrlReceiver = null;
            }

            // Unregister for broadcast from Activity
            if (mChangeReceiver != null) {
                parent.unregisterReceiver(mChangeReceiver);
                mChangeReceiver = null;
            }

            // Unregister
            if (mDMRReceiver != null) {
                parent.unregisterReceiver(mDMRReceiver);
                mDMRReceiver = null;
            }

            // Unregister for mode broadcasts
            if (mModeChangeReceiver != null) {
                parent.unregisterReceiver(mModeChangeReceiver);
                mModeChangeReceiver = null;
            }

            // The audio delay list's own receiver; onResume builds the list again
            if (mAdapter instanceof DeviceSettingsAudioDelayListAdapter) {
                ((DeviceSettingsAudioDelayListAdapter) mAdapter).unregisterReceiver();
            }

            // Stop signal strength updater
            if (mRSSITimer != null) {
                // Cancelling stops future runs of the signal task. Any run already in progress on
                // the timer thread finishes on its own.
                mRSSITimer.cancel();
                mRSSITimer = null;
            }

            // Stop sleep timer updater; populateSettings in onResume starts it again
            if (mDurationTimer != null) {
                mDurationTimer.cancel();
                mDurationTimer = null;
            }

            // save scroll position
            if(this.getListView() != null) {
                // For example, if the first visible row has scrolled 30 px above the list's top,
                // getTop returns -30, and onResume puts it back at that offset. An empty list
                // saves 0.
                mFirstVisiblePosition = this.getListView().getFirstVisiblePosition();
                View v = this.getListView().getChildAt(0);
                mTop = (v == null) ? 0 : v.getTop();
            }

            // Turns off the action bar's indeterminate progress when the screen goes to the
            // background.
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void onDestroy() {
        // Asks the activity to rebuild its options menu before the fragment goes away. Only six
        // types post an analytics screen event, each with the start time from onCreate. Home,
        // language, sleep timer, Bluetooth and the other types post nothing.
        updateOptionsMenu();
        super.onDestroy();
        ALog.d("BrowseSettings", "onDestroy() invoked");

        /* Analytics */
        if(mCurrentType != TYPE_HOME) {
            switch(mCurrentType) {
                case AirDeviceSetting.TYPE_SOUND_SETTINGS:
                    Analytics.instance().postScreenEvent("soundsettings", null, mStartTimestamp);
                    break;
                case AirDeviceSetting.TYPE_NETWORK_SETTINGS:
                    Analytics.instance().postScreenEvent("networkinfosettings", null, mStartTimestamp);
                    break;
                case AirDeviceSetting.TYPE_FIRMWARE_UPGRADE:
                    Analytics.instance().postScreenEvent("softwareupdate", null, mStartTimestamp);
                    break;
                case AirDeviceSetting.TYPE_FACTORY_RESET:
                    Analytics.instance().postScreenEvent("factoryreset", null, mStartTimestamp);
                    break;
                case AirDeviceSetting.TYPE_LEGAL:
                    Analytics.instance().postScreenEvent("legal", null, mStartTimestamp);
                    break;
                case AirDeviceSetting.TYPE_AUDIO_DELAY:
                    Analytics.instance().postScreenEvent("audiosyncsettings", null, mStartTimestamp);
                    break;
            }
        }
    }

    /*
     * Invalidate the complete options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops all menu items, so this screen shows only the custom action bar view, which is
        // installed again on each menu rebuild.
        menu.clear();

        // Show custom action bar view and its buttons
        showCustomActionView(mCurrentType);
    }

    /*
     * Called when an option menu item has been selected by the user
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        // List clicks are passed to onClickSetting by row position.
        onClickSetting(pos);
    }

    private void onClickSetting(int pos) {
        ALog.d("BrowseSettings", "Clicked setting");
        // A click before any adapter exists, or on a position with no setting, is ignored.
        if(mAdapter == null) return;

        AirDeviceSetting setting = mAdapter.getItem(pos);
        if(setting == null) return;

        if(mBlockingEventOccurred) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AirController.instance().getActivity());
            // On OK, handleBackNavigation(false) is called repeatedly until it returns false,
            // which pops every level of the parent BrowseFragment. The activity is then asked to
            // show the device settings layout again. All of this needs the parent fragment to be a
            // BrowseFragment.
            builder.setTitle(R.string.browsing_session_expired_title)
                    .setMessage(R.string.browsing_session_expired_description)
                    .setPositiveButton(R.string.gen_txt_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Fragment parent = getParentFragment();
                            if (parent != null && parent instanceof BrowseFragment) {
                                while((((BrowseFragment) parent).handleBackNavigation(false))) {
                                    // will pop to top level...
                                }
                                MainActivity activity = (MainActivity)getActivity();
                                if(activity != null) {
                                    activity.showBrowseDeviceSettingsLayout();
                                }
                            }
                        }
                    });
            builder.show();
        } else if(setting.isContainer()) {
            // Only container rows navigate. The row's name becomes the child's
            // PARENT_CONTAINER_TITLE and its type becomes the child's fragment type. The parent
            // BrowseFragment receives this fragment's id along with them. A non-container row does
            // nothing in this method.
            Activity parent = getActivity();
            if(parent != null && parent instanceof MainActivity) {
                Fragment parentFrag = getParentFragment();
                if(parentFrag != null && parentFrag instanceof BrowseFragment) {
                    Bundle args = new Bundle();
                    args.putString(PARENT_CONTAINER_TITLE, setting.getName());
                    ((BrowseFragment) parentFrag).browseDeviceSettings(getId(), setting.getType(), args);
                }
            }
        }
    }

    @Override
    public ListView getListView(){
        ListView item;

        // ListFragment.getListView throws IllegalStateException while its content view does not
        // exist. This override returns null in that case instead, so callers throughout the class
        // check for null rather than catching the exception.
        try {
            item = super.getListView();
        } catch (IllegalStateException e) {
            item = null;
        }

        if (item == null){
            item = null;
        }

        return item;
    }

    public String getBreadCrumbName() {

        // Reads the type from the arguments rather than from mCurrentType, so the result does not
        // depend on onCreate having run. Home gives the device settings string from the
        // application context. Other types give the stored PARENT_CONTAINER_TITLE, or null when
        // there are no arguments.
        int framgentType = TYPE_HOME;
        if(getArguments() != null) {
            framgentType = getArguments().getInt("com.philips.airstudio.fragmenttypekey", TYPE_HOME);
        }
        String string = null;
        if(framgentType == TYPE_HOME) {
            string = ASApplication.getAppContext().getResources().getString(R.string.device_settings);
        } else {
            Bundle bundle = getArguments();
            if(bundle != null) {
                string = bundle.getString(PARENT_CONTAINER_TITLE);
            }
        }
        return string;
    }

    private void updateListViewAdapter() {
        // Points the existing adapter at mDMR again so that it redraws from the current renderer.
        // Does nothing when there is no adapter yet.
        if(mAdapter != null) {
            mAdapter.setDMR(mDMR);
        }
    }

    @SuppressLint("NewApi")
    public void updateOptionsMenu() {
        // Force an action bar menu update
        SherlockFragmentActivity parent = getSherlockActivity();
        if (parent != null) {
            parent.invalidateOptionsMenu();
        }
    }

    /*
     * Receives the controller broadcasts coming from the air backend
     */
    public class AirControllerReceiver extends BroadcastReceiver {

        /**
         * Registered only on the home screen, for every controller action. Losing Wi-Fi refreshes
         * the adapter and changes the empty view's text. Getting Wi-Fi back refreshes the adapter
         * and restores the browsing text through applyPlaceholders. All other controller actions
         * are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
                updateListViewAdapter();
                TextView emptyTextView = (TextView) getView().findViewById(R.id.emptylistview_browseradio_tv);
                if (emptyTextView != null) {
                    emptyTextView.setText(R.string.emptyview_speakers_waiting_wifi_text);
                }
            } else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
                updateListViewAdapter();
                applyPlaceholders();
            }
        }

    }

    /*
     * Use this method to install broadcast, receivers
     */
    private void initialiseAirControllerReceiver() {
        // Only TYPE_HOME listens to controller broadcasts. Other types leave mCtrlReceiver null,
        // and onPause relies on that when it unregisters.
        switch (mCurrentType) {
            case TYPE_HOME:
                listenToAirControllerBroadcasts();
                break;
        }
    }

    /*
     * Listen to ALL INTENTS from the backend
     */
    private void listenToAirControllerBroadcasts() {
        // Each call creates and registers a new receiver in mCtrlReceiver, so it must run once per
        // resume and be paired with the unregister in onPause.
        Activity parent = getActivity();
        if(parent != null) {
            // Listen to broadcasts from the Controller
            IntentFilter controllerActions = AirController.instance().getAllActionsFilter();
            // Register receivers
            mCtrlReceiver = new AirControllerReceiver();
            parent.registerReceiver(mCtrlReceiver, controllerActions);
        }
    }

    /*
     * Ensure that when part of the application changes the current DMR, this fragment
     * changes with it
     */
    public class DMRChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The factory reset screen ignores the event entirely. On any other sub-screen, a back
            // press first removes the screen that shows the old speaker's settings. mDMR is then
            // refreshed, and on home the list is rebuilt for the new speaker.
            if (intent.getAction().equals("VIEW_DMR_CHANGED")) {

                // Do nothing while on the factory reset screen
                if (mCurrentType != AirDeviceSetting.TYPE_FACTORY_RESET) {
                    // make sure no old device settings are visible
                    if (mCurrentType != TYPE_HOME) {
                        MainActivity ma = (MainActivity) getActivity();
                        if (ma != null) {
                            ma.onBackPressed();
                        }
                    }
                    boolean dmrUpdated = updateCurrentDMR();
                    if (dmrUpdated) {
                        // Nothing to be done here...
                    }

                    if (mCurrentType == BrowseDeviceSettingsFragment.TYPE_HOME) {
                        // Load the DMR settings
                        populateSettings();
                    }
                }
            }
        }

    }

    private void listenToCurrentDMRBroadcasts() {
        // Keeps at most one renderer receiver. The old one is unregistered first, then a new one
        // is registered with the filter that mDMR supplies, or none when there is no mDMR.
        // updateCurrentDMR calls this on every refresh, so changing renderer moves the
        // subscription with it.
        Activity parent = getActivity();
        if(parent != null) {
            // Stop listening to old DMR
            if (mDMRReceiver != null) {
                parent.unregisterReceiver(mDMRReceiver);
                mDMRReceiver = null;
            }

            if (mDMR != null) {
                mDMRReceiver = new AirDMRReceiver();
                // Obtain a filter for renderers actions
                IntentFilter dmrActions = mDMR.getActionsFilter(26107992);
                parent.registerReceiver(mDMRReceiver, dmrActions);
            }
        }
    }

    /*
     * Receives all the renderer broadcasts coming from the air backend
     */
    public class AirDMRReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the renderer action name. Actions that match none of the branches are
            // only logged.
            ALog.d("BrowseSettings", "AirDMRReceiver: "+intent.getAction());

            if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")) {
                // update adapter
                ALog.d("BrowseSettings", "Queue updated - refreshing listView");
                updateListViewAdapter();
                // The action bar progress is cleared only once the renderer reports it is no
                // longer adding to the queue, and the action bar menu is refreshed at the same
                // time.
                if(mDMR != null && !mDMR.isAddingToQueue()) {
                    SherlockFragmentActivity act = getSherlockActivity();
                    if (act != null) {
                        act.setSupportProgressBarIndeterminateVisibility(false);
                        VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
                    }
                }
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR")) {
                // update adapter
                ALog.d("BrowseSettings", "Async operation failed - refreshing listView");
                updateListViewAdapter();
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
                ALog.d("BrowseSettings", "Current device went offline - don`t do anything");
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
                ALog.d("BrowseSettings", "Current device went online again - don`t do anything");
                // When the renderer comes back online or a firmware check finishes, updateUI
                // refreshes the header, the title and the list, unless the name field is being
                // typed into.
                updateUI();
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_FW_CHECK_PERFORMED")) {
                updateUI();
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_RSSI_UPDATED")) {
                updateUISpeakerInfoRSSI();
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY")) {
                ALog.d("BrowseSettings", "Device Settings updated successfully");
                // After a successful change, the network screen is rebuilt from the component's
                // network settings. Every other screen only refreshes its header.
                if (mAdapter != null && mAdapter instanceof DeviceAdvancedNetSettingsListAdapter) {
                    browseNetworkSettingsResults();
                } else {
                    updateUISpeakerInfo();
                }
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_AUDIO_DELAY_CHANGED")) {
                ALog.d("BrowseSettings", "Audio delay updated");
                // A delay change rebuilds the audio delay list only while that list is the one
                // showing.
                if (mAdapter != null && mAdapter instanceof DeviceSettingsAudioDelayListAdapter) {
                    browseAudioDelay();
                }
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_DEVICE_SETTINGS_CHANGE_FAILED")) {
                // The failure toast is shown only while the fragment is still attached to an
                // activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.device_setting_change_failed, Toast.LENGTH_LONG).show();
                }
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_METADATA_LOADED ")) {
                // propagate changes
                ALog.d("BrowseSettings","Device MetaData updated");
                updateUISpeakerInfo();
            } else {
                ALog.d("BrowseSettings", "Event received from DMR");
            }
        }
    }

    /*
     * Ensure that when part of the application changes mode on the current DMR, this fragment
     * changes with it
     */
    public class DMRModeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs the new source from the NewSource extra. No state in this fragment
            // changes.
            if (intent.getAction().equals("DMR_MODE_CHANGED")) {
                String newMode = intent.getStringExtra("NewSource");
                if (newMode != null) {
                    ALog.d("BrowseSettings", "Mode changed to " + newMode);
                } else {
                    ALog.d("BrowseSettings", "Mode changed");
                }
            }

        }

    }

    /*
     * Use this method to install broadcast, receivers
     */
    private void initialiseDMRModeChangeReceiver() {
        // Registered on every resume for all types and unregistered in onPause. Each call replaces
        // mModeChangeReceiver with a new instance.
        Activity parent = getActivity();
        if(parent != null) {
            // Listen to broadcasts from the Activity
            mModeChangeReceiver = new DMRModeChangeReceiver();

            IntentFilter changeViewDMRActions = new IntentFilter("DMR_MODE_CHANGED");

            // Register receivers
            parent.registerReceiver(mModeChangeReceiver, changeViewDMRActions);
        }
    }

    /*
     * Use this method to install broadcast, receivers
     */
    private void initialiseDMRChangeReceiver() {
        // Registered before updateCurrentDMR in onResume. It is paired with the unregister in
        // onPause, like the other receivers.
        Activity parent = getActivity();
        if(parent != null) {
            // Listen to broadcasts from the Activity
            mChangeReceiver = new DMRChangeReceiver();

            IntentFilter changeViewDMRActions = new IntentFilter("VIEW_DMR_CHANGED");

            // Register receivers
            parent.registerReceiver(mChangeReceiver, changeViewDMRActions);
        }
    }

    /*
     * This will set mDMR to the current one.
     * As this class is capable of detecting remote changes of DMRs as well, we must
     * be able to detect changes to DMRs and act on it by switching our current state.
     *
     * @return true if the current DMR was updated and its broadcasts are being listened to
     */
    private boolean updateCurrentDMR() {
        // For example, if the activity's current renderer is offline and getOrderedOnlineDMRs
        // returns [B, C], B becomes the candidate. If that list is null or empty, the offline
        // renderer is kept. A null current renderer is kept as null.
        boolean dmrUpdated = false;

        ALog.d("BrowseSettings", "updateCurrentDMR() ");

        // Obtain Reference to current DMR
        final MainActivity parent = (MainActivity) getActivity();
        if(parent != null && parent instanceof MainActivity) {
            AirDMR currentDMR = parent.getCurrentDMR();
            if(currentDMR != null && !currentDMR.isOnline()) {
                // we got the current DMR as an offline speaker, let's try to choose the first online
                ArrayList<AirDMR> availableDMRs = MainActivity.instance().getOrderedOnlineDMRs();
                if(availableDMRs != null && availableDMRs.size() > 0) {
                    currentDMR = availableDMRs.get(0);
                }
            }

            ALog.d("BrowseSettings", "currentDMR :"+currentDMR);
            ALog.d("BrowseSettings", "mDMR :"+mDMR);

            // If there is a Different DMR - update the handler
            if (mDMR != currentDMR) {

                ALog.d("BrowseSettings", "DMR changed...");

                // Poor Signal Alert should only be shown once
                if(mCurrentType == TYPE_HOME) {
                    ALog.d("BrowseSettings", "DMR changed... let's check for poor network");
                    if (!bPoorSignalWarningShown && parent != null && currentDMR != null) {
                        RSSI rssi = currentDMR.getComponent().getRSSI();
                        if (rssi != null && rssi.isPoor()) {
                            // Show warning : network connection is poor. Move speaker closer to improve
                            String sRSSI = rssi.getRSSIString();
                            // Percent signs are removed from the RSSI text before it goes into the
                            // analytics event, so "40%" is posted as "40".
                            if(sRSSI != null) sRSSI = sRSSI.replaceAll("%","");
                            Analytics.instance().postSystemActionEvent("poornetworkstrength", sRSSI, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(AirController.instance().getActivity());
                            builder.setTitle(R.string.network_strength_poor)
                                    .setMessage(R.string.network_strength_poor_description)
                                    .setPositiveButton(R.string.gen_txt_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            bPoorSignalWarningShown = true;
                                        }
                                    });
                            // Showing the dialog can fail, so it is guarded to avoid a crash
                            try {
                                // Set before the call to .show() so that it can't get shown again
                                // before the user clicks OK on the dialog box
                                bPoorSignalWarningShown = true;
                                builder.show();
                            } catch(WindowManager.BadTokenException e) {
                                // catch the current issue to avoid crash
                            } catch(Exception e) {

                            }
                        }
                    }
                }
            }

            // Set the current DMR
            mDMR = currentDMR;

            // When switching to a Generation 1 speaker, pop back out of these settings
            if(mDMR != null && mDMR.getFirmwareGeneration().equals(AirDMR.FIRMWARE_GENERATION.GENERATION_ONE)) {
                // For a Generation 1 renderer with a non-empty back stack, the method pops the
                // stack and returns false without registering receivers or touching the title or
                // adapter. If the stack is empty or the pop throws, it carries on as for any other
                // renderer.
                ALog.d("WebView", "Closing BrowseDeviceSettings because switched to Generation 1 DMR");
                final FragmentManager fragMan = parent.getSupportFragmentManager();
                if(fragMan.getBackStackEntryCount() > 0) {
                    try {
                        fragMan.popBackStack();
                        return dmrUpdated;
                    } catch(Exception e) {
                        // if popping fails, carry on with this fragment
                    }
                }
            }
            // Runs even when the renderer did not change, so the renderer receiver is unregistered
            // and registered again on each call.
            listenToCurrentDMRBroadcasts();

            // update actionBar title
            setScreenTitle();

            ALog.d("BrowseSettings","updated to DMR - "+((mDMR == null) ? "<none>" : mDMR.getName()));
            updateListViewAdapter();

            if(mAdapter != null) {
                // notifyDataSetInvalidated makes the list treat its current data as no longer
                // valid, so the rows drawn for the previous renderer are discarded.
                mAdapter.notifyDataSetInvalidated();
            }

            if(mDMR != null && mDMR.getComponent() != null) {
                // Asks the renderer's component to register for speaker events. This happens on
                // every call, including every onResume.
                mDMR.getComponent().registerSpeakerEvents();
            }
            // true here means an activity was attached and the renderer refresh ran. It does not
            // mean the renderer changed.
            dmrUpdated = true;
        } else {
            // Stay with mDMR = null...
            ALog.d("BrowseSettings","No DMR Set - No Activity bound");
        }
        // Returns false when there is no activity (mDMR is left unchanged) or after the Generation
        // 1 pop.
        return dmrUpdated;
    }

    /*
     * Show the browsing placeholder on the empty list
     */
    private void applyPlaceholders() {

        // Resets the empty list view to its browsing state: the progress bar is visible and the
        // browsing text is shown. It reads getView() directly, so it must only run while the
        // fragment's view exists, as it does from onResume and the Wi-Fi receiver.
        Activity parent = getActivity();
        if(parent != null) {
            // Apply "searching" text and show progress bar
            ProgressBar pb = (ProgressBar) getView().findViewById(R.id.emptylistview_browsesettings_pb);
            if (pb != null) {
                pb.setVisibility(View.VISIBLE);
            }

            String msg = this.getResources().getString(R.string.emptyview_browsesettings_browsing_text);

            // Show placeholder text
            TextView emptyTextView = (TextView) getView().findViewById(R.id.emptylistview_browsesettings_tv);
            if (emptyTextView != null) {
                emptyTextView.setText(msg);
            }
        }
    }

    /*
     * Initialises the DMR data structure to match the type expected by the fragment
     */
    public void browseSettingsRoot() {
        // Builds the home list. The old adapter's rows are cleared, and a new
        // EnhancedDeviceSettingsListAdapter is filled with the component's top-level settings.
        // Dividers are removed, and both header refreshes are started. Without mDMR or its
        // component, nothing changes.
        synchronized (this) {
            if(mDMR != null && mDMR.getComponent() != null) {
                // empty current data if already present
                if(mAdapter != null) {
                    mAdapter.clear();
                }

                mAdapter = new EnhancedDeviceSettingsListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
                mAdapter.setData(mDMR.getComponent().getToplevelSettings());
                setListAdapter(mAdapter);

                final ListView listView = getListView();
                if (listView != null) {
                    listView.setDividerHeight(0);
                    listView.setFooterDividersEnabled(false);
                }

                updateUISpeakerInfo();
                updateUISpeakerInfoRSSI();
            }
        }
    }

    /*
     * Initialises the DMR data structure to match the type expected by the fragment
     */
    public void browseSettings() {
        // The old adapter is cleared but stays in mAdapter. Per-type methods that create an
        // adapter only when mAdapter is null will reuse this cleared one, while the others replace
        // it. Unknown types are logged and keep the cleared adapter.
        synchronized (this) {
            if(mDMR != null && mDMR.getComponent() != null) {
                // empty current data if already present
                if(mAdapter != null) {
                    mAdapter.clear();
                }

                switch (mCurrentType) {
                    case AirDeviceSetting.TYPE_SOUND_SETTINGS:
                        ALog.d("BrowseSettings", "browseSettings() sound settings");
                        // Both band requests use this fragment as their callback, so their answers
                        // reach bandsResults, and each answer replaces the list data.
                        showGeneralDescription(R.string.settings_general_description_eq);
                        final ListView listView = getListView();
                        if (listView != null) {
                            listView.setDividerHeight(0);
                            listView.setFooterDividersEnabled(false);
                        }

                        // Fire off request to populate EQ bands so that listview reflects them
                        mDMR.getComponent().browseLastKnownEQBands(this);

                        // Fire off a browse bands request to update values asynchronously
                        mDMR.getComponent().browseEQBands(this);
                        break;

                    case AirDeviceSetting.TYPE_LANGUAGE:
                        ALog.d("BrowseSettings", "browseSettings() language");
                        browseLanguageSettings();
                        break;

                    case AirDeviceSetting.TYPE_FIRMWARE_UPGRADE:
                        ALog.d("BrowseSettings", "browseSettings() firmware upgrade");
                        // The firmware upgrade type hands off to the activity's firmware check
                        // layout and sets no adapter.
                        browseFirmwareAvailability();
                        break;
                    case AirDeviceSetting.TYPE_NETWORK_SETTINGS:
                        browseNetworkSettingsResults();
                        break;
                    case AirDeviceSetting.TYPE_DEVICE_INFORMATION:
                        ALog.d("BrowseSettings", "browseSettings() device information");
                        browseDeviceInformation();
                        break;
                    case AirDeviceSetting.TYPE_FACTORY_RESET:
                        ALog.d("BrowseSettings", "browseSettings() factory reset");
                        browseFactoryResetSettings();
                        break;
                    case AirDeviceSetting.TYPE_LEGAL:
                        ALog.d("BrowseSettings", "browseSettings() legal");
                        browseLegalSettings();
                        break;
                    case AirDeviceSetting.TYPE_AUX_IN_DETECTION:
                        ALog.d("BrowseSettings", "browseSettings() auxin detection notification");
                        browseDeviceAuxinDetectionSettings();
                        break;
                    case AirDeviceSetting.TYPE_AUDIO_NOTIFICATION:
                        ALog.d("BrowseSettings", "browseSettings() device audio notification");
                        browseDeviceAudioNotificationSettings();
                        break;
                    case AirDeviceSetting.TYPE_BLUETOOTH:
                        ALog.d("BrowseSettings", "browseSettings() bluetooth settings");
                        browseDeviceBluetoothSettings();
                        break;
                    case AirDeviceSetting.TYPE_NETWORK_STATUS:
                        ALog.d("BrowseSettings", "browseSettings() network status");
                        browseNetworkStatus();
                        break;
                    case AirDeviceSetting.TYPE_SLEEP_TIMER:
                        ALog.d("BrowseSettings", "browseSettings() sleep timer");
                        browseSleepTimer();
                        break;
                    case AirDeviceSetting.TYPE_AUDIO_DELAY:
                        ALog.d("BrowseSettings", "browseSettings() audio delay");
                        browseAudioDelay();
                        break;
                    default:
                        ALog.d("BrowseSettings", "browseSettings() unknown setting:"+mCurrentType);
                        break;
                }
            }
        }
    }

    private void showGeneralDescription(int settingsGeneralDescription) {
        // Makes the description text above the list visible. Nothing in this class hides it again,
        // so it stays visible for the life of this view.
        if(txtGeneralSettingDescription != null) {
            txtGeneralSettingDescription.setVisibility(View.VISIBLE);
            txtGeneralSettingDescription.setText(settingsGeneralDescription);
        }
    }

    /*
     * Browse and process the network settings of the DMR
     */
    @SuppressLint("UseSparseArrays")
    private void browseNetworkSettingsResults() {
        // Also called by the renderer receiver after a successful settings change, so the updated
        // values are shown. When mAdapter is non-null it must be a
        // DeviceAdvancedNetSettingsListAdapter, because of the cast below. When it is null, one is
        // created. The adapter is filled with the component's network settings map.
        ALog.d("BrowseSettings", "browseSettings() network settings");
        ALog.d("BrowseSettings", "browseNetworkSettingsResults");
        if(mDMR != null && mDMR.getComponent() != null) {
            if (mAdapter == null) {
                mAdapter = new DeviceAdvancedNetSettingsListAdapter(mDMR, getActivity(), new HashMap<Integer, AirDeviceSetting>());
            }
            ((DeviceAdvancedNetSettingsListAdapter) mAdapter).setData(mDMR.getComponent().getNetworkSettings());
            setListAdapter(mAdapter);
        }
        if(getListView() != null) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }
    }

    /*
     * Browse and process the aux-in detection setting
     */
    private void browseDeviceAuxinDetectionSettings() {
        if(mDMR != null && mDMR.getComponent() != null) {
            // If the component cannot detect the aux-in level, the not-supported screen is shown.
            // Otherwise a new DeviceSettingsAudioInDetectionListAdapter is given a list of exactly
            // one setting.
            if(!mDMR.getComponent().isAuxInLevelDetectionSupported()) {
                applyFunctionNotSupported();
            } else {
                List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
                AirDeviceSetting tbdSetting = new AirDeviceNameSetting(19, "NetRemote Node not available", false);
                settings.add(tbdSetting);

                if(mAdapter != null) {
                    mAdapter.clear();
                }

                mAdapter = new DeviceSettingsAudioInDetectionListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
                mAdapter.setData(settings);
                setListAdapter(mAdapter);

                if(getListView() != null) {
                    getListView().setDivider(null);
                    getListView().setDividerHeight(0);
                }
            }
        }
    }

    /*
     * Browse and process the bluetooth settings
     */
    private void browseDeviceBluetoothSettings() {
        if(mDMR != null && mDMR.getComponent() != null) {
            // Both Bluetooth auto reconnection and Bluetooth status must be supported. Lacking
            // either one shows the not-supported screen.
            if(!(mDMR.getComponent().isBluetoothAutoReconnectionSupported() && mDMR.getComponent().isBluetoothStatusSupported())) {
                applyFunctionNotSupported();
            } else {
                List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
                AirDeviceSetting tbdSetting = new AirDeviceNameSetting(19, "NetRemote Node not available", false);
                settings.add(tbdSetting);

                if(mAdapter != null) {
                    mAdapter.clear();
                }

                mAdapter = new DeviceSettingsBluetoothListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
                mAdapter.setData(settings);
                setListAdapter(mAdapter);

                if(getListView() != null) {
                    getListView().setDivider(null);
                    getListView().setDividerHeight(0);
                }
            }
        }
    }

    /*
     * Browse and process firmware availability
     */
    private void browseFirmwareAvailability() {
        // Uses the activity's static instance rather than getActivity().
        MainActivity.instance().showFwCheckLayout();
    }

    /*
     * Browse and process the factory reset setting
     */
    private void browseFactoryResetSettings() {
        if(mDMR != null && mDMR.getComponent() != null) {
            // There is no support check here: the factory reset adapter is built whenever a
            // renderer with a component exists, and it receives one setting.
            List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
            AirDeviceSetting tbdSetting = new AirDeviceNameSetting(9, "NetRemote Node not available", false);
            settings.add(tbdSetting);

            if(mAdapter != null) {
                mAdapter.clear();
            }

            // let this always show the reset prompt...
            mAdapter = new DeviceSettingsFactoryResetListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
            mAdapter.setData(settings);
            setListAdapter(mAdapter);

            if(getListView() != null) {
                getListView().setDivider(null);
                getListView().setDividerHeight(0);
            }
        }
    }

    /*
     * Browse and process the audio notification setting
     */
    private void browseDeviceAudioNotificationSettings() {
        if(mDMR != null && mDMR.getComponent() != null) {
            if(!mDMR.getComponent().isAudioNotificationSupported()) {
                applyFunctionNotSupported();
            } else {
                // The description is shown only when audio notification is supported, just before
                // the one-setting list is built.
                showGeneralDescription(R.string.settings_general_description_audio_notification);
                List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
                AirDeviceSetting tbdSetting = new AirDeviceNameSetting(14, "NetRemote Node not available", false);
                settings.add(tbdSetting);

                if(mAdapter != null) {
                    mAdapter.clear();
                }

                mAdapter = new DeviceSettingsAudioNotificationListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
                mAdapter.setData(settings);
                setListAdapter(mAdapter);

                if(getListView() != null) {
                    getListView().setDivider(null);
                    getListView().setDividerHeight(0);
                }
            }
        }
    }

    /*
     * Browse and process the network signal status
     */
    private void browseNetworkStatus() {
        if(mDMR != null && mDMR.getComponent() != null) {
            List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
            // The list holds a single AirDeviceNetSetting labelled with the RSSI string and
            // starting at value 0. If an adapter already exists it is reused. Otherwise a
            // DeviceNetRSSISettingsListAdapter is created.
            AirDeviceNetSetting rss = new AirDeviceNetSetting(6, AirService.instance().getResources().getString(R.string.net_rssi), Long.valueOf(0), false);
            settings.add(rss);

            if (mAdapter == null) {
                mAdapter = new DeviceNetRSSISettingsListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
            }
            mAdapter.setData(settings);
            setListAdapter(mAdapter);

            if(getListView() != null) {
                getListView().setDivider(null);
                getListView().setDividerHeight(0);
                // setScrollContainer(false) removes the list from the window's scrollable
                // containers, which the window uses to decide between resizing and panning when a
                // soft keyboard opens.
                getListView().setScrollContainer(false);
            }
        }
    }

    /*
     * Browse and process the audio delay setting
     */
    private void browseAudioDelay() {
        // The renderer receiver also calls this on each delay change. The previous audio delay
        // adapter's own receiver is unregistered before the adapter is replaced, because onPause
        // can reach only the adapter that is current.
        ALog.d("BrowseSettings", "browseSettings() audio delay");
        List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
        AirDeviceSetting tbdSetting = new AirDeviceNameSetting(10, "NetRemote Node not available", false);
        settings.add(tbdSetting);

        if(mAdapter != null) {
            mAdapter.clear();
        }
        if(mAdapter instanceof DeviceSettingsAudioDelayListAdapter) {
            ((DeviceSettingsAudioDelayListAdapter) mAdapter).unregisterReceiver();
        }

        mAdapter = new DeviceSettingsAudioDelayListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
        mAdapter.setData(settings);
        setListAdapter(mAdapter);

        if(getListView() != null) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }
    }

    /*
     * Browse and process the sleep timer setting
     */
    private void browseSleepTimer() {

        // Builds the one-setting sleep timer list, then makes sure a duration timer exists before
        // updateDuration starts ticking on it.
        ALog.d("BrowseSettings", "browseSettings() sleep timer settings");
        List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
        AirDeviceSetting tbdSetting = new AirDeviceNameSetting(10, "NetRemote Node not available", false);
        settings.add(tbdSetting);
        if(mAdapter != null) {
            mAdapter.clear();
        }

        mAdapter = new DeviceSettingsSleepTimerListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
        mAdapter.setData(settings);
        setListAdapter(mAdapter);

        if(getListView() != null) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }

        // Assert there's a live sleep timer
        if(mDurationTimer == null) {
            // Creating the timer here meets updateDuration's requirement that mDurationTimer is
            // non-null when it is entered.
            mDurationTimer = new Timer();
        }

        updateDuration();
    }

    private void updateDuration() {
        // mDurationTimer must be non-null on entry, as browseSleepTimer ensures. The existing
        // timer is cancelled and replaced because a cancelled Timer cannot schedule new tasks.
        // Replacing it also keeps at most one ticking task. The first tick runs at once, and later
        // ticks run every 1000 ms.
        if(mDurationTimer != null) {
            mDurationTimer.cancel();
            mDurationTimer = null;
            // restart
            mDurationTimer = new Timer();
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // update on the UI thread...
                if(getActivity() != null) {
                    // TimerTask.run executes on the timer's own thread, so loading the sleep state
                    // and redrawing the list are posted to the UI thread. If the fragment is
                    // detached, that tick is skipped.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(mDMR != null && mDMR.getComponent() != null) {
                                mDMR.getComponent().loadSleepState();
                            }
                            if(mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        };
        mDurationTimer.schedule(task, 0, 1000);
    }

    /*
     * Browse and process the legal information
     */
    private void browseLegalSettings() {

        // Replaces the adapter with a new legal adapter holding one setting. Unlike most other
        // branches, there is no mDMR check here.
        ALog.d("BrowseSettings", "browseSettings() legal settings");
        List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
        AirDeviceSetting tbdSetting = new AirDeviceNameSetting(10, "NetRemote Node not available", false);
        settings.add(tbdSetting);
        if(mAdapter != null) {
            mAdapter.clear();
        }

        mAdapter = new DeviceSettingsLegalListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
        mAdapter.setData(settings);
        setListAdapter(mAdapter);

        if(getListView() != null) {
            getListView().setDivider(null);
            getListView().setDividerHeight(0);
        }
    }

    private void updateSignalStrength() {
        // Runs only when a renderer with a component exists. It calls updateRSSI once directly,
        // then schedules a task with no delay that repeats every 20000 ms, so two updates happen
        // at the start. Any previous timer is cancelled first, so only one signal task runs. The
        // task runs on the timer thread, not the UI thread.
        if(mDMR != null && mDMR.getComponent() != null) {
            mDMR.getComponent().updateRSSI();

            if (mRSSITimer != null) {
                mRSSITimer.cancel();
                mRSSITimer = null;
            }

            mRSSITimer = new Timer();

            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if(mDMR != null && mDMR.getComponent() != null) {
                        mDMR.getComponent().updateRSSI();
                        // If network entry 508 is missing, the task asks the component to load the
                        // network settings again. RunUpdateUIElementsAsync reads the IP from that
                        // same entry.
                        if (mDMR.getComponent().getNetworkSettings().get(508) == null || mDMR.getComponent().getNetworkSettings().get(508).equals("")) {
                            ALog.d("Fragment", "Network settings are not ready, refresh it from RSSI updater thread");
                            mDMR.getComponent().loadNetworkSettings();
                        }
                    }
                }
            };
            mRSSITimer.schedule(task, 0, 20000L);
        }
    }

    private void applyFunctionNotSupported() {
        // If mAdapter is already set (browseSettings clears it but keeps it), that adapter
        // receives the one-setting data. A DeviceSettingsFunctionNotSupportedListAdapter is
        // created only when there is no adapter at all.
        if(mDMR != null && mDMR.getComponent() != null) {
            List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
            AirDeviceNameSetting tbdSetting = new AirDeviceNameSetting(3, "NetRemote Node not available", false);
            settings.add(tbdSetting);
            if (mAdapter == null) {
                mAdapter = new DeviceSettingsFunctionNotSupportedListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
            }
            mAdapter.setData(settings);
            setListAdapter(mAdapter);
            if(getListView() != null) {
                getListView().setDivider(null);
                getListView().setDividerHeight(0);
            }
        }
    }

    /*
     * Browse and process basic device information
     */
    private void browseDeviceInformation() {
        if(mDMR != null && mDMR.getComponent() != null) {
            // The device type number row is always added. The firmware version and device id rows
            // are added only when those values are non-null, giving one to three rows. For
            // example, a renderer without a UUID shows two rows.
            List<AirDeviceSetting> settings = new ArrayList<AirDeviceSetting>();
            AirDeviceNetSetting dt = new AirDeviceNetSetting(3, AirService.instance().getResources().getString(R.string.device_typenumber), mDMR.getDeviceTypeNumber(), false);
            settings.add(dt);
            if (mDMR.getDeviceFirmwareVersion() != null) {
                AirDeviceNetSetting netSet = new AirDeviceNetSetting(3, AirService.instance().getResources().getString(R.string.device_firmware_version), mDMR.getDeviceFirmwareVersion(), false);
                settings.add(netSet);
            }
            if (mDMR.getComponent().getDMRUUID() != null) {
                AirDeviceNetSetting netSet = new AirDeviceNetSetting(3, getResources().getString(R.string.device_id), mDMR.getComponent().getDMRUUID(), false);
                settings.add(netSet);
            }

            if (mAdapter == null) {
                mAdapter = new DeviceNetSettingsListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
            }

            mAdapter.setData(settings);
            setListAdapter(mAdapter);
        }
    }

    /*
     * Update all ui components with the relevant data fields
     * Except signal strength
     */
    private void updateUI() {
        // Refreshes nothing while the speaker name field is the input method target, so a refresh
        // cannot replace text the user is entering.
        if(mDMR != null && mDMR.getComponent() != null && !isInputTypingActive()) {
            updateUISpeakerInfo();
            setScreenTitle();
            if(mAdapter != null) {
                mAdapter.notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public void bandsResults(final List<? extends AirDeviceSetting> bands) {
        // A null band list is ignored. The rest is posted to the UI thread. The bands are copied,
        // so the caller's list is untouched, and one blank setting is appended at the end; for
        // example, five bands become six rows. Any exception inside the posted block is swallowed.
        if(bands != null) {
            final Activity parent = getActivity();
            if(parent != null) {
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(mDMR != null) {
                                // Adding empty line at the end on the EQ Bands list
                                List<AirDeviceSetting> bandList = new ArrayList<>(bands);
                                bandList.add(new AirDeviceSetting(0, "", false));

                                if (mAdapter == null) {
                                    mAdapter = new SoundSettingsListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
                                }
                                mAdapter.setData(bandList);
                                setListAdapter(mAdapter);
                            }
                        } catch(Exception e) {
                            // catch any NPE`s
                        }
                    }
                });
            }
        }
    }
    /*
     * Browse and process the language settings
     */
    private void browseLanguageSettings() {
        // Unsupported languages give the not-supported screen at once. Otherwise the component is
        // queried, and the result is handled in the callback on the UI thread.
        ALog.d("BrowseSettings", "browseLanguageSettings()");
        if(mDMR != null && mDMR.getComponent() != null) {
            // check if language is supported
            if(!mDMR.getComponent().isLanguageSupported()) {
                applyFunctionNotSupported();
                return;
            }
            mDMR.getComponent().browseLanguages(new AirComponentLanguageCallback() {

                @Override
                public void languageResults(final List<AirDeviceSetting> langs) {
                    ALog.d("BrowseSettings", "browseLanguageSettings() languageResults");
                    final Activity parent = getActivity();
                    if(parent != null) {
                        // Ensure we are running on the UIThread
                        parent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A null or empty language list shows the not-supported screen
                                    // instead of an empty list.
                                    if(langs != null && !langs.isEmpty()) {
                                        if(mAdapter == null) {
                                            mAdapter = new DeviceSettingsLanguageListAdapter(mDMR, getActivity(), new ArrayList<AirDeviceSetting>());
                                        }

                                        mAdapter.setData(langs);
                                        setListAdapter(mAdapter);
                                    } else {
                                        applyFunctionNotSupported();
                                    }
                                } catch(Exception e) {
                                    // this will be caught - issue is if user leaves fragment
                                    // when this callback is running
                                }
                            }
                        });
                    }
                }

                @Override
                public void languageQueryFailed() {
                    // A failed query also ends on the not-supported screen, posted to the UI
                    // thread like the success path.
                    final Activity parent = getActivity();
                    if(parent != null) {
                        // Ensure we are running on the UIThread
                        parent.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applyFunctionNotSupported();
                            }
                        });
                    }
                }
            });
        }
    }

    /*
     * Whether the speaker name field is currently the input method target
     */
    private boolean isInputTypingActive() {
        // Only the home screen looks up etSpeakerName, so on sub-screens this returns false.
        boolean isSpeakerTyping = false;
        if(etSpeakerName != null) {
            isSpeakerTyping = etSpeakerName.isInputMethodTarget();
        }
        ALog.d("Activitie", "isInputTypingActive: " + isSpeakerTyping);
        return isSpeakerTyping;
    }

    private void loadSpeakerInfoResources(View v) {
        // Any id missing from the inflated layout leaves its field null. Every writer of these
        // fields checks for that.
        txtSpeakerInfoModel = (TextView) v.findViewById(R.id.txtSpeakerInformationModel);
        txtSpeakerInfoSerial = (TextView) v.findViewById(R.id.txtSpeakerInformationSerial);
        txtSpeakerInfoVersion = (TextView) v.findViewById(R.id.txtSpeakerInformationVersion);
        txtNetworkInfoIP = (TextView) v.findViewById(R.id.txtNetworkInformationIP);
        txtNetworkInfoSSID = (TextView) v.findViewById(R.id.txtNetworkInformationSSID);
        etSpeakerName = (TextView) v.findViewById(R.id.speaker_name_content_tv);
        speakerNamingLayout = (LinearLayout) v.findViewById(R.id.speaker_name_ll);
        iconIV = (ImageView) v.findViewById(R.id.speaker_iv);
        ivSpeakerSignal = (ImageView) v.findViewById(R.id.speaker_signal_iv);
        txtSignalStrength = (TextView) v.findViewById(R.id.txtNetworkStrength);
    }

    private void configureSpeakerInfoResources() {
        // Tapping the name row opens the activity's naming layout with the current speaker name.
        // The tap does nothing while there is no mDMR.
        if(speakerNamingLayout != null) {
            speakerNamingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mDMR != null) {
                        MainActivity.instance().showNamingLayout(mDMR.getName(), true);
                    }
                }
            });
        }
    }

    /**
     * Reads renderer data in doInBackground, off the UI thread, into its own fields, and writes
     * the views in onPostExecute. updateUISpeakerInfo starts a new task each time.
     */
    private class RunUpdateUIElementsAsync extends AsyncTask<String, Void, String> {
        String deviceDMRName, deviceSSID, deviceIP, deviceFWVersion, deviceModelNumber, deviceSerialNumber;
        Bitmap deviceIconBitmap;
        private static final String RELOADING = "reloading";

        @Override
        protected String doInBackground(String... params) {
            if (mDMR != null) {
                deviceDMRName = mDMR.getName();
                // Reload the metadata when the speaker has no name yet
                if (deviceDMRName == null || deviceDMRName.equals("")) {
                    ALog.d("BrowseSettings", "reloading metadata... ");
                    mDMR.reloadMetaData();
                    return RELOADING;
                }
                deviceIconBitmap = mDMR.getIconBitmap();
                deviceModelNumber = mDMR.getDeviceModelNumber();
                deviceSerialNumber = mDMR.getDeviceSerialNumber();
                deviceFWVersion = mDMR.getDeviceFirmwareVersion();

                if (mDMR.getComponent() != null) {
                    // The IP comes from network entry 508 and the SSID from entry 502, and both
                    // are cast to AirDeviceNetSetting. A missing entry leaves its field null. The
                    // sleep state is also loaded here, on the background thread.
                    AirDeviceNetSetting ipAddressSetting = (AirDeviceNetSetting) mDMR.getComponent().getNetworkSettings().get(508);
                    if (ipAddressSetting != null) {
                        deviceIP = ipAddressSetting.getIPAddress();
                    }
                    AirDeviceNetSetting ssidSetting = (AirDeviceNetSetting) mDMR.getComponent().getNetworkSettings().get(502);
                    if (ssidSetting != null) {
                        deviceSSID = ssidSetting.getValue();
                    }
                    mDMR.getComponent().loadSleepState();
                }
            }

            // Any result other than RELOADING lets onPostExecute render the fields.
            return "InitComponentAsynch executed";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final String result) {

            // onPostExecute already runs on the main thread, so runOnUiThread runs the block
            // immediately.
            if (result.equals(RELOADING)) {
                return;
            }

            if (mDMR != null && mDMR.getComponent() != null && BrowseDeviceSettingsFragment.this.getActivity() != null) {
                BrowseDeviceSettingsFragment.this.getActivity().runOnUiThread(
                        new Runnable() {
                            public void run() {

								/*
                                 * This code runs on the UI thread
								 */
                                renderUIFields();
                            }

                            private void renderUIFields() {

                                // The SSID is written only when it is known. The name, model and
                                // serial are written even when null, which leaves those text views
                                // empty.
                                if (deviceSSID != null && txtNetworkInfoSSID != null) {
                                    txtNetworkInfoSSID.setText(deviceSSID);
                                }

                                if (etSpeakerName != null) {
                                    etSpeakerName.setText(deviceDMRName);
                                }

                                if (iconIV != null) {
                                    final Bitmap iconBitmap = deviceIconBitmap;
                                    if (iconBitmap != null) {
                                        iconIV.setImageBitmap(iconBitmap);
                                    }
                                }

                                if (txtSpeakerInfoModel != null) {
                                    txtSpeakerInfoModel.setText(deviceModelNumber);
                                }

                                if (txtSpeakerInfoSerial != null) {
                                    txtSpeakerInfoSerial.setText(deviceSerialNumber);
                                }

                                if (txtSpeakerInfoVersion != null && deviceFWVersion != null) {
                                    // The version shown starts two characters after the first
                                    // underscore. For "AB_C1.0", the underscore is at 2, so the
                                    // text starts at 4 and shows "1.0". With no underscore,
                                    // indexOf returns -1 and the text starts at 1, so "V2.5" shows
                                    // "2.5".
                                    String versionPart = deviceFWVersion.substring(deviceFWVersion.indexOf("_") + 2);
                                    if(versionPart != null) {
                                        txtSpeakerInfoVersion.setText(versionPart);
                                    }
                                }

                                // The IP is written even when it is null, which empties the view.
                                if (mDMR != null && mDMR.getComponent() != null && txtNetworkInfoIP != null) {
                                    txtNetworkInfoIP.setText(deviceIP);
                                }
                            }
                        });

            }
        }
    }

    /**
     * Reads the RSSI object on a background thread, then draws the signal icon and label on the UI
     * thread. updateUISpeakerInfoRSSI starts a new task each time.
     */
    private class RunUpdateUIElementRSSIAsync extends AsyncTask<String, Void, String> {
        RSSI deviceRSSI;

        @Override
        protected String doInBackground(String... params) {
            if (mDMR != null && mDMR.getComponent() != null) {
                deviceRSSI = mDMR.getComponent().getRSSI();
            }

            return "InitComponentAsynch executed";
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final String result) {
            if (mDMR != null && mDMR.getComponent() != null && BrowseDeviceSettingsFragment.this.getActivity() != null) {
                BrowseDeviceSettingsFragment.this.getActivity().runOnUiThread(
                        new Runnable() {
                            public void run() {
								/*
                                 * This code runs on the UI thread
								 */
                                renderUIFields();
                            }

                            private void renderUIFields() {
                                if (mDMR != null && mDMR.getComponent() != null) {

                                    RSSI rssi = deviceRSSI;
                                    if (rssi != null) {
                                        if (ivSpeakerSignal != null && txtSignalStrength != null) {
                                            // Clears the old icon before one of the four branches
                                            // sets the new one.
                                            ivSpeakerSignal.setImageDrawable(null);

                                            long signalStrength = rssi.getRSSINumber();
                                            // Four buckets: 75 and above is excellent, 50 to 74 is
                                            // good, 25 to 49 is fair, and below 25 is poor. For
                                            // example, 60 gives the three-bar icon and the good
                                            // label in the main color. Only fair and poor use
                                            // their own colors.
                                            if (signalStrength >= 75) {
                                                ivSpeakerSignal.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_4));
                                                txtSignalStrength.setText(getResources().getString(R.string.network_strength_level_excellent));
                                                txtSignalStrength.setTextColor(getResources().getColor(R.color.main_color));
                                            } else if (signalStrength >= 50) {
                                                ivSpeakerSignal.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_3));
                                                txtSignalStrength.setText(getResources().getString(R.string.network_strength_level_good));
                                                txtSignalStrength.setTextColor(getResources().getColor(R.color.main_color));
                                            } else if (signalStrength >= 25) {
                                                ivSpeakerSignal.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_2));
                                                txtSignalStrength.setText(getResources().getString(R.string.network_strength_level_fair));
                                                txtSignalStrength.setTextColor(getResources().getColor(R.color.network_strength_fair));
                                            } else if (signalStrength < 25) {
                                                ivSpeakerSignal.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_1));
                                                txtSignalStrength.setText(getResources().getString(R.string.network_strength_level_poor));
                                                txtSignalStrength.setTextColor(getResources().getColor(R.color.network_strength_poor));
                                            }
                                        }
                                    }
                                }
                            }
                        });

            }
        }
    }

    private void updateUISpeakerInfo() {
        // A new task is needed for each refresh because an AsyncTask instance can be executed only
        // once.
        new RunUpdateUIElementsAsync().execute();
    }

    private void updateUISpeakerInfoRSSI() {
        new RunUpdateUIElementRSSIAsync().execute();
    }

    /**
     * Returns the type read in onCreate, TYPE_HOME when there were no arguments.
     */
    public int getCurrentSettingType() {
        return mCurrentType;
    }

    /*
     * Set up the custom action bar view for the given setting type
     */
    @SuppressLint({"NewApi", "InflateParams"})
    public static void showCustomActionView(int currentType) {

        // Static, and works on the activity's static instance rather than on this fragment, so it
        // needs no fragment instance. The tablet flag comes from the is_tablet resource, and any
        // exception while reading it falls back to the phone layout.
        ImageButton btnActionCancel = null;
        boolean tabletMode = false;

        // Check if device is in tablet mode or not
        try {
            tabletMode = MainActivity.instance().getResources().getBoolean(R.bool.is_tablet);
        } catch (Exception e) {
            tabletMode = false;
        }

        // A fresh custom view is inflated on each call, with no parent, and replaces the previous
        // custom view in the action bar.
        View view = ((LayoutInflater) MainActivity.instance().getSystemService("layout_inflater")).inflate(R.layout.actionview_devicesettings_layout, null);

        ActionBar actionBar = MainActivity.instance().getSupportActionBar();
        if (actionBar != null) {

            // Remove home button
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            // Show custom view
            actionBar.setDisplayShowTitleEnabled(false);
            // setDisplayOptions with only DISPLAY_SHOW_CUSTOM replaces every display option flag,
            // which clears the home and title flags as well as setting the custom one.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(view);

            actionBar.show();
        }

        // Configure Settings button
        ImageButton settingsButton = (ImageButton) view.findViewById(R.id.btnActionSettings);
        if (settingsButton != null) {

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MainActivity.instance().showSettings();
                }
            });
        }

        // Configure Volume Button
        ImageButton volumeButton = (ImageButton) view.findViewById(R.id.btnActionVolume);
        if (volumeButton != null) {
            volumeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance().showSpeakersVolume();
                }
            });
        }

        // Setup Back button/actionView
        if (!tabletMode) {

            // Trigger back press
            LinearLayout backAction = (LinearLayout) view.findViewById(R.id.actionview_title_back_ll);
            // On phones the back row triggers the activity's back press. On tablets the cancel
            // button is made visible and does the same.
            if (backAction != null) {
                backAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.instance().onBackPressed();
                    }
                });
            }
        } else {

            // Show cancel button
            btnActionCancel = (ImageButton) view.findViewById(R.id.btnActionCancel);
            if (btnActionCancel != null) {
                btnActionCancel.setVisibility(View.VISIBLE);

                btnActionCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.instance().onBackPressed();
                    }
                });
            }
        }

        // Set title of actionbar
        TextView titleTV = (TextView) view.findViewById(R.id.actionview_title);
        if (titleTV != null) {

            TextView speakerTitleTV = (TextView) view.findViewById(R.id.actionview_title_speaker);
            TextView speakerTitleDividerTV = (TextView) view.findViewById(R.id.actionview_title_speaker_divider);

            String title = null;
            // Types without a case, such as network status or device information, leave the title
            // null, and setText(null) shows an empty title.
            switch (currentType) {
                case BrowseDeviceSettingsFragment.TYPE_HOME:
                    title = MainActivity.instance().getResources().getString(R.string.device_settings);
                    break;
                case AirDeviceSetting.TYPE_SOUND_SETTINGS:
                    title = MainActivity.instance().getResources().getString(R.string.sound_settings_title);
                    break;
                case AirDeviceSetting.TYPE_NETWORK_SETTINGS:
                    title = MainActivity.instance().getResources().getString(R.string.network_settings);
                    break;
                case AirDeviceSetting.TYPE_FIRMWARE_UPGRADE:
                    title = MainActivity.instance().getResources().getString(R.string.software_update);
                    break;
                case AirDeviceSetting.TYPE_FACTORY_RESET:
                    title = MainActivity.instance().getResources().getString(R.string.factory_reset_settings);
                    break;
                case AirDeviceSetting.TYPE_LEGAL:
                    title = MainActivity.instance().getResources().getString(R.string.legal_settings);
                    break;
                case AirDeviceSetting.TYPE_LANGUAGE:
                    title = MainActivity.instance().getResources().getString(R.string.language_settings);
                    break;
                case AirDeviceSetting.TYPE_AUDIO_NOTIFICATION:
                    title = MainActivity.instance().getResources().getString(R.string.audio_notification_settings);
                    break;
                case AirDeviceSetting.TYPE_SLEEP_TIMER:
                    title = MainActivity.instance().getResources().getString(R.string.sleep_timer);
                    break;
                case AirDeviceSetting.TYPE_AUX_IN_DETECTION:
                    title = MainActivity.instance().getResources().getString(R.string.auto_audio_in_settings);
                    break;
                case AirDeviceSetting.TYPE_BLUETOOTH:
                    title = MainActivity.instance().getResources().getString(R.string.source_bluetooth);
                    break;
                case AirDeviceSetting.TYPE_AUDIO_DELAY:
                    title = MainActivity.instance().getResources().getString(R.string.setting_audio_delay_title);
                    break;
            }

            // Tablet sub-screens show the current speaker's name and a divider beside the title.
            // Home hides both, and on tablets it also centers the title and hides the cancel
            // button again.
            if (currentType != BrowseDeviceSettingsFragment.TYPE_HOME) {
                if (tabletMode) {
                    // Setup actionView title with Speaker Title beside it
                    if (speakerTitleTV != null && speakerTitleDividerTV != null) {
                        AirDMR dmr = MainActivity.instance().getCurrentDMR();
                        if (dmr != null) speakerTitleTV.setText(dmr.getName());
                        speakerTitleTV.setVisibility(View.VISIBLE);
                        speakerTitleDividerTV.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (speakerTitleTV != null && speakerTitleDividerTV != null) {
                    speakerTitleTV.setVisibility(View.GONE);
                    speakerTitleDividerTV.setVisibility(View.GONE);
                }
                if(tabletMode) {
                    titleTV.setGravity(Gravity.CENTER);
                    if (btnActionCancel != null) {
                        btnActionCancel.setVisibility(View.GONE);
                    }
                }
            }

            titleTV.setText(title);
        }
    }

    private void renderUIFields() {
        // Fills the header synchronously from mDMR on the UI thread and is called at the end of
        // onResume. Unlike RunUpdateUIElementsAsync, it does not touch the SSID or IP, and it does
        // not reload metadata for an unnamed speaker. The version text uses the same
        // two-after-underscore rule.
        if(mDMR != null && mDMR.getComponent() != null) {
            if (etSpeakerName != null) {
                etSpeakerName.setText(mDMR.getName());
            }
            if (iconIV != null) {
                Bitmap iconBitmap = mDMR.getIconBitmap();
                if (iconBitmap != null) {
                    iconIV.setImageBitmap(iconBitmap);
                }
            }

            // Set speaker model value
            if (txtSpeakerInfoModel != null) {
                txtSpeakerInfoModel.setText(mDMR.getDeviceModelNumber());
            }

            // Set speaker serial value
            if (txtSpeakerInfoSerial != null) {
                txtSpeakerInfoSerial.setText(mDMR.getDeviceSerialNumber());
            }

            // Set speaker firmware version
            if (txtSpeakerInfoVersion != null) {
                String deviceFWVersion = mDMR.getDeviceFirmwareVersion();
                if(deviceFWVersion != null) {
                    String versionPart = deviceFWVersion.substring(deviceFWVersion.indexOf("_") + 2);
                    if(versionPart != null) {
                        txtSpeakerInfoVersion.setText(versionPart);
                    }
                }
            }
        }
    }
}
