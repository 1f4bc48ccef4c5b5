/*
 * Shows a list fragment in one of two modes: a home mode that lists the DMS devices the hosting
 * MainActivity reports online, and a navigation mode that pages through one container on the
 * current DMS. Navigation browsing runs in groups. browseNextGroupInContainer asks the DMS for the
 * next range of objects. The AirDMSBrowseListener callbacks then fill mContainerMediaObjects and
 * set the group and global flags, and the scroll listener asks for more as the user nears the end.
 * Broadcast receivers registered in onResume and unregistered in onPause refresh the list when
 * devices, wifi or the current DMR queue change. Tapping a track plays it on the current DMR,
 * while tapping a container or a DMS asks the parent BrowseFragment to open a new navigation
 * fragment.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirDMS;
import com.philips.mrslib.AirDMSBrowseListener;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.MediaObject.AirMediaContainerObject;
import com.philips.mrslib.MediaObject.AirMediaObject;
import com.philips.mrslib.MediaObject.AirMediaPlayableObject;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BrowseNetworkFragment extends SherlockListFragment implements AirDMSBrowseListener{

	/**
	 * Argument bundle keys: the fragment type, the identifier of the container to browse, and its
	 * display title. The container key is absent for the top level of a DMS, where the breadcrumb
	 * and subtitle fall back to the DMS name and the source_network string.
	 */
	private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";
	private static final String PARENT_CONTAINER_KEY = "com.philips.airstudio.parentcontainerkey";
	private static final String PARENT_CONTAINER_TITLE = "com.philips.airstudio.parentcontainertitle";
	
	/**
	 * The type decides which populate, click, adapter and receiver methods run. An unknown value
	 * falls back to home in populateListView but only logs an error when a row is clicked.
	 */
	public static final int TYPE_HOME = 0;
	public static final int TYPE_NAVIGATION = 1;
	/**
	 * newInstance prefetches 12 objects with a 1500 ms timeout so the first rows exist before the
	 * fragment is shown. Later group requests each span 200 objects beyond the last stored index.
	 */
	public static final int BROWSE_PREFETCH_OBJECTGROUP_SIZE = 12;
	public static final int BROWSE_PREFETCH_TIMEOUT = 500*3;
    public static final int BROWSE_OBJECTGROUP_SIZE = 200;
    public static final int BROWSE_REMAININGOBJECTGROUP_SIZE = 100;
	
	private int mCurrentType = TYPE_HOME;
	/**
	 * Set on the first playable object a browse reports. It gates the add-all menu item and is
	 * cleared in onDestroy so the item disappears with the fragment.
	 */
	private boolean playableItems = false;
	private View mFooterView;
	/**
	 * Holds the first visible row position, not a pixel offset. It is saved in onPause and handed
	 * to setSelection in onResume.
	 */
	private int mListScrollY = 0;
	/**
	 * Timer and task that switch the empty view from "searching" to "no servers found" 45 seconds
	 * after applyPlaceholders, if no DMS came online.
	 */
	private TimerTask mDiscoveryTimerTask = null;
	private Timer mDiscoveryTimer = null;
	
	/**
	 * Read from MainActivity in onActivityCreated, so a navigation fragment browses whichever DMS
	 * the activity held at attach time.
	 */
	private AirDMS mDMS;
	
	/**
	 * The activity's current renderer, re-read by updateCurrentDMR on resume and on each
	 * VIEW_DMR_CHANGED broadcast.
	 */
	private AirDMR mDMR;
	private MediaListAdapter mMediaListAdap;
	private DMSListAdapter mDMSListAdap;
	private AirControllerReceiver mCtrlReceiver;
	private AirDMSReceiver mDMSReceiver;
	private DMRChangeReceiver mChangeReceiver;
	private AirDMRReceiver mDMRReceiver;
	
	//Dynamic Browse
	private int numberOfGroupsBrowsed = 0;
	/**
	 * Per-group state. Started and finished track the request in flight. The pending flag records
	 * a scroll request that arrived mid-group, so onBrowseFinished starts the next group. A
	 * non-null error stops all further group requests.
	 */
	private boolean groupBrowseStarted = false;
	private boolean groupBrowseFinished = false;
	private String groupBrowseError = null;
	private boolean groupBrowseRequestPending = false;

	/**
	 * Whole-container state. Once the finished flag is set, browseNextGroupInContainer issues no
	 * more requests, including on later resumes.
	 */
	private boolean globalBrowseStarted = false;
	private boolean globalBrowseFinished = false;
	
	/**
	 * Stays -1 until onContainerSizeDetected reports a size. onBrowseFinished compares the last
	 * stored index with it to decide the container is complete.
	 */
	private int numberOfObjectsInContainer = -1;
	
	/**
	 * Objects stored at the index the server reports. getIndexOfLastObject is the start offset for
	 * the next group, and getIndexOfLastNonNullObject is the row count the adapter shows.
	 */
	private AirMediaObjectVector<AirMediaObject> mContainerMediaObjects = new AirMediaObjectVector<AirMediaObject>();
	/**
	 * Built in browseNetworkMediaObject from the argument container identifier. Its identifier
	 * drives every group browse, and the whole object is queued by addAllTracksToCurrentDMR.
	 */
	private AirMediaContainerObject mContainer;
	
	/**
	 * Creates and returns a new instance of this fragment, genearted from prefetched data to provide a seemles dynamic browse
	 * 
	 * @param type The type of this fragment - used to decide which functions to call
	 * @param args Any bundled arguments which should be added to this fragment
	 * @param dmsToBrowse If type == TYPE_NAVIGATION, then this DMS is to be browsed
	 * @return A new instance of this fragment with the specified parameters
	 */
	public static BrowseNetworkFragment newInstance(int type, Bundle args, AirDMS dmsToBrowse){
		BrowseNetworkFragment browseFrag = new BrowseNetworkFragment();

		if(args == null)
			args = new Bundle();
		
		args.putInt(FRAGMENT_TYPE_KEY, type);
		browseFrag.setArguments(args);

		// The prefetch runs synchronously before the fragment is attached, with the fragment as
		// the listener. Any callbacks it triggers therefore find getActivity() null and skip their
		// UI work, while addMediaObject still stores the objects.
		if(type == TYPE_NAVIGATION && dmsToBrowse != null){
			String containerID = null;
			
			if(args != null)
				if(args.getString(PARENT_CONTAINER_KEY)!=null)
					containerID = args.getString(PARENT_CONTAINER_KEY);
			
			boolean browseSuccess = dmsToBrowse.browseSynchronous(containerID, browseFrag, 0, BROWSE_PREFETCH_OBJECTGROUP_SIZE, BROWSE_PREFETCH_TIMEOUT); //12 items and 1500ms timeout
			if(browseSuccess)
				ALog.d("BrowseNetwork", "Successfully prefetched first " + BROWSE_PREFETCH_OBJECTGROUP_SIZE + " items");
			else
				ALog.d("BrowseNetwork", "Failed to prefetch first " + BROWSE_PREFETCH_OBJECTGROUP_SIZE + " items");
		}
		
		return browseFrag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without arguments the fragment keeps TYPE_HOME.
		if(getArguments() != null)
			mCurrentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View parentView = inflater.inflate(R.layout.fragment_browsenetwork, container, false);
		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Activity parentActivity = getActivity();
		
		// onClickHomeItem sets the activity's current DMS before it opens a navigation fragment,
		// which is how that fragment picks up the right server here.
		if(parentActivity != null && parentActivity instanceof MainActivity){
			mDMS = ((MainActivity)parentActivity).getCurrentDMS();
		}
		
		ListView lv = getListView();
		
		if(lv != null){
			// Keeps the row's add button from taking focus, so taps on the rest of the row still
			// reach onListItemClick.
			lv.setItemsCanFocus(false);
			setListScrollListener();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume(){
		super.onResume();
		// Registration order matters. updateCurrentDMR must run before populateListView so the
		// adapter's in-queue checks use the current renderer.
		initialiseAirControllerReceiver(); //To listen for network changes
		initialiseAirDMSReceiver(); //To listen for DMS going online/offline/added/removed
		initialiseDMRChangeReceiver(); //Initialises the DMRChangeReceiver - to listen for a change in DMR
		updateCurrentDMR();
		// In navigation mode each resume rebuilds mContainer and asks for the next group from the
		// last stored index, unless the whole container is already browsed.
		populateListView();
		
		//Restore ListView's scroll position
		if(getListView()!=null)
			getListView().setSelection(mListScrollY);
		MainActivity parentActivity = (MainActivity)getActivity();
		if(parentActivity != null){
			ActionBar ab = parentActivity.getSupportActionBar();
			if(ab != null){
				String parentContainerName = null;
				Bundle args = getArguments();
				if(args != null)
					if(args.getString(PARENT_CONTAINER_KEY)!=null)
						parentContainerName = args.getString(PARENT_CONTAINER_TITLE);

				// mDMR may be null here. updateCurrentDMR above reads it from the activity.
				if(mDMR != null)
					ab.setTitle(mDMR.getName());
				if(parentContainerName!=null)
					ab.setSubtitle(parentContainerName);
				else
					ab.setSubtitle(R.string.source_network);
			}
		}
		
		// Rebuilds the host's action bar menu so onCreateOptionsMenu reflects this fragment's
		// playable state.
		VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());
		
		// Restarts the discovery placeholder text and the 45-second timeout for the empty view.
		applyPlaceholders();
		
		// Stops the list itself from taking focus, so taps go to rows and their buttons.
		getListView().setFocusable(false);
		getListView().setFocusableInTouchMode(false);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		Activity parentActivity = getActivity();
		
		if(parentActivity != null){
			
			// Each receiver is unregistered and nulled so onResume can register fresh ones.
			// mDMSReceiver may hold several filter registrations, and one unregisterReceiver call
			// removes them all.
			if(mCtrlReceiver != null){
				parentActivity.unregisterReceiver(mCtrlReceiver);
				mCtrlReceiver = null;
			}
			
			if(mDMSReceiver != null){
				parentActivity.unregisterReceiver(mDMSReceiver);
				mDMSReceiver = null;
			}
			
			if(mChangeReceiver != null){
				parentActivity.unregisterReceiver(mChangeReceiver);
				mChangeReceiver = null;
			}
			if(mDMRReceiver != null){
				parentActivity.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			
			// Saves the first visible position for onResume.
			if(getListView()!=null)
				mListScrollY = getListView().getFirstVisiblePosition();
			
			// Hides any queue spinner left showing by onCreateOptionsMenu.
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
						
			// Cancelling here keeps the 45-second placeholder task from touching views while the
			// fragment is paused.
			if(mDiscoveryTimer!=null){
				mDiscoveryTimer.cancel();
				mDiscoveryTimer = null;
			}
			if(mDiscoveryTimerTask!=null){
				mDiscoveryTimerTask.cancel();
				mDiscoveryTimerTask = null;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The flag is cleared before invalidating, so the rebuilt menu no longer contains this
		// fragment's add item.
		playableItems = false;
		updateOptionsMenu();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

		// The add menu appears only after a playable object was found and while the DMS is online.
		// While the DMR is still adding to its queue, a spinner is shown instead of the item.
		if(playableItems && mDMS.isOnline()){
			//TODO Replace progress bar with own custom element
			if(mDMR!=null && mDMR.isAddingToQueue()){
				getSherlockActivity().getSupportActionBar();

				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
				
			}else{
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
					
					inflater.inflate(R.menu.browse, menu);
					final MenuItem item = menu.findItem(R.id.action_add);
			        // The item uses a custom action view, which does not deliver clicks to
			        // onOptionsItemSelected by itself, so the click is forwarded manually.
			        item.getActionView().setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
			                onOptionsItemSelected(item);
				        }
			        });
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			// Queues the whole browsed container on the current DMR in one request.
			case R.id.action_add:
				addAllTracksToCurrentDMR(false);
				return true;
			default:
			    return super.onOptionsItemSelected(item);
		}
	}
	
	private void populateListView(){
		// Fills the list for the current mode; unknown types behave like home.
		switch(mCurrentType){
			case TYPE_HOME:
				browseNetworkHome();
				break;
			case TYPE_NAVIGATION:
				browseNetworkMediaObject();
				break;
			default:
				browseNetworkHome();
				break;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, final View v, int pos, long id){
		
		// Routes the tap by mode: home rows select a DMS, navigation rows play a track or open a
		// container.
		switch(mCurrentType){
			case TYPE_HOME:
				onClickHomeItem(pos);
				break;
			case TYPE_NAVIGATION:
				onClickMediaObject(pos);
				break;
			default:
				ALog.e("BrowseNetwork", "No onClick action preformed - unknown fragment type");
				break;
		}
	}
	
	private void updateListViewAdapter(){
		// Refreshes the adapter for the current mode; unknown types do nothing here.
		switch(mCurrentType){
			case TYPE_HOME:
				updateHomeListAdapter();
				break;
			case TYPE_NAVIGATION:
				updateMediaListAdapter();
				break;
		}
	}

	/*Refreshing entire options menu*/
 	@SuppressLint("NewApi")
	public void updateOptionsMenu(){
 		
		// Invalidation rebuilds the menu through onCreateOptionsMenu. It is skipped when the
		// fragment has no activity.
		SherlockFragmentActivity parent = getSherlockActivity();
		if(parent != null)
			parent.invalidateOptionsMenu();
 	}

	/**
	 * Returns Fragment's ListView if it exists, otherwise fails silently
	 * @return ListView for this fragment, or null if not found
	 */
	public ListView getListView(){ //TODO Consider synchronising return, to avoid ListView desapearing mid-way - use lock object (so only resources accessing gain the lock)
		// super.getListView() throws IllegalStateException before the content view exists. That
		// case becomes null, so callers must null-check the result.
		ListView lv = null;
		
		try{
			lv = super.getListView();
		}catch(IllegalStateException e){
			//Fail silently
		}
		
		if(lv==null)
			return null;
		else
			return lv;
	}
	
	private void setListScrollListener() {

		// Only navigation mode pages its data, so only it needs a scroll listener.
		switch(mCurrentType){
			case TYPE_HOME:
				break;
			case TYPE_NAVIGATION:
				setMediaListScrollListener();
				break;
		}
	}
	
	private void setMediaListScrollListener() {
		ListView listview = getListView();
		
		if(listview != null)
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {
				 
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	            }
	 
	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem,
	                    int visibleItemCount, int totalItemCount) {
	 
	                // Rows of headroom before the end of loaded data. For example, with 200
	                // objects stored, scrolling past row 100 asks for the next group.
	                int ivcthreshold = 100;
	                
	                // Request the next group when nearing the end of the loaded objects
	                if(firstVisibleItem > (mContainerMediaObjects.getIndexOfLastNonNullObject() - ivcthreshold)){
	                	boolean requestSuccess = browseNextGroupInContainer();
	                	if(requestSuccess)
	                		ALog.d("BrowseNetwork", "User scrolling down, requesting new group browse");
	                }
	            }
			});
	}
	
	
	/* 
	* Returns the name to show in the breadcrumbs for this fragment
	*/
	public String getBreadCrumbName() {
		
	
		// Reads the type from the arguments rather than mCurrentType, so it gives the right answer
		// even before onCreate has run.
		int framgentType = TYPE_HOME;
		
		if(getArguments()!=null)
			framgentType = getArguments().getInt(FRAGMENT_TYPE_KEY, TYPE_HOME);
		
		if(framgentType == TYPE_HOME)
			return ASApplication.getAppContext().getResources().getString(R.string.source_network);
		else{
			AirDMS airdms = null;
			String ContainerName = "root";
			
			Bundle args = getArguments();
			// Without a container key this is the top level of a DMS, so the crumb shows that
			// DMS's name, or "root" if the activity has none.
			if(args.getString(PARENT_CONTAINER_KEY)==null){
				airdms = MainActivity.instance().getCurrentDMS();
			
				if(airdms!=null)
					ContainerName = airdms.getName();
			}
			else
			{
				if(args!=null && args.getString(PARENT_CONTAINER_KEY)!=null)
					ContainerName = args.getString(PARENT_CONTAINER_TITLE);
				else
					ContainerName = "unknown";
			}
			
			return ContainerName;
		}
	}
	
	
	private void browseNetworkHome(){
		// Creates the DMS adapter on first use and fills it with the activity's online set.
		boolean success = updateHomeListAdapter();
		
		if(success)
			ALog.d("BrowseNetwork", "Browse Home");
		else
			ALog.e("BrowseNetwork", "Failed to browse Home");
	}

	private void browseNetworkMediaObject(){
		String parentContainerID = null;

		Bundle args = getArguments();
		if(args != null)
			if(args.getString(PARENT_CONTAINER_KEY)!=null)
				parentContainerID = args.getString(PARENT_CONTAINER_KEY);
		
		// Only the identifier comes from the arguments; the remaining constructor values are
		// fixed. A null identifier is passed to browse unchanged.
		mContainer = new AirMediaContainerObject(parentContainerID, null, null, null, null, null, 0, -1);
		boolean success = browseNextGroupInContainer();
		
		// No request is issued when the container is already fully browsed, so that case is logged
		// as a normal browse.
		if(success || globalBrowseFinished)
			ALog.d("BrowseNetwork", "Browse Container using groups");
		else
			ALog.e("BrowseNetwork", "Failed to browse Container using groups");
		
		updateMediaListAdapter();
	}
	
	/**
	 * Synchronized because it is reached both from UI scroll events and from onBrowseFinished, and
	 * the pending flag must be checked and set as one step.
	 */
	private synchronized boolean browseNextGroupInContainer(){
		boolean success = false;
		
		// No request without a server or container, once the whole container is done, or after a
		// group failed with an error.
		if(mDMS != null && mContainer != null && !globalBrowseFinished && groupBrowseError == null){

			// While a group is in flight, the first extra request is recorded as pending and
			// reports success. Later ones return false until that group finishes.
			if(groupBrowseStarted && !groupBrowseFinished){
				if(!groupBrowseRequestPending){
					//Group browse still running - request the next group once it finishes
					groupBrowseRequestPending = true;
					success = true;
				}
			}else{
				groupBrowseRequestPending = false;
				
				// Passes the last stored index as the start and that index plus 200 as the end
				// argument. For example, after a 12-object prefetch it asks for 12 and 212.
				mDMS.browse(mContainer.getIdentifier(), this, mContainerMediaObjects.getIndexOfLastObject(), BROWSE_OBJECTGROUP_SIZE + mContainerMediaObjects.getIndexOfLastObject()); //get max groupsize
				
				success = true;
			}
		}
		
		return success;
	}
	
	private void onClickHomeItem(int pos){
		ALog.d("BrowseNetwork", "Clicked Home");
		// The home adapter maps the position back to a DMS, giving null for out-of-range rows.
		if(mDMSListAdap != null){
			AirDMS selectedDMS = mDMSListAdap.getDMSForPosition(pos);
			
			if(selectedDMS != null){
				Activity parentActivity = getActivity();
				if(parentActivity != null && parentActivity instanceof MainActivity){
					((MainActivity)parentActivity).setCurrentDMS(selectedDMS);

					// Passes the selected DMS so newInstance can prefetch its top level. Null
					// arguments mean there is no container key.
					Fragment parentFrag = getParentFragment();
					if(parentFrag != null && (parentFrag instanceof BrowseFragment))
						((BrowseFragment)parentFrag).browseNetwork(getId(), TYPE_NAVIGATION, null, selectedDMS);
				}
			}
		}
	}

	private void onClickMediaObject(int pos){
		ALog.d("BrowseNetwork", "Clicked Media Object");
		if(mMediaListAdap != null){
			AirMediaObject selectedObject = mMediaListAdap.getItem(pos);
			
			if(selectedObject != null){
				// Playable objects start playing at once and open the player layout. Containers
				// open a child navigation fragment on the same DMS.
				if(selectedObject instanceof AirMediaPlayableObject){ //Playable track object selected
					playTrackOnCurrentDMR((AirMediaPlayableObject)selectedObject, true);
				}else if(selectedObject instanceof AirMediaContainerObject){ //Navigable container object selected
					Activity parentActivity = getActivity();
					if(parentActivity != null && parentActivity instanceof MainActivity){
						Fragment parentFrag = getParentFragment();
						if(parentFrag != null && (parentFrag instanceof BrowseFragment)){
							// The child reads these keys to browse the container and to show its
							// title as subtitle and breadcrumb.
							Bundle fragmentArgs = new Bundle();
							fragmentArgs.putString(PARENT_CONTAINER_KEY, selectedObject.getIdentifier());
							fragmentArgs.putString(PARENT_CONTAINER_TITLE, selectedObject.getTitle());
							((BrowseFragment)parentFrag).browseNetwork(getId(), TYPE_NAVIGATION, fragmentArgs, mDMS);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false when the row is not playable or queueing did not start, which lets the button
	 * listener enable the button again.
	 */
	private boolean onClickMediaAddButton(int pos){
		ALog.d("BrowseNetwork", "Clicked add button of Media Object");
		AirMediaObject selectedObject = mMediaListAdap.getItem(pos);
		if(selectedObject != null && selectedObject instanceof AirMediaPlayableObject)
			return addTracktoCurrentDMR((AirMediaPlayableObject)selectedObject, false);
		return false;
	}
	
	private boolean addHomeListAdapter(){
		Context context = getActivity();
			if(context == null)
				return false;
			else{ //List location adapter not yet added (most likely)
				
				// The search empty view shows until setData supplies DMSs. The adapter starts with
				// an empty Vector that setData fills in place.
				addDMSSearchEmptyView();
			
				mDMSListAdap = new DMSListAdapter(context,
				    		R.layout.listitem_content_singleline,
				    		R.id.listitem_content_tv1,
				    		new Vector<AirDMS>());
				setListAdapter(mDMSListAdap);
		    }
		
		return true;
	}

	/**
	 * Creates the adapter lazily, then replaces its contents with the activity's current online
	 * set.
	 */
	private boolean updateHomeListAdapter(){
		if(mDMSListAdap == null){ //Init adapter if non-active/empty
			if(!addHomeListAdapter()){ //init failed, return false
				ALog.d("BrowseNetwork", "HomeListAdapter not updated - ListAdapter initialisation failed");
				return false;
			}
		}
		
		Activity parentActivity = getActivity();
		if(parentActivity==null || !(parentActivity instanceof MainActivity))
			return false;

			mDMSListAdap.setData(((MainActivity)parentActivity).getOnlineDMSs());
				
		return true;
	}
	
	private boolean addMediaListAdapter(){
		
		Context context = getActivity();
		if(context == null)
			return false;
		else{
			// A finished browse here means the container had nothing to show. Otherwise the
			// loading footer signals that more rows are coming.
			if(globalBrowseFinished)
				addErrorEmptyView(loadStringResource(R.string.emptyview_browsenetwork_nocontent_text));
			else
				showLoadingFooterOnUIThread();
			
			// The browse callbacks also call this method when nothing was loaded, which installs a
			// fresh adapter so the new empty view is shown.
			mMediaListAdap = new MediaListAdapter(context,
		    		R.layout.listitem_content_doubleline,
		        	R.id.listitem_content_tv1,
		        	new Vector<AirMediaObject>());
			setListAdapter(mMediaListAdap);

	    }
		return true;
	}
	
	private boolean updateMediaListAdapter(){
		
		// Creates the adapter on first call, then posts a recount to the UI thread, so background
		// browse callbacks can call this method.
		if(mMediaListAdap == null){
			if(!addMediaListAdapter()){ //init failed, return false
				ALog.d("BrowseNetwork", "MediaListAdapter not updated - ListAdapter initialisation failed");
				return false;
			}
		}

		mMediaListAdap.updateDataSetOnUIThread();
		
		return true;
	}
	
	private void addDMSSearchEmptyView(){
		ListView lv = getListView();
		// Without the list or root view there is nothing to attach the empty view to.
		if(lv == null || getView() == null)
			return;
		
		View emptyView = getView().findViewById(R.id.emptylistview_browsenetwork_dmssearch);
		
		if(emptyView != null){
			emptyView.setVisibility(View.VISIBLE);
			lv.setEmptyView(emptyView);
		}
	}
	
    private void addErrorEmptyView(String errorMessage){
    	ListView lv = getListView();
		
		if(lv == null || getView() == null)
			return;
		
		View emptyView = getView().findViewById(R.id.emptylistview_browsenetwork_error);
		
		if(emptyView != null){
			// A null message falls back to the no-content string. If that lookup also fails, the
			// text view keeps its old text.
			if(errorMessage == null)
				errorMessage = loadStringResource(R.string.emptyview_browsenetwork_nocontent_text);
			
			TextView errorMessageTV = (TextView)emptyView.findViewById(R.id.browsenetwork_errormessage_tv);
			if(errorMessageTV != null && errorMessage != null)
				errorMessageTV.setText(errorMessage);
			
			emptyView.setVisibility(View.VISIBLE);
			lv.setEmptyView(emptyView);
		}
    }
	
    private void showLoadingFooterOnUIThread(){
		Activity parentActivity = getActivity();
		if(parentActivity==null)
			return;
		
		// The footer is inflated once and reused by later show and hide calls.
		if(mFooterView == null){
			ListView lv = getListView();
			if(lv == null)
				return;
			
			LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			mFooterView =  inflater.inflate(R.layout.listitem_content_loading, lv, false);
		}
		
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					ListView lv = getListView();
					if(lv != null)
						if(mFooterView != null){
							// Removing before adding keeps repeated calls from stacking several
							// footers. The false argument makes the footer unselectable.
							lv.removeFooterView(mFooterView);
							lv.addFooterView(mFooterView, null, false);
						}
	    	    }catch(Exception e){
	    	    	ALog.e("BrowseNetwork", "Adding footerview caused error - should not happen");
	    	    }
			}
		});
    }
    
    /**
     * Posted to the UI thread because browse callbacks call this method off it.
     */
    private void hideLoadingFooterOnUIThread(){
		Activity parentActivity = getActivity();
		if(parentActivity==null)
			return;
		
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					ListView lv = getListView();
					if(lv != null)
						if(mFooterView != null)
							lv.removeFooterView(mFooterView);
	    	    }catch(Exception e){
	    	    	ALog.e("BrowseNetwork", "Removing footerview caused error - should not happen");
	    	    }
			}
		});
    }
    
    /**
     * Returns null when detached or when the resource is missing; callers treat null as "no
     * message".
     */
    private String loadStringResource(int resID){
        Activity parentActivity = getActivity();
        String result = null;

        if (parentActivity != null){
            
            try {
                result = parentActivity.getResources().getString(resID);
            } catch (Resources.NotFoundException e) {
            result = null;
            }
        }
        return result;
    }

	//+++AIRDMS RECEIVER++++++
	private void initialiseAirDMSReceiver(){
		// Home mode listens to every online DMS, while navigation mode listens only to the server
		// being browsed.
		switch(mCurrentType){
			case TYPE_HOME:
				listenToAllOnlineDMSBroadcasts();
				break;
			case TYPE_NAVIGATION:
				listenToDMSBroadcasts(mDMS);
				break;
		}
	}
	
	private void initialiseAirControllerReceiver(){
		// Only home mode reacts to controller events such as wifi changes and the DMS list
		// changing.
		switch(mCurrentType){
			case TYPE_HOME:
				listenToAirControllerBroadcasts();
				break;
			case TYPE_NAVIGATION:
				break;
		}
	}

	private void listenToAirControllerBroadcasts(){
		Activity parentActivity = getActivity();
		if(parentActivity==null)
			return;
		
		// The filter covers all controller actions. The receiver sorts them by action inside
		// onReceive.
		IntentFilter controllerFilter = AirController.instance().getAllActionsFilter();
		mCtrlReceiver = new AirControllerReceiver();
		parentActivity.registerReceiver(mCtrlReceiver, controllerFilter);
	}

	private void listenToAllOnlineDMSBroadcasts(){
		Activity parentActivity = getActivity();
		
		if(parentActivity == null || !(parentActivity instanceof MainActivity))
			return;
		
		// DMSs that appear later are registered from AirControllerReceiver when it sees
		// DMS_LIST_CHANGED with a UUID.
		Set<AirDMS> onlineDMSs = ((MainActivity)parentActivity).getOnlineDMSs();
		for(AirDMS dms : onlineDMSs)
			listenToDMSBroadcasts(dms);
	}
	
	//++++DMS PRIVATE RECEIVER LISTENER HANDLING 
	private void listenToDMSBroadcasts(AirDMS dms){
		if(dms==null)
			return;
			
		Activity parentActivity = getActivity();
		if(parentActivity==null)
			return;
			
		// One receiver instance is shared by every DMS; each call adds one more filter
		// registration to it.
		if(mDMSReceiver == null)
			mDMSReceiver = new AirDMSReceiver();
		
		IntentFilter filter = dms.getActionsFilter(Integer.MIN_VALUE+3);
		parentActivity.registerReceiver(mDMSReceiver, filter);
	}
	
	
	
	//++++DMR CHANGE RECEIVER FOR UPDATING TO CURRENT DMR
	private void initialiseDMRChangeReceiver(){
		Activity parentActivity = getActivity();
		if(parentActivity==null)
			return;
			
		// VIEW_DMR_CHANGED is an app-level action, matched by name in DMRChangeReceiver.
		mChangeReceiver = new DMRChangeReceiver();
		parentActivity.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
	}

	//+++DMR PRIVATE RECEIVER RESTARTING WHEN DMR CHANGES
	private void listenToCurrentDMRBroadcasts(){
		
		Activity parentActivity = getActivity();
		if(parentActivity==null)
			return;
		
		// The old registration is dropped first, so switching renderer stops events from the
		// previous device.
		if(mDMRReceiver != null){
			parentActivity.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		// With no current DMR, no DMR receiver is left registered.
		if(mDMR != null){
			mDMRReceiver = new AirDMRReceiver();
			IntentFilter filter = mDMR.getActionsFilter(24600);

			parentActivity.registerReceiver(mDMRReceiver, filter);
		}
	}

	/*********** Media Object ListView ********************/
	private class MediaListAdapter extends ArrayAdapter<AirMediaObject>{
		/**
		 * Row returned for positions that have no stored object yet. It is built in the
		 * constructor only if the list view exists at that moment.
		 */
		private View loadingView;
		/**
		 * Row count reported to the ListView. It changes only inside updateDataSetOnUIThread, in
		 * the same UI-thread step as the notify.
		 */
		private int numberOfMediaObjects = 0;
		
		/**
		 * The Vector handed to ArrayAdapter stays empty. getCount and getItem read
		 * mContainerMediaObjects instead.
		 */
		public MediaListAdapter(Context context, int resource, int textViewResourceId, Vector<AirMediaObject> mediaObjects) {
			super(context, resource, textViewResourceId, mediaObjects);
			generateLoadingView(context);
		}
		
		@Override
		public int getCount() {
			return numberOfMediaObjects;
		}
	    
	    @Override
	    public AirMediaObject getItem(int position) {
	        return getMediaObjectForPosition(position);
	    }
		
		@Override
		public boolean isEnabled(int position){
			if(mDMS == null || !mDMS.isOnline())
				return false;
			else
				return true;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {

			AirMediaObject mediaObject = getMediaObjectForPosition(position);
			
			// A position with no object yet shows the loading row.
			if(mediaObject == null)
				return loadingView;

			View listItemView = convertView;
			
			// A recycled view is reused only if it has the add button. The loading row lacks it,
			// so it is never refilled as a media row.
			if(listItemView == null || listItemView.findViewById(R.id.listitem_content_add_btn)==null){
				Context context = getActivity();
	    	    if(context == null)
	    	    	return null; //No context, no list item view
	    	    else{ //Init row to list items
	    	    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	    	listItemView = inflater.inflate(R.layout.listitem_content_doubleline, parent, false);
	    	    }
			}
			
			//Set song title textview to item name
	        TextView mediaTitle = (TextView)listItemView.findViewById(R.id.listitem_content_tv1);
	        if(mediaTitle!=null)
	        	mediaTitle.setText(mediaObject.getTitle());
	        
	        //Set song artist textview to item artist
	        TextView mediaArtist = (TextView)listItemView.findViewById(R.id.listitem_content_tv2);
	        if(mediaArtist!=null){
	        	// Only playable objects show an artist line; container rows hide it.
	        	if(mediaObject instanceof AirMediaPlayableObject){ //Playable media object
	        		mediaArtist.setVisibility(View.VISIBLE);
	        		mediaArtist.setText(mediaObject.getArtist());
	        	}
	        	else //Container media object
	        		mediaArtist.setVisibility(View.GONE);
	        }
	        
	        ImageButton addBtn = (ImageButton) listItemView.findViewById(R.id.listitem_content_add_btn);
	    	LinearLayout addBtnCont = (LinearLayout) listItemView.findViewById(R.id.listitem_content_btn_ll);
	    	formatButton(addBtn, addBtnCont, mediaObject, position);
	        
	        //Set image view to items album art if possible, or use default "folder" icon
	        ImageView mediaImageView = (ImageView)listItemView.findViewById(R.id.listitem_content_iv);
	        // Album art is loaded through the app's image loader. Objects without art show the
	        // folder icon.
	        if(mediaImageView!=null){
	    			String artPath = mediaObject.getAlbumArtURL();
	    			if(artPath!=null)
	    				ASApplication.getImageLoader().DisplayImage(artPath,mediaImageView);
	    			else
	    				mediaImageView.setImageResource(R.drawable.listitem_content_folders);
	        }
	        
	        //Set animation to greyed out layout if associated DMS not online
			if(mDMS != null && !mDMS.isOnline()){		
				// A zero-duration animation with fillAfter dims the row to half opacity while the
				// DMS is offline.
				AlphaAnimation disabledanim = new AlphaAnimation(1.0f, 0.5f);
				disabledanim.setDuration(0);
				disabledanim.setFillAfter(true);
				
				listItemView.setAnimation(disabledanim);
				
				// Offline rows also disable a visible add button so no queue request can start.
				if(addBtn!=null) //Disable add button also
					if(addBtn.getVisibility()==View.VISIBLE)
						addBtn.setEnabled(false);
			}else{ //reset if online again
				// Recycled rows may carry the dimming, so online rows get a matching animation
				// back to full opacity.
				AlphaAnimation disableanim = new AlphaAnimation(0.5f, 1.0f);
				disableanim.setDuration(0);
				disableanim.setFillAfter(true);
				
				listItemView.setAnimation(disableanim);
			}
			
	        return listItemView;
		}

		private void formatButton(ImageButton addBtn, View addBtnCont, AirMediaObject obj, int pos) {

			// Without the add button views the row gets no button logic.
			if(addBtn == null || addBtnCont == null)
	    		return;
			
			//Check if item is playable and not already in queue
	    	if(!(obj instanceof AirMediaPlayableObject)){ //unplayable track selected (image or video ?)
	    		// Non-playable objects hide the whole button container.
	    		addBtnCont.setVisibility(View.GONE);
	    	}else{
	    		boolean trackInQueue = false;
	    		
	    		// If the in-queue query throws or no DMR is set, the track counts as not queued
	    		// and the button stays enabled.
	    		try{ //if query fails, we should still allow the user to add
	    			if(mDMR!=null)
	    				trackInQueue = mDMR.isInQueue(obj.getIdentifier());
	    		}catch(Exception e){
	    		}
	    		
	    	    addButtonListener(addBtn, pos);
	    	    // A queued track shows a disabled, selected button, so the same track is not
	    	    // queued twice from the list.
	    	    addBtn.setEnabled(!trackInQueue);
		    	addBtn.setSelected(trackInQueue);
		    	addBtnCont.setVisibility(View.VISIBLE);
		    	addBtn.setVisibility(View.VISIBLE);
		    	addBtn.setFocusable(false);
	    	}
	    }
		
		/**
		 * The listener captures the row position it was bound for. Recycled rows get a new
		 * listener on every getView.
		 */
		private void addButtonListener(ImageButton btn, final int pos) {
			final ImageButton addButton = btn;
			
			addButton.setOnClickListener(new View.OnClickListener() {
				private int buttonId = pos;
				
				@Override
				public void onClick(View view) {
					// The button is disabled right away to block double taps, and enabled again
					// only if the add request did not start.
					view.setEnabled(false);
					boolean success = onClickMediaAddButton(buttonId);
					if(!success)
						view.setEnabled(true);
				}
			});
		}
		
		
		//TODO USE CATCH HERE FOR OUT OF BOUNDS ERROR IF ADDING ON REFRESH AFTER APP SHUTDOWN
	    private AirMediaObject getMediaObjectForPosition(int pos){
	    	// Positions past the count return null, which getView turns into the loading row.
	    	if(pos > numberOfMediaObjects){
	    		return null;
	    	}else{
	    			return mContainerMediaObjects.getNonNullObjectAtPosition(pos);
	    	}
	    }

	    /**
	     * Needs the list view as the layout parent; if the list is not created yet, loadingView
	     * stays null.
	     */
	    private void generateLoadingView(Context context) {
			ListView lv = getListView();
			if(lv != null){

				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				loadingView =  inflater.inflate(R.layout.listitem_content_loading, lv, false);
			}			
	    }
	    
		/**
		 * Returns without doing anything when detached, since there is no UI thread to post to.
		 */
		public void updateDataSetOnUIThread() {
			Activity parentActivity = getActivity();
			if(parentActivity == null)
				return;
			
			parentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Takes the count from the stored objects and notifies in the same UI-thread
					// step, so the ListView sees size and data change together.
					numberOfMediaObjects = mContainerMediaObjects.getIndexOfLastNonNullObject();
					mMediaListAdap.notifyDataSetChanged();
				}
			});
		}
	    
	}

	/********* DMS ListView ******************/
    private class DMSListAdapter extends ArrayAdapter<AirDMS>{

		/**
		 * The same Vector is passed to ArrayAdapter, so setData's in-place changes are what the
		 * base adapter shows.
		 */
		private Vector<AirDMS> onlineDMS;
    	
		public DMSListAdapter(Context context, int resource, int textViewResourceId, Vector<AirDMS> onlineDMS) {
			super(context, resource, textViewResourceId, onlineDMS);
			this.onlineDMS = onlineDMS;
		}
    	
	    @Override
	    public View getView(int pos, View convertView, ViewGroup parent) {

	    	View listItemView = null;
	    	
	    	AirDMS curDMS = getDMSForPosition(pos);
	    	// Out-of-range positions get no view.
	    	if(curDMS == null)
	    		return listItemView;
	    	
		    listItemView = convertView;
		    if(listItemView == null){
		    	Context context = getActivity();
		    	if(context == null)
		    		return listItemView;
		    	else{
		    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    		// Inflated without a parent, so the list sizes the row itself.
		    		listItemView = inflater.inflate(R.layout.listitem_content_singleline, null);
		    	}
		    }
		    
		    TextView tv1 = (TextView) listItemView.findViewById(R.id.listitem_content_tv1);
		    if(tv1 != null)
		    	tv1.setText(curDMS.getName());

		    ImageView iv = (ImageView) listItemView.findViewById(R.id.listitem_content_iv);
		    setDMSIcon(iv, curDMS);


		    return listItemView;
		}
		
		public void setData(Set<AirDMS> DMSs){
			// Locks the Vector shared with getDMSForPosition. Its contents are replaced by
			// clearing and copying the given set, and a null set leaves the list empty.
			synchronized(onlineDMS){
				onlineDMS.clear();
				
				if(DMSs != null)
					for(AirDMS dms : DMSs)
						onlineDMS.add(dms);
				
				notifyDataSetChanged();
			}
		}
		
		private void setDMSIcon(ImageView iv, AirDMS dms){
			if(iv==null || dms==null)
				return;
			
			Bitmap loadedIcon = dms.getIconBitmap();
			// Servers without a loaded icon get the default server icon.
			if(loadedIcon == null)
				iv.setImageResource(R.drawable.listitem_server_select_icon_default);
			else
				iv.setImageBitmap(loadedIcon);
		}
		
		public AirDMS getDMSForPosition(int pos){
			// Bounds-checked lookup: any position outside the current list returns null.
			synchronized(onlineDMS){
				if(onlineDMS!=null)
					if(pos >= 0 && pos < onlineDMS.size())
						return onlineDMS.get(pos);
					else
						return null;
				else
					return null;
			}
		}
		
    }	
	
	
	/*******************DMS Listener Broadcasts**********************/
		
	@Override
	public void onBrowseStarted(){
		// The global started flag is set on the first group only; it is used for logging.
		if(globalBrowseStarted == false){
			globalBrowseStarted = true;
			ALog.d("BrowseNetwork","***Started browsing Container: " + ((mContainer == null)? "null" : (mContainer.getIdentifier()+")")));
		}

		// Counts groups and resets the per-group flags. Clearing the error here lets a new group
		// run after an earlier failure once a request is issued.
		numberOfGroupsBrowsed++;
		groupBrowseStarted = true;
		groupBrowseFinished = false;
		groupBrowseError = null;
		
		ALog.d("BrowseNetwork", "Started browsing of group number " + numberOfGroupsBrowsed + " with size " + BROWSE_OBJECTGROUP_SIZE);
		
		// The footer shows while the group loads; onBrowseFinished, onBrowseFailed and
		// onBrowseCancelled hide it.
		showLoadingFooterOnUIThread();
		updateMediaListAdapter();
	}
	
	@Override
	public void onContainerSizeDetected(int containerSize){
		// The reported size is kept for onBrowseFinished to detect the end of the container.
		if(containerSize != numberOfObjectsInContainer){
			numberOfObjectsInContainer = containerSize;
			ALog.d("BrowseNetwork", "---Updated containersize to: " + numberOfObjectsInContainer);
		}
	}

	
	@Override
	public void addMediaObject(AirMediaObject mediaObject, int index){
		// Null objects are logged and still stored at the reported index.
		if(mediaObject == null)
			ALog.d("BrowseNetwork", "!!!Null object added while browsing - index: " + index);
		
		// An index past the last stored index means the server skipped positions; this is only
		// logged.
		if(index > mContainerMediaObjects.getIndexOfLastObject())
			ALog.d("BrowseNetwork", "!!!Object index not in sync with vector - Browsing may have skipped objects");
		
		// The object is stored at the server's index. The adapter count changes only on the next
		// updateMediaListAdapter.
		if(index > mContainerMediaObjects.getIndexOfLastObject())
			mContainerMediaObjects.add(index, mediaObject);
		else
			mContainerMediaObjects.add(index, mediaObject);
	}
	
	@Override
	public void onPlayableMediaObjectDetected() {

		// Acts only on the first playable object, then posts a menu rebuild so the add-all item
		// appears.
		if(playableItems == false){
			playableItems = true;

			ALog.d("BrowseNetwork", "---Detected playable item");

			final Activity parentActivity = getActivity();
			if(parentActivity==null)
				return;
		
			parentActivity.runOnUiThread(new Runnable() {
				public void run() {
					updateOptionsMenu();
				}
			});
		}
	}
	
	@Override
	public void onBrowseUpdated(){
		// Each browse update posts a recount, so rows appear while a group is still loading.
		updateMediaListAdapter();
		ALog.d("BrowseNetwork", "---Called Browse Updated");
	}
	
	@Override
	public void onBrowseFinished(){
		// Marking the group finished lets the next browseNextGroupInContainer call issue a fresh
		// request.
		groupBrowseFinished = true;
		
		// The container is complete when the last stored index equals the reported size, for
		// example 350 after a 200-object and a 150-object group. While the size is still -1 this
		// never matches.
		if(mContainerMediaObjects.getIndexOfLastObject() == numberOfObjectsInContainer){
			globalBrowseFinished = true;
			groupBrowseRequestPending = false;
			ALog.d("BrowseNetwork","***Finished browsing Container: " + ((mContainer == null)? "null" : (mContainer.getIdentifier()+")")));
		}
		
		// A browse that stored nothing also ends the whole container, so an empty folder is not
		// requested again.
		if(mContainerMediaObjects.getIndexOfLastObject() == 0){
			globalBrowseFinished = true;
			groupBrowseRequestPending = false;
			ALog.d("BrowseNetwork","***Finished browsing Container - no valid objects found in group: " + ((mContainer == null)? "null" : (mContainer.getIdentifier()+")")));
		}
		
		ALog.d("BrowseNetwork", "Finished browsing of group number " + numberOfGroupsBrowsed + " - items in list: " + ((mContainerMediaObjects == null)? "unknown" : mContainerMediaObjects.getIndexOfLastNonNullObject()));
		
		final Activity parentActivity = getActivity();
		if(parentActivity == null)
			return;
		
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				updateOptionsMenu();
				
				// On the UI thread, an empty list gets the no-content view and a fresh adapter so
				// that view is shown.
				if(mMediaListAdap.getCount() <= 0){
					addErrorEmptyView(loadStringResource(R.string.emptyview_browsenetwork_nocontent_text));
					addMediaListAdapter();
				}
			}
		});
		
		// A scroll request that arrived mid-group is served now that the group has finished.
		if(groupBrowseRequestPending == true)
			browseNextGroupInContainer();
		
		hideLoadingFooterOnUIThread();
		updateMediaListAdapter();
	}

	@Override
	public void onBrowseFailed(String message, int errorCode){
		// The group is marked finished even when detached.
		groupBrowseFinished = true;
		Activity parentActivity = getActivity();
		if(parentActivity==null)
			return;
		
		// Error code 1 shows the server's own message; every other code gets the generic failure
		// text.
		switch(errorCode){
			case 0:
				groupBrowseError = parentActivity.getResources().getString(R.string.emptyview_browsenetwork_failed_text);
				break;
			case 1:
				groupBrowseError = message;
				break;
			default:
				groupBrowseError = parentActivity.getResources().getString(R.string.emptyview_browsenetwork_failed_text);
				break;
		}
		ALog.d("BrowseNetwork", "!!!Failed browsing of group number " + numberOfGroupsBrowsed + " - items in list: " + ((mContainerMediaObjects == null)? "unknown" : mContainerMediaObjects.getIndexOfLastNonNullObject()));
		ALog.d("BrowseNetwork", "!!!ERROR: " + message);
		
		// The error can be null only when the code is 1 and the message is null. In that case a
		// toast is shown and the parent is asked to go back.
		if(groupBrowseError == null){
			parentActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ASApplication.getAppContext(), R.string.toast_browsedmsfailed_text, Toast.LENGTH_SHORT).show();
					
					//If browse failed - navigate back
					Fragment parent = getParentFragment();
					if(parent != null && parent instanceof BrowseFragment){
						((BrowseFragment)parent).handleBackNavigation(false);
					}
				}
			});
		}else{
			// Otherwise the error stays set, which blocks further group requests. The error view
			// replaces the list only when nothing was loaded, so partial results stay visible.
			parentActivity.runOnUiThread(new Runnable() {
				public void run() {
					updateOptionsMenu();
					if(mContainerMediaObjects.getIndexOfLastNonNullObject() <= 0){
						addErrorEmptyView(groupBrowseError);
						addMediaListAdapter();
					}
				}
			});
			hideLoadingFooterOnUIThread();
			updateMediaListAdapter();
		}
	}

	@Override
	public void onBrowseCancelled(){
		// Cancellation marks the group finished without setting an error, so a later scroll can
		// start a new group.
		groupBrowseFinished = true;

		ALog.d("BrowseNetwork", "!!!Cancelled browsing of group number " + numberOfGroupsBrowsed + " - items in list: " + ((mContainerMediaObjects == null)? "unknown" : mContainerMediaObjects.getIndexOfLastNonNullObject()));

		hideLoadingFooterOnUIThread();
		updateMediaListAdapter();
	}	
	
	
	
	public class DMRChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			// Checks the action by name, since the filter registered in
			// initialiseDMRChangeReceiver matches only this action.
			if(intent.getAction().equals("VIEW_DMR_CHANGED"))
		    	updateCurrentDMR();
		}
	}
	
	private void updateCurrentDMR(){
		Activity parentActivity = getActivity();
		// Without MainActivity the current DMR is left unchanged.
		if(parentActivity==null || !(parentActivity instanceof MainActivity)){
			//TODO DMR Not set yet at this point
			ALog.d("BrowseNetwork", "No DMR Set - No Activity bound");
			return;
		}
		
		mDMR = ((MainActivity)parentActivity).getCurrentDMR();
		// Re-registers for the new renderer's events, then refreshes the rows so their in-queue
		// button states match it.
		listenToCurrentDMRBroadcasts();
		ALog.d("BrowseNetwork", "updated to DMR - " + ((mDMR == null)? "<none>" : mDMR.getName()));
		
		updateListViewAdapter();
	}
	
	/**
	 * Called when adding specific track and playing now (event: clicked on single result in list) - STILL ACTIVE
	 * @param track The track to be added to the queue
	 * @param showDMRPlayerFragment Used to control if the DMR player fragment should be brought up if user is browsing (not needed on AddAll function in container)
	 * @return true if the DMR was online, otherwise false - TODO raise error if not
	 */
	private boolean playTrackOnCurrentDMR(AirMediaPlayableObject track, boolean showDMRPlayerFragment){
		boolean success = false;
		
		if(mDMR == null || track == null)
			return false;
		
		Activity parentActivity = getActivity();
		if(parentActivity==null || !(parentActivity instanceof MainActivity))
			return success;

		// An offline renderer shows the activity's offline dialog and returns false.
		if(!mDMR.isOnline()){
			((MainActivity)parentActivity).showDMROfflineDialog(mDMR);
		}else{
			// A track the renderer cannot play gets a toast naming the track and renderer; the
			// method still returns true because the renderer was online.
			if(mDMR.canPlay(track)){
				mDMR.playNowAsync(track);
				ALog.d("BrowseNetwork", "Playing track: " + track.getTitle());
				
				//Show player fragment on current DMR if requested (direct selection browsing) 
				if(showDMRPlayerFragment){
					((MainActivity)parentActivity).showDMRPlayerLayout();
					ALog.d("BrowseNetwork", "Showing DMRPlayerFragment");
				}
			}else{
				ALog.d("BrowseNetwork", "Cannot play track: " + track.getTitle() + " on this DMR.");
				Toast.makeText(parentActivity, track.getTitle() + " " + getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(), Toast.LENGTH_SHORT).show();
			}
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Called when adding specific track without playing now (event: clicked on add button on single result in list)
	 * @param track The track that should be added to the queue
	 * @return true on success, otherwise false - TODO raise error if not
	 */
	private boolean addTracktoCurrentDMR(AirMediaPlayableObject track, boolean showDMRPlayerFragment){
		boolean success = false;
		
		if(mDMR == null || track == null)
			return false;
		
		Activity parentActivity = getActivity();
		if(parentActivity==null || !(parentActivity instanceof MainActivity))
			return success;

		// Returns true only when an add-to-queue request was actually issued; offline and
		// unplayable cases return false.
		if(!mDMR.isOnline()){
			((MainActivity)parentActivity).showDMROfflineDialog(mDMR);
		}else{
			if(mDMR.canPlay(track)){
				mDMR.addToQueueAsync(track);
				
				ALog.d("BrowseNetwork", "Add track to current dmr - " + track.getTitle());
				success = true;
			}else{
				ALog.d("BrowseNetwork", "Cannot play track: " + track.getTitle() + " on this DMR.");
				Toast.makeText(parentActivity, track.getTitle() + " " + getResources().getString(R.string.cannotBePlayed) + " " + mDMR.getName(), Toast.LENGTH_SHORT).show();
			}
		}
		
		return success;
	}
	
	private boolean addAllTracksToCurrentDMR(boolean showDMRPlayerFragment){
		boolean success = false;
		
		if(mDMR == null)
			return false;
		
		Activity parentActivity = getActivity();
		if(parentActivity==null || !(parentActivity instanceof MainActivity))
			return success;

		if(!mDMR.isOnline()){
			((MainActivity)parentActivity).showDMROfflineDialog(mDMR);
		}else{
			if(mContainer != null){
				// Queues the whole container. The menu refresh lets onCreateOptionsMenu see
				// isAddingToQueue and show the spinner in place of the add item.
				mDMR.addContainerToQueueAsync(mContainer);
				
				VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());
				
				success = true;
			}
		}
		
		return success;
	}
	
	private void applyPlaceholders(){
		// Cancels any earlier timeout, so repeated calls on resume and wifi reconnect leave at
		// most one pending.
		if(mDiscoveryTimer != null){
			mDiscoveryTimer.cancel();
			mDiscoveryTimer = null;
		}
		if(mDiscoveryTimerTask != null){
			mDiscoveryTimerTask.cancel();
			mDiscoveryTimerTask = null;
		}
		
		Activity parentActivity = getActivity();
		if(parentActivity == null)
			return;
		
		ProgressBar emptyViewPB = (ProgressBar) getView().findViewById(R.id.emptylistview_browsenetwork_pb);
		if(emptyViewPB != null){
			emptyViewPB.setVisibility(View.VISIBLE);
		}
		
		
		// The searching text shows the connected wifi network's SSID in brackets.
		String emptyViewTvString = getResources().getString(R.string.emptyview_browsenetwork_dmssearch_text) + " (" + CustomWifiManager.getInstance(parentActivity).getSsidOfConnectedNetwork() + ")";

		TextView emptyViewTv = (TextView) getView().findViewById(R.id.emptylistview_browsenetwork_tv);
		if(emptyViewTv != null){
			emptyViewTv.setText(emptyViewTvString);
		}
		
		Set<AirDMS> onlineDMSs = ((MainActivity)parentActivity).getOnlineDMSs();
		// The timeout is armed only when the activity reports no online DMS at all.
		if(onlineDMSs != null && onlineDMSs.isEmpty()){
			mDiscoveryTimerTask = new TimerTask() {
	            @Override
	            public void run() {
	            	// The task runs on the Timer's thread, so it re-checks attachment and posts
	            	// its view changes to the UI thread.
	            	Activity parentActivity = getActivity();
	    			if(parentActivity == null)
	    				return;

	    			parentActivity.runOnUiThread(new Runnable() {
	    				public void run() {
	    					Activity parentActivity = getActivity();
	    	    			if(parentActivity == null)
	    	    				return;
	    	    			
	    					// After the timeout the spinner is hidden and the text changes to "no
	    					// servers found" with the SSID.
	    					ProgressBar emptyViewPB = (ProgressBar) getView().findViewById(R.id.emptylistview_browsenetwork_pb);
	    					if(emptyViewPB != null){
	    						emptyViewPB.setVisibility(View.INVISIBLE);
	    					}
	    					
	    					String emptyViewTvString = getResources().getString(R.string.emptyview_browsenetwork_noserversfound) + " (" + CustomWifiManager.getInstance(parentActivity).getSsidOfConnectedNetwork() + ")";
	    					TextView emptyViewTv = (TextView) getView().findViewById(R.id.emptylistview_browsenetwork_tv);
	    					if(emptyViewTv != null){
	    						emptyViewTv.setText(emptyViewTvString);
	    					}
	    				}
	    			});
	    		}
			};
			
			Timer timer = new Timer();
			mDiscoveryTimer = timer;
			// Fires once after 45,000 ms.
			timer.schedule(mDiscoveryTimerTask, 1000 * 45); //after 45 seconds
		}
	}
	
	/************************* RECEIVER INNER CLASSES ****************************/
	public class AirDMRReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			// A queue change refreshes the rows' in-queue button states. Once the renderer is no
			// longer adding, the spinner stops and the menu is rebuilt so the add item returns.
			if(AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_UPDATED")){
				ALog.d("BrowseNetwork", "Queue updated - refreshing listView");
				updateListViewAdapter();
				if(mDMR != null && !mDMR.isAddingToQueue()){
					SherlockFragmentActivity act = getSherlockActivity();
					if (act != null){
						act.setSupportProgressBarIndeterminateVisibility(false);
						VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)getActivity());
					}
				}
			}else if(AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR")){
				// A failed queue operation also refreshes the rows so their button states are
				// shown again.
				ALog.d("BrowseNetwork", "Async operation failed - refreshing listView");
				updateListViewAdapter();
			}else if(AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")){
				ALog.d("BrowseNetwork", "Current device went offline - don`t do anything");
			}else if(AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")){
				ALog.d("BrowseNetwork", "Current device went online again - don`t do anything");
			}else
				ALog.d("SourceFrag", "Event received from DMR");
			return;
		}
	}
	
	public class AirDMSReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			// The UUID extra names the sending device for logging and for the offline toast.
			String devUUID = intent.getStringExtra("UUID");
			String devName = "<unknown DMS>";
			if(AirController.instance().getDMS(devUUID)!=null)
				devName = AirController.instance().getDMS(devUUID).getName();
			
			if(AirIntents.isDeviceActionInIntent(intent, "DMS_UPDATED")){
				ALog.d("BrowseNetwork", "Updated DMS - " + devName);
				updateListViewAdapter();
			}else if(AirIntents.isDeviceActionInIntent(intent, "DMS_OFFLINE")){
				// Going offline shows a toast and refreshes the list and menu, which dims the rows
				// and hides the add item.
				ALog.d("BrowseNetwork", "DMS offline - " + devName);
				
				MainActivity mainAct = (MainActivity)getActivity();
				if(mainAct != null)
					mainAct.showDMSOfflineToast(AirController.instance().getDMS(devUUID));
				
				updateListViewAdapter();
				updateOptionsMenu();
			}else if(AirIntents.isDeviceActionInIntent(intent, "DMS_ONLINE")){
				// Coming back online refreshes the list and menu, restoring the rows and the add
				// item.
				ALog.d("BrowseNetwork", "DMS online - " + devName);
				
				updateListViewAdapter();
				updateOptionsMenu();
			}else
				ALog.d("BrowseNetwork", "Unknown action received");
		}
	}
	
	public class AirControllerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){

			// Wifi state was changed to "off"
			if(AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")){
				updateListViewAdapter();
				
				if(mDiscoveryTimerTask != null){
					mDiscoveryTimerTask.cancel();
					mDiscoveryTimerTask = null;
				}

				TextView emptyViewTv = (TextView) getView().findViewById(R.id.emptylistview_browsenetwork_tv);
				if(emptyViewTv != null){
					emptyViewTv.setText(R.string.emptyview_speakers_waiting_wifi_text);
				}
			}

			// Wifi state was changed to "on"
			else if(AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")){
				updateListViewAdapter();
				applyPlaceholders();
			}

			// Wifi events also reach this UUID check; without a UUID only DMS_LIST_CHANGED
			// refreshes the list.
			String devUUID = intent.getStringExtra("UUID");
			
			/*
			 * Events consumed by the controller do not have UUID
			 */
			if(devUUID == null){
				if(AirIntents.isControllerActionInIntent(intent, "DMS_LIST_CHANGED"))
					updateListViewAdapter();
				return;
			}

			// DMS was added
			if(AirIntents.isControllerActionInIntent(intent, "DMS_LIST_CHANGED")){
				AirDMS newDMS = AirController.instance().getDMS(devUUID);
				if(newDMS != null){
					ALog.d("BrowseNetwork", "+ DMS Added:" + newDMS.getName());
					listenToDMSBroadcasts(newDMS);
					updateListViewAdapter();
				}


			}else
				ALog.d("SelectFrag", "Unrecognised event for controller: " + intent.getAction());
		} // End of onReceive()

	}
	
}
