/*
 * Shows the current renderer's internet radio stations page by page and lets the user play a
 * station, open a search entry or go down into a directory. onResume registers the broadcast
 * receivers, gets mDMR from MainActivity, installs an empty adapter and starts the first
 * browseStations request. browseStations passes this fragment as the callback to browsePage, and
 * browseResults, browseError or browseFinished clear mBrowseOngoing, move the mLastItemKey cursor
 * and fill the adapter on the UI thread. Further pages are requested by the scroll listener and by
 * browseResults itself until mEndOfList is set, and onPause unregisters every receiver and resets
 * the cursor.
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirError;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.Generation2.AirComponentBrowseCallback;
import com.philips.mrslib.Generation2.AirStation;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows a browsable list of internet radio stations for the current device.
 * <p>
 * The station list is populated page by page by the device on the local home network.
 * </p>
 */
public class BrowseInternetRadioFragment extends SherlockListFragment implements AirComponentBrowseCallback {

    // Controllers constants
    public final static int TYPE_HOME = 0;
    /**
     * Fragment type stored in the arguments by newInstance and read back in onCreate; only
     * TYPE_HOME registers the controller Wi-Fi receiver, and getBreadCrumbName uses the parent
     * container title for any other type.
     */
    public final static int TYPE_NAVIGATION = 1;

    // Current Controller Type
    private int mCurrentType = TYPE_HOME;

    // Footer view, used to show a loading icon at the bottom of the list
    private View mFooterView;

    // Receivers
    private AirDMRReceiver mDMRReceiver;
    /**
     * Each receiver is created and registered in onResume (the DMR one through updateCurrentDMR),
     * then unregistered and set to null in onPause; null means not currently registered, which
     * keeps onPause from unregistering twice.
     */
    private AirControllerReceiver mCtrlReceiver;
    private DMRChangeReceiver mChangeReceiver;

    // Station list variables
    private String mLastItemKey = "-1L"; // String used as an identifier for the last item of the station list
    /**
     * True from browseStations until a result, error or finish callback arrives; while set,
     * further page requests, directory clicks and back navigation do nothing.
     */
    private boolean mBrowseOngoing = false;
    /**
     * Set once the device reports the end of the list; the scroll listener checks it before
     * requesting another page, and browseStations clears it on each new request.
     */
    private boolean mEndOfList = false;

    // Current AirDMR
    private AirDMR mDMR;

    /**
     * browseResults keeps asking for pages while the adapter holds fewer rows than this, and the
     * scroll listener only requests more once the list has at least this many rows.
     */
    private int PAGE_SIZE = 200;
    /**
     * Recreated empty on every onResume, so browseResults fills it with setData on the first page.
     */
    private BrowseInternetRadioFragment.StationListAdapter mAdapter = null;

    /**
     * Container key of the level being browsed, -1L for the top level; set to a directory's key on
     * click and reset to -1L on pause and on back navigation.
     */
    private Long mSelectedStationKey = -1L;
    /**
     * While true, a click on any station shows the session-expired dialog instead of playing or
     * browsing it.
     */
    private boolean mBlockingEventOccurred = false;

    /**
     * Bundle keys shared by newInstance, onCreate and getBreadCrumbName.
     */
    private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";
    private static final String PARENT_CONTAINER_TITLE = "com.philips.airstudio.parentcontainertitle";
    private static final String PARENT_CONTAINER_KEY = "com.philips.airstudio.parentcontainerkey";

    /**
     * Stores fragType in the given bundle, creating one when null, so onCreate can read it back
     * from the arguments. For a navigation fragment, the PARENT_CONTAINER_KEY long becomes the
     * initial mSelectedStationKey unless it equals 1L. Bundle.getLong returns 0 when the key is
     * absent, so in that case the key becomes 0.
     */
    public static BrowseInternetRadioFragment newInstance(int fragType, Bundle intentData){

        BrowseInternetRadioFragment mediaFragment = new BrowseInternetRadioFragment();

        if (intentData == null) {
            intentData = new Bundle();
        }
        intentData.putInt(FRAGMENT_TYPE_KEY, fragType);
        mediaFragment.setArguments(intentData);

        if ((fragType == TYPE_NAVIGATION) && intentData != null) {
            if (intentData.getLong(PARENT_CONTAINER_KEY) != 1L) {
                mediaFragment.mSelectedStationKey = intentData.getLong(PARENT_CONTAINER_KEY);
            }
        }
        return mediaFragment;
    }

