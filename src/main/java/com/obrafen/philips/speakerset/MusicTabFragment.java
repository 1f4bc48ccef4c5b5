/*
 * Shows the music sources of the renderer currently chosen in MainActivity as a list, and turns a
 * click on a row into a browse layout, the device settings screen or an external app launch.
 * onResume registers three broadcast receivers and then binds the current AirDMR, which adds a
 * fourth receiver for that device's own actions; onPause unregisters whichever of them are
 * registered. Almost every broadcast ends in updateListAdapter, which copies the DMR's music
 * sources into SourcesListAdapter. The adapter greys rows while a web source loads or the device
 * is offline, and marks the source that is playing. The mWebSourceLoading flag is written by
 * AirMainReceiver and read by the adapter when it draws rows.
 */
package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.widget.SearchView;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;
import com.philips.mrslib.Generation2.DeviceSettingsSource;
import com.philips.mrslib.Generation2.RadioSource;
import com.philips.mrslib.Generation2.SpotifySource;
import com.philips.mrslib.Generation2.StandbySource;
import com.philips.mrslib.LocalSource;
import com.philips.mrslib.NetworkSource;
import com.philips.mrslib.WebViewSource;

import java.util.Vector;

public class MusicTabFragment extends SherlockListFragment
{	
	/**
	 * Created lazily by addListAdapter the first time updateListAdapter runs with a DMR bound, and
	 * dropped in onDestroy.
	 */
	private SourcesListAdapter mListAdap;
	
	/**
	 * Renderer currently selected in MainActivity, replaced by updateCurrentDMR; adapter rows,
	 * isEnabled and the icon logic all read it.
	 */
	private AirDMR mDMR;
	
	/**
	 * Each receiver field is set when registered and nulled after unregistering, so a null field
	 * means that receiver is not registered.
	 */
	private AirMainReceiver mMainReceiver;
	
	private AirControllerReceiver mCtrlReceiver;
	/**
	 * Rebuilt each time the current DMR changes, because its filter comes from that DMR.
	 */
	private AirDMRReceiver mDMRReceiver;
	
	private DMRChangeReceiver mChangeReceiver;
	
	/**
	 * True between the web view loading start and stop broadcasts; getView uses it to grey
	 * WebViewSource rows.
	 */
	private boolean mWebSourceLoading = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_source_music, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The three general receivers are registered first, then updateCurrentDMR binds the device
		// and registers the per-device receiver; onPause undoes all four.
		listenToDMRChanges();
		listenToAirControllerBroadcasts();
		listenToMainActivityEvents();
		
		updateCurrentDMR();
		
		// Keeps the list from taking focus, both for key navigation and in touch mode.
		getListView().setFocusable(false); 
		getListView().setFocusableInTouchMode(false);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		Activity parent = getActivity();
		
