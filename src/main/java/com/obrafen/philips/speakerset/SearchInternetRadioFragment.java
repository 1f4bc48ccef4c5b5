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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirError;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.Generation2.AirComponentBrowseCallback;
import com.philips.mrslib.Generation2.AirStation;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchInternetRadioFragment extends SherlockListFragment implements AirComponentBrowseCallback {
	
	private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";
    private static final String PARENT_CONTAINER_TITLE = "com.philips.airstudio.parentcontainertitle";
    public static final String SEARCH_KEY = "com.philips.airstudio.searchkey";
    public static final String SEARCH_HINT = "com.philips.airstudio.searchhint";
    
    public final static int TYPE_HOME = 0;
    public final static int TYPE_NAVIGATION = 1;

	private int mCurrentType = TYPE_HOME;
	
	/**
	 * Set by DMRModeChangeReceiver on any mode change. Once true, every station click shows the
	 * session-expired dialog instead of playing or browsing, and nothing here sets it back to
	 * false.
	 */
	private boolean mBlockingEventOccurred = false;
	/**
	 * "-1L" is the iterator passed for the first page. Each browseResults call replaces it with
	 * the last item key so the next page continues from there.
	 */
	private String mLastItemKey = "-1L";
	
	/**
	 * Allows one browse or search request at a time. It is set in browseStations and
	 * searchContent, and only browseResults, browseError and browseFinished clear it.
	 */
	private boolean mBrowseOngoing = false;
	private boolean mEndOfList = false;
	/**
	 * Used both as the scroll threshold and as the minimum number of rows to auto-fetch up to.
	 */
	private int PAGE_SIZE = 200;
	
	// Fragment listening to AirController broadcasts
	private AirControllerReceiver mCtrlReceiver;
	
	// Fragment listening to ViewDMR changed broadcasts
	private DMRChangeReceiver mChangeReceiver;
	
	// Fragment listening to DMR broadcasts
	private AirDMRReceiver mDMRReceiver;
	
	// Fragment listening to DMR mode change broadcasts
	private DMRModeChangeReceiver mModeChangeReceiver;
	
	private AirDMR mDMR;
	
    private StationListAdapter mAdapter = null;
    private View mFooterView;
    private SearchView mSearchView = null;
    private Long mSearchKey = -1L;
    private String mSearchHint = null;
    private String mSearchQuery = null;
    private TimerTask mSearchTask = null;
    private Long mBrowseKey = -1L;
    /**
     * Becomes true after the first non-empty search. From then on, searchContent and onDestroy
     * call navigateUp on the component before starting over or leaving.
     */
    private boolean mSearchIssued = false;
    
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment SearchInternetRadioFragment.
	 */
	public static SearchInternetRadioFragment newInstance(int fragmentType, Bundle extras) {
	    // A null extras is replaced with a new Bundle. A caller-supplied bundle gets the type key
	    // added and becomes the fragment's arguments.
	    SearchInternetRadioFragment fragment = new SearchInternetRadioFragment();

	    if (extras == null) {
	        extras = new Bundle();
	    }
	    extras.putInt(FRAGMENT_TYPE_KEY, fragmentType);
	    fragment.setArguments(extras);
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
	        mCurrentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View root = inflater.inflate(R.layout.fragment_browseradio, container, false);
	    return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    setListScrollListener();
	}


	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    initialiseAirControllerReceiver();
	    initialiseDMRChangeReceiver();
	    updateCurrentDMR();
	    initialiseDMRModeChangeReceiver();
	    
	    Activity parent = getActivity();
	    if (parent != null){
	        parent.setTitle(R.string.source_radio);
	    }

	    // add the menu overrides
	    VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
	    
	    applyPlaceholders();
	    
	    getListView().setFocusable(false);
        getListView().setFocusableInTouchMode(false);
        
        // Set the listview adapter to empty data
        mAdapter = new StationListAdapter(getActivity(), new ArrayList<AirStation>());
        setListAdapter(mAdapter);
        
        Bundle extras = getArguments();
        if (extras != null){
        	// Bundle.getLong returns 0, not -1, when SEARCH_KEY is absent.
        	mSearchKey = extras.getLong(SEARCH_KEY);
        	mSearchHint = extras.getString(SEARCH_HINT);
        }
        
        if (mDMR != null && mDMR.getComponent() != null && mDMR.getComponent().isRadioMode()){
	    }
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
	    Activity parent = getActivity();
	    if (parent != null){
	        // Unregister all broadcast listeners
	        if (mCtrlReceiver != null){
	            parent.unregisterReceiver(mCtrlReceiver);
	            mCtrlReceiver = null;
	        }
	        
	        if (mChangeReceiver != null){
	            parent.unregisterReceiver(mChangeReceiver);
	            mChangeReceiver = null;
	        }
	        
	        if (mDMRReceiver != null){
	            parent.unregisterReceiver(mDMRReceiver);
	            mDMRReceiver = null;
	        }
	        
	        if (mModeChangeReceiver != null){
	        	parent.unregisterReceiver(mModeChangeReceiver);
	        	mModeChangeReceiver = null;
	        }

	        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	    }
	}

	@Override
	public void onDestroy() {
	    // ensure the options menu is actually rebuilt
	    updateOptionsMenu();
	    // navigateUp runs only if a search was issued, and it runs before the browse session is
	    // closed.
	    if (mSearchIssued && mDMR!= null && mDMR.getComponent() != null){
	    	mDMR.getComponent().navigateUp();
	    }
	    closeBrowseSession();
	    super.onDestroy();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.search, menu);
	    
	    mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
	    mSearchView.setFocusable(true);
	    mSearchView.setIconified(false);
	    mSearchView.requestFocusFromTouch();
	    // getArguments() is assumed non-null here.
	    mSearchHint = getArguments().getString(SEARCH_HINT);
	    
	    if (mSearchView != null){
	    	mSearchView.setQueryHint(mSearchHint);
	    }
	    
	    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(final String query) {
				
				// If another search task is running, clear or reset the timer
				if (mSearchTask != null){
					mSearchTask.cancel();
				}
				
				mSearchQuery = query;
				showSearchBusy();
				
				final Timer timer = new Timer();
				TimerTask task = new TimerTask(){

					@Override
					public boolean cancel() {
						timer.cancel();
						return super.cancel();
					}
		
					@Override
					public void run() {
						timer.cancel();
						// Perform the actual search
						Activity parent = getActivity();
						if (parent != null){
							// issueSearch changes the adapter and views, so it must run on the UI
							// thread, not on the Timer thread.
							parent.runOnUiThread(new Runnable(){
		
								@Override
								public void run() {
									issueSearch();
									hideSearchBusy();
								}
								
							});
						}
					}
					
				};
				
				// Schedule the task on the timer
				mSearchTask = task;
				timer.schedule(task, 50L);
				
				mSearchView.clearFocus();
				
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		});
	    
	    mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				// The parent fragment is expected to be a ContentFragment; any other type throws
				// ClassCastException.
				Fragment parent = getParentFragment();
				if (parent != null){
					ContentFragment contentFrag = (ContentFragment)parent;
					contentFrag.handleBackNavigation();
				}
				
				return true;
			}
		});
	    
	    MenuItem searchMenu = menu.findItem(R.id.action_search);
	    if (searchMenu != null){
		    searchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					Fragment parent = getParentFragment();
					if (parent != null){
						// The parent fragment is expected to be a BrowseFragment; any other type
						// throws ClassCastException.
						BrowseFragment contentFrag = (BrowseFragment)parent;
						contentFrag.handleBackNavigation(true);
					}
					
					return true;
				}
			});
	    }
	  }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // handle item selection
	    switch (item.getItemId()) {
	    	default:
	    		break;
	    }

	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    // Handle the selected item
	    onClickStation(position);
	}

	/**
	 * A click has three outcomes. After a mode change it shows the expired-session dialog. A
	 * playable station is played and the player is shown. A directory clears the rows and is
	 * browsed from its first item.
	 */
	private void onClickStation(int position){
		ALog.d("BrowseRadio", "Clicked Media Object");
		if (mAdapter != null){
			AirStation station = mAdapter.getItem(position);
			if (station != null){
				if (mBlockingEventOccurred == true){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(AirController.instance().getActivity());
					alertDialog.setTitle(com.obrafen.philips.speakerset.R.string.browsing_session_expired_title)
					.setMessage(com.obrafen.philips.speakerset.R.string.browsing_session_expired_description)
						.setPositiveButton(com.obrafen.philips.speakerset.R.string.gen_txt_ok, 
								new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,	int id) {
								Fragment parent = getParentFragment();
								// The empty loop calls handleBackNavigation(false) until it
								// returns false, stepping back to the root level before the browse
								// radio layout is shown.
								if (parent != null && parent instanceof BrowseFragment){
									// Forcibly navigate back to root level		
									while(((BrowseFragment) parent).handleBackNavigation(false)){
										
									}
									
									// Show the browse radio layout
									MainActivity parentActivity = (MainActivity) getActivity();
									if (parentActivity != null){
										parentActivity.showBrowseRadioLayout();
									}
								}
							}
							
						});
					
					alertDialog.show();
				} else {
					if (station.isPlayable()){
						if (checkRadioMode((MainActivity) getActivity(), mDMR)){
							playStationOnCurrentDMR(station, true);
						}
					} else if (station.isDirectory()) {
						Activity parent = getActivity();
						if (parent != null && parent instanceof MainActivity){
							if (checkRadioMode((MainActivity) getActivity(), mDMR)){
								// Clear the data from the current adapter
				            	if (mAdapter != null){
				            		mAdapter.clear();
				            	}

								// Browse to the folder
								mBrowseKey = station.getKey();
								browseStations(station.getKey(), "-1L");
							}
						}
					}
				}
			}
		}
	}
	
	// Helper method to set the List adapter for the listview
	private void updateListViewAdapter(){
		int state = mCurrentType;
		
	    switch (state) {
	        case TYPE_HOME:
	            // Nothing to do here
	            break;
	        case TYPE_NAVIGATION:
	            // Nothing to do here as the adapter is not used within this state
	            break;
	    }
	}
	
	@SuppressLint("NewApi")
	public void updateOptionsMenu(){
	    SherlockFragmentActivity parent = getSherlockActivity();
	    if (parent != null){
	        parent.invalidateOptionsMenu();
	    }
	}
	
	// Helper method to get the listview from the fragment passively (no NPE from using getListView())
	@Override
	public ListView getListView(){
	    ListView views = null;
	    try {
	        views = super.getListView();
	    } catch (IllegalStateException ise) {
	        // Null returned - fragment not bound to list view
	    }
	    
	    if (views == null){
	        return null;
	    }
	    
	    return views;
	}
	
	private void setListScrollListener(){
		setMediaListScrollListener();
	}

	// Helper method to add a scroll listener to the mediaListView
	// - used to request the next page of items during infinite scrolling
	private void setMediaListScrollListener(){
	    ListView view = getListView();
	    if (view != null){
	        view.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView listView, int scrollState) {
					// No need to do anything here
				}
				
				@Override
				public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
					// With PAGE_SIZE 200, a list of 400 items asks for the next page once the
					// first visible row passes 200. A list shorter than 200 never triggers from
					// scrolling. The many onScroll calls in between are absorbed by the
					// mBrowseOngoing guard in browseStations.
					if (totalItemCount >= PAGE_SIZE){
						if (firstVisibleItem > totalItemCount - PAGE_SIZE){
							// We have just scrolled to the bottom of the list, request another page if available
							if (mEndOfList){
								// End of list has been received - we should not keep requesting more
								ALog.d("BrowseRadio", "User scrolled to end of list");
							} else {
								// User is scrolling down, try to request the next page
								ALog.d("BrowseRadio", "User scrolling down, requesting new page of internet radios");
								browseStations(mBrowseKey, mLastItemKey);
							}
						}
					}
				}
			});
	    }
	}
	
	/**
	 * Reads the type straight from the arguments. Non-home fragments return
	 * PARENT_CONTAINER_TITLE, which is null when the arguments do not carry it; newInstance does
	 * not set it.
	 */
	public String getBreadCrumbName(){
	    String title = null;
	    
	    int framgentType = TYPE_HOME;
	    if (getArguments() != null){
	        framgentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
	    }
	
	    switch (framgentType) {
	        case TYPE_HOME:
	            // We're at the root level so this should be the default name for this fragment
	            title = ASApplication.getAppContext().getResources().getString(com.obrafen.philips.speakerset.R.string.source_radio);
	            break;
	        default:
	            // We're browsing, get the container title from the arguments
	            Bundle args = getArguments();
	            if (args != null){
	                title = args.getString(PARENT_CONTAINER_TITLE);
	            }
	            break;
	    }
	    
	    return title;
	}
	
	/**
	 * The footer is inflated once and cached. It is added only while the list has no footer, so
	 * repeated calls do not stack footers, and it is added as not selectable.
	 */
	private void showLoadingFooterOnUIThread(){
	    Activity parent = getActivity();
	    if (parent != null){
	        
	        if (mFooterView == null){
	            // Pull the footerView out of the layout
	            ListView view = getListView();
	            if (view == null){
	                return;
	            }
	            LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            mFooterView = inflater.inflate(R.layout.listitem_content_loading, view, false);
	        }
	        
	        parent.runOnUiThread(new Runnable(){

	            @Override
	            public void run() {
	                try {
	                    ListView view = getListView();
	                    if (view != null && mFooterView != null){
	                        if (view.getFooterViewsCount() == 0){
	                        	view.addFooterView(mFooterView, null, false);
	                        }
	                    }
	                } catch (Exception e) {
	                	ALog.e("BrowseRadio", "Adding footerview caused error - should not happen");
	                }
	            }
	        });
	    }
	}

	private void hideLoadingFooterOnUIThread(){
		Activity parent = getActivity();
	    if (parent != null){
	    	parent.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					try {
	                    ListView view = getListView();
	                    if (view != null && mFooterView != null){
							view.removeFooterView(mFooterView);
	                    }
	                } catch (Exception e) {
	                	ALog.e("BrowseRadio", "Removing footerview caused error - should not happen");
	                }
				}
	    		
	    	});
	    }
	}
	
	/**
	 * The AirController receiver is registered only for TYPE_HOME. For navigation, mCtrlReceiver
	 * stays null and onPause skips it.
	 */
	private void initialiseAirControllerReceiver(){
	    int type = mCurrentType;
	    switch (type){
	        case TYPE_HOME:
	            listenToAirControllerBroadcasts();
	            break;
	        case TYPE_NAVIGATION:
	            // Nothing to do
	            break;
	    }
	}
	
	private void listenToAirControllerBroadcasts(){
	    Activity parent = getActivity();
	    if (parent != null){
	        IntentFilter filter = AirController.instance().getAllActionsFilter();
	        mCtrlReceiver = new AirControllerReceiver();
	        parent.registerReceiver(mCtrlReceiver, filter);
	    }
	}
	
	private void initialiseDMRChangeReceiver(){
	    Activity parent = getActivity();
	    if (parent != null){
	        mChangeReceiver = new DMRChangeReceiver();
	        parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
	    }
	}
	
	/**
	 * Runs again on every VIEW_DMR_CHANGED, so the previous receiver is removed first. Otherwise
	 * the old one would keep receiving events for the old DMR.
	 */
	private void listenToCurrentDMRBroadcasts(){
	    Activity parent = getActivity();
	    if (parent != null){
	        // We need to unregister any existing listener
	        if (mDMRReceiver != null){
	            parent.unregisterReceiver(mDMRReceiver);
	            mDMRReceiver = null;
	        }
	        
	        // With no current DMR, no DMR receiver stays registered.
	        if (mDMR != null){
	            mDMRReceiver = new AirDMRReceiver();
	            IntentFilter actions = mDMR.getActionsFilter(24600);
	            parent.registerReceiver(mDMRReceiver, actions);
	        }
	    }
	}
	
	private void initialiseDMRModeChangeReceiver(){
	    Activity parent = getActivity();
	    if (parent != null){
	    	mModeChangeReceiver = new DMRModeChangeReceiver();
	        parent.registerReceiver(mModeChangeReceiver, new IntentFilter("DMR_MODE_CHANGED"));
	    }
	}
	
	/**
	 * mDMR may become null here. The DMR listener is still refreshed, which then leaves none
	 * registered.
	 */
	private void updateCurrentDMR(){
	    Activity parent = getActivity();
	    // Update the local mDMR if there is any
	    if (parent != null && parent instanceof MainActivity){
	        // set the local current DMR
	        mDMR = ((MainActivity) parent).getCurrentDMR();
	        
	        listenToCurrentDMRBroadcasts();
	        
	        ALog.d("BrowseRadio", "updated to DMR - " + (mDMR == null ? "<none>" : mDMR.getName()));
	        updateListViewAdapter();
	    } else {
	        ALog.d("BrowseRadio", "No DMR Set - No Activity bound");
	    }
	}
	
	/**
	 * Returns true only when play was issued. An offline DMR gets the offline dialog and false.
	 */
	private boolean playStationOnCurrentDMR(AirStation station, boolean showPlayer){
		boolean result = false;

	    if (mDMR != null && mDMR.getComponent() != null &&
	            station != null){
	        Activity parent = getActivity();
	        if (parent != null && parent instanceof MainActivity){
	            if (mDMR.isOnline() == false){
	                // Show dialog stating that speaker is offline 
	                ((MainActivity) parent).showDMROfflineDialog(mDMR);
	            } else {
	                // play the station on the current DMR
	                mDMR.getComponent().play(station);
	                // unmute on play
	                mDMR.setMute(false);
	                
	                ALog.d("BrowseRadio", "Playing station: " + station.getName());
	                
					if (showPlayer){
						// Show the player layout
						((MainActivity) parent).showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);
						ALog.d("BrowseRadio", "Showing StationPlayerFragment");
					}
					
					result = true;
	            }
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * getView() must be non-null, so this is only called after the view has been created.
	 */
	private void applyPlaceholders(){
		Activity parent = getActivity();
		if (parent != null){
			ProgressBar pb = (ProgressBar) getView().findViewById(R.id.emptylistview_browseradio_pb);
			if (pb != null){
				pb.setVisibility(View.VISIBLE);
			}
			
			String txt = getResources().getString(R.string.emptyview_browseradio_browsing_text);
			TextView tv = (TextView) getView().findViewById(R.id.emptylistview_browseradio_tv);
			if (tv != null){
				tv.setText(txt);
			}
		}
	}
	
	/**
	 * Fragment level method to close the current browse session (this fragment will no longer be displayed)
	 */
	public synchronized void closeBrowseSession() {
		if (mDMR != null && mDMR.getComponent() != null){
			mDMR.getComponent().closeBrowseSession();
		}
	}
	
	/**
	 * Browse stations on the DMR
	 * - the listview is updated from the browse callbacks
	 * - adds a loadingView to the bottom of the list packaged as listitem_content_loading
	 * @param id - the id of the container to browse, (-1L if root level is requested)
	 * @param iterator - the item to iterate from
	 */
	public synchronized void browseStations(Long id, String iterator){
		if (mDMR != null && mDMR.getComponent() != null){
			if (!mBrowseOngoing){
				mBrowseOngoing = true;
				mEndOfList = false;
				
				// Show the loading view
				showLoadingFooterOnUIThread();
				
				// Initialize browse session
				mDMR.getComponent().initialiseBrowseSession();
				
				mDMR.getComponent().browsePage(this, id, iterator);
			}
		}
	}

	/**
	 * Search for content with an iterator on the DMR
	 * - the listview is updated from the browse callbacks
	 * - adds a loadingView to the bottom of the list packaged as listitem_content_loading
	 * @param id - the id of the container to search within
	 * @param iterator - the item to iterate from
	 */
	public synchronized void searchContent(Long id, String iterator, String criteria){
		if (mDMR != null && mDMR.getComponent() != null){
			if (!mBrowseOngoing){
				mBrowseOngoing = true;
				mEndOfList = false;
				
				if (mAdapter != null){
		    		mAdapter.clear();
		    	}
				
				if (mSearchIssued && mDMR!= null && mDMR.getComponent() != null){
			    	mDMR.getComponent().navigateUp();
			    }
				
				// Show the loading view
				showLoadingFooterOnUIThread();
				
				// Initialize browse session
				mDMR.getComponent().initialiseBrowseSession();
				
				mDMR.getComponent().searchPage(this, id, iterator, criteria);
			}
		}
	}

	/**
	 * A null or empty query issues nothing. mSearchIssued is set even when searchContent skipped
	 * the request because a browse was still in flight.
	 */
	private synchronized void issueSearch(){
		if (mSearchQuery != null){
			if (!mSearchQuery.equals("")){
				mBrowseKey = mSearchKey;
				searchContent(mSearchKey, "-1L", mSearchQuery);
				mSearchIssued = true;
			}
		}
	}
	
	@Override
	public void browseResults(List<Object> stationList, final boolean endOfList, String lastItem) {
		// Cleared before the activity check so that a detached fragment does not stay blocked from
		// browsing.
		mBrowseOngoing = false;
		
		Activity parent = getActivity();
		if (parent != null){
			mLastItemKey = lastItem;
			// The list is cast through a raw List, so its elements are assumed to be AirStation.
			// Any other element throws ClassCastException when the adapter uses it.
			final List<AirStation> stations = (List<AirStation>) (List) stationList;
			// Add the stations to the adapter on the UI thread
			parent.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					 // If there is no current adapter
		            if (mAdapter == null){
		                mAdapter = new StationListAdapter(getActivity(), stations);
		            } else if (mAdapter.isEmpty()){
		                // If we currently have an empty adapter, use it properly by setting the data
		                mAdapter.setData(stations);
		                // Re-attaches the adapter after filling it.
		                setListAdapter(mAdapter);
		            } else {
		                // we should have an adapter that already has data in it, append the new data
		                mAdapter.appendData(stations);
		            }
		            
		            if (endOfList){
						hideLoadingFooterOnUIThread();
						mEndOfList = true;
					}
					
					// If the page was not the last and fewer than PAGE_SIZE items are held, the next page
					// is requested right away. For example, pages of 50 keep being fetched until 200 are
					// held, which is the point where the scroll threshold can take over.
					if (!endOfList){
						int retrievedItems = mAdapter.getCount();
						if (retrievedItems < PAGE_SIZE){
							// Automatically request another page - endOfList was not received
							browseStations(mBrowseKey, mLastItemKey);
						}
					} else {
						mEndOfList = true;
					}
				}
				
			});
		}
	}

	@Override
	public void browseError(final AirError error) {
		// mEndOfList is left unchanged, so a later scroll can request the page again. Only error
		// code 2 is shown to the user; other errors just remove the loading footer.
		mBrowseOngoing = false;
		
		hideLoadingFooterOnUIThread();
		
		if (error != null && error.getCode() == 2){
			if (getActivity() != null){
				getActivity().runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
						// wrap up any ongoing UI calls
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				        builder.setTitle(error.getError())
				        		.setMessage(error.getDescription())
				        		.setCancelable(true)
				               .setPositiveButton(getResources().getString(com.obrafen.philips.speakerset.R.string.gen_txt_ok),
				            		   new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                       // do nothing and show calling activity
				                   }
				               });
					builder.show();
					}
				});
			}
		}
	}

	@Override
	public void browseFinished() {
		// Ends the list for good; the scroll listener will stop requesting pages.
		mBrowseOngoing = false;
		
		hideLoadingFooterOnUIThread();
		
		mEndOfList = true;
	}
	
	/**
	 * Returns true whenever both host and dmr are non-null, after switching the DMR into radio
	 * mode if needed. dmr.getComponent() must not be null here.
	 */
	public static boolean checkRadioMode(MainActivity host, AirDMR dmr){
		boolean result = false;
		if (host != null && dmr != null){
			if (dmr.getComponent().isRadioMode()){
				result = true;
			} else {
				// Set radio mode
				dmr.getComponent().setRadioMode();
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * While the search is pending, the search placeholder is shown and set as the list's empty
	 * view. hideSearchBusy hides it but leaves it set as the empty view.
	 */
	private void showSearchBusy(){
		ListView listview = getListView();
		if (listview != null){
			if (getView() != null){
				View noResultsText = getView().findViewById(R.id.emptylistview_browselocal_search);
				if (noResultsText != null){
					// The loading placeholder the list showed before is no longer the list's to hide.
					if (listview.getEmptyView() != null)
						listview.getEmptyView().setVisibility(View.GONE);
					noResultsText.setVisibility(View.VISIBLE);
					listview.setEmptyView(noResultsText);
				}
			}
		}
	}
	
	private void hideSearchBusy(){
		ListView listview = getListView();
		if (listview != null){
			if (getView() != null){
				View noResultsText = getView().findViewById(R.id.emptylistview_browselocal_search);
				if (noResultsText != null){
					noResultsText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * setData and appendData lock on the adapter. ArrayAdapter.add notifies observers itself while
	 * notifyOnChange is on, which is the default.
	 */
	private class StationListAdapter extends ArrayAdapter<AirStation>{

        public StationListAdapter(Context context, List<AirStation> items) {
            super(context, R.layout.listitem_station, items);
        }
        
        /**
        * Change the backing data set to the one supplied - clears the previous dataset
        * @param items - new backing dataset
        */
        private void setData(List<AirStation> items){
            synchronized (this){
                clear();
                for (AirStation item : items){
                    this.add(item);
                }
                
                this.notifyDataSetChanged();
            }
        }
        
        /**
        * Append a new batch of data to this adapters backing dataset
        * - this method DOES NOT ensure adding uniqueness to the dataset
        * - typically used to call when using the infinite scroll functionality
        * - @param items - new subset of the total dataset to be appended to current items
        */
        private void appendData(List<AirStation> items){
            synchronized(this){
                for (AirStation item : items){
                    this.add(item);
                }
            }
        }
    
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
    
            // A recycled row is reused as is. Otherwise the row is inflated without a parent,
            // which is why the InflateParams lint warning is suppressed.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)
                        MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.listitem_station, null);
            }

            TextView tv = (TextView) v.findViewById(R.id.listitem_tv);

            if (tv != null){
                AirStation station = getItem(position);
                tv.setText(station.getName());
            }
            
            return v;
        }
    }
	
	/**
     * A receiver to listen to AirDMR Broadcast events
     */
    public class AirDMRReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")){
                ALog.d("BrowseRadio", "Queue updated - refreshing listView");
                updateListViewAdapter();
                
                // Check if we can stop the progress bar - we could have multiple events - wait for the last one
                if (mDMR != null && !mDMR.isAddingToQueue()){
                    // End the progress animation
                    SherlockFragmentActivity act = getSherlockActivity();
                    if (act != null){
                        act.setSupportProgressBarIndeterminateVisibility(false);
    
                        // Now that we're done updating, refresh the action bar menu
                        VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
                    }
                }
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR")){
                ALog.d("BrowseRadio", "Async operation failed - refreshing listView");
                updateListViewAdapter();
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")){
                ALog.d("BrowseRadio", "Current device went offline - don`t do anything");
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")){
                ALog.d("BrowseRadio", "Current device went online again - don`t do anything");
            } else {
                ALog.d("SourceFrag", "Event received from DMR");
            }
        }
        
    }
    
    /**
     * A receiver to listen to DMR mode changes - marks the current browse session as expired
     */
    public class DMRModeChangeReceiver extends BroadcastReceiver{
    	@Override
		public void onReceive(Context context, Intent intent) {
			// Any mode change marks the browse session as expired, whatever the new mode is.
			if (intent.getAction().equals("DMR_MODE_CHANGED")){
				String newMode = intent.getStringExtra("NewSource");
				if (newMode != null){
					ALog.d("NetRemotePhilips", "Mode changed to " + newMode);
				} else {
					ALog.d("NetRemotePhilips", "Mode changed");
				}
				mBlockingEventOccurred = true; 
			}
		}

    }
    
    /**
     * A receiver to listen to view DMR changes - updates the local DMR
     */
    public class DMRChangeReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("VIEW_DMR_CHANGED")){
                // Update the local DMR - null is fine
                updateCurrentDMR();
            }
        }
        
    }
    
    /**
     * A receiver to listen to AirController Broadcast events - all AirControllerEvents
     */
    public class AirControllerReceiver extends BroadcastReceiver{

        /**
         * Called when AirController events occur - Wifi updates
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // getView() is assumed non-null. This receiver is registered only between onResume and
            // onPause, when the view exists.
            if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")){
                
                // No WIFI connection
                updateListViewAdapter();

                // Update the placeholder text
                TextView tv = (TextView) getView().findViewById(R.id.emptylistview_browseradio_tv);
                if (tv != null){
                    tv.setText(R.string.emptyview_speakers_waiting_wifi_text);
                }
            } else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")){

                updateListViewAdapter();
                // Update the placeholder text
                applyPlaceholders();
            }
        }
        
    }

}