    /*
     * Fragment Lifecycle Events
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null){
            // Falls back to TYPE_HOME when the arguments carry no type.
            mCurrentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_browseradio, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Attached here because the list exists only once the view is created; if getListView
        // still returns null, no scroll listener is set.
        setListScrollListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        initialiseAirControllerReceiver();
        initialiseDMRChangeReceiver();

        // Fetches mDMR and registers its receiver; this has to come before the browse below, which
        // is skipped while mDMR or its component is null.
        updateCurrentDMR();

        Activity parent = getActivity();
        if (parent != null) {
            parent.setTitle(R.string.source_radio);
        }

        VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());

        applyPlaceholders();
        this.getListView().setFocusable(false);
        this.getListView().setFocusableInTouchMode(false);
        // A new empty adapter each resume, so entries are never duplicated when the first page
        // arrives again after a pause.
        mAdapter = new StationListAdapter(getActivity(), new ArrayList<AirStation>());
        setListAdapter(mAdapter);

        if (mDMR != null && mDMR.getComponent() != null)
        {
            // After onPause the cursor is back at -1L and "-1L", so a resumed fragment starts
            // browsing again from the top level.
            browseStations(mSelectedStationKey, mLastItemKey);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity parent = getActivity();
        if (parent != null) {
            if (mCtrlReceiver != null) {
                // Each receiver registered in onResume is unregistered here, since a registration
                // left behind would outlive the visible fragment.
                parent.unregisterReceiver(mCtrlReceiver);
                mCtrlReceiver = null;
            }
            if (mChangeReceiver != null) {
                parent.unregisterReceiver(mChangeReceiver);
                mChangeReceiver = null;
            }
            if (mDMRReceiver != null) {
                parent.unregisterReceiver(mDMRReceiver);
                mDMRReceiver = null;
            }

            // Hides the action bar spinner that queue handling may have left visible.
            getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

            // Resetting the cursor here is done only while an activity is attached, inside the
            // same check as the unregistering.
            mSelectedStationKey = -1L;
            mLastItemKey = "-1L";
        }
    }

    @Override
    public void onDestroy() {

    	updateOptionsMenu();
        // Ends the device-side browse session together with the fragment; browseStations opens a
        // new session for each request.
        closeBrowseSession();

        super.onDestroy();
    }

    /*
     * OptionsMenu Actions
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /*
     * ListView Actions
     */
    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {

        ALog.d("BrowseRadio", "Clicked Media Object");

        // pos indexes the adapter directly; the loading footer is added as not selectable, so it
        // never produces a click.
        onClickStation(pos);
    }