		// Each receiver is unregistered only when its field is non-null and then nulled, so a
		// receiver that was never registered (no activity at resume time) is not unregistered, and
		// a repeated pause unregisters nothing twice.
		if (parent != null && mCtrlReceiver != null)
		{
			parent.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		if (parent != null && mChangeReceiver != null)
		{
			parent.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		if (parent != null && mDMRReceiver != null)
		{
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		if (parent != null && mMainReceiver != null)
		{
			parent.unregisterReceiver(mMainReceiver);
			mMainReceiver = null;
		}
		
		// Hides the action bar's indeterminate progress spinner when the fragment is paused.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onDestroy()
	{
		// Releasing the references means the adapter and device are rebuilt by updateCurrentDMR
		// and updateListAdapter if the fragment is used again.
		mDMR = null;
		mListAdap = null;
		
		super.onDestroy();
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
        if (mListAdap != null)
        {
            // Out-of-range positions give null here, so such a click does nothing.
            DMRSource selected = mListAdap.getSourceForPosition(position);
            
            if (selected != null)
            {
            	Activity parent = getActivity();
            	
            	if (parent != null && parent instanceof MainActivity)
            	{
            		// Broadcasts a device action for this DMR's UUID; the matching
            		// DMR_SOURCES_UPDATED event is handled by AirDMRReceiver, which refreshes the
            		// list and may switch player layouts.
            		if (mDMR != null)
            		{
            			//ask the DMR to send a full new list of available sources
                		AirIntents.broadcastAction(AirIntents.createDeviceAction(mDMR.getUUID(), "DMR_SOURCES_UPDATED"), mDMR.getUUID()); 
            		}

            		// Local, network and radio sources open their browse layouts; other types go
            		// to the checks below, and a type matched by none of them gets only the
            		// broadcast above.
            		if (selected instanceof LocalSource)
            		{
            			((MainActivity)parent).showBrowseLocalLayout();
            		}
            		else if (selected instanceof NetworkSource)
            		{
            			((MainActivity)parent).showBrowseNetworkLayout();
            		}
            		else if (selected instanceof RadioSource)
            		{
            			((MainActivity)parent).showBrowseRadioLayout();
            		}
            		else
            		{
                    	// If the package has a launch intent it is started as a view action;
                    	// otherwise the store page is opened over http, then through the market
                    	// URI if no activity handles http. If that fallback also finds no
                    	// activity, the outer catch ignores it and nothing opens.
                    	if (selected instanceof SpotifySource)
                    	{
                    		try
                    		{
	                    		//if spotify is not installed, go to google play
	                    		PackageManager pm = parent.getPackageManager();
	                    		if (pm != null)
	                    		{
	                    			Intent i = pm.getLaunchIntentForPackage("com.spotify.music");
	                    			if (i != null)
	                    			{
	                    				//spotify is already installed
	                        			i.setAction(Intent.ACTION_VIEW);
	                            		startActivity(i);
	                    			}
	                    			else
	                    			{
	                		    		try
	                		    		{
		                    				//try to launch google play
		                    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.spotify.music")));
	                		    		}
	                		    		catch (ActivityNotFoundException e)
	                		    		{
	                		    			//fall back to the market uri
	                		    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));	
	                		    		}
	                    			}
	                    		}
                    		}
                    		catch (ActivityNotFoundException e)
                    		{
                    			//do nothing
                    		}
                    		
                    	}
                    	// Checked on its own rather than as an else, so it applies whether or not
                    	// the block above ran.
                    	if (selected instanceof DeviceSettingsSource)
                    	{
                    		((MainActivity)parent).showBrowseDeviceSettingsLayout();
                    	}
            		}
            	}
            	else
            	{
            		ALog.d("SourceFrag", "No Action Performed when clicking source - No Activity bound");        		
            	}
            }
        }
	}
		
	
    /**
     * Re-reads the current DMR from MainActivity, moves the device receiver onto it and refreshes
     * the list; called from onResume and on each VIEW_DMR_CHANGED broadcast.
     */
    private void updateCurrentDMR()
    {
    	Activity parent = getActivity();
    	
    	if (parent != null && parent instanceof MainActivity)
    	{
    		// The old receiver's filter belongs to the previous device, so it is removed before
    		// the new one is registered; otherwise both would keep delivering events.
    		if (mDMRReceiver != null)
    		{
    			parent.unregisterReceiver(mDMRReceiver);
    			mDMRReceiver = null;
    		}

        	mDMR = ((MainActivity)parent).getCurrentDMR();
        	
        	// When MainActivity has no current DMR, mDMR becomes null, no device receiver is
        	// registered, and updateListAdapter then does nothing, so the list keeps whatever rows
        	// it had.
        	if (mDMR != null)
        	{
        		ALog.d("SourceFrag", "updated to DMR - " + mDMR.getName());
        		
                mDMRReceiver = new AirDMRReceiver();
                IntentFilter filter = mDMR.getActionsFilter(1112);  
                parent.registerReceiver(mDMRReceiver, filter);
        	}
        	
        	updateListAdapter();
    	}
    	else
    	{
    		ALog.d("SourceFrag", "No DMR Set - No Activity bound");
    	}
    }
	
	
	/**
	 * adds list adapter to fragment and returns success status
	 * @return true if the adapter was added
	 */
	private boolean addListAdapter()
	{
		// Returns false while the fragment is detached, leaving mListAdap null so the next
		// updateListAdapter call tries again.
		Context context = getActivity();
		
		if (context == null)
		{
			return false;
		}
		else
		{
			//create adapter and pass in data
			mListAdap = new SourcesListAdapter(context, R.layout.listitem_source, R.id.listitem_sources_tv, new Vector<DMRSource>());

			// The adapter starts with an empty vector and is filled through setData.
			setListAdapter(mListAdap);
			
			return true;
		}
	}
	/**
	 * Acts only while a DMR is bound: it creates the adapter on demand, then hands it a copy of
	 * the DMR's music sources. setData then decides whether to show them or empty the list.
	 */
	private void updateListAdapter()
	{
		if (mDMR != null)
		{
			if (mListAdap == null)
			{
				//need to create and add the ListAdapter
				boolean success = addListAdapter();
				if (!success)
				{
					ALog.d("SourceFrag", "ListAdapter not updated - ListAdapter initialisation failed");
					return;
				}
			}
			
			//connected - got data? - pass in
			mListAdap.setData( (mDMR == null) ? null : mDMR.getMusicSourcesAsCopy() );
		}
	}
	
	private void listenToDMRChanges()
	{
		Activity parent = getActivity();
		
		if (parent != null)
		{	
			//add dmr changed intent receiver
	        mChangeReceiver = new DMRChangeReceiver();
	        // DMRChangeReceiver compares the action string directly instead of going through
	        // AirIntents.
	        parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
		}
	}	
	
	private void listenToAirControllerBroadcasts()
	{
		Activity parent = getActivity();
		
		if (parent != null)
		{	
		    // Both Wi-Fi actions only trigger a refresh; whether the list is shown or emptied is
		    // decided in setData by connectedToCurrentDMRNetwork.
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("WIFI_CONNECTED");
		    filter.addAction("WIFI_NOT_CONNECTED");
		    
	        mCtrlReceiver = new AirControllerReceiver();  
	        
	        parent.registerReceiver(mCtrlReceiver, filter);
		}
	}	
	
	private void listenToMainActivityEvents()
	{
		Activity parent = getActivity();
		
		if (parent != null)
		{	
		    // Back stack changes and web view loading start and stop from MainActivity drive
		    // mWebSourceLoading and refresh the rows.
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("com.philips.cl.multiroomsound.actionbackstackchanged");
		    filter.addAction("com.philips.cl.multiroomsound.actionwebviewloadingstart");
		    filter.addAction("com.philips.cl.multiroomsound.actionwebviewloadingstop");
		    
	        mMainReceiver = new AirMainReceiver();  
	        
	        parent.registerReceiver(mMainReceiver, filter);
		}
	}	
	
    /**
     * Keeps mWebSourceLoading in step with the DMR web view, and redraws rows so that
     * WebViewSource entries are greyed or restored.
     */
    public class AirMainReceiver extends BroadcastReceiver
    {          
        @Override
        public void onReceive( Context context, Intent intent)
        {
        	if (AirIntents.isControllerActionInIntent(intent, "com.philips.cl.multiroomsound.actionbackstackchanged"))
        	{
        		Activity parent = getActivity();
        		
        		if (parent != null && parent instanceof MainActivity)
        		{
        			// On a back stack change, the loading flag is cleared only once the DMR web
        			// view fragment is no longer on top, so a loading web view that is still shown
        			// keeps its row greyed.
        			if (!((MainActivity)parent).dmrWebViewFragmentOnTop(null))
        			{
                		//no on top - clear loading state in source listitems  
                		mWebSourceLoading  = false;
        			}
        		}
        		
        		updateListAdapter();
        		
            	ALog.d("SourceFrag", "Broadcast received - BackStack changed");
        	}
        	else if (AirIntents.isControllerActionInIntent(intent, "com.philips.cl.multiroomsound.actionwebviewloadingstart"))
        	{
        		//loading has now started - update source listitems
        		mWebSourceLoading  = true;
        		
        		updateListAdapter();
        		
            	ALog.d("SourceFrag", "Broadcast received - BackStack changed");
        	}
        	else if (AirIntents.isControllerActionInIntent(intent, "com.philips.cl.multiroomsound.actionwebviewloadingstop"))
        	{
        		//loading has now finished - update source listitems
        		mWebSourceLoading  = false;
        		
        		updateListAdapter();
        		
            	ALog.d("SourceFrag", "Broadcast received - BackStack changed");
        	}
        }
    }
	
    /**
     * Both connectivity states lead to the same refresh; the list's content is decided in setData.
     */
    public class AirControllerReceiver extends BroadcastReceiver
    {          
        @Override
        public void onReceive( Context context, Intent intent)
        {
        	// Both branches do the same work and differ only in the log message.
        	if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED"))
        	{
        		//disable fragment
        		updateListAdapter();
        		
            	ALog.d("SourceFrag", "Broadcast received - Network offline");
        	}
        	else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED"))
        	{        		
        		//re-enable fragment
        		updateListAdapter();
        		
            	ALog.d("SourceFrag", "Broadcast received - Network online");
        	}   	
        }
    }
    
    /**
     * Handles actions matched by the current DMR's filter: source updates, and the device going
     * offline or online.
     */
    public class AirDMRReceiver extends BroadcastReceiver
    {          
        @Override
        public void onReceive( Context context, Intent intent)
        {
        	if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED"))
        	{
        		ALog.d("SourceFrag", "Current device sources updated");
              
        		MainActivity act = (MainActivity)getActivity();
        		if (act != null)
        		{
	        		// Do not call the actionbar setProgressBar method unless the search widget does not have focus
	        		Window w = act.getWindow();
	        		if (w != null)
	        		{
	        			final View focusedView = w.getCurrentFocus();
	        			if (focusedView == null || !(focusedView instanceof SearchView.SearchAutoComplete))
	        			{
	        				act.setSupportProgressBarIndeterminateVisibility(false);
	        				// When focus is in the search field's text box, neither the spinner
	        				// nor the menu refresh is touched.
	        				VersionHelper.refreshActionBarMenu( (SherlockFragmentActivity) getActivity());
	        			}
	        		}
        		}
        		
        		updateListAdapter();
        		
        		// Player layouts switch only when a radio or DMR player fragment is already on
        		// top, so a source update while the user is browsing leaves the screen alone. For
        		// example, if the DMR player is on top and the playing source becomes a
        		// RadioSource, the radio player is shown; if the radio player is already on top,
        		// nothing changes.
        		if (act != null && ( act.internetRadioPlayerFragmentOnTop() || act.dmrPlayerFragmentOnTop() ))
        		{
        			if (mDMR != null)
        			{
        				DMRSource playing = mDMR.getPlayingSourceAsCopy();
        				
        				if (playing != null)
        				{
	        				if (playing instanceof RadioSource)
	        				{
			        			//going to radio source - launch radio player if there wasnt one on top
			        			if (!act.internetRadioPlayerFragmentOnTop()){
			                		act.showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);                		
			        			}
	        				}
	        				else if ( (playing instanceof AuxInSource) || (playing instanceof SpotifySource) ||( playing instanceof BluetoothSource  || (playing instanceof BluetoothSourcePairing)))
	        				{	
	        					// Aux-in, streaming and Bluetooth sources open the service player
	        					// unless the internet radio player is the fragment on top.
	        					if (!act.internetRadioPlayerFragmentOnTop()){
	        						act.showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
	        					}
	        				}
	        				else
	        				{
			        			//going to music player
			        			act.showDMRPlayerLayout();
	        				}
        				}
        			}
        		}
        	}
        	else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE"))
        	{
        		//disable list
        		ALog.d("SourceFrag", "Current device went offline - disabling listView");
        		
        		//show toast
        		MainActivity parent = (MainActivity)getActivity();
        		if (parent != null)
        		{
        			// The toast names the current mDMR; the rows are greyed and disabled by the
        			// adapter once isOnline reports false.
        			parent.showDMROfflineToast(mDMR);
        		}
        		
            	ALog.d("SourceFrag", "Broadcast received - DMR offline");
        		
        		updateListAdapter();
        	}
        	else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE"))
        	{		         
        		//enable list
            	ALog.d("SourceFrag", "Broadcast received - DMR online: enabling listView");
        		updateListAdapter();        		
        	}
        	else
        	{
        		// Any other device action is only logged.
        		ALog.d("SourceFrag", "Event received from DMR");
        	}
        }
    }
    

