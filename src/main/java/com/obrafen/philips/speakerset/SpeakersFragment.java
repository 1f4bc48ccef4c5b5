/*
 * Shows the speakers (AirDMR devices) found on the network as a pull-to-refresh list and keeps
 * that list in step with the activity's current speaker. onResume registers one receiver for
 * controller broadcasts and one for per-device broadcasts, rebuilds the list, restores the last
 * used speaker from shared preferences and starts a 5 second state poll; onPause unregisters both
 * receivers and stops the poll. Broadcasts, timers and the refresh thread all lead into
 * updateListAdapter, updateCurrentDMR and applyPlaceholders, which rebuild the list, offer
 * firmware updates and fill the empty view according to Wi-Fi state and a 45 second discovery
 * timeout.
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
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.AirService;
import com.philips.mrslib.WebViewSource;
import com.obrafen.philips.speakerset.appsettings.AirHelpActivity;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so that the pull gesture on mSwipeLayout calls
 * onRefresh, which starts the same refresh cycle that device online/offline broadcasts start.
 */
public class SpeakersFragment extends SherlockListFragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Result of the latest setCurrentDMRBasedOnLastKnownDMR call. updateListAdapter reads it to
     * decide whether to move the current speaker to the top of the list with sortDMRs.
     */
    private boolean mFoundLastKnownDMR = false;
    /**
     * One-shot task scheduled 10 seconds after onResume when the stored speaker has not been
     * discovered yet; it retries the lookup once on the UI thread.
     */
    private TimerTask mDetectLastKnownTimerTask = null;
    /**
     * 45 second task started by applyPlaceholders while Wi-Fi is connected and no speaker is
     * online; when it fires it sets mDiscoveryTimedOut and shows the timeout help.
     * applyPlaceholders and onDestroy cancel it.
     */
    private TimerTask mDiscoveryTimerTask = null;
    private Timer mDiscoveryTimer = null;
    /**
     * UUIDs whose device filter is already registered on mDMRReceiver. Set.add returning false
     * stops a second registration for the same speaker; onPause clears the set because
     * unregistering the receiver drops every filter at once.
     */
    private final Set<String> mListenedDMRUUIDs = new HashSet<String>();
    private Button mSpotifyButton = null;
    /**
     * True on layouts whose is_tablet resource is true; stays false if the lookup throws. In
     * tablet mode the list also drives the speaker settings pane.
     */
    private boolean tabletMode = false;

    /**
    * Used to determine when to ignore multiple refresh events. An event could happen
    * like a refresh in which we do not want to respond to another refresh.
    */
    private boolean mIsPullToRefreshInProgress = false;

    /**
     * Reassigned each time showCustomActionView inflates a new action bar view, so it points at
     * the button in the most recent custom view.
     */
    private ImageButton mVolumeButton;
    
    /** Now Playing Button */
    private ImageButton mNowPlayBtn;
    
    /** Listview of all the speakers */
    private ListView mListViewSpeakers;

    /**
    * This is the listadapter which fills the data inside the Speakers list.
    */
    private SpeakersListAdapter mSpeakersAdapter;

    /**
     * Milliseconds a refresh counts as in progress; during this window updateListAdapter leaves
     * the list untouched and updateAllDMRStates skips polling.
     */
    private static final int PULL_TO_REFRESH_TIMEOUT = 8000; // 8 seconds
    
    private PullToRefreshLayout mSwipeLayout;
    /**
     * Non-null only between listenToAirControllerBroadcasts in onResume and the unregister in
     * onPause.
     */
    private AirControllerReceiver mCtrlReceiver;
    private AirDMRReceiver mDMRReceiver;
    /**
     * The speaker this fragment last took from MainActivity.getCurrentDMR; updateCurrentDMR
     * compares it with the activity's current one to detect a change.
     */
    private AirDMR mDMR;

    /**
     * This timer class used to periodically reload all information about devices at intervals of ~5 seconds.
     */
    private UpdateTimer mUpdateTimer = null;

    /**
     * Set by the 45 second discovery task; while true, updateListAdapter re-shows the timeout text
     * whenever the list is empty. A non-empty list or a Wi-Fi broadcast clears it.
     */
    private boolean mDiscoveryTimedOut = false;

    //////////////////////////////////////////////////////////////////////////////
    // ANDROID FRAGMENT LIFECYCLE
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Constructor. Must be literally blank.
    */
	public SpeakersFragment() {
	}

    /**
    * Called once on creation of the parent activity
    * Do initialization here that does not depend on this specific fragment instance
    */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Hides the activity's indeterminate progress indicator when the fragment is created.
		super.onCreate(savedInstanceState);
        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        try {
            // A missing or mistyped resource raises an exception here, which is swallowed so the
            // phone layout is used.
            tabletMode = getResources().getBoolean(R.bool.is_tablet);
        } catch (Exception e) {
        	// Do nothing
        }
	}

    /**
    * Called when the view for this fragment is created
    * Load references to views here
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_speakers, container, false);
        
        mSpotifyButton = (Button) rootView.findViewById(R.id.btn_spotify);
        
        if(mSpotifyButton!=null)
        {
	        // The click is handled in a Runnable posted to the UI thread, and the activity is
	        // checked both before and inside it because the fragment can be detached in between.
	        mSpotifyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(getActivity()!=null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(getActivity()!=null)
								{
									// Records the press with Analytics before the prompt is built;
									// the prompt receives the activity, a preference-style key,
									// five localized strings and a numeric argument.
									Analytics.instance().postUserActionEvent("spotifyshortcut", "pressed", null);
									AirDecisionPrompt prompt = new AirDecisionPrompt(
											getActivity(), "com.philips.airstudio.showSpotifyPlayInfo",
											getActivity().getResources().getString(R.string.open_spotify_app_pop_up_title),
											getActivity().getResources().getString(R.string.open_spotify_app_pop_up_text),
											getActivity().getResources().getString(R.string.gen_txt_continue), 
											getActivity().getResources().getString(R.string.gen_txt_do_not_show_again),
											getActivity().getResources().getString(R.string.gen_txt_learn_more), 
											4);
									prompt.show();
								}
							}
						});
					}			
				}    	
			});
	        // Starts hidden; updateListAdapter shows it once at least one online speaker is listed
	        // and hides it again when the list becomes empty.
	        mSpotifyButton.setVisibility(View.GONE);
        }
        
		// ListFragment looks up the list by android.R.id.list, so the layout must use that id for
		// setListAdapter and getListView to work.
		mListViewSpeakers = (ListView) rootView.findViewById(android.R.id.list);
        mSwipeLayout = (PullToRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mListViewSpeakers.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            // Top pixel of the first visible row, or 0 when the list is empty. Example: after
            // scrolling, the first child's top is -40, so the swipe layout is disabled and a
            // downward drag scrolls the list instead of starting a refresh; at the top the value
            // is 0 and pulling refreshes again.
            int topRowVerticalPosition =
                    (mListViewSpeakers == null || mListViewSpeakers.getChildCount() == 0) ?
                0 : mListViewSpeakers.getChildAt(0).getTop();
                if (mSwipeLayout != null) {
                    mSwipeLayout.setEnabled(topRowVerticalPosition >= 0);
                }
            }
        });
        
		// Links the swipe layout with the list and routes the pull gesture to this fragment's
		// onRefresh.
		mSwipeLayout.setListView(mListViewSpeakers);
		mSwipeLayout.setOnRefreshListener( this );
        // Four colour resources for the refresh indicator, alternating between main_color and
        // spotify_color.
        mSwipeLayout.setColorScheme(R.color.main_color, R.color.spotify_color, R.color.main_color, R.color.spotify_color);

    	return rootView;
    }
    
    /**
    * Called when the activity associated with this fragment has been created
    * To interact with activity after its onCreate
    */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
    }

    
    /**
     * Wraps the superclass lookup, which throws IllegalStateException when the content view does
     * not exist yet, and returns null in that case after logging; callers such as
     * addSpeakersEmptyView test for null.
     */
    @Override
    public ListView getListView() {
        ListView lv = null;
        try {
            lv = super.getListView();
        } catch (IllegalStateException e) {
            ALog.e("Fragment", "getListView exception: " + e);
        }
        if(lv == null) {
            lv = null;
        }

        return lv;
    }

    /**
    * Sets up the speakerspicker fragment interactivity with the action bar
    * Create action bar menu items here.
    */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rebuilds the custom action bar view every time the options menu is created, so the title
        // and the settings and volume buttons are present even after another screen changed the
        // action bar.
        super.onCreateOptionsMenu(menu, inflater);
        showCustomActionView(getView());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    
      item.getItemId();
    
      // All item handling is left to the superclass.
      return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onResume(). Checks if a last used DMR is stored, if not leaves,
     * otherwise tries to set it as the current DMR;
     * if the DMR is not discovered yet, a timer tries again after 10 seconds.
     */
    private void loadLastUsedSpeaker() {
        // Synchronizes on the fragment, the same monitor that isLastKnownDMRSet and
        // setCurrentDMRBasedOnLastKnownDMR take; Java monitors are re-entrant, so the nested calls
        // do not block.
        synchronized (this) {
            // Returns early, with mFoundLastKnownDMR unchanged, when no speaker UUID was ever
            // stored.
            if (isLastKnownDMRSet()) {
                mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();
                if (!mFoundLastKnownDMR) {
                    ALog.d("SpeakersFrag", "Have not discovered LastKnownDMR, waiting up to 10 seconds");
                    // A fresh Timer per call; its task cancels the timer as soon as it runs so the
                    // timer thread ends after this single execution.
                    final Timer timer = new Timer();
                    mDetectLastKnownTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            // If the fragment was detached during the 10 seconds there is no
                            // activity to post to and the retry is dropped.
                            Activity parent = getActivity();
                            if (parent != null) {
                                parent.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ALog.d("SpeakersFrag", "10 seconds: LastKnownDMR");
                                        // The retry runs once only; whatever it returns stays in
                                        // mFoundLastKnownDMR until a DMR_LIST_CHANGED or
                                        // DMR_ONLINE broadcast runs the lookup again. The
                                        // following update calls refresh the now-play button and
                                        // the list order.
                                        mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();
                                        updateCurrentDMR();
                                        updateListAdapter();
                                    }
                                });
                            }
                        }
                    };
                    // 10000 ms delay, run once.
                    timer.schedule(mDetectLastKnownTimerTask, 10000);
                } else {
                    ALog.d("SpeakersFrag", "Have discovered LastKnownDMR");
                    mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();
                }
            }
        }
    }
    
    /**
    * Called when the activity associated with this fragment is resumed
    * If activity re-started, get references back to activity views here...
    * If returning, register event listeners here...
    */
    @Override
    public void onResume() {
       // Order matters: receivers are registered before the list and current speaker are rebuilt
       // so that changes arriving during the rebuild are still delivered, and the last used
       // speaker is restored after the list exists because its fallback reads the adapter.
       super.onResume();

       // Casts the activity to MainActivity without a check, so this fragment is meant to be
       // hosted only by MainActivity.
       int numDMRs = ((MainActivity)getActivity()).getOnlineDMRs().size();
       // A forced scan is requested only when no speaker is online; a failure is logged and does
       // not stop the resume.
       if (numDMRs == 0) {
           // Force MRS discovery of devices
           try {
              AirService.instance().forceScanDevices();
           } catch (Exception e) {
              ALog.e("SpeakersFrag", "onResume() forceScaneDevices() exception=" + e.getMessage());
           }           
       }

       showCustomActionView(getView());
       
       listenToAirControllerBroadcasts();
       listenToAllOnlineDMRBroadcasts();
       updateNowPlayButton();
       applyPlaceholders();
       updateCurrentDMR();
       updateListAdapter();
       // get lastly used DMR
       loadLastUsedSpeaker();
       MainActivity parent = (MainActivity)getActivity();
       // The title is set only when MainActivity reports the group speakers fragment on top;
       // otherwise the action bar keeps what the other screen set.
       if (parent != null && parent.groupSpeakersFragmentOnTop()) {
           ActionBar actionBar = parent.getSupportActionBar();
           if (actionBar != null) {
            actionBar.setTitle(this.getResources().getString(R.string.speakers_screen_title));
            actionBar.setSubtitle(null);
           }
       }
       // ask for the states of all online DMRs
       updateAllDMRStates();
       // The UpdateTimer is created once and reused; start cancels any previous schedule first, so
       // repeated resumes do not stack timers.
       if (mUpdateTimer == null) {
           mUpdateTimer = new UpdateTimer();
       }
       mUpdateTimer.start();
    }
    
    /**
    * Activity associated with this fragment pauses
    * If nothing else on top of activity, de-register event listeners here...
    */
    @Override
    public void onPause() {
       // Each receiver is unregistered only if it was registered and the activity still exists;
       // the field is nulled so the next onResume registers a new instance.
       Activity parent = getActivity();
       if(parent != null && mCtrlReceiver != null) {
          parent.unregisterReceiver(mCtrlReceiver);
          mCtrlReceiver = null;
       }
        
       if(parent != null && mDMRReceiver != null) {
          parent.unregisterReceiver(mDMRReceiver);
          mDMRReceiver = null;
          // Unregistering mDMRReceiver removes the filters of all speakers, so the UUID set must
          // be emptied too; otherwise listenToDMRBroadcasts would skip speakers that are no longer
          // registered.
          mListenedDMRUUIDs.clear();
       }

       super.onPause();
       // Only stops the schedule; the UpdateTimer object is kept and started again by onResume.
       if (mUpdateTimer != null) {
              mUpdateTimer.stop();
       }
    }    

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
  
    /**
    * Activity associated with this fragment is destroyed
    * Clean up any views created above here...
    */
    @Override
    public void onDestroy() {
       // applyPlaceholders normally cancels the discovery timer and task; cancelling them here as
       // well keeps the 45 second task from firing after the fragment is gone.
       super.onDestroy();       
       // should already be cancelled, but if not (not likely), cancel them
       if (mDiscoveryTimerTask != null) {
           mDiscoveryTimerTask.cancel();
           mDiscoveryTimerTask = null;
       }
       if (mDiscoveryTimer != null) {
           mDiscoveryTimer.cancel();
           mDiscoveryTimer = null;
       }
    }

    //////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    //////////////////////////////////////////////////////////////////////////////
    /**
     * check if last used DMR is choosed and stored in Prefs, fast check, returns do not have to be the same as device returns
     * @return true if a last used DMR is stored
     */
    private boolean isLastKnownDMRSet() {
        // Only tests that a UUID is stored under the lastUsedDMR key; it does not check whether
        // that speaker has been discovered. Any exception while reading preferences is swallowed
        // and the result is false.
        boolean ret = false;
        synchronized (this) {
            ALog.d("SpeakersFrag", "isLastKnownDMRSet()");
            Activity parent = getActivity();
            if ( parent != null && parent instanceof MainActivity ) {                
                synchronized (this) {
                    String lastKnownDMRUUID = null;
                    try {
                        // MainActivity.gPreferences is a static shared with the activity; it is
                        // created lazily from the private preference file if nothing has set it
                        // yet.
                        if (MainActivity.gPreferences == null) {
                            MainActivity.gPreferences = MainActivity.instance().getSharedPreferences("com.philips.airstudio", android.content.Context.MODE_PRIVATE);
                        }
                        if (MainActivity.gPreferences != null) {
                            lastKnownDMRUUID = MainActivity.gPreferences.getString("com.philips.airstudio.lastUsedDMR", null);
                        }
                    } catch (Exception e) {
                        
                    }
                    if (lastKnownDMRUUID != null) {
                        ALog.d("SpeakersFrag", "LastKnownDMR was stored: " + lastKnownDMRUUID);
                        ret = true;
                    } else {
                        ALog.d("SpeakersFrag", "LastKnownDMR was not stored");
                    }
                }
            } else {
                ALog.d("SpeakersFrag", "isLastKnownDMRSet - No Activity bound");
            }
        }
        return ret;
    }

    /**
     * Reload last used DMR information from Global preferences and set it as current DMR, works only if last DMR is discovered
     * @return true if last known DMR is discovered and a current DMR was chosen
     */
    private boolean setCurrentDMRBasedOnLastKnownDMR() {
        // Returns true when the stored UUID maps to a DMR object in AirController, whether online
        // or not; returns false when nothing is stored, the DMR is unknown, there is no
        // MainActivity, or anything throws. The outer assignment to mFoundLastKnownDMR happens
        // after this returns, so the updateListAdapter call inside still sees the previous flag
        // value.
        boolean ret = false;
        synchronized (this) {
            ALog.d("SpeakersFrag", "setCurrentDMRBasedOnLastKnownDMR()");
            Activity parent = getActivity();
            if ( parent != null && parent instanceof MainActivity ) {
                
                synchronized (this) {
                    try {
                        if (MainActivity.gPreferences == null) {
                            MainActivity.gPreferences = MainActivity.instance().getSharedPreferences("com.philips.airstudio", android.content.Context.MODE_PRIVATE);
                        }
                        String lastKnownDMRUUID = null;
                        if (MainActivity.gPreferences != null) {
                            lastKnownDMRUUID = MainActivity.gPreferences.getString("com.philips.airstudio.lastUsedDMR", null);
                        }
                        if (lastKnownDMRUUID != null) {
                            AirDMR lastKnownDMR = AirController.instance().getDMR(lastKnownDMRUUID);
                            if (lastKnownDMR == null) {
                                ALog.d("SpeakersFrag", "LastKnownDMR not yet discovered: " + lastKnownDMRUUID);
                            } else {
                                // When the stored speaker is known but offline, the first online
                                // speaker in adapter order becomes current instead. If none is
                                // online the current speaker is left as it was, yet the method
                                // still returns true.
                                if (!lastKnownDMR.isOnline()) {
                                    // if last used is not online, select any to be currently selected, if there are any
                                    for (int i = 0; i < mSpeakersAdapter.getCount(); i++) {
                                        AirDMR dmr = mSpeakersAdapter.getItem(i);
                                        if (dmr.isOnline()) {                                            
                                            ((MainActivity)parent).setCurrentDMR(dmr);
                                            break;
                                        }
                                    }                                    
                                } else {                                    
                                    ((MainActivity)parent).setCurrentDMR(lastKnownDMR);
                                }
                                // Applies the new current speaker to mDMR, the now-play button and
                                // the list straight away.
                                updateCurrentDMR();
                                updateListAdapter();
                                ALog.d("SpeakersFrag", "LastKnownDMR discovered: " + lastKnownDMRUUID);
                                ret = true;
                            }
                        } else {
                            ALog.d("SpeakersFrag", "LastKnownDMR not discovered");
                        }
                    } catch (Exception e) {
                        ALog.d("SpeakersFrag", "LastKnownDMR not discovered");
                    }
                } 
            } else {
                ALog.d("SpeakersFrag", "setLastKnownDMR - No Activity bound");
            }
        }
        return ret;
    }
    
    /**
    * Updates the speaker pickers current speaker with the DMR configured in Main Activity
    * Also updates the Now Playing button
    */
    private void updateCurrentDMR() {
        // Brings mDMR in line with MainActivity's current speaker and offers a firmware update
        // when the speaker changed. Example: old A and new A with the same UUID shows no dialog;
        // old null and new B with newFirmwareAvailable true shows it; old B and new null shows
        // nothing because newDMR is null.
        MainActivity parent = (MainActivity)getActivity();
        if ( parent != null && parent instanceof MainActivity ) {
            AirDMR oldDMR = mDMR;
            AirDMR newDMR = parent.getCurrentDMR();
                        
            // Treats any null on either side as a change, so the firmware check also runs on the
            // first assignment after a resume.
            if(oldDMR == null || newDMR == null || !oldDMR.getUUID().equals(newDMR.getUUID())) {
                // If new firmware is available, offer the user to update it
                if (newDMR != null && newDMR.newFirmwareAvailable()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                    
                    builder
                    .setTitle(R.string.software_update)
                    .setMessage(R.string.new_firmware_available)
                    .setNegativeButton(R.string.later, null)
                    .setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The upgrade URL is parsed first; a malformed URL throws and the
                                // catch closes the dialog with no page opened.
                                URL targetURL = new URL(newDMR.getFirmwareUpgradeUrl());                            
                                WebViewSource newSource;
                                // Opens the upgrade page inside the app as a WebViewSource titled
                                // with the software_update string.
                                newSource = new WebViewSource(targetURL.toString(), SpeakersFragment.this.getResources().getString(R.string.software_update), null, targetURL, false, false, false);
                                if (parent != null) {
                                    parent.showDMRWebViewLayout(newSource);      
                                }
                            } catch (Exception e) {

                            }
                        }
                    })
                    .setCancelable(true)
                    ;
                    builder.show();
                }
            }
            
            // Assigned even when newDMR is null, so clearing the activity's current speaker also
            // clears mDMR and leaves the now-play button unchanged below.
            mDMR = newDMR;
            
            if(mDMR!=null)
            {
                // Starts a background thread that loads standby, play state, service metadata and
                // mute for this speaker.
                updateCurrentDMRStates();
            	// In tablet mode the settings pane for the current speaker opens automatically into
            	// an empty right pane; a screen the user opened there stays.
            	if (tabletMode) {
                    // The settings pane opens automatically only while no firmware upgrade screen
                    // is open and the home fragment is on top, so a screen the user opened in the
                    // right pane is not replaced.
                    if (!MainActivity.instance().isFWUpgradeOpen() && MainActivity.instance().homeFragmentOnTop()){
                        ALog.d("SpeakersFrag", "Automatically open current speaker info screen: " + mDMR.getName());
                        parent.showBrowseDeviceSettingsLayout();
                    }
                }
            	updateNowPlayButton();
                ALog.d("SpeakersFrag", "updated to DMR - " + mDMR.getName() + ", uuid:" + mDMR.getUUID());
            } 
        } else {
            ALog.d("SpeakersFrag", "No DMR Set - No Activity bound");
        }
    }

    /**
     * 
     * called when adapter is not ready but it should be used (f.e in onResume() context) and is not yet initialized
     * @return true when ListAdapter is successfull initialized, otherwise false
     */
    private boolean addListAdapter() {
        // Creates the adapter lazily with an empty Vector; the real data arrives through setData
        // in updateListAdapter. Returns false without creating anything when the fragment is
        // detached.
        Context context = getActivity();
        if (context == null) {
            return false;
        }
        // The empty view is attached before the adapter is set so an empty list shows the
        // placeholder instead of a blank area.
        addSpeakersEmptyView(context);
        mSpeakersAdapter = new SpeakersListAdapter(context, R.layout.listitem_source, R.id.listitem_sources_tv, new Vector<AirDMR>());
        setListAdapter(mSpeakersAdapter);
        return true;
    }
    
    /**
    * Updates the Speakers list with the DMRs currently found on the network
    */
    private void updateListAdapter() {
       ALog.d("SpeakersFrag", "updateListAdapter invoked...");
       // Creates the adapter on first use; if that fails because no activity is attached, nothing
       // else runs.
       if (mSpeakersAdapter == null && !addListAdapter()) {
           ALog.d("SpeakersFrag", "ListAdapter not updated - ListAdapter initialisation failed");
           return;
       }
       Activity parent = getActivity();
       if ( parent != null && parent instanceof MainActivity ) {
           // Uses MainActivity's ordered list of online speakers as the source of the adapter
           // data.
           ArrayList<AirDMR> newList = ((MainActivity)parent).getOrderedOnlineDMRs();
           
           ALog.d("SpeakersFrag", "updateListAdapter() onlineDMRs:" + newList.size());
           // With at least one speaker the shortcut button appears and the timeout flag resets;
           // with none the button hides and, if the 45 second timer already fired, the timeout
           // text is shown again.
           if (newList.size() > 0) {
               if (mSpotifyButton!=null)
                   mSpotifyButton.setVisibility(View.VISIBLE);
               mDiscoveryTimedOut = false;
           } else {
               if (mSpotifyButton!=null)
                   mSpotifyButton.setVisibility(View.GONE);
               if (mDiscoveryTimedOut) {
                   showDiscoveryTimeout();
               }
           }
           // Don't interfere with a reload operation in progress
           if(!mIsPullToRefreshInProgress) {               
               /**
                *  When masters are duplicated in the list, don't update the UI
                *  and ask for the group definitions again
                */
               if (((MainActivity)parent).connectedToDifferentNetworkThanCurrentDMR()) {
                   ((MainActivity)parent).setCurrentDMR(null);
                   updateCurrentDMR();
                   ALog.d("SpeakersFrag", "No DMRs detected - Connected to different network - setting currentDMR to null");
               }

               // When duplicated masters are detected the adapter keeps its previous data and only
               // a group definition refresh is requested; a later broadcast or refresh rebuilds
               // the list.
               if (isMasterDuplication()) {
                   // this is not guaranteed to refresh the group, but better than nothing.
                   AirController.instance().refreshAllGroupDefinitions();
               } else {
                   // Only after the stored speaker has been found is the current speaker moved to
                   // the top; before that the ordered list from MainActivity is used unchanged.
                   if (mFoundLastKnownDMR) {
                       mSpeakersAdapter.setData(sortDMRs(newList));
                   } else {
                       mSpeakersAdapter.setData(newList);
                   }
                   
                   if(tabletMode) {
                       ALog.d("SpeakersFrag", "Automatically open current speaker info screen");
                       // With no current speaker in tablet mode, the adapter's speaker at the
                       // position equal to the list's header count is made current so the right
                       // pane has something to show.
                       if(mDMR == null) {
                           // pick first item out of list
                           AirDMR selectedDMR = mSpeakersAdapter.getSpeakerForPosition(0 + getListView().getHeaderViewsCount());
                           if (selectedDMR != null) {
                               ((MainActivity)parent).setCurrentDMR(selectedDMR);
                               updateCurrentDMR();
                           }
                       }
                       // The settings fill only an empty right pane; a screen the user opened stays.
                       if(mDMR != null && !MainActivity.instance().isGroupFragmentShown() && !MainActivity.instance().isFWUpgradeOpen() && MainActivity.instance().homeFragmentOnTop()) {                
                           ((MainActivity)parent).showBrowseDeviceSettingsLayout();
                       }
                   }
               }   
           }
       } else {
           ALog.d("SpeakersFrag", "No online DMR`s shown - No Activity bound");
       }
    }

    /**
     * returns true if a master speaker record shows the same group UUID as the first master found
     * @return true when master duplication data detected
     */
    private boolean isMasterDuplication() {
        // Looks at online masters only and compares each against the first master collected. A
        // later master counts as a duplicate when its group ID is null or equals the first one's;
        // an empty group ID is never a duplicate. Example: IDs g1, g2, g1 return true at the
        // third; g1, g2, g2 return false because both g2 entries are compared only with g1. Which
        // master is first depends on the set's iteration order.
        List<AirDMR> masters = new ArrayList<AirDMR>();
        // getOnlineDMRs returns a Set, and the cast assumes a MainActivity host that is attached;
        // called from updateListAdapter after that check.
        for ( AirDMR dmr : ((MainActivity)getActivity()).getOnlineDMRs() ) {
            ALog.d("SpeakersFrag", "isMasterDuplication() current dmr: " + dmr.getName() + ", " + dmr);
            ALog.d("SpeakersFrag", "isMasterDuplication() dmr is master?: " + !dmr.getComponent().isMaster());
            if (!dmr.getComponent().isMaster()) {
                continue;
            }

            // The first master is always added, since there is nothing to compare it with.
            boolean add = true;
            if ( !masters.isEmpty() ) {
                AirDMR master = masters.get(0);
                ALog.d("SpeakersFrag", "isMasterDuplication() master dmr group id: " + dmr.getComponent().getGroupID());
                ALog.d("SpeakersFrag", "isMasterDuplication() check with this: " + master.getComponent().getGroupID());
                if (dmr.getComponent().getGroupID() != null && dmr.getComponent().getGroupID().equals("")) {
                    // this should not happen, but if it does this means master exists, but not added in group
                    add = true;
                } else if (dmr.getComponent().getGroupID() != null && !dmr.getComponent().getGroupID().equals(master.getComponent().getGroupID())) {
                    add = true;
                } else {
                    add = false;
                }
            }
            if (!add) {
                ALog.d("SpeakersFrag", "isMasterDuplication() Duplicated masters, no refresh: " + dmr);
                return true;
            } else {
                masters.add(dmr);
                ALog.d("SpeakersFrag", "isMasterDuplication() dmr master added: " + dmr + ", groupid: " + dmr.getComponent().getGroupID());
            }
        }
        ALog.d("SpeakersFrag", "isMasterDuplication() No master duplication");
        return false;
    }
    
    /**
     * Returns a list with the activity's current speaker first and the rest in their original
     * order. Example: [A, B, C] with B current gives [B, A, C]. An empty list or no current
     * speaker returns the same list object. The matched speaker is removed from the passed list
     * itself, which then holds [A, C].
     */
    public static synchronized ArrayList<AirDMR> sortDMRs(ArrayList<AirDMR> dmrsIn) {
        ArrayList<AirDMR> dmrsOut = dmrsIn;
        
        if (dmrsOut.size() != 0) {
            ALog.d("SpeakersFrag", "sortDMRs() invoked with " + dmrsOut.size() + " speakers.");
            AirDMR current = MainActivity.instance().getCurrentDMR();
            
            if (current != null) {
                String firstDMRUUID = current.getUUID();
                ArrayList<AirDMR> newDMRsOut = new ArrayList<AirDMR>(dmrsOut.size());
                for (AirDMR speaker : dmrsOut) {
                    // put the current DMR first so it is shown selected.
                    if (speaker.getUUID().equals(firstDMRUUID)) {
                        newDMRsOut.add(speaker);
                        // Removing inside the for-each loop is followed by break, so the iterator
                        // is never advanced after the change and no
                        // ConcurrentModificationException is raised.
                        dmrsOut.remove(speaker);
                        break;
                    }                
                }
                // If no speaker matched, newDMRsOut becomes a copy of the whole list in its
                // original order.
                newDMRsOut.addAll(dmrsOut);
                dmrsOut = newDMRsOut;
            }
        }
        return dmrsOut;
    }
    
    /**
    * Sets the empty view of the Speakers ListView.
    */
    private void addSpeakersEmptyView(Context c) {
        // getListView can return null before the view exists; in that case, or when getView is
        // null, nothing is attached. Other exceptions are logged and ignored.
        try {
            ListView lv = this.getListView();
            if (lv != null && this.getView() != null) {
                View emptyView = this.getView().findViewById(R.id.emptylistview_speakers);
                if (emptyView != null) {                
                    lv.setEmptyView(emptyView);
                }
            } 
        } catch (Exception e) {
            ALog.e("SpeakersFrag", "addSpeakersEmptyView() exception:" + e);
        }
    }

    /**
    * Hides the empty view of the Speakers list and the information button.
    */
    private void hideSpeakersEmptyView() {
        // The info button is hidden only when the empty view itself is found; both are left alone
        // if the fragment has no view.
        try {
            if(this.getView() != null) {
                View emptyView = this.getView().findViewById(R.id.emptylistview_speakers);
                if (emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE);
                    ImageButton btnInfo = (ImageButton) this.getView().findViewById(R.id.btnInfo);
                    if (btnInfo != null) {
                        btnInfo.setVisibility(View.GONE);
                    } 
                }
            }
        } catch (Exception e) {
            ALog.e("SpeakersFrag", "hideSpeakersEmptyView() exception:" + e);
        }
    }

    /**
    * Shows the empty view of the Speakers list, hides the information button
    * and clears the back stack.
    */
    private void showSpeakersEmptyView() {
        // Besides making the empty view visible, this clears MainActivity's back stack so no
        // screen for a vanished speaker stays open. Any exception, including one from a missing
        // view, is logged and ignored.
        try {
            ListView lv = this.getListView();
            if (lv != null) {
                ImageButton btnInfo = (ImageButton) this.getView().findViewById(R.id.btnInfo);
                if (btnInfo != null) {
                    btnInfo.setVisibility(View.GONE);
                } 
                if(this.getView() != null) {
                    View emptyView = this.getView().findViewById(R.id.emptylistview_speakers);
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                        lv.setEmptyView(emptyView);
                        MainActivity.instance().clearBackStack();                    
                    }
                }
            }
        } catch (Exception e) {
            ALog.e("SpeakersFrag", "showSpeakersEmptyView() exception:" + e);
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////
    // LISTVIEW EVENTS
    //////////////////////////////////////////////////////////////////////////////

    /**
    * Finds the DMR selected from the list, makes it the current DMR and opens its screen
    */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks are ignored until the adapter exists.
        if (mSpeakersAdapter != null){
           // position is off because of header view
           int realPosition = position - l.getHeaderViewsCount();
           AirDMR selectedDMR = mSpeakersAdapter.getSpeakerForPosition(realPosition);
           if (selectedDMR != null) {
               Activity parent = getActivity();
               if ( parent != null && parent instanceof MainActivity ) {
                   // Set current DMR and update button etc.
                   ((MainActivity)parent).setCurrentDMR(selectedDMR);
                   updateCurrentDMR();
                   // A speaker whose component reports a required update goes straight to the
                   // firmware check screen instead of its settings.
                   if (mDMR.getComponent().isUpdateRequired()){
                       MainActivity.instance().showFwCheckLayoutDirectly();                       			   
           		 } 
                   else {
                       ALog.d("SpeakersFrag", "Selected DMR (Opening Speaker Info screen): " + selectedDMR.getName());
                       ((MainActivity)parent).showBrowseDeviceSettingsLayout();
                       Analytics.instance().postUserActionEvent("devicesettings", "pressed", null);                      			    
           		 }   
           		// Rebuilds the list after the selection so the new current speaker's controls are
           		// shown.
           		updateListAdapter(); // so that now playing controls are available
               } else {
                   ALog.d("SpeakersFrag", "DMR selection not updated - No Activity bound");
               }
           }
        }
    }
    
    /**
    * Controls enabled state for Now Play button - it can be disabled before playing source is refreshed.
    * If no DMR is configured, the button will be disabled.
    */
    private void updateNowPlayButton() {
        // Only acts when mNowPlayBtn is set. The button is disabled when there is no current
        // speaker, when a non-home fragment is on top, or when the speaker is offline or has no
        // playing source; otherwise it gets a click listener that opens the now-playing layout.
        if(mNowPlayBtn != null) {
            if(mDMR == null) {
                mNowPlayBtn.setEnabled(false);
            } else {                
                MainActivity parent = (MainActivity)getActivity();
                if ( parent != null ) {
                    // Returns right after disabling, so the listener is not replaced while another
                    // screen is on top. Without an attached activity this check is skipped and the
                    // source test decides.
                    if (!parent.homeFragmentOnTop()) {
                        mNowPlayBtn.setEnabled(false);
                        return;                       
                    } else {
                        // Enabled here first and possibly disabled again a few lines later by the
                        // source check.
                        mNowPlayBtn.setEnabled(true);
                    }
                }                
                if (mDMR.getPlayingSourceAsCopy() == null || !mDMR.isOnline()) {
                    mNowPlayBtn.setEnabled(false);
                } else {
                    mNowPlayBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The listener checks mDMR at click time, because the current speaker
                            // may have been cleared after the listener was installed.
                            if(mDMR != null) {
                                MainActivity parent = (MainActivity)getActivity();
                                if ( parent != null ) {
                                    parent.showNowPlayingLayout();
                                }
                            }
                        }
                    });
        
                    mNowPlayBtn.setEnabled(true);
                }
            }
        }
    }

    /**
     * Each call creates and registers a new receiver for the four controller actions; onPause
     * unregisters it, so onResume and onPause must stay paired to avoid a second registration.
     */
    private void listenToAirControllerBroadcasts() {
        Activity parent = getActivity();
        if(parent != null) {
           IntentFilter intentActions = new IntentFilter();
           intentActions.addAction("DMR_LIST_CHANGED");
           intentActions.addAction("WIFI_NOT_CONNECTED");
           intentActions.addAction("WIFI_CONNECTED");
           intentActions.addAction("CTL_GROUP_UPDATED");
           
           mCtrlReceiver = new AirControllerReceiver();
           parent.registerReceiver(mCtrlReceiver, intentActions);
        } 
    }

    /**
     * Registers the device receiver for each speaker online at this moment; speakers found later
     * are added by the DMR_LIST_CHANGED handler.
     */
    private void listenToAllOnlineDMRBroadcasts() {
        Activity parent = getActivity();
        if (parent != null && parent instanceof MainActivity) {
            Set<AirDMR> DMRs = ((MainActivity)parent).getOnlineDMRs();
            for (AirDMR dmr : DMRs){
                listenToDMRBroadcasts(dmr);
            }        
        }
    }
    
    /**
     * One AirDMRReceiver instance serves all speakers; each speaker adds its own IntentFilter to
     * it. A UUID already in mListenedDMRUUIDs returns early so the same filter is not registered
     * twice.
     */
    private void listenToDMRBroadcasts( AirDMR dmr ) {
        if ( dmr == null ) { return; }
        
        Activity parent = getActivity();
        if(parent != null) {
            if(mDMRReceiver == null){
                mDMRReceiver = new AirDMRReceiver();
            } 
            if (!mListenedDMRUUIDs.add(dmr.getUUID())) { return; }
            // The filter comes from the speaker itself, given a fixed numeric argument.
            IntentFilter deviceIntentFilter = dmr.getActionsFilter(6293624);
            parent.registerReceiver(mDMRReceiver, deviceIntentFilter);
        }
    }


    /**
    * Called when groups were updated
    */
    private void groupUpdated() {
        // The current speaker is refreshed before the list so updateListAdapter and the
        // placeholders see the updated group state.
        updateCurrentDMR();
        updateListAdapter();
        applyPlaceholders();
    }

    /**
     * Any pending discovery timer is cancelled first, so each call either restarts the 45 second
     * wait or leaves it off. Three states follow: Wi-Fi connected with no speakers shows the
     * searching text; Wi-Fi connected with speakers hides the empty view; Wi-Fi off or unconnected
     * shows a prompt with a button to the system Wi-Fi settings.
     */
    private void applyPlaceholders() {
        // remove discovery timer if any
        if (mDiscoveryTimerTask != null) {
            mDiscoveryTimerTask.cancel();
            mDiscoveryTimerTask = null;
        }
        if (mDiscoveryTimer != null) {
            mDiscoveryTimer.cancel();
            mDiscoveryTimer = null;
        }
        Activity parent = getActivity();
        if(parent != null) {
            if(CustomWifiManager.getInstance(parent).isWifiOn() && CustomWifiManager.getInstance(parent).isWifiConnectedToANetwork() ) {
                Set<AirDMR> dmrs = ((MainActivity)parent).getOnlineDMRs();
                // A null set falls through to the branch that hides the empty view.
                if(dmrs != null && dmrs.isEmpty()) {
                    showSpeakersEmptyView();
                    Button emptyViewButton = (Button) getView().findViewById(R.id.emptyview_speakers_bn);
                    
                    String whatsWrong = "";
                    try {
                        whatsWrong = getResources().getString(R.string.action_wifisetup);
                    } catch (Exception e1) {
                        
                    }
                    // If the button is already visible with the setup text, the timeout screen is
                    // showing; the block is skipped so that screen stays and no new timer starts.
                    // Example: after the 45 seconds pass, a DMR_LIST_CHANGED with zero speakers
                    // keeps the timeout help rather than returning to the plain searching text.
                    if (emptyViewButton == null || !emptyViewButton.isShown() || !emptyViewButton.getText().equals(whatsWrong)) {
                        
                        // The setup button is prepared with text and action but left hidden;
                        // showDiscoveryTimeout makes it visible when the wait runs out.
                        setEmptyViewButtonVisibility(false);
                        String searchingText = null;
                        String wifiSetupButtonText = null;
                        
                        try {
                            searchingText = getResources().getString(R.string.emptyview_speakers_searching_text);
                            String ssid = CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork();
                            // Replaces the literal %s in the resource text with the connected
                            // SSID. A null SSID makes replace throw; the catch then keeps the
                            // unreplaced text, which is still shown.
                            searchingText = searchingText.replace("%s", ssid);
                        } catch (Exception e11) {
                            
                        }
                        
                        try {
                            wifiSetupButtonText = getResources().getString(R.string.action_wifisetup);
                        } catch (Exception e11) {
                            
                        }
                        
                        if (searchingText != null) {
                            setEmptyViewText(searchingText);
                        }

                        if (wifiSetupButtonText != null) {
                            setEmptyViewButtonText(wifiSetupButtonText);
                            setEmptyViewButtonSetupAction();
                        }
                        // start discovery timer
                        mDiscoveryTimerTask = new TimerTask() {
                            public void run() {
                                Activity parent = getActivity();
                                if (parent != null) {
                                    parent.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mDiscoveryTimedOut = true;
                                            showDiscoveryTimeout();
                                        }
                                    });
                                }
                            }
                        };
                        mDiscoveryTimer = new Timer();
                        // Fires once after 45000 ms, posting the timeout flag and help text to the
                        // UI thread if the fragment is still attached.
                        mDiscoveryTimer.schedule(mDiscoveryTimerTask, 45000);
                    }
                } else {
                    // With speakers online the empty view is hidden, but its text is still set to
                    // the searching message for the SSID so it is ready if the list empties.
                    hideSpeakersEmptyView();
                    setEmptyViewButtonVisibility(false);
                    String searchingText = getResources().getString(R.string.emptyview_speakers_searching_text);
                    String ssid = CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork();
                    // Here a null SSID is checked, so the placeholder stays in the text instead of
                    // throwing.
                    if (ssid != null) searchingText = searchingText.replace("%s", ssid);
                    setEmptyViewText(searchingText);
                }
            } else {                
                String turnWifiOnText = null;
                String wifiSettingsButtonText = null;
                
                try {
                    turnWifiOnText = getResources().getString(R.string.emptyview_speakers_waiting_wifi_text);
                } catch (Exception e11) {
                    
                }
                
                try {
                    wifiSettingsButtonText = getResources().getString(R.string.open_wifi_settings);
                } catch (Exception e11) {
                    
                }
                
                if (turnWifiOnText != null) {
                    setEmptyViewText(turnWifiOnText);
                }

                // The Wi-Fi settings button is shown only when its label could be loaded.
                if (wifiSettingsButtonText != null) {
                    setEmptyViewButtonText(wifiSettingsButtonText);
                    setEmptyViewButtonWifiAction();
                    setEmptyViewButtonVisibility(true);
                }                
                showSpeakersEmptyView();
            }
        }
    }
    
    /**
     * Runs only while the online set is still empty; if a speaker appeared since the timer
     * started, nothing changes. Otherwise it appends help text to the searching message, shows the
     * setup button and shows an info button that opens AirHelpActivity.
     */
    private void showDiscoveryTimeout() {
        Activity parent = getActivity();
        if(parent != null) {
            Set<AirDMR> dmrs = ((MainActivity)parent).getOnlineDMRs();
            if(dmrs != null && dmrs.isEmpty()) {           
                String searchingText = getResources().getString(R.string.emptyview_speakers_searching_text);
                try {
                    String ssid = CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork();
                    if (ssid != null) searchingText = searchingText.replace("%s", ssid);
                    // The help text is placed two line breaks below the searching message; if any
                    // step throws, the text built so far is shown without it.
                    searchingText += "\n\n" + getResources().getString(R.string.emptyview_speakers_searching_timeout_help); 
                } catch (Exception e11) {
                    
                }
                if (searchingText != null) {
                    setEmptyViewText(searchingText);
                }

                String wifiSetupButtonText = null;                
                try {
                    wifiSetupButtonText = getResources().getString(R.string.action_wifisetup);
                } catch (Exception e11) {
                    
                }

                if (wifiSetupButtonText != null) {
                    setEmptyViewButtonText(wifiSetupButtonText);
                    setEmptyViewButtonSetupAction();
                    setEmptyViewButtonVisibility(true);
                }
                
                ImageButton btnInfo = (ImageButton) this.getView().findViewById(R.id.btnInfo);
                if (btnInfo != null) {
                    btnInfo.setVisibility(View.VISIBLE);
                    btnInfo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent i = new Intent(SpeakersFragment.this.getActivity(), AirHelpActivity.class);
                            // AirHelpActivity receives a WhichHelp extra of 2 to choose its
                            // content.
                            i.putExtra("WhichHelp", 2);
                            startActivity(i);
                        }
                    });
                } 
                
            }
        }
    }    
    
    /**
     * This helper and the three after it do nothing when the fragment has no view or the target
     * view is missing from the layout.
     */
    private void setEmptyViewText(String text) {
        if(this.getView() != null) {
            TextView tv = (TextView) this.getView().findViewById(R.id.emptyview_speakers_tv);
            if (tv != null) {
                tv.setText(text);
            }
        }
    }
    
    private void setEmptyViewButtonText(String text) {
        if(this.getView() != null) {
            Button button = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
            if (button != null) {
                button.setText(text);
            }
        }
    }
    
    /**
     * Enabled state follows visibility, so a hidden button cannot be clicked. INVISIBLE rather
     * than GONE keeps the button's space in the layout.
     */
    private void setEmptyViewButtonVisibility(boolean visible) {
        if(this.getView() != null) {
            Button button = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
            
            if (button != null) {
                button.setEnabled(visible);
                button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
    
    private void setEmptyViewButtonWifiAction() {
        if(this.getView() != null) {
            Button button = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
                        
            if(button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                
                    @Override
                    public void onClick(View arg0) {
                        Activity parent = getActivity();
                        if(parent != null) {
                            // Opens the system Wi-Fi settings screen.
                            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(i);
                        }
                    }
                });
            }
        }
    }    
    
    private void setEmptyViewButtonSetupAction() {
        if(this.getView() != null) {
            Button button = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
                        
            if(button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                
                    @Override
                    public void onClick(View arg0) {
                        Activity parent = getActivity();
                        if(parent != null) {
                            Intent i = new Intent(parent.getApplicationContext(), WifiSetupActivity.class);
                            // CLEAR_TOP together with SINGLE_TOP reuses an existing
                            // WifiSetupActivity in the task, closing the activities above it,
                            // instead of starting a second instance.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(i);
                            Analytics.instance().postUserActionEvent("setup", "pressed", "speakerslist");
                        }
                    }
                });
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////
    // PULL-TO-REFRESH EVENTS
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRefresh() {
        // Called by the swipe layout after a pull; the analytics event is posted after the refresh
        // starts.
        ALog.d("SpeakersFrag", "onRefresh()");
        refreshSpeakers();
        Analytics.instance().postUserActionEvent("speakerslist", "refresh", null);
    }

    /**
     * Also called from the device receiver on speaker online and offline events. A call while a
     * refresh is running is only logged, so several events within 8 seconds trigger one scan.
     */
    private void refreshSpeakers() {
        ALog.d("SpeakersFrag","---");
        ALog.d("SpeakersFrag","speakerRefresh");
        if(mIsPullToRefreshInProgress) {
            ALog.d("SpeakersFrag","onRefresh() still refreshing");
        } else {
            mIsPullToRefreshInProgress = true;
            // Starts a device scan, clears stored master group information and asks for all group
            // definitions again; results arrive later as broadcasts, which updateListAdapter
            // ignores until the flag is cleared.
            AirService.instance().scanDevices();
            AirController.instance().clearAllMastersGroupInfo();
            AirController.instance().refreshAllGroupDefinitions();
            
            // start thread...
            new Thread() {
                public void run() {
                    try {
                        // Waits the 8 second timeout on a background thread; an interrupt ends the
                        // wait early.
                        Thread.sleep( PULL_TO_REFRESH_TIMEOUT );
                    } catch (InterruptedException e) {}
                                            
                    // If the fragment is detached when the wait ends, the UI update is not posted.
                    if(SpeakersFragment.this.getActivity() != null) {
                        SpeakersFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the flag before updateListAdapter so the list is actually
                                // rebuilt, then stops the swipe indicator.
                                mIsPullToRefreshInProgress = false;
                                updateListAdapter();
                                if(mSwipeLayout!=null)
                                	mSwipeLayout.setRefreshing(false);
                            }
                        });
                    }     
                }
            }.start();
        }
    }
    
    
    //////////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    //////////////////////////////////////////////////////////////////////////////
    @SuppressLint({"NewApi", "InflateParams"})
    private void showCustomActionView(View v) {
        // Inflates a new custom view each call and sets it on the action bar, replacing the
        // previous one, with the home, up and title displays turned off.
        ALog.d("SpeakersFrag", "showCustomActionView");

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        View actionView = inflater.inflate(R.layout.actionview_main_layout, null);

        ActionBar actionbar = getSherlockActivity().getSupportActionBar();
        if(actionbar != null)
        {
	        actionbar.setDisplayHomeAsUpEnabled(false);
	        actionbar.setDisplayShowHomeEnabled(false);
	        actionbar.setDisplayShowCustomEnabled(true);
	        actionbar.setDisplayShowTitleEnabled(false);
	        actionbar.setCustomView(actionView);
	        actionbar.show();
        }

        // The settings and volume buttons call MainActivity.instance() when clicked, not the
        // fragment's activity.
        ImageButton settingsButton = (ImageButton)actionView.findViewById(R.id.btnActionSettings);
        if(settingsButton != null) {
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance().showSettings();
                }
            });
        }            
        
        mVolumeButton = (ImageButton)actionView.findViewById(R.id.btnActionVolume);            
        if(mVolumeButton != null) {
            mVolumeButton.setOnClickListener(new View.OnClickListener() {                

                @Override
                public void onClick(View v) {
                    MainActivity.instance().showSpeakersVolume();                    
                }
            });
        } 
        
        TextView tv = (TextView)actionView.findViewById(R.id.actionview_speakers_title);
        if(tv != null) {
            tv.setText(R.string.speakers_screen_title);
        }    
    }

    /**
     * Sets the speakers layout to alpha 0 and disables its views so they do not react to touches;
     * unDimSpeakersFragment restores alpha 1 and re-enables them.
     */
    public void dimSpeakersFragment() {
        View v = this.getView();
        if(v != null) {            
            RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.speakers_layout);
            if(layout != null) {
                ActivityHelper.setAlphaForView(layout, 0.0F);
                ActivityHelper.enableDisableViewGroup(layout, false);
            }
        }
    }
    
    public void unDimSpeakersFragment() {
        View v = this.getView();
        if(v != null) {            
            RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.speakers_layout);
            if(layout != null) {
                ActivityHelper.setAlphaForView(layout, 1.0F);
                ActivityHelper.enableDisableViewGroup(layout, true);
            }
        }
    }    
    
    //////////////////////////////////////////////////////////////////////////////
    // CLASSES & HELPERS
    //////////////////////////////////////////////////////////////////////////////

    public class AirControllerReceiver extends BroadcastReceiver {

       /**
        * Handles the four controller actions registered in listenToAirControllerBroadcasts; any
        * other action is only logged.
        */
       @Override
       public void onReceive(Context context, Intent intent) {
          String uuid = intent.getStringExtra("UUID");

          if (AirIntents.isControllerActionInIntent(intent, "DMR_LIST_CHANGED")){
            ALog.d("SpeakersFrag", "CTL_DMR_LIST_CHANGED uuid:" + uuid);
            // Each list change retries restoring the stored speaker, so it is picked up as soon as
            // discovery reports it.
            mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();
            AirDMR dmr = null;
            // The UUID extra may be absent; then only the list and placeholders are refreshed.
            if(uuid != null) dmr = AirController.instance().getDMR(uuid);

            // That means either device discovered or went offline
            if(dmr != null) {
                String status;
                if(dmr.isOnline())
                    status = "online";
                else
                   status = "offline";

                ALog.d("SpeakersFrag", "DMR list changed: " + dmr.getName() + "  - status: " + status);
                // New speakers get their device filter here; for already registered ones the UUID
                // set makes this a no-op.
                listenToDMRBroadcasts(dmr); 
            }
            
            updateListAdapter();
            applyPlaceholders();
          } else if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")){
             ALog.d("SpeakersFrag", "WIFI NOT CONNECTED");
             // The timeout state is reset on Wi-Fi changes so the 45 second wait starts over once
             // discovery can run again.
             mDiscoveryTimedOut = false;
             updateListAdapter();
             applyPlaceholders();
             // Losing Wi-Fi also sends MainActivity back to its home state.
             MainActivity.instance().pressHomeButton(true); 
          } else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")){
             ALog.d("SpeakersFrag", "WIFI CONNECTED");
             mDiscoveryTimedOut = false;
             // On reconnect the current speaker is refreshed before the list so the network
             // comparison in updateListAdapter uses it.
             updateCurrentDMR();
             updateListAdapter();
             applyPlaceholders();
          } else if (AirIntents.isControllerActionInIntent(intent, "CTL_GROUP_UPDATED")){
             ALog.d("SpeakersFrag", "Group Updated");
             groupUpdated();
          } else {
            ALog.d("SpeakersFrag", "Unhandled event from controller: " + intent.getAction());
          }
       }
    }
    
    public class AirDMRReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
           // The speaker name is looked up only for logging; unknown speakers are logged under a
           // fixed label.
           String uuid = intent.getStringExtra("UUID");
           String dmrName = "<unknown DMR>";
           if(AirController.instance().getDMR(uuid) != null)
               dmrName = AirController.instance().getDMR(uuid).getName();
           
           // The actions below come from the per-speaker filters registered in
           // listenToDMRBroadcasts.
           if (AirIntents.isDeviceActionInIntent(intent, "DEVICE_ICON_UPDATED")){
                 ALog.d("SpeakersFrag", "DMR icon updated - " + dmrName);
                 updateListAdapter();
           } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")){
                 ALog.d("SpeakersFrag", "SpeakersFragment:AirDMRReceiver - DMR_OFFLINE - going to perform refresh");  
            
                 AirDMR currentDMR = MainActivity.instance().getCurrentDMR();
                 if (currentDMR != null) {
                     ALog.d("SpeakersFrag", "SpeakersFragment:AirDMRReceiver - DMR_OFFLINE - new DMR->" + currentDMR.getName());  
                 } else {
                     ALog.d("SpeakersFrag", "SpeakersFragment:AirDMRReceiver - DMR_OFFLINE - new DMR->null");
                 }
                 
                 // In tablet mode, when the speaker that went offline is the current one, the
                 // first ordered online speaker becomes current; with none online the right pane
                 // is closed through the home button.
                 if (uuid != null && currentDMR != null && uuid.equals(currentDMR.getUUID()) && tabletMode) {
                     ArrayList<AirDMR> dmrs = MainActivity.instance().getOrderedOnlineDMRs();
                     if (dmrs != null && dmrs.size() > 0) {
                         ALog.d("SpeakersFrag", "SpeakersFragment:AirDMRReceiver - DMR_OFFLINE - switching DMR");  
                         MainActivity.instance().setCurrentDMR(dmrs.get(0));  
                     } else {
                         ALog.d("SpeakersFrag", "SpeakersFragment:AirDMRReceiver - DMR_OFFLINE - closing right pane, no DMRs online");  
                         MainActivity.instance().pressHomeButton(true);
                     }
                 }
                 // Starts a refresh cycle; the list itself is rebuilt when its 8 seconds end.
                 refreshSpeakers();             
                 Activity parent = SpeakersFragment.this.getActivity();
                 if ( parent != null ) {
                     AirDMR offlineDMR = AirController.instance().getDMR(uuid);
                     if (offlineDMR != null) {
                        // The toast is shown only if the offline speaker is still in the adapter,
                        // which at this point still holds the data from before the refresh.
                        int pos = mSpeakersAdapter.getPosition(offlineDMR);
                        if (pos >=0) {
                            ((MainActivity)parent).showDMROfflineToast(offlineDMR);
                        }
                     }
                 }
           } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")){
                  ALog.d("SpeakersFrag", "SpeakersFragment:AirDMRReceiver - DMR " + dmrName + " came online - uuid:" + uuid);
                  ALog.d("SpeakersFrag", "LastKnownDMR - DMR " + dmrName + " came online - uuid:" + uuid);
                  // A speaker coming online may be the stored one, so the restore is retried
                  // before refreshing.
                  mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();
                 ALog.d("SpeakersFrag", "SpeakersFragment:AirDMRReceiver - DMR_ONLINE - going to perform refresh");          
                 refreshSpeakers();
           } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")){
                  ALog.d("SpeakersFrag", "Current device sources updated - Updating Play button state");
                  updateListAdapter();
                  updateNowPlayButton();
           } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")) {
                 // Mute changes only affect list rows, so the now-play button is left as is.
                 ALog.d("SpeakersFrag", "Current device mute changed");
                 updateListAdapter();
           } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STATE_CHANGED")) {
                 ALog.d("SpeakersFrag", "Current device sources updated - updating sources");
                 updateListAdapter();
                 updateNowPlayButton();
           } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_BLUETOOTH_STATUS_CHANGED")){
               ALog.d("SpeakersFrag", "Current device bluetooth status updated - updating bt status");
               updateListAdapter();
               updateNowPlayButton();
           } else {
                 // Every other device action reaching this receiver is only logged.
                 ALog.d("SpeakersFrag", "Volume on current device");
           }
        }
    }

    /**
     * Polls the state of all online speakers every 5 seconds through updateAllDMRStates. start
     * cancels any running schedule and builds a new Timer and TimerTask, because a cancelled Timer
     * cannot schedule again and a TimerTask cannot be scheduled twice.
     */
    private class UpdateTimer {
        private Timer mTimer = new Timer();
        private TimerTask mTimerTask = null;

        private void init() {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; updateAllDMRStates starts another thread for the
                    // actual loading.
                    SpeakersFragment.this.updateAllDMRStates();
                }
            };
        }

        public void start() {
            // unregister old one
            stop();
            init();
            mTimer = new Timer();
            // First run after 5000 ms, then every 5000 ms.
            mTimer.schedule(mTimerTask, 5000, 5000);
        }

        /**
         * Cancels, purges and drops the Timer; calling it again or before start does nothing.
         */
        public void stop() {
            if (mTimer != null)  {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }
    }
    
    /**
     * Loads in a background thread, in this order: standby, play state, service metadata, mute.
     * mDMR is read when the thread runs, so it uses whichever speaker is current then. An
     * exception from one load is swallowed and skips the loads after it.
     */
    private void updateCurrentDMRStates(){
    	// loads the states of the current DMR in the background
   	    Thread loadAllStates = new Thread(new Runnable() {
   	        public void run() {
   	            ALog.v("Activitie", "Thread->updateCurrentDMRStates");
   	            try {
   		            if (mDMR!=null && mDMR.getComponent()!=null){	       	
   		            	mDMR.getComponent().loadStandby();    
   		            	mDMR.getComponent().loadPlayState(false);	  
   		            	mDMR.getComponent().downloadServiceMetadata();
   		            	mDMR.getComponent().loadMute(false);
   		            }
   	            } catch (Exception e) {
   	
   	            }
   	        }
   	    });
   	    loadAllStates.start();
    }
  
    /**
     * Skipped while a refresh is in progress. For each ordered online speaker, non-slaves load
     * standby, mute, play state and service metadata, slaves load only mute, and masters also load
     * their slaves' mutes. Runs on its own thread, reading the activity from there.
     */
    private void updateAllDMRStates(){
    	// used by onResume() and the auto-refresh timer
    	if (!mIsPullToRefreshInProgress) {
    	    Thread loadAllStates = new Thread(new Runnable() {
    	        public void run() {
    	            ALog.v("Activitie", "---");
    	            ALog.v("Activitie", "Thread->updateAllDMRStates");
    	            MainActivity parent = (MainActivity)getActivity();
    	            // A detached fragment has no activity, and the tick does nothing.
    	            if (parent != null) {
    	            	ArrayList<AirDMR> sortedDMRs = parent.getOrderedOnlineDMRs();
    
        	            for (AirDMR dmr : sortedDMRs) {
        	            	if (!dmr.getComponent().isSlave()){
        	            		dmr.getComponent().loadStandby();
        	            		dmr.getComponent().loadMute(false);	
        	            		dmr.getComponent().loadPlayState(true);	        	            		
        	            		dmr.getComponent().downloadServiceMetadata();
        	            	} else {
        	            		dmr.getComponent().loadMute(false);	
        	            	}
        	            	if (dmr.getComponent().isMaster()){
        	            		dmr.getComponent().loadSlaveMutes(false);
        	            	}
                        }
    	            }
    	        }
    	    });
    	    loadAllStates.start();
    	}
    }

}