    private void onClickStation(int pos) {
        if (mAdapter != null) {
            AirStation station = mAdapter.getItem(pos);
            if (station != null) {
                // Once the session has expired the station is ignored and the user is offered a
                // way back instead.
                if (mBlockingEventOccurred) {
                    // The dialog is built on the activity held by AirController rather than this
                    // fragment's activity.
                    AlertDialog.Builder sessionErrorDialogBuilder = new AlertDialog.Builder(AirController.instance().getActivity());
                    sessionErrorDialogBuilder.setTitle(R.string.browsing_session_expired_title)
                            .setMessage(R.string.browsing_session_expired_description)
                            .setPositiveButton(R.string.gen_txt_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Fragment parent = getParentFragment();
                                            if(parent != null && parent instanceof BrowseFragment){
                                                //while the previous navigation session is also forced to close the user will be returned back to the home level 
                                                while ( ((BrowseFragment)parent).handleBackNavigation(false)) {
                                                }
                                                
                                                MainActivity activity = (MainActivity) getActivity();
                                        		if(activity != null)
                                        		{
                                        			activity.showBrowseRadioLayout();
                                        		}
                                            }
                                        }
                                    });
                    sessionErrorDialogBuilder.show();

                } else {
                    if (station.isPlayable()) {

                        // checkRadioMode switches the component into radio mode if it is not
                        // already, so a station is played only when an activity and mDMR are
                        // present.
                        if (checkRadioMode((MainActivity) getActivity(), mDMR)) {
                            playStationOnCurrentDMR(station, true);
                        }
                    } else {
                        // Searchable item, open the search layout
                        if (station.isSearchable()) {
                            MainActivity activity = (MainActivity) getActivity();
                            if(activity != null)
                            {
                                // The search layout gets the entry's key and name to search within
                                // that container.
                                activity.showInternetRadioSearchLayout(station.getKey(), station.getName());
                            }

                        } else if (station.isDirectory()) {
                            Activity parent = getActivity();
                            // A directory click is dropped while a page request is pending, so two
                            // browse sessions are never started at once.
                            if (parent != null && parent instanceof MainActivity && !mBrowseOngoing && checkRadioMode((MainActivity) getActivity(), mDMR)) {
                                // Browse deeper
                                if (mAdapter != null) {
                                    // Clearing before the browse makes browseResults treat the
                                    // first page of the new level as fresh data (setData) rather
                                    // than appending it.
                                    mAdapter.clear();
                                }
                                mSelectedStationKey = station.getKey();
                                mLastItemKey = "-1L";
                                browseStations(mSelectedStationKey, mLastItemKey);
                            }

                        }
                    }
                }
            }

        }
    }


    /*
     * Personal Methods
     */

    private void updateListViewAdapter() {
        switch (mCurrentType) {
            case TYPE_HOME:
                break;
            case TYPE_NAVIGATION:
                break;
        }
    }

    @SuppressLint("NewApi")
    public void updateOptionsMenu() {
        SherlockFragmentActivity parent = getSherlockActivity();
        
        if (parent != null) {
            // Asks the activity to rebuild its options menu.
            parent.invalidateOptionsMenu();
        }
    }

    @Override
    public ListView getListView() {
        ListView list = null;
        // ListFragment throws IllegalStateException when its content view does not exist yet; the
        // exception is swallowed, so callers receive null and must check for it.
        try {
            list = super.getListView();
        } catch (IllegalStateException excep) {
        }

        if (list == null) {
            list = null;
        }

        return list;
    }

    private void setListScrollListener() {
        setMediaListScrollListener();
    }

    private void setMediaListScrollListener(){
        // Get listView
        ListView list = getListView();

        if(list != null){
            list.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                	// Example with PAGE_SIZE 200: at 250 rows a request fires once
                	// firstVisibleItem is above 50; below 200 rows nothing is requested here,
                	// because browseResults already fills up to the page size. onScroll fires
                	// repeatedly, and the mBrowseOngoing check in browseStations keeps the repeats
                	// from starting parallel requests.
                	if(totalItemCount >= PAGE_SIZE)
                	{
	                    if (firstVisibleItem > totalItemCount - PAGE_SIZE) {
	                        // Reached the end of the scrollable, see if there is more information to fetch
	                        if (!mEndOfList) {
	                            ALog.d("BrowseRadio", "User scrolling down, requesting new page of internet radios");
	                            browseStations(mSelectedStationKey, mLastItemKey);
	                        }
	                        else {
	                        	ALog.d("BrowseRadio", "User scrolled to end of list");
	                        }
	                    }
                	}
                }
            });
        }
    }

    /**
     * Home fragments get the localized radio title, while navigation fragments return the parent
     * container title from their arguments, or null if none was given.
     */
    public String getBreadCrumbName() {
        Bundle intentData = null;
        String name = null;

        int framgentType = TYPE_HOME; //Default
        if(getArguments() != null){
            framgentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
        }

        if (framgentType == TYPE_HOME) {
            name = ASApplication.getAppContext().getResources().getString(R.string.source_radio);
        } else {
            intentData = getArguments();
            if (intentData != null) {
                name = intentData.getString(PARENT_CONTAINER_TITLE);
            }
        }

        return name;
    }

    private void showLoadingFooterOnUIThread() {
        Activity parent= getActivity();
        if (parent != null) {
            // Create the footer view once
            if (mFooterView == null) {
                ListView list = getListView();
                if (list == null) { return; }
                LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mFooterView = inflater.inflate(R.layout.listitem_content_loading, list, false);
            }
            // Adding the footer is posted to the UI thread because this runs from browseStations,
            // which the browse callbacks may call off that thread.
            parent.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ListView list = getListView();
                        if ((list != null) &&
                            (mFooterView != null) &&
                            (list.getFooterViewsCount() == 0)) {
                            list.addFooterView(mFooterView, null, false);
                        }
                    } catch (Exception excep) {
                        ALog.e("BrowseRadio", "Adding footerview caused error - should not happen");
                    }
                }
            });
        }
    }

    private void hideLoadingFooterOnUIThread() {
        Activity parent = getActivity();
        if (parent != null) {
            // Removal is posted to the UI thread as well, so it runs after any pending add that
            // was posted earlier.
            parent.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ListView list = getListView();
                        if ((list != null) && (mFooterView != null)) {
                            list.removeFooterView(mFooterView);
                        }
                    } catch (Exception excep) {
                        ALog.e("BrowseRadio", "Removing footerview caused error - should not happen");
                    }
                }
            });
        }
    }

    private void initialiseAirControllerReceiver() {
        // Only the home fragment reacts to Wi-Fi changes; navigation fragments register no
        // controller receiver.
        switch (mCurrentType) {
            case TYPE_HOME:
                listenToAirControllerBroadcasts();
                break;

            case TYPE_NAVIGATION:
                break;

            default:
                break;
        }
    }

    private void listenToAirControllerBroadcasts() {
        Activity parent = getActivity();
        if (parent != null) {
            // The filter covers every action the controller broadcasts, and the receiver picks out
            // the two Wi-Fi actions.
            IntentFilter controllerActions = AirController.instance().getAllActionsFilter();
            mCtrlReceiver = new AirControllerReceiver();
            parent.registerReceiver(mCtrlReceiver, controllerActions);
        }
    }

    private void initialiseDMRChangeReceiver() {
        Activity parent = getActivity();
        if (parent != null) {
            mChangeReceiver = new DMRChangeReceiver();
            // Listens for the app-wide broadcast announcing that the selected renderer has
            // changed.
            parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
        }
    }

    private void listenToCurrentDMRBroadcasts() {
        Activity parent = getActivity();
        if (parent != null) {
            // Any earlier receiver is dropped first, because updateCurrentDMR can run several
            // times per resume and each call would otherwise leave one registered.
            if (mDMRReceiver != null) {
                parent.unregisterReceiver(mDMRReceiver);
                mDMRReceiver = null;
            }
            if (mDMR != null) {
                mDMRReceiver = new AirDMRReceiver();
                // The filter comes from the device object, so only this renderer's actions reach
                // the receiver.
                IntentFilter filter = mDMR.getActionsFilter(57368);
                parent.registerReceiver(mDMRReceiver, filter);
            }

        }
    }

    public class AirControllerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
                updateListViewAdapter();
                // Without Wi-Fi, the empty view text tells the user the app is waiting for a
                // connection.
                TextView emptyTextView = (TextView) getView().findViewById(R.id.emptylistview_browseradio_tv);
                if (emptyTextView != null) {
                    emptyTextView.setText(R.string.emptyview_speakers_waiting_wifi_text);
                }
            } else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
                updateListViewAdapter();
                // When Wi-Fi returns, the browsing spinner and text are restored, but no new page
                // is requested.
                applyPlaceholders();
            }
        }
    }

    public class DMRChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
                // Refreshes mDMR and re-registers its receiver only; the list already shown is not
                // reloaded for the new device.
                updateCurrentDMR();

            }
        }
    }

    public class AirDMRReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")) {
                //  A message indicating that the queue has been updated (item added or removed)
                ALog.d("BrowseRadio", "Queue updated - refreshing listView");
                updateListViewAdapter();

                // The spinner is hidden only once the device reports that no add-to-queue
                // operation is still running.
                if (mDMR != null && mDMR.isAddingToQueue() == false) {
                    SherlockFragmentActivity act = getSherlockActivity();
                    if (act != null) {
                        act.setSupportProgressBarIndeterminateVisibility(false);
                        VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
                    }
                }
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR")) {
                ALog.d("BrowseRadio", "Async operation failed - refreshing listView");
                updateListViewAdapter();

            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
                ALog.d("BrowseRadio", "Current device went offline - don`t do anything");

            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
                ALog.d("BrowseRadio", "Current device went online again - don`t do anything");

            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MODE_CHANGED"))
            {
                ALog.d("BrowseRadio", "Current device changed mode");
                if (mDMR != null && mDMR.getComponent() != null) {
                    ALog.d("BrowseRadio", "Current device changed mode, IR mode:"+mDMR.getComponent().isRadioMode());
                    // If the device has left radio mode, this screen no longer applies and the
                    // speaker layout is shown.
                    if (mDMR.getComponent().isRadioMode() == false) {
                        MainActivity act = (MainActivity)getActivity();
                        if (act != null) {
                            act.showSpeakerLayout();
                        }
                    }
                }
            }
            else {
                ALog.d("SourceFrag", "Event received from DMR");
            }
        }

    }

    private void updateCurrentDMR() {

        Activity parent = getActivity();

        if (parent != null && parent instanceof MainActivity) {
            // mDMR may be null here; listenToCurrentDMRBroadcasts then registers no device
            // receiver.
            mDMR = ((MainActivity) parent).getCurrentDMR();
            listenToCurrentDMRBroadcasts();
            ALog.d("BrowseRadio", "updated to DMR - " + (mDMR == null ? "<none>" : mDMR.getName()));
            updateListViewAdapter();

        } else {
            ALog.d("BrowseRadio", "No DMR Set - No Activity bound");
        }
    }
    
    /**
     * Returns true only when play was actually sent to the component. An offline device gets the
     * offline dialog instead and the method returns false, as it does when the device, component
     * or station is missing.
     */
    private boolean playStationOnCurrentDMR(AirStation station, boolean showPlayer) 
    {
    	boolean bOperationAccepted = false;

    	if (mDMR != null && mDMR.getComponent() != null && station != null) {
        	
        	Activity parent =  getActivity();

            if (parent != null && parent instanceof MainActivity)
            {
            	if(mDMR.isOnline() == false)
            	{
            		((MainActivity)parent).showDMROfflineDialog(mDMR);
            	}
            	else
            	{
            		mDMR.getComponent().play(station);
    	            // Unmutes after starting playback so the chosen station can be heard.
    	            mDMR.setMute(false);
    	            bOperationAccepted = true;
    	            
    	            ALog.d("BrowseRadio", "Playing station: "+station.getName());
    	            
    	            if(showPlayer)
    	            {
        	            ((MainActivity)parent).showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);
        	            ALog.d("BrowseRadio", "Showing StationPlayerFragment");
    	            }
            	}
            }
        }
        
        return bOperationAccepted;
    }

    /**
     * Shows the spinner and the "browsing" message in the empty view; it reads getView(), so it
     * must run after onCreateView.
     */
    private void applyPlaceholders() {
        Activity parent = getActivity();
        
        if(parent != null)
        {
            ProgressBar mPB = (ProgressBar) getView().findViewById(R.id.emptylistview_browseradio_pb);
            if (mPB != null) {
                mPB.setVisibility(View.VISIBLE);
            }

            String msg = getResources().getString(R.string.emptyview_browseradio_browsing_text);
            TextView emptyTextView = (TextView) getView().findViewById(R.id.emptylistview_browseradio_tv);
            if (emptyTextView != null) {
                emptyTextView.setText(msg);
            }
        }
    }

    /**
     * Synchronized on the fragment, as browseStations is, so closing a session cannot interleave
     * with opening one.
     */
    public synchronized void closeBrowseSession() {
    	if (mDMR != null && mDMR.getComponent() != null) {
    		mDMR.getComponent().closeBrowseSession();
    	}
    }

    /**
     * Does nothing while a request is pending or there is no component. Otherwise it marks the
     * request as ongoing, shows the footer, opens a browse session and asks for the page after key
     * in container selectedStationKey. The results come back through browseResults, browseError or
     * browseFinished.
     */
    public synchronized void browseStations(Long selectedStationKey, String key) {
    	ALog.d("BrowseRadio", "browseStations() called");
    	if (mDMR != null && mDMR.getComponent() != null && mBrowseOngoing == false) {

            mBrowseOngoing = true;
            mEndOfList = false;
            showLoadingFooterOnUIThread();

            
            mDMR.getComponent().initialiseBrowseSession();
            mDMR.getComponent().browsePage(this, selectedStationKey, key);
        }
    }

	@Override
	public void browseResults(List<Object> stationList, boolean endOfList,
			String lastItemKey) {
		// Cleared first, so the follow-up browseStations call below is not rejected as a
		// duplicate.
		mBrowseOngoing = false;
		Activity activity = getActivity();
        if (activity != null) {
            // The cursor only advances while an activity is attached; with no activity the page is
            // dropped.
            mLastItemKey = lastItemKey;
            // The cast reinterprets the callback's Object list as stations without copying it.
            final List<AirStation> stations = (List<AirStation>)(List<?>)stationList;

            activity.runOnUiThread(new Runnable() {
                public void run() {

                    if (mAdapter == null) {
                        mAdapter = new StationListAdapter(getActivity(), stations);
                    } else {
                        // An empty adapter means a fresh level, so the page replaces the data;
                        // otherwise it is appended, and ArrayAdapter.add notifies the list by
                        // default.
                        if (mAdapter.isEmpty()) {
                            mAdapter.setData(stations);
                            setListAdapter(mAdapter);
                        }
                        else {
                            mAdapter.appendData(stations);
                        }
                    }

                    if (mAdapter.getCount() == 0) {
                    }
                    if (endOfList) {
                        hideLoadingFooterOnUIThread();
                        mEndOfList = true;
                    }
                    // Example: if the first page brings 30 rows and the end has not been reached,
                    // 30 < 200 triggers another request with the new cursor. This repeats until
                    // the adapter holds 200 rows in total or the device reports the end.
                    if (endOfList == false) {
                        // If number of retrieved items is smaller than the page size, keep fetching the items one by one until
                        // the page size is reached.
                        int retrievedItems = mAdapter.getCount();
                        if (retrievedItems < PAGE_SIZE) {
                            browseStations(mSelectedStationKey, mLastItemKey);
                        }
                    } else {
                        mEndOfList = true;
                    }
                }
            });
        }
	}

	@Override
	public void browseError(AirError error) {
		// The flag and footer are reset for every error so browsing can be retried. A dialog with
		// the error's title and description is shown only for code 2, and other codes end
		// silently.
		mBrowseOngoing = false;
        hideLoadingFooterOnUIThread();
        
        if(error != null)
        {
        	 if (error.getCode() == 2) {
	        	 if(getActivity() != null)
	        	 {
		        	getActivity().runOnUiThread(new Runnable() {
		     			@Override
		     			public void run() {
					        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					        builder.setTitle(error.getError())
					                .setMessage(error.getDescription())
					                .setCancelable(true)
					                .setPositiveButton(BrowseInternetRadioFragment.this.getResources().getString(R.string.gen_txt_ok), new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface arg0, int arg1) {
					
					                    }
					                });
					        builder.show();
		     			}
		            });
	        	 }
	        }
        }
	}

	@Override
	public void browseFinished() 
	{
		// The device signals that the listing is complete, so no more pages will be requested on
		// scroll.
		mBrowseOngoing = false;
	    hideLoadingFooterOnUIThread();
	    mEndOfList = true;
	}
	
	/*
     * Backpressed navigation method
     *  Navigates up a level in the station tree and browses it again
     */
    public boolean handleBackNavigation()
    {
    	// Returns true whenever a component exists, even when a pending request means nothing was
    	// done; it returns false only when there is no device or component.
    	boolean type = false;
        if (mDMR != null && mDMR.getComponent() != null) {
        	type = true;
	        if (this.mBrowseOngoing == false) {
	        	
	        	// The component moves up one level itself, so the reload below uses the top-level
	        	// key -1L with a reset cursor.
	        	mDMR.getComponent().navigateUp();
	        	
	        	if(mAdapter != null)
	        	{
	        		mAdapter.clear();
	        	}
	        	mSelectedStationKey = -1L;
	            mLastItemKey = "-1L";
	        	browseStations(mSelectedStationKey, mLastItemKey);
	        }
        }
        return type;
    }

	/**
	 * Rows show the station name and an icon for its kind; data changes come only from
	 * browseResults and onClickStation.
	 */
	private class StationListAdapter extends ArrayAdapter<AirStation> {

        public StationListAdapter(Context context, List<AirStation> stations) {
            super(context, R.layout.listitem_station, stations);
        }

        @Override
        public View getView(int pos, View listItemView, ViewGroup parent) {

            if (listItemView == null) {
                // Inflated with MainActivity's inflater and no parent, so layout parameters of the
                // row root come from the list defaults.
                LayoutInflater inflater = (LayoutInflater) MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItemView = inflater.inflate(R.layout.listitem_station, null);
            }

            AirStation station = getItem(pos);

            if (station == null) {
                listItemView = null;
            } else {
                TextView nameTv = (TextView) listItemView.findViewById(R.id.listitem_tv);
                if (nameTv != null) {
                    nameTv.setText(station.getName());
                }
                ImageView iconIV = (ImageView) listItemView.findViewById(R.id.listitem_content_iv);
                if (iconIV != null) {
                	// Icon precedence: directory first, then playable, then searchable.
                	if (station.isDirectory()) {
                        iconIV.setImageResource(R.drawable.listitem_content_folders);
                    }
                    else if (station.isPlayable()) {
                        iconIV.setImageResource(R.drawable.listitem_content_songs);
                    }
                    else if (station.isSearchable()) {
                        iconIV.setImageResource(R.drawable.btn_search);
                    }
                }
            }
            return listItemView;
        }

        /**
         * Replaces all rows in one step and refreshes the list, locking on the adapter for the
         * clear and the adds.
         */
        private void setData(List<AirStation> stations) {
            synchronized (this) {
                clear();

                for (AirStation station : stations) {
                    add(station);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Adds rows after the existing ones, under the same lock as setData.
         */
        private void appendData(List<AirStation> stations) {
            synchronized (this) {
                for (AirStation station : stations) {
                    add(station);
                }
            }
        }
    }

	/**
	 * Returns true whenever both the activity and the device are present, switching the component
	 * into radio mode first if it is not already in it; it returns false only when either argument
	 * is null.
	 */
	public static boolean checkRadioMode(MainActivity activity, AirDMR dmr)
	{
   	 	boolean flag = false;
   	 	
		if(activity != null && dmr != null)
		{
        	if(dmr.getComponent().isRadioMode())
        	{
        		flag = true;
        	}
           	else
        	{
       		 	flag = true;
       		 	dmr.getComponent().setRadioMode();
        	}
	   	}
   	 	
		return flag;
	}
  
}