    public class DMRChangeReceiver extends BroadcastReceiver
    {          
        @Override
        public void onReceive( Context context, Intent intent)
        {
        	// Only VIEW_DMR_CHANGED is registered for this receiver, so this check matches every
        	// delivered intent.
        	if (intent.getAction().equals("VIEW_DMR_CHANGED"))
        	{
        		updateCurrentDMR();
        	}
        }
    }
    
    /**
     * Rows come from dmrSources, the same vector handed to the ArrayAdapter constructor; reads and
     * rewrites of it lock on that vector.
     */
    private class SourcesListAdapter extends ArrayAdapter<DMRSource>
    {
    	private Vector<DMRSource> dmrSources;
    	
		public SourcesListAdapter(Context context, int resource,
				int textViewResourceId, Vector<DMRSource> objects)
		{
			super(context, resource, textViewResourceId, objects);
			
			this.dmrSources = objects;
		}
		
        @Override
        public View getView(int pos, View listItemView, ViewGroup parent)
        {
        	// Returns null for a position outside the vector.
        	DMRSource current = getSourceForPosition(pos);
		
			if (current == null)
	        {
	            return null;
	        }
	        else
	        {
	            // A recycled row is reused as it is; a new one is inflated only when none is
	            // passed in.
	            if (listItemView == null)
	            {
                	Context context = getActivity();
	            	
	            	if (context == null)
	            	{
		                return null;
	            	}
	            	else
	            	{
		                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );   //GetListItem layout
		                listItemView = vi.inflate(R.layout.listitem_source, null);            
	            	}
	            }
	
	            //set text
	            TextView nameTv = (TextView) listItemView.findViewById(R.id.listitem_sources_tv);
	            setSourceName(nameTv, current);
	            
	            //set icon image
	            ImageView iconIv = (ImageView) listItemView.findViewById(R.id.listitem_sources_iv);
	            setSourceIcon(iconIv, current);
	            
	            //set play indicator
	            ImageView playIndicator = (ImageView) listItemView.findViewById(R.id.listitem_source_playindicator_iv);
	            // The indicator is hidden first because a recycled row may still show it. It
	            // becomes visible only when the device is online and the playing source's ID
	            // equals this row's ID.
	            playIndicator.setVisibility(View.GONE);
	            
	            if (mDMR != null && mDMR.isOnline())
	            {
		            DMRSource playing = mDMR.getPlayingSourceAsCopy();
		            
		            if (playing != null)
		            {
		            	if (playing.getID().equals(current.getID()))
		            	{
		            		playIndicator.setVisibility(View.VISIBLE);
		            	}
		            }
	            }
	            
	            //greyed text for the websource that is loading? or offline
	            if (current instanceof WebViewSource && mWebSourceLoading)
	            {
		            //if loading web based source
		            AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.5F);
		            // A zero-duration animation with fill-after applies its end alpha at once and
		            // keeps it, so 1.0 to 0.5 leaves the row at half opacity. A loading web source
		            // is greyed even while the device is online.
		            alpha.setDuration(0);
		            alpha.setFillAfter(true);
		            listItemView.setAnimation(alpha);
	            }
	            else if (mDMR != null && !mDMR.isOnline())
	            {
		            // When the device is offline, every row is greyed the same way.
		            AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.5F);
		            alpha.setDuration(0);
		            alpha.setFillAfter(true);
		            listItemView.setAnimation(alpha);
	            }
	            else
	            {      
		            // Restores full opacity; this is needed because a recycled row may still hold
		            // a greying animation.
		            AlphaAnimation alpha = new AlphaAnimation(0.5F, 1.0F);
		            alpha.setDuration(0);
		            alpha.setFillAfter(true);
		            listItemView.setAnimation(alpha);
	            }
	            
