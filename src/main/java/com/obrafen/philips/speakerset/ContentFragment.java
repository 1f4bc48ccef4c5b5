/*
 * Builds one screen of the app as a container fragment whose layout and child fragments depend on
 * an integer type stored in its arguments. The static factories write that type and any extra data
 * into the argument bundle. onCreateView then inflates the layout for the type and fills each
 * child container present in it within one child transaction. Options menu calls and back
 * navigation are passed on to whichever child fragments sit in known containers. The has* queries
 * let callers ask which containers the current layout holds.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.WebViewSource;

public class ContentFragment extends SherlockFragment{
	
	/**
	 * Argument key for the screen type; the factories write it and getType reads it, so both must
	 * use this same key.
	 */
	private static final String FRAGMENT_TYPE_KEY="com.philips.airstudio.fragmenttypekey";   

	/**
	 * Each TYPE_ value is also the index into LAYOUTS, so new types must be added to both in
	 * matching order.
	 */
	public static final int TYPE_HOME=0;							//Start-Screen
	
	public static final int TYPE_DMRWEBVIEW=1;					    //Webview of a DMRService
	public static final int TYPE_DMRPLAYER=2;						//Audio Player for a DMRService
	public static final int TYPE_DMRQUEUE=3;						//Queue for a DMRService
	public static final int TYPE_EQUALIZER=4;						//Equalizer screen
	
	public static final int TYPE_INTERNET_RADIO_PLAYER=5;
	public static final int TYPE_GEN2_EQUALIZER=6;
	public static final int TYPE_INTERNET_RADIO_BROWSE=7;
	public static final int TYPE_SERVICE_PLAYER=8;					//Audio Player for a Service (Network Radio)	
	public static final int TYPE_INTERNET_RADIO_SEARCH=9;
	public static final int TYPE_SPEAKER=10;
	public static final int TYPE_GROUP_SPEAKERS = 11;
	public static final int TYPE_NAMING = 12;
	
	/**
	 * Indexed by type, 0 to 12, so 13 entries. Several types share a layout: 5 and 8 both use the
	 * radio player layout, 7 and 9 both use the internet radio layout, and 11 reuses the home
	 * layout. The child fragments that layout contains are then chosen by its containers.
	 */
	public static final int[] LAYOUTS={
		R.layout.containerfragment_home,
		R.layout.containerfragment_dmrwebview,
		R.layout.containerfragment_dmrplayer,
		R.layout.containerfragment_dmrqueue,
		R.layout.containerfragment_equalizerwebview,
		R.layout.containerfragment_internetradioplayer,
		R.layout.containerfragment_gen2_equalizer,
		R.layout.containerfragment_internetradio,
		R.layout.containerfragment_internetradioplayer,
		R.layout.containerfragment_internetradio,
		R.layout.containerfragment_speaker,
		R.layout.containerfragment_home,
		R.layout.containerfragment_naming
	};

	/**
	 * Besides the type, stores a search key and hint; for TYPE_INTERNET_RADIO_SEARCH the whole
	 * bundle is later handed to SearchInternetRadioFragment.newInstance.
	 */
	public static ContentFragment newInstance(int type, long searchKey, String searchHint){
		ContentFragment frag = new ContentFragment();
		// For the two webview types no arguments are attached, so the returned fragment carries no
		// type at all.
		if (type == TYPE_DMRWEBVIEW || type == TYPE_EQUALIZER){
	    	ALog.d("Fragment", "!!! WebViewFragments need to be created via newWebViewInstance - returning empty ContentFragment");
	    } else {
			Bundle args = new Bundle();
		    args.putInt(FRAGMENT_TYPE_KEY, type);
		    args.putLong("com.philips.airstudio.searchkey", searchKey);
		    args.putString("com.philips.airstudio.searchhint", searchHint);
		    frag.setArguments(args);
	    }
	    return frag;
	}
	/**
	 * Same as the overload above but without search data.
	 */
	public static ContentFragment newInstance(int type){
		ContentFragment frag = new ContentFragment();
		if (type == TYPE_DMRWEBVIEW || type == TYPE_EQUALIZER){
	    	ALog.d("Fragment", "!!! WebViewFragments need to be created via newWebViewInstance - returning empty ContentFragment");
	    } else {
			Bundle args = new Bundle();
		    args.putInt(FRAGMENT_TYPE_KEY, type);
		    frag.setArguments(args);
	    }
	    return frag;
	}
	
		
	/**
	 * Stores the title, the target URL as a string and the stop flag under the keys that
	 * addFragmentsToViewContainers and getWebViewURL read back.
	 */
	public static ContentFragment newWebViewInstance(int type, WebViewSource source){
		ContentFragment frag = new ContentFragment();
		if (type == TYPE_HOME || type == TYPE_DMRPLAYER ||
			type == TYPE_INTERNET_RADIO_PLAYER || type == TYPE_DMRQUEUE || type == TYPE_GEN2_EQUALIZER){
	    	ALog.d("Fragment", "!!! WebViewFragments need to be created via newWebViewInstance - returning empty ContentFragment");
	    } else {
	    	// A null source or a null target URL leaves the fragment without arguments.
	    	if (source != null){
				if (source.getTargetURL() != null){
					Bundle args = new Bundle();
				    args.putInt(FRAGMENT_TYPE_KEY, type);
				    args.putString("ServiceTitle", source.getName());
				    args.putString("RemoteTargetURI", source.getTargetURL().toString());
				    args.putBoolean("ShouldCallStop", source.shouldCallStop());
				    frag.setArguments(args);
				}
			}
	    }
	    return frag;
	}
	
	
	/***** Lifecycle ****/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the menu callbacks below are invoked; they only forward to child fragments.
		setHasOptionsMenu(true);
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(getType()==TYPE_HOME){
			if(getChildFragmentManager().getBackStackEntryCount()==0){
				
			}
		}
		// Forwards menu creation to each child found in the queue, internet radio and speaker
		// containers; the queue child is used only if it is a SherlockListFragment.
		Fragment queueFrag = getChildFragmentManager().findFragmentById(R.id.containerDMRQueueFragment);
        if (queueFrag != null){
            if(queueFrag instanceof SherlockListFragment) {
                ((SherlockListFragment)queueFrag).onCreateOptionsMenu(menu, inflater);
            }
        }
		Fragment searchFrag = getChildFragmentManager().findFragmentById(R.id.containerInternetRadioFragment);
        if (searchFrag != null){
            // The radio container may also hold the browse fragment; only the search type
            // forwards, so browse adds no menu items.
            if(searchFrag instanceof SherlockListFragment && getType()== TYPE_INTERNET_RADIO_SEARCH) {
            	((SherlockListFragment)searchFrag).onCreateOptionsMenu(menu, inflater);
            }
        }
        Fragment speakerFrag = getChildFragmentManager().findFragmentById(R.id.containerSpeakerFragment);
        if(speakerFrag != null){
        	((SherlockFragment)speakerFrag).onCreateOptionsMenu(menu, inflater);
        }
        
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Tries the queue child first, then the search child, then the speaker child, and returns
		// the first one's answer; false if none of them exists.
		boolean result = false;
		Fragment queueFrag = getChildFragmentManager().findFragmentById(R.id.containerDMRQueueFragment);
		if (queueFrag != null && queueFrag instanceof SherlockListFragment){
		    result = ((SherlockListFragment)queueFrag).onOptionsItemSelected(item);
		} else {
			Fragment searchFrag = getChildFragmentManager().findFragmentById(R.id.containerInternetRadioFragment);
	        if (searchFrag != null && searchFrag instanceof SherlockListFragment && getType()== TYPE_INTERNET_RADIO_SEARCH){
	            result = ((SherlockListFragment)searchFrag).onOptionsItemSelected(item);
	        } else {
	        	Fragment speakerFrag = getChildFragmentManager().findFragmentById(R.id.containerSpeakerFragment);
	            if(speakerFrag != null){
	            	result = ((SherlockFragment)speakerFrag).onOptionsItemSelected(item);
	            }
	        }
		}
        return result;

    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout picked by getType decides which containers exist and therefore which children
        // get attached.
        View view = inflater.inflate(getLayout(), container, false);
        addFragmentsToViewContainers(view);
        return view;
    }
    
    @SuppressLint("CutPasteId")
	private void addFragmentsToViewContainers(View view){
    	// All children are added in one transaction; a container missing from the layout is
    	// skipped, so the layout alone controls the composition.
    	FragmentTransaction trans = getChildFragmentManager().beginTransaction();
    	
    	View sources = view.findViewById(R.id.containerSpeakerFragment);
    	if(sources != null){
    		// replace is used so that a recreated view swaps out any child already registered for
    		// that container.
    		trans.replace(R.id.containerSpeakerFragment,  new SpeakerFragment());
    	}
    	
    	View groupSpeakers = view.findViewById(R.id.containerGroupSpeakersFragment);
    	if(groupSpeakers != null){
    		trans.replace(R.id.containerGroupSpeakersFragment, new GroupSpeakersFragment());
    	}
    	
    	View groupNaming = view.findViewById(R.id.containerNamingFragment);
    	if(groupNaming != null){
    		trans.replace(R.id.containerNamingFragment, new NamingFragment());
    	}
    	
    	View select = view.findViewById(R.id.containerDMRSelectFragment);
    	if (select != null){
		    trans.replace(R.id.containerDMRSelectFragment, new SpeakersFragment());
		}
    	
    	View webview = view.findViewById(R.id.containerDMRWebViewFragment);
    	if (webview != null){
    		// The webview child is built from the bundle written by newWebViewInstance; without a
    		// stored URL the container stays empty.
    		Bundle args = this.getArguments();
    		if (args != null){
    			String URL = args.getString("RemoteTargetURI");
    			String title = args.getString("ServiceTitle");
    			boolean shouldCallStop = args.getBoolean("ShouldCallStop");
    			if (URL != null){
    				trans.replace(R.id.containerDMRWebViewFragment, DMRWebViewFragment.newInstance(URL, title, shouldCallStop));
    			}
    		}
		}
    	View player = view.findViewById(R.id.containerDMRPlayerFragment);
    	if (player != null){
		    trans.replace(R.id.containerDMRPlayerFragment, new DMRPlayerFragment());
		}
    	View stationPlayer = view.findViewById(R.id.containerStationPlayerFragment);
    	if (stationPlayer != null){
		    trans.replace(R.id.containerStationPlayerFragment, new InternetRadioPlayerFragment());
		}
    	View queue = view.findViewById(R.id.containerDMRQueueFragment);
    	if (queue != null){
		    trans.replace(R.id.containerDMRQueueFragment, new DMRQueueFragment());
		}
    	
		View gen2_equalizer = view.findViewById(R.id.containerGen2EqualizerFragment);
    	if (gen2_equalizer != null){
		    trans.replace(R.id.containerGen2EqualizerFragment, new DMREqualizerFragment());
		}
    	
    	View gen2_internetradio = view.findViewById(R.id.containerInternetRadioFragment);
    	if (gen2_internetradio != null){
    		// The same container gets a browse or a search fragment depending on type; any other
    		// type leaves it empty.
    		final int type = getType();
    		if (type == TYPE_INTERNET_RADIO_BROWSE){
    			trans.replace(R.id.containerInternetRadioFragment, new BrowseInternetRadioFragment());
    		} else if (type == TYPE_INTERNET_RADIO_SEARCH){
    			Bundle args = this.getArguments();
    			if (args != null){
    				trans.replace(R.id.containerInternetRadioFragment, SearchInternetRadioFragment.newInstance(type, args));
    			}
    		} 
		}
    	
    	View navigate = view.findViewById(R.id.containerNavigateFragment);
    	if (navigate != null){
    		// The navigation container is shown only when the layout has neither a player nor a
    		// queue container, and hidden otherwise.
    		if (player == null && queue == null){
			    navigate.setVisibility(View.VISIBLE);
			    final int type = getType();
			    // NavigateFragment receives its own browse type for both radio browse and radio
			    // search.
			    if (type == TYPE_INTERNET_RADIO_BROWSE || type == ContentFragment.TYPE_INTERNET_RADIO_SEARCH){
			    	// Browse and search both pass the radio browse type to NavigateFragment.
			    	trans.replace(R.id.containerNavigateFragment, NavigateFragment.newInstance(NavigateFragment.TYPE_INTERNET_RADIO_BROWSE));
			    } else if (type == TYPE_INTERNET_RADIO_PLAYER){
			    	trans.replace(R.id.containerNavigateFragment, NavigateFragment.newInstance(ContentFragment.TYPE_INTERNET_RADIO_BROWSE));
			    } else {
					// Every remaining type passes this fragment's type through unchanged.
					trans.replace(R.id.containerNavigateFragment, NavigateFragment.newInstance(getType()));
				}
    		} else {
    			navigate.setVisibility(View.GONE);
    		}
		}
    	
    	// Committing after the host has saved its state throws IllegalStateException; it is caught
    	// and logged, and the containers then stay empty.
    	try {
			trans.commit();
			ALog.d("Fragment", "Populated ContainerViews of: " + getClass());
		} catch (Exception e){
			ALog.e("Fragment", "Illegal state exception caught on populating ContainerViews of fragments: " + getClass());
		}
    }
    
    
    /***** DATA ACCESS ****/
    public int getType(){
    	// A missing key reads as 0 through the Bundle default, and any negative value is clamped
    	// to 0, so both give TYPE_HOME.
    	int fragType = getArguments().getInt(FRAGMENT_TYPE_KEY);
    	if (fragType < 0) fragType = 0;
    	return fragType;
    }
    
    private int getLayout(){
    	// Starts from the home layout as fallback, so a type of 13 or more also inflates the home
    	// layout, while type 8 maps to LAYOUTS[8], the radio player layout.
    	int layoutRes = LAYOUTS[0];
    	int type = getType();
    	if (type >= 0 && type < LAYOUTS.length){
    		layoutRes = LAYOUTS[type];
    	}
		return layoutRes;
	}
        
    public boolean hasEqualizerFragment(){
        getView();
        return false;
    }
    
    /**
     * Checks only whether the layout has the container, not whether a child was attached to it;
     * false before the view exists or after it is gone.
     */
    public boolean hasQueueFragment(){
        View view = getView();
        if(view != null){
            View s = view.findViewById(R.id.containerDMRQueueFragment);
            if(s != null){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same container check for the internet radio container, used by handleBackNavigation to
     * choose its path.
     */
    public boolean hasInternetRadioFragment(){
    	View view = getView();
        if(view != null){
            View s = view.findViewById(R.id.containerInternetRadioFragment);
            if(s != null){
            	return true;
            }
        }
    	return false;
    }
    
    /**
     * Same container check for the station player container.
     */
    public boolean hasInternetRadioPlayerFragment(){
    	View view = getView();
        if(view != null){
            View s = view.findViewById(R.id.containerStationPlayerFragment);
            if(s != null){
            	return true;
            }
        }
    	return false;
    }

    public String getWebViewURL(){
    	// Only the two webview types carry a stored URL; all other types return null.
    	if (getType() == ContentFragment.TYPE_DMRWEBVIEW || getType() == ContentFragment.TYPE_EQUALIZER){
    		return getArguments().getString("RemoteTargetURI");
    	} else {
    		return null;
    	}
    }
	 
	/**
	 * Returns true when back was consumed here, so the caller should skip its own default
	 * handling.
	 */
	public boolean handleBackNavigation(){
		//check, if there is any sub-fragment, that is handling the back navigation 
		final FragmentManager fragMan = getChildFragmentManager();
		boolean handled = false;
		if (fragMan != null){
			if (hasInternetRadioFragment()){
				Fragment internetRadioFrag = getChildFragmentManager().findFragmentById(R.id.containerInternetRadioFragment);
		        if (internetRadioFrag != null){
		            if(internetRadioFrag instanceof BrowseInternetRadioFragment) {
		            	// The browse child decides by itself whether it can go back a level.
		            	handled = ((BrowseInternetRadioFragment)internetRadioFrag).handleBackNavigation(); //delegate to browser fragment in the container
		            } else if (internetRadioFrag instanceof SearchInternetRadioFragment) {
		            	handled = true;
		            	// Uses the manager that holds this fragment, not the child manager, so
		            	// popping returns to the previous screen entry, such as browse.
		            	FragmentManager fm = this.getFragmentManager();
		            	if (fm.getBackStackEntryCount() > 0){
			            	fm.popBackStack(); //pops back stack + hides keyboard -> back to browse fragment
			            	Activity act = this.getActivity();
			        		if (act != null){
					            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
					            // The keyboard is hidden after popping, since the search screen
					            // may have left it open.
					            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
			        		}
		            	} else {
		            		// With nothing to pop, back is reported as not handled so the caller
		            		// deals with it.
		            		handled = false;
		            	}
		            }
		        }
			} else if (fragMan.getBackStackEntryCount() > 0){
				handled = true;
				fragMan.popBackStack();
			}
		}
		return handled;
	}
	
	
	
	
}
