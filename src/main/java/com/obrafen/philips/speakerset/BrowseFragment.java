/*
 * Hosts one browse section (local, network, radio or settings), picking its layout from the type
 * that newInstance stores in the arguments and filling that layout's container views with root
 * child fragments. Deeper levels are pushed onto the child back stack by browseLocal,
 * browseNetwork and browseDeviceSettings, and handleBackNavigation pops them again, keeping the
 * bread-crumb trail and, in tablet mode, the scroll view's containers in step. Options menu
 * creation and item selection are forwarded to whichever child list fragments are present. The
 * local section also gets a search action: expanding it pushes a search results pane whose
 * fragment receives the typed text through this class's query listener, and collapsing it pops
 * that pane.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMS;

public class BrowseFragment extends SherlockFragment implements SearchView.OnQueryTextListener {
	
	/**
	 * Arguments key for the section type; getLayout and getType both read it.
	 */
	private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";
	/**
	 * Key under which onSaveInstanceState stores the tablet scroll view state.
	 */
	public static final String PREVIOUS_BROWSESCROLLVIEWSTATE_KEY = "com.philips.cl.multiroomsound.browsescrollviewstate";
	
	/**
	 * The type values are indexes into LAYOUTS, so their order must match that array.
	 */
	public static final int TYPE_LOCAL = 0;
	public static final int TYPE_NETWORK = 1;
	public static final int TYPE_RADIO = 2;
	public static final int TYPE_SETTINGS = 3;
	
	/**
	 * Indexed by the TYPE_ constants, e.g. TYPE_RADIO (2) selects browsefragment_radio.
	 */
	public static final int[] LAYOUTS = {
		R.layout.browsefragment_local,
		R.layout.browsefragment_network,
		R.layout.browsefragment_radio,
		R.layout.browsefragment_settings
		};
	
	/**
	 * Chooses between fixed per-section containers and a scroll view that adds one new container
	 * per browse level.
	 */
	private boolean tabletMode = false;
	
	private AirBrowseScrollView mTabletScrollView;
	/**
	 * Captured in onDestroyView and onSaveInstanceState from mTabletScrollView.getCurrentState().
	 */
	private int[] previousTabletBrowseScrollViewState = null;
	
	/**
	 * Set by addSearchMenu and null until the local section builds its menu; isSearchOpen treats
	 * null as closed.
	 */
	private MenuItem mSearchMenu = null;
	/**
	 * The results fragment created when browseLocal is called with TYPE_SEARCH; submitted and
	 * changed query text is routed to it.
	 */
	private BrowseLocalFragment mLocalSearchFragment = null;

	private BrowseBreadCrumbsFragment mBreadCrumbsFrag;
	
    public static BrowseFragment newInstance(int type) {
        BrowseFragment f = new BrowseFragment();

        // Arguments are passed in the form of a Bundle
        Bundle args = new Bundle();
        args.putInt(FRAGMENT_TYPE_KEY, type);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this the menu callbacks below are never called for this fragment.
		setHasOptionsMenu(true);
		
		try {
			// Both branches leave tabletMode false, so each tablet branch depends on this value
			// being changed here.
			tabletMode = false;
			ALog.d("BrowseFragments", "Started browsing in Tablet mode");
		} catch (Exception e) {
			tabletMode = false;
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	    if (tabletMode) {
	    	getActivity().getWindow().setSoftInputMode(
	                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
        // In tablet mode the fragment shown on top of the scroll view also adds its menu items,
        // but only for a positive id that resolves to a list fragment.
        if (tabletMode) {
        	if (mTabletScrollView != null) {
        		int id = mTabletScrollView.getIdOfTopFragment();
        		if (id > 0) {
	    			Fragment rightFrag = getChildFragmentManager().findFragmentById(id);
				
	    			if (rightFrag != null && rightFrag instanceof SherlockListFragment) {
	    				((SherlockListFragment)rightFrag)
	    					.onCreateOptionsMenu(menu, inflater);
	    			}
        		}
        	}
        }
        
        // The local child adds its own items and then the search action, passing its own id as the
        // calling fragment for the search pane.
        Fragment localFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseLocalFragment);
		if (localFrag != null && localFrag instanceof SherlockListFragment) {
			((SherlockListFragment)localFrag).onCreateOptionsMenu(menu, inflater);
			addSearchMenu(menu, inflater, localFrag.getId());
		}
		
		Fragment networkFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseNetworkFragment);
		if (networkFrag != null && networkFrag instanceof SherlockListFragment) {
			((SherlockListFragment)networkFrag).onCreateOptionsMenu(menu, inflater);
		}
		
		Fragment settingsFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseSettingsFragment);
		if (settingsFrag != null && settingsFrag instanceof SherlockListFragment) {
			((SherlockListFragment)settingsFrag).onCreateOptionsMenu(menu, inflater);
		}
	
	}
	
	/**
	 * The local browser's search: expanding it opens a search results pane that gets the typed
	 * text, collapsing it closes that pane.
	 */
	private void addSearchMenu(Menu menu, MenuInflater inflater, final int localFragmentId) {
		// The search item comes from its own menu resource, added after the local child's items.
		inflater.inflate(R.menu.search, menu);
		mSearchMenu = menu.findItem(R.id.action_search);
		((SearchView) mSearchMenu.getActionView()).setOnQueryTextListener(this);
		mSearchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// A menu rebuilt while the results show expands the item again.
				if (!isSearchResultsFragment()) {
					// Pushes the results pane; browseLocal stores it through
					// setLocalSearchFragment because the type is TYPE_SEARCH.
					browseLocal(localFragmentId, BrowseLocalFragment.TYPE_SEARCH, null);
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (isSearchResultsFragment()) {
					// Passing true keeps handleBackNavigation from collapsing the search again and
					// from rebuilding the menu mid-collapse.
					handleBackNavigation(true);
				}
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the first child found, in the order local, network, radio, settings, is asked; e.g.
		// a network-only layout skips the null local lookup and lets the network child decide.
		// With none present the result is false.
		boolean handled = false;
		
		Fragment localFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseLocalFragment);
		if (localFrag != null && localFrag instanceof SherlockListFragment) {
			handled = ((SherlockListFragment)localFrag).onOptionsItemSelected(item);
		} else {
			Fragment networkFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseNetworkFragment);
			if (networkFrag != null && networkFrag instanceof SherlockListFragment) {
				handled = ((SherlockListFragment)networkFrag).onOptionsItemSelected(item);
			} else {
				Fragment radioFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseRadioFragment);
				if (radioFrag != null && radioFrag instanceof SherlockListFragment) {
					handled = ((SherlockListFragment)radioFrag).onOptionsItemSelected(item);
				} else {
					Fragment settingsFrag = getChildFragmentManager().findFragmentById(R.id.browseBrowseSettingsFragment);
					if (settingsFrag != null && settingsFrag instanceof SherlockListFragment) {
						handled = ((SherlockListFragment)settingsFrag).onOptionsItemSelected(item);
					}
				}
			}
		}
		
		return handled;
	}
	
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		// The section type chosen at newInstance decides which containers exist in this view.
		View view = inflater.inflate(getLayout(), container, false);
		
		// With entries on the child back stack the fragment manager is restoring existing
		// children, so root fragments are only added on a fresh start.
		if (getChildFragmentManager().getBackStackEntryCount() <= 0) {
		
			//Instantiate & insert the fragments into their respective views
			addFragmentsToViewContainers(view);
		}
		
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		if (tabletMode) {
			// State is taken before the view goes away, and the soft input mode set to pan in
			// onActivityCreated is put back to resize.
			previousTabletBrowseScrollViewState = mTabletScrollView.getCurrentState();
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabletMode) {
			previousTabletBrowseScrollViewState = mTabletScrollView.getCurrentState();
			outState.putIntArray(PREVIOUS_BROWSESCROLLVIEWSTATE_KEY, previousTabletBrowseScrollViewState);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Adds a root fragment only for each container the inflated layout actually has, all in one
	 * transaction that is not put on the back stack, so back navigation never pops the roots.
	 */
	private void addFragmentsToViewContainers(View view) {
		
		FragmentManager fragMan = getChildFragmentManager();
		if (fragMan != null) {
	
			FragmentTransaction transaction = fragMan.beginTransaction();
			
			//AIRMUSIC FRAGMENT
			BrowseLocalFragment browseLocal = null;
			View local = view.findViewById(R.id.browseBrowseLocalFragment);
			if (local != null) {
				// Type 0 with no arguments is the local root level.
				browseLocal = BrowseLocalFragment.newInstance(0, null);
				transaction.replace(R.id.browseBrowseLocalFragment, browseLocal);
			}
			
			//BROWSENETWORKFRAGMENT / RADIO FRAGMENT
			BrowseNetworkFragment browseNetwork = null;
			View network = view.findViewById(R.id.browseBrowseNetworkFragment);
			if (network != null) {
				browseNetwork = new BrowseNetworkFragment();
				transaction.replace(R.id.browseBrowseNetworkFragment, browseNetwork);
			}
			
			//BROWSEDEVICESETTINGSFRAGMENT
			BrowseDeviceSettingsFragment browseSettings = null;
			View settings = view.findViewById(R.id.browseBrowseSettingsFragment);
			if (settings != null) {
				// The settings root uses type -1 with no arguments.
				browseSettings = BrowseDeviceSettingsFragment.newInstance(-1, null);
				
				transaction.replace(R.id.browseBrowseSettingsFragment, browseSettings);
			}
			
			View navigate = view.findViewById(R.id.browseNavigateFragment);
			if (navigate != null) {
				transaction.replace(R.id.browseNavigateFragment,
					NavigateFragment.newInstance(NavigateFragment.TYPE_BROWSE));
			}
			
			try {
				// Without addToBackStack, commit returns a negative number, so each root bread
				// crumb gets that id rather than a back stack entry id.
				int id = transaction.commit();
				
				if (mBreadCrumbsFrag != null) {
					if (browseLocal != null) {
						mBreadCrumbsFrag.addNewBreadCrumb(browseLocal.getBreadCrumbName(), id);
					}
					if (browseNetwork != null) {
						mBreadCrumbsFrag.addNewBreadCrumb(browseNetwork.getBreadCrumbName(), id);
					}
					if (browseSettings != null) {
						mBreadCrumbsFrag.addNewBreadCrumb(browseSettings.getBreadCrumbName(), id);
					}
				}
				ALog.d("BrowseFragments", "Populated ContainerViews of: " + String.valueOf(getClass()));
			} catch (Exception e) {
				ALog.e("BrowseFragments", "Illegal state exception caught on populating ContainerViews of fragments: " 
						+ String.valueOf(getClass()));
			}
		}
	}
	
	/**
	 * Pushes one local browse level: in tablet mode levels right of the caller are popped first
	 * and a fresh container is added; otherwise the fixed local container's content is replaced.
	 */
	public void browseLocal(int callingFragmentId, int type, Bundle args) {
		FragmentManager fragMan = getChildFragmentManager();
		if (fragMan != null) {
			
			BrowseLocalFragment next = BrowseLocalFragment.newInstance(type, args);
			if (type == BrowseLocalFragment.TYPE_SEARCH) {
				setLocalSearchFragment(next);
			}
			int containerId = R.id.browseBrowseLocalFragment;
			if (tabletMode) {
				
				// Each pass pops one level and its container until the calling fragment is the
				// rightmost one shown.
				while (!mTabletScrollView.isFragmentOnTop(callingFragmentId)) {
					handleBackNavigation(false);
					ALog.d("BrowseFragments", "Popped backstack - calling fragment not on top");
				}
				
				containerId = mTabletScrollView.addNewFragmentContainer(getActivity(), true);
			}
			
			FragmentTransaction transaction = fragMan.beginTransaction();
			transaction.replace(containerId, next);
			// Putting the change on the back stack lets handleBackNavigation undo it, and makes
			// commit return the entry id stored with the bread crumb.
			transaction.addToBackStack(null);
			
			try {
				int id = transaction.commit();
				if (mBreadCrumbsFrag != null) {
					mBreadCrumbsFrag.addNewBreadCrumb(next.getBreadCrumbName(), id);
				}
			} catch (Exception e) {
				ALog.e("BrowseFragments", "Illegal state exception caught on populating ContainerViews of fragments: " 
						+ String.valueOf(getClass()));
				
			}
		}
	}
	
	/**
	 * Same push sequence as browseLocal, targeting the network container and passing the server
	 * object into the new fragment.
	 */
	public void browseNetwork(int callingFragmentId, int type, Bundle args, AirDMS dms) {
		FragmentManager fragMan = getChildFragmentManager();
		if (fragMan != null) {
			
			BrowseNetworkFragment next = BrowseNetworkFragment.newInstance(type, args, dms);
			int containerId = R.id.browseBrowseNetworkFragment;
			if (tabletMode) {
				
				while (!mTabletScrollView.isFragmentOnTop(callingFragmentId)) {
					handleBackNavigation(false);
					ALog.d("BrowseFragments", "Popped backstack - calling fragment not on top");
				}
				
				containerId = mTabletScrollView.addNewFragmentContainer(getActivity(), true);
			}
					
			FragmentTransaction transaction = fragMan.beginTransaction();
			transaction.replace(containerId, next);
			transaction.addToBackStack(null);
			
			try {
				int id = transaction.commit();
				if (mBreadCrumbsFrag != null) {
					mBreadCrumbsFrag.addNewBreadCrumb(next.getBreadCrumbName(), id);
				}
			} catch (Exception e) {
				ALog.e("BrowseFragments", "Illegal state exception caught on populating ContainerViews of fragments: " 
						+ String.valueOf(getClass()));
				
			}
		}
	}
	
	/**
	 * Same push sequence as browseLocal, targeting the settings container.
	 */
	public void browseDeviceSettings(int callingFragmentId, int type, Bundle args) {
		
		ALog.d("BrowseFragments", "browseDeviceSettings: " + type);
		
		FragmentManager fragMan = getChildFragmentManager();
		if (fragMan != null) {
		
			BrowseDeviceSettingsFragment next = BrowseDeviceSettingsFragment.newInstance(type, args);
			int containerId = R.id.browseBrowseSettingsFragment;
			if (tabletMode) {
				
				while (!mTabletScrollView.isFragmentOnTop(callingFragmentId)) {
					handleBackNavigation(false);
					ALog.d("BrowseFragments", "Popped backstack - calling fragment not on top");
				}
				
				containerId = mTabletScrollView.addNewFragmentContainer(getActivity(), true);
			}
					
			FragmentTransaction transaction = fragMan.beginTransaction();
			transaction.replace(containerId, next);
			transaction.addToBackStack(null);
			
			try {
				int id = transaction.commit();
				if (mBreadCrumbsFrag != null) {
					mBreadCrumbsFrag.addNewBreadCrumb(next.getBreadCrumbName(), id);
				}
			} catch (Exception e) {
				ALog.e("BrowseFragments", "Illegal state exception caught on populating ContainerViews of fragments: " 
						+ String.valueOf(getClass()));
				
			}
		}
	}
	
	/**
	 * Falls back to the local layout for any type outside LAYOUTS, e.g. 7 or -1 both give
	 * browsefragment_local.
	 */
	private int getLayout() {
    	int layoutType = getArguments().getInt(FRAGMENT_TYPE_KEY);
    	
    	if (layoutType >= 0 && layoutType < LAYOUTS.length) {
    		return LAYOUTS[layoutType];
    	}
    	return LAYOUTS[BrowseFragment.TYPE_LOCAL];
    }
	
	/**
	 * Returns true when something was undone: an open search is collapsed first, otherwise the top
	 * back stack level is popped. Collapsing fires the expand listener, which calls back here with
	 * fromSearch true to pop the results pane.
	 */
	public boolean handleBackNavigation(boolean fromSearch) {
		boolean handled = false;
		// Back first closes an open search, which closes its results pane.
		if (!fromSearch && isSearchOpen()) {
			return mSearchMenu.collapseActionView();
		}
		FragmentManager fragMan = getChildFragmentManager();
    	if (fragMan != null) {
    		if (fragMan.getBackStackEntryCount() > 0) {
    			
				// popBackStack is asynchronous, while the bread crumb and tablet container are
				// removed immediately.
				fragMan.popBackStack();
				
				if (mBreadCrumbsFrag != null) {
					mBreadCrumbsFrag.removeLastBreadCrumb();
				}
				
				if (tabletMode) {
    				//Remove fragment container once
    				mTabletScrollView.removeLastFragmentContainer(true);
    			}
				
				// The menu is rebuilt so it reflects the level now on top; collapse-driven pops
				// skip this.
				if (!fromSearch) {
					SherlockFragmentActivity parent = getSherlockActivity();
					if (parent != null) {
						parent.supportInvalidateOptionsMenu();
					}
				}

				handled = true;
    		}
    	}
    	
    	return handled;
	}
	
	/**
	 * Only negative types are clamped to 0; values above TYPE_SETTINGS pass through, e.g. 5
	 * returns 5 although getLayout shows the local layout.
	 */
	public int getType() {
		int fragmentType = getArguments().getInt(FRAGMENT_TYPE_KEY);
		if (fragmentType < 0) {
			fragmentType = 0;
		}
		return fragmentType;
	}
	
	/**
	 * Returns -1 outside tablet mode or when no scroll view is attached.
	 */
	public int getIdOfTopFragment() {
		int result = -1;
		if (tabletMode) {
			if (mTabletScrollView != null) {
				result = mTabletScrollView.getIdOfTopFragment();
			}
		}
		return result;
	}
	
	public void setLocalSearchFragment(BrowseLocalFragment fragment) {
		mLocalSearchFragment = fragment;
	}
	
	/**
	 * True whenever a search results fragment has been recorded through setLocalSearchFragment.
	 */
	public boolean isSearchResultsFragment() {
		return (mLocalSearchFragment != null);
	}
	
	public boolean isSearchOpen() {
		return mSearchMenu != null && mSearchMenu.isActionViewExpanded();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		boolean success = false;
		// Submitted text is forwarded only while the results fragment is visible; otherwise false
		// is returned.
		if (mLocalSearchFragment != null && mLocalSearchFragment.isVisible()) {
			success = mLocalSearchFragment.onQueryTextSubmit(query);
		}
		return success;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		boolean success = false;
		// Text changes additionally require the search action to be expanded.
		if (isSearchOpen()) {
			if (mLocalSearchFragment != null && mLocalSearchFragment.isVisible()) {
				success = mLocalSearchFragment.onQueryTextChange(newText);
			}
		}
		return success;
	}
	
	/**
	 * Returns the settings child, or null when this section's layout has no settings container.
	 */
	public Fragment getDeviceSettingsFragment() {
		return getChildFragmentManager().findFragmentById(R.id.browseBrowseSettingsFragment);
	}
}