	            return listItemView;
	        }
        }
                
		/**
		 * When MainActivity reports no connection to the current DMR network, the list is emptied.
		 * Otherwise the vector's contents are replaced with the entries of data in order; null
		 * data leaves the list empty, and the change is signalled while the lock is held.
		 */
		public void setData(Vector<DMRSource> data) 
		{	
			//only update if connected to the dmr network
			Activity parent = getActivity();			
			
	        if (parent != null && parent instanceof MainActivity)
	        {	
	        	if (!((MainActivity)parent).connectedToCurrentDMRNetwork() )
	        	{
	        		//clear the list
	        		clear();
	        	}
	        	else
	        	{
	            	synchronized (dmrSources)
		    		{
	            		dmrSources.clear();
	            		if (data != null)
	            		{
			    			for (DMRSource DMRSource: data)
			    			{
			    				dmrSources.add(DMRSource);
			    			}
	            		}
	                	notifyDataSetChanged();
		    		}
	        	}
	        }    			
        }
		
        @Override
        public boolean isEnabled(int position) 
        {
            // Rows can be clicked only while the DMR is online; with no DMR bound, every row is
            // disabled.
            return (mDMR == null) ? false : mDMR.isOnline();  
        } 
        
        /**
         * Local and network sources get fixed string resources; every other type shows its own
         * getName.
         */
        private void setSourceName(TextView tv, DMRSource DMRSource)
		 {
			if (tv != null && DMRSource != null)
			{
				if (DMRSource instanceof LocalSource)
				{
					tv.setText(R.string.source_local);
				}
				else if (DMRSource instanceof NetworkSource)
				{
					tv.setText(R.string.source_network);
				}
				else //services
				{
					tv.setText(DMRSource.getName());
				}
			}
		}
		
		/**
		 * Picks an icon in this order. A WebViewSource with a non-null service icon uses that
		 * bitmap. A StandbySource gets the on or off bitmap from the component's standby state
		 * when a component is available. Then comes a fixed drawable per type, and anything
		 * unmatched gets the generic services drawable. For example, a StandbySource with mDMR
		 * null gets no bitmap, falls through every later check and ends with the services
		 * drawable.
		 */
		private void setSourceIcon(ImageView iv, DMRSource DMRSource)
		{
			if (iv != null && DMRSource != null)
			{
				if (DMRSource instanceof LocalSource)
				{
					iv.setImageResource(R.drawable.listitem_sources_local);		            
				}
				else if (DMRSource instanceof NetworkSource)
				{
					iv.setImageResource(R.drawable.listitem_sources_network);
				}
				else //services
				{					 
		            if (DMRSource instanceof WebViewSource)
		            {
			            Bitmap b = ((WebViewSource)DMRSource).getServiceIcon();
			            if (b != null)
			            {
		            		iv.setImageBitmap(b);
		            		return;
			            }
		            }
		            
					if (DMRSource instanceof StandbySource)
            		{
						Bitmap bmp = null;
						
						if (mDMR != null && mDMR.getComponent() != null)
						{
							if (mDMR.getComponent().isStandbyOn())
                			{
								//on
                				bmp = BitmapFactory.decodeResource(getResources(),  R.drawable.listitem_sources_standby_on);

        		            }
                        	else
                        	{
                        		//off
								bmp = BitmapFactory.decodeResource(getResources(),  R.drawable.listitem_sources_standby_off);
                        	}
						}		        
						
						if (bmp != null)
						{
	                		iv.setImageBitmap(bmp);
	                		return;
						}
            		}
					
					if (DMRSource instanceof DeviceSettingsSource)
            		{
	                	iv.setImageResource(R.drawable.listitem_sources_device_settings); 
	                	return;
            		}
					
	                if (DMRSource instanceof SpotifySource)
	        		{
	                	iv.setImageResource(R.drawable.listitem_sources_spotify);
	                	return;
	        		}
	                
	                if (DMRSource instanceof AuxInSource)
	        		{
	                	iv.setImageResource(R.drawable.listitem_sources_auxin);
	                	return;
	        		}
	                
	                if (DMRSource instanceof BluetoothSource)
	        		{
	                	iv.setImageResource(R.drawable.btn_mode_bluetooth); 
	                	return;
	        		}
	                
	                if (DMRSource instanceof BluetoothSourcePairing)
	        		{
	                	iv.setImageResource(R.drawable.btn_mode_bluetooth_pair); 
	                	return;
	        		}
					
		            iv.setImageResource(R.drawable.listitem_sources_services); 
				}    
			}
		}
	
			
		/**
		 * Bounds-checked lookup: with three sources, position 3 or -1 gives null, and position 2
		 * gives the last source.
		 */
		public DMRSource getSourceForPosition(int pos) 
		{	
			synchronized (dmrSources)
			{
				DMRSource current = null;
	
				if (dmrSources != null && pos >= 0 && pos < dmrSources.size())
				{
					current = dmrSources.get(pos);
				}
				
				return current;
			}
		}
		
    }
	
}
