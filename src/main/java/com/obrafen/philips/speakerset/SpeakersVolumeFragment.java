/*
 * Shows one volume row per online speaker and keeps that list current while the screen is resumed.
 * onResume registers three broadcast receivers: one for selection changes, one for controller and
 * WiFi state, and one for per-device events. It then rebuilds the adapter from the host's ordered
 * online DMRs, restores the scroll row, installs the custom action bar view and asks each
 * non-slave device to reload its state. The receivers feed back into updateCurrentDMR and
 * updateVolumeListAdapter. onPause unregisters them and saves the first visible row. The host is
 * cast to MainActivity throughout, so any other host activity fails the casts.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Vector;

public class SpeakersVolumeFragment extends SherlockListFragment {

  private static final String TAG = "Volume";


  /**
   * Null until the first updateVolumeListAdapter call creates it through addVolumeListAdapter;
   * after that it only receives new data, and onDestroy checks it before releasing its receivers.
   */
  private VolumeListAdapter mVolumeListAdap;
  /**
   * Set by updateCurrentDMR from the host; when it is null, no device receiver is registered.
   */
  private AirDMR mDMR = null;

  /**
   * Each receiver field is non-null only while it is registered; onPause unregisters and nulls it,
   * so every resume registers fresh instances.
   */
  private AirDMRReceiver mDMRReceiver;
  private DMRChangeReceiver mChangeReceiver = null;
  private AirControllerReceiver mCtrlReceiver = null;

  /**
   * Creation time in milliseconds, sent with the screen event in onDestroy.
   */
  private String mStartTimestamp;
  
  /**
   * Holds a row index rather than a pixel offset: getFirstVisiblePosition saves it in onPause and
   * setSelection restores it in onResume.
   */
  private int mListScrollY = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mStartTimestamp = String.valueOf(System.currentTimeMillis());
    
    // Without this, onCreateOptionsMenu is never called and the custom action view would not be
    // reapplied when the menu is rebuilt.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_volume, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ListView list = getListView();
    if (list != null) {
      list.setItemsCanFocus(false);
    }
  }

  @Override
  public void onResume() {
    ALog.d(TAG, "onResume() invoked");

    super.onResume();

    // Receivers are registered only here and unregistered in onPause, so broadcasts reach this
    // fragment only while it is resumed.
    listenToDMRSelections();
    listenToAirControllerBroadcasts();

    // Fills the adapter before setSelection, so the restored row index applies to the refreshed
    // rows.
    updateCurrentDMR();
    
    showCustomActionView(getView());
    
    if(getListView()!=null) {
    	getListView().setSelection(mListScrollY);
    }

    MainActivity parent = (MainActivity) getActivity();
    if (parent != null) {
      ActionBar bar = parent.getSupportActionBar();

      if (bar != null) {
        bar.setTitle(R.string.volume_title);
      }
    }

    // Runs last, after the list already shows the current online devices.
    updateDMRStates();
  }

  @Override
  public void onPause() {
    ALog.d(TAG, "onPause() invoked");

    super.onPause();

    // When the fragment is already detached, nothing is unregistered and the scroll row is not
    // saved.
    Activity parent = getActivity();
    if (parent != null) {
      // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
      // each case is logged and the field is still nulled so the next resume starts clean.
      try {
        if (mCtrlReceiver != null) {
          try {
            parent.unregisterReceiver(mCtrlReceiver);
          } catch (IllegalArgumentException exc) {
            ALog.e(TAG, "onPause() mCtrlReceiver exception: " + exc.getMessage());
          }
          mCtrlReceiver = null;
        }
        if (mDMRReceiver != null) {
          try {
            parent.unregisterReceiver(mDMRReceiver);
          } catch (IllegalArgumentException exc) {
            ALog.e(TAG, "onPause() mDMRReceiver exception: " + exc.getMessage());
          }
          mDMRReceiver = null;
        }
        if (mChangeReceiver != null) {
          try {
            parent.unregisterReceiver(mChangeReceiver);
          } catch (IllegalArgumentException exc) {
            ALog.e(TAG, "onPause() mChangeReceiver exception: " + exc.getMessage());
          }
          mChangeReceiver = null;
        }
      } catch (Exception exc) {

      }
      
      if(getListView()!=null) {
    	  // The first visible row is saved only when the activity is still attached.
    	  mListScrollY = getListView().getFirstVisiblePosition();
      }
      
      getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    }
  }
  
  	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mVolumeListAdap != null) {
			// The adapter's own receivers are released here, not in onPause, so they stay
			// registered while the screen is paused.
			mVolumeListAdap.unregisterReceivers();
		}
		Analytics.instance().postScreenEvent("volume", null, mStartTimestamp);
	}

  @SuppressLint("NewApi")
  public void updateOptionsMenu() {
    SherlockFragmentActivity parent = getSherlockActivity();
    if (parent != null) {
      parent.invalidateOptionsMenu();
      ActionBar actionBar = getSherlockActivity().getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayUseLogoEnabled(false);
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // No menu items are shown; the action bar carries the custom view instead.
    menu.clear();
    showCustomActionView(getView());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  /**
   * Swaps the device receiver for one covering the current set of online DMRs, then refreshes the
   * list. The refresh also runs when the host reports no current DMR. When the host is not a
   * MainActivity, nothing at all happens.
   */
  private void updateCurrentDMR() {
    Activity parent = getActivity();
    if ((parent != null) && (parent instanceof MainActivity)) {
      if (mDMRReceiver != null) {
        try {
          parent.unregisterReceiver(mDMRReceiver);
        } catch (IllegalArgumentException exc) {
          ALog.e(TAG, "updateCurrentDMR() exception: " + exc.getMessage());
        }
        mDMRReceiver = null;
      }

      mDMR = ((MainActivity) parent).getCurrentDMR();

      if (mDMR != null) {
        ALog.d(TAG, "updated to DMR - " + mDMR.getName());

        mDMRReceiver = new AirDMRReceiver();

        // register the receiver for every online DMR
        for (AirDMR dmr : MainActivity.instance().getOnlineDMRs()) {
          IntentFilter iFilter = dmr.getActionsFilter(67111960);

          // The same receiver instance is registered once per online device filter; a single
          // unregisterReceiver call removes all of those registrations.
          parent.registerReceiver(mDMRReceiver, iFilter);
        }   
      }

      updateVolumeListAdapter();
    } else {
      ALog.d("SourceFrag", "No DMR Set - No Activity bound");
    }
  }

  /**
   * Returns false only when the fragment is detached. Otherwise it wraps a Vector copy of the
   * online DMRs in a new adapter and wires the empty view.
   */
  private boolean addVolumeListAdapter() {
    MainActivity activity = (MainActivity) getActivity();
    boolean ret = false;
    if (activity == null) {

    } else {
      Vector<AirDMR> dmrsOnline = new Vector<AirDMR>(activity.getOnlineDMRs());
      mVolumeListAdap = new VolumeListAdapter(activity, R.layout.listitem_group_volume, activity, dmrsOnline);
      setListAdapter(mVolumeListAdap);
      ret = true;

      addVolumeListEmptyView(activity);
    }

    return ret;
  }

  /**
   * The ListView shows the empty view whenever the adapter has no rows, for example when no
   * speaker is online.
   */
  private void addVolumeListEmptyView(Context context) {
    ListView list = getListView();
    if ((list != null) && (getView() != null)) {
      View emptyView = getView().findViewById(R.id.emptylistview_queue);
      if (emptyView != null) {
        list.setEmptyView(emptyView);
      }
    }
  }

  /**
   * Trace: on the first call the adapter is null, so addVolumeListAdapter runs; when it succeeds,
   * the else branch immediately replaces the initial list with the sorted ordered one. On later
   * calls the && short-circuits and only setData runs. Returns false when the adapter can't be
   * created or the host is gone.
   */
  private boolean updateVolumeListAdapter() {
    boolean ret = false;
    if ((mVolumeListAdap == null) && !addVolumeListAdapter()) {
      ALog.d(TAG, "MediaListAdapter not updated - ListAdapter initialisation failed");
    } else {
      MainActivity parent = (MainActivity) getActivity();
      if (parent != null) {
        ArrayList<AirDMR> onlineDMRs = parent.getOrderedOnlineDMRs();
        mVolumeListAdap.setData(SpeakersFragment.sortDMRs(onlineDMRs));
        ret = true;
      }

    }
    return ret;
  }

  // Receive updates to the Page selected by user on Sources Fragment
  private void listenToDMRSelections() {
    Activity parent = getActivity();
    if (parent != null) {
      // A new instance is created on every resume; onPause unregisters it.
      mChangeReceiver = new DMRChangeReceiver();
      parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
    }
  }

  /**
   * Re-runs updateCurrentDMR, which re-registers the device receiver against whatever devices are
   * online now.
   */
  public class DMRChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
        ALog.d(TAG, "Received broadcast - current DMR changed");
        updateCurrentDMR();
      }
    }

  };

  // Receive updates about Android WiFi state and MRS session state
  // so user can be advised screen without function
  private void listenToAirControllerBroadcasts() {
    Activity parent = getActivity();
    if (parent != null) {
      // Covers four controller actions: WiFi connected, WiFi lost, controller connection lost and
      // a change in slave numbering.
      IntentFilter iFilter = new IntentFilter();
      iFilter.addAction("WIFI_CONNECTED");
      iFilter.addAction("WIFI_NOT_CONNECTED");
      iFilter.addAction("CTL_CONNECTION_LOST");
      iFilter.addAction("CTL_SLAVE_NUMBER_CHANGED");

      mCtrlReceiver = new AirControllerReceiver();
      parent.registerReceiver(mCtrlReceiver, iFilter);
    }
  }

  /**
   * WiFi loss and controller connection loss send the user back through MainActivity with a
   * warning. WIFI_CONNECTED is only logged. A slave numbering change only redraws the existing
   * rows.
   */
  public class AirControllerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
        ALog.d(TAG, "WiFi was lost, closing volume screen");
        // exit the Volume screen
        if (MainActivity.instance() != null) {
          MainActivity.instance().goBackAndShowWiFiConnectionWarning();
        }
      }

      else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
        ALog.d(TAG, "WiFi connected, closing volume screen");
      }

      else if (AirIntents.isControllerActionInIntent(intent, "CTL_CONNECTION_LOST")) {
        ALog.e(TAG, "Connection to a speaker was lost-->closing volume screen");

        if (MainActivity.instance() != null && intent != null) {
          // getStringExtra returns null when the extra is absent, and that null is passed on to
          // the warning.
          String owner = intent.getStringExtra("Owner");
          MainActivity.instance().goBackAndShowConnectionWarning(owner);
        }
      }

      else if (AirIntents.isControllerActionInIntent(intent, "CTL_SLAVE_NUMBER_CHANGED")) {
        ALog.d(TAG, "A slave's clientIndex has changed, reload adapter");
        if (mVolumeListAdap != null) {
          mVolumeListAdap.notifyDataSetChanged();
        }
      }

    }
  }

  // Receive updates about the online devices
  // so we can update the GUI
  public class AirDMRReceiver extends BroadcastReceiver {

    /**
     * Device offline and online both refresh the list, and going offline first shows a toast for
     * the device. Volume and mute changes are only logged. Connection loss leaves the screen with
     * a warning. Every branch ends by invalidating the root view.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      ALog.d(TAG, "SpeakersVolumeFragment - AirDMRReceiver onReceive");

      String UUID = intent.getStringExtra("UUID");

      if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
        ALog.d(TAG, "SpeakersVolumeFragment - Current device went offline - disabling listView");

        MainActivity parent = (MainActivity) getActivity();
        if (parent != null) {
          // If the UUID doesn't resolve, no toast is shown, but the list is still refreshed below.
          AirDMR dmr = AirController.instance().getDMR(UUID);
          if (dmr != null) {
            parent.showDMROfflineToast(dmr);
          }
        }
        updateVolumeListAdapter();

      } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
        ALog.d(TAG, "Current device went online again - enabling listView");

        updateVolumeListAdapter();

      } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_VOLUME_CHANGED")) {
        ALog.d(TAG, "SpeakersVolumeFragment - Current device ACTION_DMR_VOLUME_CHANGED");

      } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")) {
        ALog.d(TAG, "SpeakersVolumeFragment - Current device ACTION_DMR_MUTE_CHANGED");

      } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_CONNECTION_LOST")) {
        ALog.d(TAG,
            "SpeakersVolumeFragment - Connection/session to a speaker was lost, closing volume screen");

        if (MainActivity.instance() != null && intent != null) {
          String owner = intent.getStringExtra("Owner");
          MainActivity.instance().goBackAndShowConnectionWarning(owner);
        }
      } else {
        ALog.d(TAG, "Unknown event received from DMR");
      }

      View v = getView();
      if (v != null) {
        v.invalidate();
      }
    }
  }

  /**
   * For each ordered online DMR that is not a slave, requests a reload of play state, service
   * metadata and mute; slaves are skipped.
   */
  private void updateDMRStates() {
    ALog.d(TAG, "updateDMRStates() invoked");

    MainActivity parent = (MainActivity) getActivity();
    if (parent != null) {
      ArrayList<AirDMR> dmrs = parent.getOrderedOnlineDMRs();
      for (AirDMR dmr : dmrs) {
        if (!(dmr.getComponent().isSlave())) {
          dmr.getComponent().loadPlayState(false);
          dmr.getComponent().downloadServiceMetadata();
          dmr.getComponent().loadMute(false);
        }
      }
      ALog.d(TAG, "updateDMRStates() done");
    }
  }

  
  /**
   * Inflates a new custom view on each call, hides the home, up and title elements, and shows the
   * custom view with its own back row and title. It is called from both onResume and
   * onCreateOptionsMenu.
   */
  @SuppressLint("NewApi")
  private void showCustomActionView(View v) {
	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

	View view = inflater.inflate(R.layout.actionview_devicesettings_layout, null);
	
    ActionBar actionBar = getSherlockActivity().getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowTitleEnabled(false);
      // setDisplayOptions(int) replaces every display flag, leaving only the custom view enabled.
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(view);
      actionBar.show();
    }
	
	//title back button
	LinearLayout backAction = (LinearLayout) view.findViewById(R.id.actionview_title_back_ll);
	if(backAction!=null) {
		backAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Back goes through MainActivity.instance(), not through this fragment's own
	            // activity reference.
	            MainActivity.instance().onBackPressed();
			}
		});
		
	}

	//title
	TextView titleTV = (TextView) view.findViewById(R.id.actionview_title);
	if(titleTV!=null) {
		titleTV.setText(R.string.volume_title);
	}
	
  }

}
