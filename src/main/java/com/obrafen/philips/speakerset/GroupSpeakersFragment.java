/*
 * Shows the current speaker as the fixed master of a speaker group and lists the other online
 * speakers as checkable rows, then turns the user's checks into a request to create, modify or
 * delete a group. onResume sets things up in a fixed order: it listens for a local CREATE_GROUP
 * broadcast and for controller and speaker broadcasts, takes the current speaker from
 * MainActivity, fills the list, and stores which online speakers are already slaves, so
 * hasGroupChanged has a baseline to compare against. Done, when hasGroupChanged reports a change,
 * or a CREATE_GROUP broadcast runs makeGroupChanges. That method needs a group name; without one
 * it asks MainActivity to show its naming layout and stops. After a request is sent,
 * prepareGroupingUI locks the screen and completeProgressSpinner waits on a background thread
 * before refreshing group data and leaving the screen. onDestroy may then warn about a member's
 * audio delay.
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
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AirGroup;
import com.philips.mrslib.Generation2.RSSI;
import com.philips.mrslib.Generation2.SpotifySource;
import com.philips.mrslib.WebViewSource;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

/**
 * List fragment whose rows are adapter positions; the checked positions of mListView are the only
 * record of the user's selection, and the flags below carry state across lifecycle calls and a
 * background thread.
 */
public class GroupSpeakersFragment extends SherlockListFragment {

    /**
     * Views of the master header block; each can be null if the layout lacks its id, so every use
     * is null-checked.
     */
    private TextView 		mTitleTV = null, mNameTV = null, mPlayInfoTV = null, mGroupNameValue = null;
    /**
     * Only read by updateNowPlayButton, which does nothing while this is null.
     */
    private ImageButton 	mNowPlayBtn;

    private ImageView  		mIconIV = null;
    private CheckBox 		mCheckBoxCB = null;
    
    /**
     * Local broadcast action that makes this fragment run makeGroupChanges; it is heard only
     * between registration in onResume and unregistration in onDestroy.
     */
    public static final String		CREATE_GROUP = "CREATE_GROUP";

    /**
     * Created once by addListAdapter and never cleared; while it is null, updateListAdapter knows
     * the list still has to be filled.
     */
    private GroupSpeakersListAdapter 	mSpeakersAdapter;

    /**
     * The controller receiver stays registered until onDestroy; the speaker receiver is dropped in
     * onPause and in prepareGroupingUI and re-created in onResume.
     */
    private AirControllerReceiver 	mCtrlReceiver;
    private AirDMRReceiver 			mDMRReceiver;
    
    /**
     * The speaker acting as master for this screen, copied from MainActivity.getCurrentDMR by
     * updateCurrentDMR; when it is null, most actions do nothing.
     */
    private AirDMR 					mDMR;
    
    /**
     * Baseline from storeCurrentGroupState: keys are hashCode values of online speakers that were
     * already slaves of mDMR, each mapped to true. hasGroupChanged reads it without a null check,
     * so onResume must have created it first.
     */
    private SparseBooleanArray		mStoredChecked = null;

    /**
     * Group name sent with doGroupChanges. It comes from the Done button, a better master or
     * MainActivity; if it is still null, the naming layout is requested instead of sending a
     * request.
     */
    private String 		mGroupName = null;
    
    private ImageButton btnActionCancel = null, btnActionDone = null;
    
    /**
     * Static, so all instances share it; onCreate resets it and warnUsingBetterMaster sets it,
     * which limits the better-master dialog to once per creation.
     */
    private static boolean mAutoSelectMasterShown = false;
    
    private LinearLayout mGroupNamingLayout = null;
    
    /**
     * Set on the UI thread when completeProgressSpinner ends; once it is set, every later onResume
     * leaves the screen at once.
     */
    private boolean mFinishedChanges = false;
    
    /**
     * mGroupCreated comes from a controller broadcast and mGroupUpdated from prepareGroupingUI;
     * either one makes onDestroy check the group for audio delay.
     */
    private boolean 	mGroupCreated = false;
    private boolean 	mGroupUpdated = false;
    
    /**
     * Registered through LocalBroadcastManager in listenForGroupChangeCommand, so it only hears
     * broadcasts sent inside this app process; any other action is ignored.
     */
    private class GroupCommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(CREATE_GROUP))
			{
				ALog.d("GroupsFrag", "GroupCommandReceiver CREATE_GROUP intent received...");
				// Delivered on the main thread; makeGroupChanges uses mGroupName if it is already
				// set, otherwise the name stored in MainActivity.
				makeGroupChanges();
			}
		}
    }
    private GroupCommandReceiver	mGroupCommandReceiver = null;
    private ListView				mListView = null;
    
    /**
     * Creation time in milliseconds as a string, passed with the screen event posted in onDestroy.
     */
    private String					mStartTimestamp = null;

    @Override
    	public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        mStartTimestamp = String.valueOf( System.currentTimeMillis() );
	        
	        ALog.d("GroupsFrag", "onCreate()");
	
	        // Reset here because the static value would otherwise carry over from an earlier
	        // instance.
	        mAutoSelectMasterShown = false;
	        
	        // Hides the activity's indeterminate progress indicator; group changes show this
	        // screen's own progress layout instead.
	        this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	    }
	
	    @Override
	    	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		    {
		    	ALog.d("GroupsFrag", "onCreateView()");
		    	
		        // attachToRoot is false so the fragment manager attaches the view; the fields
		        // below are looked up from it.
		        View view = inflater.inflate(R.layout.fragment_group_speakers, container, false);
	
		        if (view != null) {
		
		            mTitleTV 		= (TextView)	view.findViewById(R.id.groupspeakers_title_tv);		            
		            mNameTV 		= (TextView)	view.findViewById(R.id.listitem_speaker_name_tv);
		            mIconIV 		= (ImageView)	view.findViewById(R.id.listitem_speaker_iv);
		            mPlayInfoTV 	= (TextView)	view.findViewById(R.id.listitem_speaker_playinfo_tv);
		            mCheckBoxCB		= (CheckBox)	view.findViewById(R.id.listitem_speaker_checkbox_cb);
		            // The master's own checkbox is always shown checked; updateMasterSpeaker later
		            // dims it to half alpha.
		            if (mCheckBoxCB != null)
		            {
		            	mCheckBoxCB.setChecked(true);
		            }
	
		            // Group name row, made visible by updateMasterSpeaker only when the master has
		            // a group name.
		            mGroupNameValue	= (TextView)	view.findViewById(R.id.groupspeakers_groupname_content_tv);
		            mGroupNamingLayout	= (LinearLayout)	view.findViewById(R.id.groupspeakers_optional_group_name_ll);
		        }		        		                		
	
		        return view;
		    }
	    
	    /**
	     * Wraps the base method so callers get null instead of an IllegalStateException when the
	     * list content view is not ready; addListAdapter and the code that uses mListView check
	     * for that null.
	     */
	    @Override
	    public ListView getListView() 
	    {
    		ListView list = null;
	               
	    	try
		    {
	            list = super.getListView();
	        } 
	    	catch (IllegalStateException e) 
	    	{
	    		ALog.e("Fragment", "getListView exception: " + e);
	        }

	        return list;
	     }
	    
	    /**
	     * Replaces the action bar contents with a custom view holding cancel, done and a title. It
	     * runs from onCreateOptionsMenu and from every onResume, inflating a new view each time
	     * and rebinding btnActionCancel and btnActionDone, which prepareGroupingUI later disables.
	     */
	    @SuppressLint({ "NewApi", "InflateParams" })
	    private void showActionMode(View view)
	    {
	    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    	View abView = inflater.inflate(R.layout.actionview_grouping_layout, null);
	    	
	    	ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();	    	
	    	if (actionBar != null)
	    	{
	    		// Home, up and title are turned off so only the custom view shows.
	    		actionBar.setDisplayHomeAsUpEnabled(false);
	    		actionBar.setDisplayShowHomeEnabled(false);
	    		actionBar.setDisplayShowTitleEnabled(false);
	    		actionBar.setDisplayShowCustomEnabled(true);
	    		actionBar.setCustomView(abView);
	    		actionBar.show();
	    	}
        	
        	btnActionCancel = (ImageButton) abView.findViewById(R.id.btnActionCancel);
    		if (btnActionCancel != null)
            {
    			btnActionCancel.setOnClickListener(new View.OnClickListener() {
				    
				    @Override
				    public void onClick(View v) 
				    {					    					    	
						// Cancel sends no group request; it only leaves the screen.
						getActivity().onBackPressed();
				    }		    		    			
				});            		
            }
    		
        	btnActionDone = (ImageButton) abView.findViewById(R.id.btnActionDone);
    		if (btnActionDone != null)
            {
    			btnActionDone.setOnClickListener(new View.OnClickListener() {
				    
				    @Override
				    public void onClick(View v) 
				    {					    					    	
				    	ALog.d("GroupsFrag", "ActionDone clicked...");
				    	// Done with no change just leaves the screen. With a change, the name held
				    	// by MainActivity is read before makeGroupChanges runs. No change is sent
				    	// when there is no current speaker.
				    	if  (hasGroupChanged() == true)
				    	{
				    		ALog.d("GroupsFrag", "ActionDone group change required...");
				    		
				    		if (mDMR != null && mDMR.getComponent() != null)
				    		{
				    			// The name read here may be null; makeGroupChanges then tries
				    			// other sources or asks for a name.
				    			mGroupName = MainActivity.instance().getGroupName();
				    			makeGroupChanges();
				    		}
				    	}
				    	else
				    	{
				    		ALog.d("GroupsFrag", "ActionDone NO change required...");

					    	getActivity().onBackPressed();				    	
				    	}
				    	
				    }				    			
				});            		
            }    		
    		
        	TextView titleTV = (TextView) abView.findViewById(R.id.actionview_title);
        	if (titleTV != null)
        	{
        		titleTV.setText(R.string.group_speakers);
        	}
	    }
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	    }
	
	    
	    @Override
	    	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
		    {
		    	// Builds the custom bar instead of inflating menu items; nothing is added to the
		    	// menu.
		    	showActionMode(getView());
		    }
	
		    @Override
		    public boolean onOptionsItemSelected(MenuItem item) {
		        switch (item.getItemId()) {
		            case Menu.NONE:
		            	 break;
		            default:
		                break;
		        }
		
		        return super.onOptionsItemSelected(item);
    }	
	
    @Override
	    public void onResume()
		    {
		        ALog.d("GroupsFrag", "onResume()");
		        super.onResume();
		    	
		    	// Order matters here. Receivers are set up first. updateCurrentDMR must run before
		    	// updateListAdapter, because the adapter is built around mDMR and the list leaves
		    	// out mDMR's UUID. The speaker receiver is then registered for the chosen speaker,
		    	// and storeCurrentGroupState runs last so the baseline matches that list.
		    	listenForGroupChangeCommand();
		    	
		        listenToAirControllerBroadcasts();
		        // Runs with the previous mDMR; updateCurrentDMR calls it again once a new speaker
		        // is set.
		        updateNowPlayButton();
		        
		        updateCurrentDMR();	        
		        
		        updateListAdapter();         
		        		
		        listenToDMRBroadcasts(mDMR);
		        
		        storeCurrentGroupState();
		        
		        showActionMode(getView());
		        
		        // Keeps the action bar hidden while a group change is still in progress, since
		        // showActionMode just showed it again.
		        if (MainActivity.instance().mMakingGroupChange == true)
		        {
		        	ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();
		        	if (actionBar != null)
		        	{
		        		actionBar.hide();
		        	}
		        }
		        
		        // Once a group change has completed, coming back to this screen leaves it straight
		        // away.
		        if (mFinishedChanges == true)
		        {
		        	Activity act = getActivity();
			        if (act != null)
			    	{
			    		act.onBackPressed();
			    	}	
		        }
		    }
	
	    @Override
	    	public void onPause() 
		    {
	        	ALog.d("GroupsFrag", "onPause()"); 

		    	// Only the speaker receiver is dropped here; the controller and CREATE_GROUP
		    	// receivers stay registered until onDestroy, so they can still fire while the
		    	// fragment is paused.
		    	unregisterDMRReceivers();
	
		        super.onPause();
	    }
	
	    @Override
	    public void onSaveInstanceState(Bundle outState) 
		    {
		        super.onSaveInstanceState(outState);
		    }
	
	    @Override
	    public void onDestroy() 
			    {		        
			        ALog.d("GroupsFrag", "onDestroy()");
			    	
			        // Receivers are removed first, so no broadcast reaches the fragment during the
			        // rest of teardown.
			        unregisterAllReceivers();
			        
			        // Walks the members of mDMR's group and looks for one whose speaker reports
			        // warnAboutAudioDelay; the loop stops at the first such member, so at most one
			        // prompt is shown.
			        if (mGroupCreated == true || mGroupUpdated == true)
			        {
			        	boolean warnUser = false;
			        	ALog.d("GroupsFrag", "Group was created, checking if group contains an SW100...");
				        if (mDMR != null && mDMR.getComponent() != null)
				        {
				        	String groupID = mDMR.getComponent().getGroupID();
				        	if (groupID != null)
				        	{
				        		// Members come from the controller by group ID; each member's UUID
				        		// is looked up again to get its speaker object.
				        		AirGroup[] groupMembers = AirController.instance().getGroupMembers(groupID);
				        		
				        		if (groupMembers != null && groupMembers.length > 0)
				        		{
				        			for (int ind=0; ind<groupMembers.length; ind++)
				        			{		        				
				        				AirGroup groupMember = groupMembers[ind];
				        				if (groupMember != null)
				        				{
				        					String dmrUUID = groupMember.getUUID();
				        					if (dmrUUID != null)
				        					{					    						
				        						AirDMR slaveDMR = AirController.instance().getDMR(dmrUUID);
				        						
				        						if (slaveDMR != null)
				        						{
				        							ALog.d("GroupsFrag", "Warn about audio delay on SW100...");
				        							if (slaveDMR.getComponent().warnAboutAudioDelay() == true)
				        							{
				        								ALog.d("GroupsFrag", "Yes - Warn");
				        								warnUser = true;				        								
				        								break;
				        							}			        							
				        						}				        					
				        					}
				        				}
				        			}
				        		}
				        	}
				        }				        				        
				        if (warnUser == true)
				        {
				        	ALog.d("GroupsFrag", "Warn user about the new group including a speaker with audio delay setting...");
				        	if (getActivity() != null)
				        	{
				        		// The prompt is posted to the UI thread, and getActivity is
				        		// checked again inside, because the fragment is being destroyed
				        		// and may lose its activity before the runnable runs.
				        		getActivity().runOnUiThread(new Runnable() {
			        	    		@Override
			        	    		public void run() 
			        	    		{
			        	    			if (getActivity() != null)
			        	    			{
			        	    				AirDecisionPrompt prompt = new AirDecisionPrompt(getActivity(), "com.philips.airstudio.showAudioDelayInfo",
			        	    						getActivity().getResources().getString(R.string.grouping_audio_delay_popup_title),
			        	    						getActivity().getResources().getString(R.string.grouping_audio_delay_popup_text),
			        	    						getActivity().getResources().getString(R.string.gen_txt_close),
			        	    						getActivity().getResources().getString(R.string.grouping_audio_delay_popup_do_not_show),
			        	    						getActivity().getResources().getString(R.string.grouping_audio_delay_popup_btn_more_info),
			        	    						9);
			        	    				prompt.show();
			        	    			}
			        	    		}
			        	    	});
				        	}
				        }				        
			        }
			        
			        super.onDestroy();
			        // The action bar is shown again because onResume or prepareGroupingUI may have
			        // hidden it.
			        ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();
			        
			        if (actionBar != null)
				    {
			        	actionBar.show();
				    }			        
			        
			        // Clears the shared group name so the next visit does not start with this one.
			        MainActivity.instance().setGroupName(null);
			        
			        // Posts the screen event together with the creation timestamp from onCreate.
			        Analytics.instance().postScreenEvent("groupspeakers", null, mStartTimestamp);
			        
			        ALog.d("GroupsFrag", "onDestroy done()");
	    }
	
	    /**
	     * Unregisters and nulls mDMRReceiver. Nulling makes repeat calls do nothing and makes
	     * listenToDMRBroadcasts create a fresh receiver.
	     */
	    private void unregisterDMRReceivers()
		    {
		        Activity parent = getActivity();
		        if (parent != null && mDMRReceiver != null)
		        {
		        	parent.unregisterReceiver(mDMRReceiver);
		            
		        	mDMRReceiver = null;
		        }
		    }
	
	    /**
	     * Unregisters each of the three receivers, but only if it is registered; the CREATE_GROUP
	     * receiver goes through LocalBroadcastManager because that is where it was registered.
	     * Without an activity, nothing is unregistered.
	     */
	    private void unregisterAllReceivers()
			    {
			        Activity parent = getActivity();
			        if (parent != null && mCtrlReceiver != null)
			        {
			            parent.unregisterReceiver(mCtrlReceiver);
			        	mCtrlReceiver = null;
			        }    
			        if (parent != null && mDMRReceiver != null)
			        {
			            parent.unregisterReceiver(mDMRReceiver);
			        	mDMRReceiver = null;
			        }
			        if (parent != null && mGroupCommandReceiver != null)
			        {
			        	LocalBroadcastManager.getInstance(parent).unregisterReceiver(mGroupCommandReceiver);
			        	mGroupCommandReceiver = null;
			        }
			    }	
	

    /**
     * Copies MainActivity's current speaker into mDMR, even when it is null. The firmware prompt
     * appears only when the speaker changes: on the first resume mDMR is null, so a speaker with
     * new firmware prompts, while a later resume with the same UUID does not.
     */
    private void updateCurrentDMR()
    {
        final MainActivity parent = (MainActivity) getActivity();

        if (parent != null && parent instanceof MainActivity)
        {
        	AirDMR currentDMR 		= mDMR;
            final AirDMR newDMR 	= parent.getCurrentDMR();
            
            // Short-circuit keeps getUUID from being called on a null speaker; UUIDs are compared
            // only when both speakers exist.
            if ( (currentDMR == null || newDMR == null) || (currentDMR.getUUID().equals(newDMR.getUUID()) == false) )
            {
                if (newDMR != null)
                {
                	if (newDMR.newFirmwareAvailable() == true)
		        	{
		        		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		        		builder.setTitle(R.string.software_update)
		        		       .setMessage(R.string.new_firmware_available)		    	      
		        		       .setNegativeButton(R.string.later, null)
		        		       .setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() 
		        		   {
		        		           @Override
		        		           public void onClick(DialogInterface dialog, int id) 
		        		           {
		        		           		// An exception while building the URL or the web view
		        		           		// source is caught, and nothing is shown.
		        		           		try
		        		        		{
		        		        			URL targetURL = new URL(newDMR.getFirmwareUpgradeUrl());
		        							WebViewSource source = new WebViewSource(targetURL.toString(), getResources().getString(R.string.software_update), null, targetURL, false, false, false);
		        							
		        							if (parent != null)
		        							{
		        								parent.showDMRWebViewLayout(source);
		        							}
		        							
		        		        		} catch (Exception e) {} 		        		        	
		        		           }
		        		       }).setCancelable(true);
		        		
		        		builder.show();		        		
		        	}			                	
                }
            }
            
            mDMR 		= newDMR;
            
            if (mDMR != null)
            {
            	if (mDMR != null && mDMR.getComponent() != null)
                {
                	// Asks the component to fetch service metadata and artwork;
                	// updateMasterSpeaker later reads getServiceMetadataName from it.
                	mDMR.getComponent().downloadServiceMetadata();                      
                	mDMR.getComponent().downloadArtwork();                                	
                }
            	
            	updateNowPlayButton();
            	
                ALog.d("GroupsFrag", "updated to DMR - " + mDMR.getName() + ", uuid:" + mDMR.getUUID());            
            }
            
            if (mDMR != null && mDMR.getComponent() != null)
            {
            	// Speaker events are registered for the non-null current speaker on every call,
            	// whether or not it changed.
            	mDMR.getComponent().registerSpeakerEvents();
            }
        }
        else
        {
            ALog.d("GroupsFrag", "No DMR Set - No Activity bound");
        }
    }

    // ListAdapter Stuff
    private boolean addListAdapter()
    {
        // Returns false only when there is no activity. The adapter starts with an empty speaker
        // vector and is bound to mDMR as it is at this moment, so this must run after
        // updateCurrentDMR; updateListAdapter fills the adapter afterwards.
        boolean retVal = false;
        Context context = getActivity();

        if (context != null)
        {
        	// Caches the list for hasGroupChanged and makeGroupChanges; while it is null, both of
        	// them do nothing.
        	mListView = getListView();
        	
        	if (mListView != null)
        	{
        		// Rows do not take focus, so taps go to the list, which tracks the checked
        		// positions.
        		mListView.setItemsCanFocus(false);            		
        	}
        
            mSpeakersAdapter = new GroupSpeakersListAdapter(context, mListView, R.layout.listitem_source, R.id.listitem_sources_tv, mDMR, new Vector<AirDMR>());
            setListAdapter(mSpeakersAdapter);
            retVal = true;
        }

        return retVal;
    }

    private void updateListAdapter()
	    {
	        // init is true only on the first call, before an adapter exists. The speaker list is
	        // filled only then; later calls, such as those from broadcasts, only refresh the
	        // master header through updateMasterSpeaker.
	        boolean init = false;
	        
	        if (mSpeakersAdapter == null)
	        {
	            init = true;
	        }
	
	        // If the adapter cannot be created, nothing else is updated; mSpeakersAdapter stays
	        // null, so the next call tries again.
	        if (mSpeakersAdapter == null && !addListAdapter())
	        {
	            ALog.d("GroupsFrag", "ListAdapter not updated - ListAdapter initialisation failed");
	        }
	        else
	        {
	            Activity parent = getActivity();
	            if (parent != null && parent instanceof MainActivity)
	            {
	                updateMasterSpeaker();
	                
	                if (init == true && mDMR != null)
	                {
	                	// Online speakers other than mDMR, in MainActivity's order.
	                	ArrayList<AirDMR> onlineDMRs = ((MainActivity) parent).getOrderedOnlineDMRsExcept(mDMR.getUUID());
	                
	                	ALog.d("GroupsFrag", "updateListAdapter() onlineDMRs:" + onlineDMRs.size());	                
		                
		                // Check whether we are still on the same network as the current speaker
		                if (((MainActivity) parent).connectedToDifferentNetworkThanCurrentDMR() == true)
		                {
		                	((MainActivity) parent).setCurrentDMR(null);		                
		                	// After this call mDMR is null, but onlineDMRs was already fetched and
		                	// is still put into the adapter below.
		                	updateCurrentDMR();
		                	ALog.d("GroupsFrag", "Connected to different network - setting currentDMR to null");
		                }
		                
		                
		                mSpeakersAdapter.setData(onlineDMRs);
	                }
	            }
	            else
	            {
	                ALog.d("GroupsFrag", "No online DMR`s shown - No Activity bound");
	            }
	        }
	    }

    /**
     * Fills the master header from mDMR. Nothing changes without MainActivity, a speaker or its
     * component.
     */
    @SuppressLint("NewApi")
	private void updateMasterSpeaker()
		    {
		        Activity parent = getActivity();
		
		        if (parent != null && parent instanceof MainActivity)
		        {
		            if (mDMR != null && mDMR.getComponent() != null)
		            {
		                if (mTitleTV != null)
		                {
		                	String title = getResources().getString(R.string.group_speakers_header);
		                	String groupName = mDMR.getComponent().getGroupName();
		                	
		                	// The title shows the group name only for a master with a non-empty
		                	// name, otherwise the speaker name; each %s in the header string is
		                	// replaced.
		                	if (groupName != null && groupName.equals("") == false && mDMR.getComponent().isMaster())
		                	{
		                		title = title.replace( "%s", groupName );
		                	}
		                	else
		                	{
		                		title = title.replace( "%s", mDMR.getName() );
		                	}
		                    
		                    mTitleTV.setText(title);	                   
		        
		                }
		                if (mNameTV != null)
		                {
		                	mNameTV.setText(mDMR.getName());
		                }
		                
		                String groupName = mDMR.getComponent().getGroupName();
		                
		                // Unlike the title, this shows the naming row even for an empty group
		                // name, as long as the speaker is master. When the value view exists, the
		                // name is also stored in MainActivity, where the Done button reads it.
		                if (groupName != null && mDMR.getComponent().isMaster())
		                {	                	
		                	if (mGroupNamingLayout != null)
		                	{
		                		mGroupNamingLayout.setVisibility(View.VISIBLE);
		                	}
		                	if (mGroupNameValue != null)
			                {
		                		mGroupNameValue.setText(groupName);	
		                		MainActivity.instance().setGroupName(groupName);
			                }		                	
		                }
		                else
		                {
		                	if (mGroupNamingLayout != null)
		                	{
		                		// INVISIBLE keeps the row's space in the layout, unlike GONE.
		                		mGroupNamingLayout.setVisibility(View.INVISIBLE);		                		
		                	}
		                }
		                
		                if (mIconIV != null)
		                {
		                    Bitmap icon = mDMR.getIconBitmap();
		
		                    // A null icon leaves the current image in place.
		                    if (icon != null)
		                    {
		                        mIconIV.setImageBitmap(icon);
		                    }
		                }
		
		                if (mPlayInfoTV != null)
		                {
		                    DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
		
		                    // Hidden first; the checks below may show it again.
		                    mPlayInfoTV.setVisibility(View.GONE);
		
		                    // Track info is shown only for a source of the SpotifySource type that
		                    // reports playing and has a non-empty metadata name.
		                    if (playingSource != null && playingSource instanceof SpotifySource)
		                    {	                    	                    	
		                    	ALog.d("GroupsFrag", "GroupSpeakerFragment - updateMasterSpeaker - about to getServiceMetadata set :" + mDMR.getName());
		                    	
		                        String playInfo = mDMR.getComponent().getServiceMetadataName();
		                        
		                        ALog.d("GroupsFrag", "GroupSpeakerFragment - updateMasterSpeaker - done getServiceMetadata set :" + mDMR.getName() + ", playInfo:" + playInfo);
		                        
		                        if (mDMR.getComponent().isSpotifyPlaying() == true)
		                        {
		                            if (playInfo != null && !playInfo.equals(""))
		                            {
		                            	mPlayInfoTV.setText(playInfo);
		                            	mPlayInfoTV.setTextColor(getActivity().getResources().getColor(R.color.dark_green));
		                            	mPlayInfoTV.setVisibility(View.VISIBLE);
		                            	ALog.d("GroupsFrag", "GroupSpeakerFragment - updateMasterSpeaker playInfo isSpotifyPlaying set:" + mDMR.getName() + ", track:" + playInfo);
		                            }
		                            else
		                            {
		                            	ALog.d("GroupsFrag", "GroupSpeakerFragment - updateMasterSpeaker playInfo not valid for :" + mDMR.getName() + ", track:" + playInfo);	                        	
		                            }
		                        }
		                        else
		                        {
		                        	ALog.d("GroupsFrag", "GroupSpeakerFragment - updateMasterSpeaker playInfo isSpotifyPlaying == NO for:" + mDMR.getName());	                        	
		                        }
		                    }
		                    
		                    // The signal check runs last, so a poor signal replaces any track text
		                    // with a red warning.
		                    RSSI rssi = mDMR.getComponent().getRSSI();
		                    if ((rssi != null) && (rssi.isPoor() == true))
		                    {
		                    	mPlayInfoTV.setVisibility(View.VISIBLE);
		                    	mPlayInfoTV.setText(getActivity().getResources().getString(R.string.network_strength)	+ " " 
		                                			+ getActivity().getResources().getString(R.string.network_strength_level_poor));
		                    	mPlayInfoTV.setTextColor(Color.RED);		                  
		                    }
		                }
		                
		                if (mCheckBoxCB != null)
		                {
		                	mCheckBoxCB.setVisibility(View.VISIBLE);
		                	// The master is always part of its group, so its checkbox stays
		                	// checked but is drawn at half alpha.
		                	ActivityHelper.setAlphaForView(mCheckBoxCB, 0.5f);
		                }
		            }
		        }
		    }	
	
    /**
     * Does nothing while mNowPlayBtn is null. Otherwise the button is disabled when there is no
     * speaker or when MainActivity reports that the home fragment is not on top. It gets a click
     * handler and is enabled only when the speaker is online and has a playing source.
     */
    private void updateNowPlayButton()
    {
        if (mNowPlayBtn != null)
        {
        	if (mDMR == null)
        	{	
        		mNowPlayBtn.setEnabled(false);
        	}
        	else
        	{
        		MainActivity parent = (MainActivity) getActivity();
                if (parent != null)
                {
                	if (parent.homeFragmentOnTop() == false)
                	{	
                		mNowPlayBtn.setEnabled(false);
                		return;                		
                	}
                	else
                	{
                		mNowPlayBtn.setEnabled(true);
                	}
                }
        		        	
        		if (mDMR.getPlayingSourceAsCopy() != null && mDMR.isOnline() == true)
        		{
        			// A new listener is set on each call; it checks mDMR again at click time,
        			// since the speaker may have changed.
        			mNowPlayBtn.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View view) 
        				{
        					if (mDMR != null)
        					{
        						MainActivity parent = (MainActivity) getActivity();
        		                if (parent != null)
        		                {
        		                	parent.showNowPlayingLayout();
        		                }
        					}
        				}
        			});
        			
        			mNowPlayBtn.setEnabled(true);
        		}
        		else
        		{
        			mNowPlayBtn.setEnabled(false);
        		}
        	}
        }
    }
    
    /**
     * Registers on every call and reuses the receiver object if it exists, so each call must be
     * matched by unregisterDMRReceivers, as onResume and onPause do. A null speaker or a missing
     * activity registers nothing. The filter comes from the speaker, and the number is passed as
     * is.
     */
    private void listenToDMRBroadcasts(AirDMR dmr)
    {
        if (dmr != null)
        {
            Activity parent = getActivity();
            if (parent != null)
            {
            	if (mDMRReceiver == null)
                {
            		mDMRReceiver = new AirDMRReceiver();
                }
            	
                IntentFilter filter = dmr.getActionsFilter(39846008);
                parent.registerReceiver(mDMRReceiver, filter);
            }
        }
    }

    /**
     * Handles speaker broadcasts. Only icon, media state and bluetooth status changes refresh the
     * view; the other actions are only logged.
     */
    public class AirDMRReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String uuid = intent.getStringExtra("UUID");
            
            // Label used when the UUID is not known to the controller.
            String name = "<unknown DMR>";
            
            if (AirController.instance().getDMR(uuid) != null)
				name = AirController.instance().getDMR(uuid).getName();
            
            if (AirIntents.isDeviceActionInIntent(intent, "DEVICE_ICON_UPDATED"))
            {
                ALog.d("GroupsFrag", "DMR icon updated - " + name);
                // With an adapter already set, this only refreshes the master header.
                updateListAdapter();
            }
            else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE"))
            {
            	ALog.d("GroupsFrag", "DMR went offline - " + name);
            }
            else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE"))
            {
            	ALog.d("GroupsFrag", "LastKnownDMR - DMR " + name + " came online - uuid:" + uuid);
            }
            else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MEDIA_STATE_CHANGED"))
            {            	
                ALog.d("GroupsFrag", "Current device sources updated - updating sources");
                // The now-playing button is refreshed as well, because the playing source may have
                // changed.
                updateListAdapter();
                updateNowPlayButton();
            }
            else if (AirIntents.isDeviceActionInIntent(intent, "DMR_BLUETOOTH_STATUS_CHANGED"))
            {            	
                ALog.d("GroupsFrag", "Current device bluetooth status updated - updating bt status");
                updateListAdapter();
                updateNowPlayButton();
            }
            else if (AirIntents.isDeviceActionInIntent(intent, "DMR_GROUP_STATUS_UPDATED"))
            {	
                ALog.d("GroupsFrag", "Current device group status updated");
            }
            else
            {
                // Any other action that passes the speaker's filter ends up here.
                ALog.d("GroupsFrag", "Volume on current device");
            }
        }
    }

    /**
     * Reacts to the controller actions registered in listenToAirControllerBroadcasts.
     */
    public class AirControllerReceiver extends BroadcastReceiver
		    {
		        @Override
		        public void onReceive(Context context, Intent intent)
		        {
		            if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED"))
		            {
		                ALog.d("GroupsFrag", "WIFI NOT CONNECTED");
		                // Refreshes the header and switches the empty-view text and button to the
		                // no-connection state.
		                updateListAdapter();
		                applyPlaceholders();
		            }
		            else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED"))
		            {
		                ALog.d("GroupsFrag", "WIFI CONNECTED");		                
		                // The current speaker is read again first, so the list refresh uses it.
		                updateCurrentDMR();
		                updateListAdapter();
		                applyPlaceholders();
		            }
		            
		    		else if (AirIntents.isControllerActionInIntent(intent, "CTL_GROUP_UPDATED"))
		            {
		    			ALog.d("GroupsFrag", "Group updated event");
		            }
		            
		    		else if (AirIntents.isControllerActionInIntent(intent, "CTL_GROUP_CREATION_NEW_MASTER"))
		            {
		    			if (intent != null)
		    			{
		    				String uuid = intent.getStringExtra("UUID");
		    				if (uuid != null)
		    				{
		    					// A dialog is possible only when the broadcast carries a UUID.
		    					warnUsingBetterMaster(uuid);    					
		    				}
		    			}
		            }		           
		    		else if (AirIntents.isControllerActionInIntent(intent, "CTL_GROUP_CREATED"))
		            {
		    			ALog.d("GroupsFrag", "Group created event");
		    			// Tells onDestroy to check the new group for audio delay.
		    			mGroupCreated = true;
		            }		            
		            else
		            {
		                ALog.d("GroupsFrag", "Unhandled event from controller: " + intent.getAction());
		            }
		        }
		    }

	/**
	 * Registered at most once per fragment instance, because the receiver field stays set until
	 * unregisterAllReceivers.
	 */
	private void listenToAirControllerBroadcasts()
	{
		Activity parent = getActivity();
		if (parent != null)
		{
			IntentFilter controllerActions = new IntentFilter();
			controllerActions.addAction("WIFI_NOT_CONNECTED");
			controllerActions.addAction("WIFI_CONNECTED");
			controllerActions.addAction("CTL_GROUP_CREATED");
			controllerActions.addAction("CTL_GROUP_CREATION_NEW_MASTER");
			
			if (mCtrlReceiver == null)
			{
				mCtrlReceiver = new AirControllerReceiver();
				parent.registerReceiver(mCtrlReceiver, controllerActions);
			}
		}
	}

	/**
	 * Shows the better-master dialog at most once between onCreate calls. The flag is set before
	 * the name lookup, so if neither the speaker nor MainActivity has a group name, no dialog
	 * appears now or later.
	 */
	private void warnUsingBetterMaster(String uuid)
	{
		ALog.d("GroupsFrag", "Group created with a new master event" + " uuid: " + uuid);				
		if (mAutoSelectMasterShown == false)
		{
			mAutoSelectMasterShown = true;				
			
			String message = MainActivity.instance().getResources().getString(R.string.group_auto_select_master_pop_up_text);					
			
			AirDMR dmr = AirController.instance().getDMR(uuid);
			String groupName = null;
			// The speaker's own group name is used only when it is already a master.
			if ((dmr != null) && (dmr.getComponent().isMaster() == true))
			{
				groupName = dmr.getComponent().getGroupName();
			}		
			if (groupName == null)
			{
				groupName = MainActivity.instance().getGroupName();						
			}	
			if (groupName != null)
			{
				// The group name fills %s in the message text.
				message = message.replace("%s", groupName);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance());
				builder.setTitle(MainActivity.instance().getResources().getString(R.string.group_auto_select_master_pop_up_title))
				       .setMessage(message)				       
				       .setPositiveButton(MainActivity.instance().getResources().getString(R.string.gen_txt_close), new DialogInterface.OnClickListener() {
				           // The close button only dismisses the dialog.
				           @Override
				           public void onClick(DialogInterface dialog, int id) 
				           {
				           }
				       });
				builder.show();
			}
		}
	}
	
	/**
	 * Registers the CREATE_GROUP receiver once; the null check stops repeated onResume calls from
	 * registering it twice.
	 */
	private void listenForGroupChangeCommand()
	{
		Activity parent = getActivity();
		
		if (parent != null)
		{
			IntentFilter groupActionsFilter = new IntentFilter();
			groupActionsFilter.addAction(CREATE_GROUP);
		
			if (mGroupCommandReceiver == null)
			{
				mGroupCommandReceiver = new GroupCommandReceiver();
				ALog.d("GroupsFrag", "Registering CREATE_GROUP intent receiver...");
				LocalBroadcastManager.getInstance(parent).registerReceiver(mGroupCommandReceiver, groupActionsFilter);
			}
		}
	}
	
	/**
	 * Sets the empty-list text and button for three cases: no Wi-Fi connection, connected with no
	 * current speaker, and connected with a speaker. In the first two cases, a string lookup that
	 * throws leaves its value null and skips the matching setter.
	 */
	private void applyPlaceholders() 
	{
    	Activity parent = getActivity();
    	
    	if (parent != null)
    	{
	    	String message = null;
	    	String buttonText = null;
	    	
	    	// Wi-Fi off or not joined to a network: waiting text and a button that opens the
	    	// system Wi-Fi settings.
	    	if (CustomWifiManager.getInstance(parent).isWifiOn() == false || CustomWifiManager.getInstance(parent).isWifiConnectedToANetwork() == false)
			{
		    	try 
		    	{ 
		    		message = getResources().getString(R.string.emptyview_speakers_waiting_wifi_text); 
		    	} 
		    	catch (Exception e) 
		    	{ 
		    		message = null; 
		    	}
		    	
		    	try 
		    	{ 
		    		buttonText = getResources().getString(R.string.open_wifi_settings); 
		    	} 
		    	catch (Exception e) 
		    	{ 
		    		buttonText = null; 
		    	}
		    	
		    	if (message != null)
				{
		    		this.setEmptyViewText(message);
				}
				if (buttonText != null)
				{
					this.setEmptyViewButtonText(buttonText);
					this.setEmptyViewButtonWifiAction();
					this.setEmptyViewButtonVisibility(true);
				}
	    	}
			else
			{
				// Connected but no current speaker: searching text with the network name, plus a
				// setup button.
				if (((MainActivity) parent).getCurrentDMR() == null)
				{
					Button btn = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
					
					String setupText = "";
					
			    	try 
			    	{ 
			    		setupText = getResources().getString(R.string.action_wifisetup); 
			    	} 
			    	catch (Exception e) 
			    	{ 
			    		setupText = ""; 
			    	}
					
					if ((btn != null) && (btn.isShown()) && (btn.getText().equals(setupText)))
					{
						// Already showing, don't test again and again, use already set text
					}
					else
					{
						// The button is hidden here, before its text and setup action are set.
						this.setEmptyViewButtonVisibility(false);
						
						message = null;
				    	try 
				    	{ 
				    		message = getResources().getString(R.string.emptyview_speakers_searching_text); 
				    		String ssid = CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork();
				    		// If the SSID call throws, message keeps the plain searching text from
				    		// the line above; if the string lookup throws, message stays null and
				    		// no text is set.
				    		message = message + " (" + ssid + ")"; 
				    	} 
				    	catch (Exception e) 
				    	{ 
				    	}
				    	
				    	buttonText = null;
				    	try 
				    	{ 
				    		buttonText = getResources().getString(R.string.action_wifisetup); 
				    	} 
				    	catch (Exception e) 
				    	{ 
				    		buttonText = null; 
				    	}
						
						if (message != null)
				    	{
				    		this.setEmptyViewText(message);
				    	}
				    	if (buttonText != null)
				    	{
						    this.setEmptyViewButtonText(buttonText);
						    this.setEmptyViewButtonSetupAction();						    
				    	}
					}
					
				}
				else
				{
					// Connected with a speaker: no button, only the searching text with the
					// network name; unlike the branches above, these lookups are not wrapped in
					// try.
					this.setEmptyViewButtonVisibility( false );
					
					message = getResources().getString(R.string.emptyview_speakers_searching_text) + " (" + CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork() + ")";					
					
					this.setEmptyViewText(message);					
				}
			}
    	}
	}	
	
	/**
	 * This helper and the three below call getView() without a null check, so they must only run
	 * while the fragment has a view.
	 */
	private void setEmptyViewText(String message)
	{
		TextView tv = (TextView) this.getView().findViewById(R.id.emptyview_speakers_tv);
		if (tv != null)
		{
			tv.setText(message);				
		}
	}
	
	private void setEmptyViewButtonText(String text)
	{
		Button btn = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
		if (btn != null)
		{
			btn.setText(text);				
		}
	}
	
	/**
	 * Hiding also disables the button, and INVISIBLE keeps its layout space.
	 */
	private void setEmptyViewButtonVisibility(boolean makeVisible)
	{
		Button bn = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
		if (bn != null)
		{
			if (makeVisible == true)
			{
				bn.setEnabled( true );
				bn.setVisibility( View.VISIBLE );					
			}
			else
			{
				bn.setEnabled( false );
				bn.setVisibility( View.INVISIBLE );					
			}
		}
	}
	
	private void setEmptyViewButtonWifiAction()
	{
		Button bn = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
		if (bn != null)
		{
			bn.setOnClickListener(new View.OnClickListener() {
    		    @Override
    		    public void onClick(View arg0) {
    		    	Activity parent = getActivity();
    		    	if (parent != null)
    		    	{
	    		    	// Opens the system Wi-Fi settings screen.
	    		    	Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
	    				startActivity(intent);
    		    	}
    		    }
    		});	
		}
	}	
	
	private void setEmptyViewButtonSetupAction()
	{
		Button bn = (Button) this.getView().findViewById(R.id.emptyview_speakers_bn);
		if (bn != null)
		{
			bn.setOnClickListener(new View.OnClickListener() {
    		    @Override
    		    public void onClick(View arg0) {
    		    	Activity parent = getActivity();    		    	
    		    	if (parent != null)
    		    	{
	    		    	Intent intent = new Intent(parent.getApplicationContext(), WifiSetupActivity.class);
	    				// CLEAR_TOP with SINGLE_TOP reuses a WifiSetupActivity already in the
	    				// task, dropping the activities above it, instead of stacking a new copy.
	    				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    				startActivity(intent);
    		    	}
    		    }
    		});	
		}
	}	
	
	/**
	 * Compares the list's checked positions with mStoredChecked. A checked speaker missing from
	 * the baseline returns true at once: baseline {A,B} with {A,C} checked is true because of C.
	 * Otherwise the counts decide: baseline {A,B} with {A} checked gives 1 against 2, so true;
	 * with {A,B} checked, false. When both counts are zero, a master with a non-empty group name
	 * still counts as changed. Without mListView it returns false.
	 */
	private boolean hasGroupChanged()
	{
		boolean retVal = false;
		
		if (mListView != null)
		{
			SparseBooleanArray updatedListChecked 	= mListView.getCheckedItemPositions();
		
			int numChecked = 0;
			
			final int checkedCount = updatedListChecked.size();
			for (int i = 0; i < checkedCount; i++) 
			{
				final int position = updatedListChecked.keyAt(i);
				final boolean isChecked = updatedListChecked.valueAt(i);
			
				if (isChecked)
				{
					numChecked++;
					
					AirDMR dmr = null;
					
					try
					{
						// A position beyond the adapter is caught and skipped, but it was already
						// counted in numChecked.
						dmr = (AirDMR) mListView.getAdapter().getItem(position);
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
						dmr = null;
					}
					
					if (dmr != null)
					{
						// The keys are speaker hashCode values, the same keys
						// storeCurrentGroupState writes.
						if (mStoredChecked.get(dmr.hashCode()) == false)
						{
							return true;
						}
					}			
				}
			}
		
			if (numChecked != mStoredChecked.size())
			{
				retVal = true;
			}
			else if (mDMR != null)
			{
				String groupName = mDMR.getComponent().getGroupName();
				
				if (groupName != null && groupName.equals("") == false && mDMR.getComponent().isMaster())
				{
					if (numChecked == 0)
					{
						retVal = true;
					}
					else
					{
						retVal = false;
					}
				}
			}
		}
		else
		{
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Rebuilds the baseline on each resume. The map is emptied, then each online speaker other
	 * than mDMR that is a slave of mDMR is stored as true under its hashCode. With no speaker the
	 * baseline stays empty; without MainActivity it is left untouched, or stays null if it was
	 * never created.
	 */
	private void storeCurrentGroupState()
	{
		Activity parent = getActivity();		
        if (parent != null && parent instanceof MainActivity)
        {
        	if (mStoredChecked == null)
        		mStoredChecked = new SparseBooleanArray();
        	else
        		mStoredChecked.clear();
        		
        	if (mDMR == null)
        		return;
        	ArrayList<AirDMR> onlineDMRs = ((MainActivity) parent).getOrderedOnlineDMRsExcept(mDMR.getUUID());
        		        
            for (AirDMR speaker : onlineDMRs)
            {
            	if ((mDMR != null) && (mDMR.getComponent() != null))
            	{
            		if (mDMR.getComponent().isSlaveOfThisMaster( speaker.getUDN() ) == true)
            		{
            			mStoredChecked.put(speaker.hashCode(), true);
            		}
            	}
            }
        }
	}
	
	/**
	 * Turns the checked rows into one request to a speaker component. With at least one checked
	 * row, it builds additions (checked but not yet slaves of mDMR) and removals (online slaves
	 * now unchecked) and sends them with doGroupChanges; with none checked, it calls destroyGroup.
	 * Each path that sends a request calls prepareGroupingUI before it and completeProgressSpinner
	 * after it. Nothing happens without mListView, MainActivity, mDMR or its component.
	 */
	private synchronized void makeGroupChanges()
	{
		ALog.d("GroupsFrag", "makeGroupChanges() invoked");
		
		if (mListView != null)
		{
			Activity parent = getActivity();						
	        if (parent != null && parent instanceof MainActivity)
	        {   
	        	if (mDMR != null && mDMR.getComponent() != null)
				{
	        		SparseBooleanArray updatedChecked = new SparseBooleanArray();
	
					SparseBooleanArray checked = mListView.getCheckedItemPositions();
				
					int numChecked = 0;	
					
					// Count checked to make sure we have at least 1 in the group
					for (int i = 0, len = checked.size(); i < len; i++) 
					{
						
						// This first pass only counts rows whose value is true.
						final boolean isChecked = checked.valueAt(i);
				
						if (isChecked)
						{
							numChecked++;
						}
					}
					
					ALog.d("GroupsFrag", "makeGroupChanges() numChecked=" + numChecked);
					
					if (numChecked > 0)
					{
						// We have at least one slave speaker - do normal grouping							
						ArrayList<AirDMR> groupAdditions = new ArrayList<AirDMR>();
						ArrayList<AirDMR> groupRemovals = new ArrayList<AirDMR>();
						
						String groupID = mDMR.getComponent().getGroupID();
						
						for (int i = 0, len = checked.size(); i < len; i++) 
						{
							final int position = checked.keyAt(i);
							final boolean isChecked = checked.valueAt(i);
					
							if (isChecked)
							{
					
								AirDMR slave = (AirDMR) mListView.getAdapter().getItem(position);
								
								if (slave != null)
								{
									// updatedChecked records each checked speaker by hashCode; the
									// removal loop below uses it.
									updatedChecked.put(slave.hashCode(), true);
									
									if ((mDMR != null) && (mDMR.getComponent() != null))
									{
										// Speakers that are already slaves are left out, so
										// additions holds only new members.
										if (mDMR.getComponent().isSlaveOfThisMaster( slave.getUDN() ) == false)
										{
											groupAdditions.add(slave);										
										}
									}
								}				
							}
						}						
						
						ArrayList<AirDMR> onlineDMRs = ((MainActivity) parent).getOrderedOnlineDMRsExcept(mDMR.getUUID());
				        
			            // Only online speakers other than mDMR are tested for removal, so slaves
			            // missing from that list are never removed here.
			            for (AirDMR speaker : onlineDMRs)
			            {
			            	if (mDMR != null && mDMR.getComponent() != null)
			            	{			            		
			            		if (mDMR.getComponent().isSlaveOfThisMaster( speaker.getUDN() ))
			            		{
			            			if (updatedChecked.get(speaker.hashCode()) == false)
			            			{
			            				ALog.d("GroupsFrag", "groupRemoval: " + speaker.getName());
			            				groupRemovals.add(speaker);			            				
			            			}
			            		}
			            	}			            		
			            }
			            
			            /* If one of the added speakers is a better master, group around it instead;
			               only done when there are no removals, so the current master is not switched */
			            if (mDMR != null && mDMR.getComponent() != null && groupAdditions.size() > 0 && groupRemovals.size() == 0)
			            {
			            	if (mDMR.getComponent().isMaster() == false)
			            	{
				            	// getBestMaster chooses among the additions and mDMR. If it picks
				            	// another speaker, that speaker leads the group: it is taken out
				            	// of the additions, mDMR is put in, and the request goes to its
				            	// component with a null group ID. Example: additions {B,C} with B
				            	// as best master sends B the list {C, mDMR}.
				            	AirDMR bestMaster = mDMR.getComponent().getBestMaster(groupAdditions, mDMR);
				            	
				            	// The condition reduces to bestMaster being non-null and not equal
				            	// to mDMR.
				            	if ( ( (bestMaster == null) || (bestMaster.equals(mDMR) == false) ) && (bestMaster != null) )
				            	{
				            		ALog.d("GroupsFrag", "bestMaster:" + bestMaster.getName() + ", groupName:" + bestMaster.getComponent().getGroupName());
				            		
				            		if (bestMaster.getComponent().isMaster() == true)
				            		{
				            			// A best master that already leads a group lends its name,
				            			// replacing any name already held.
				            			mGroupName = bestMaster.getComponent().getGroupName();
				            		}				            		
				            		
				            		if (mGroupName == null) mGroupName = MainActivity.instance().getGroupName();
				            		
				            		// Without any name, no request is sent; the naming layout is
				            		// shown and the run ends, and a later run, such as one from a
				            		// CREATE_GROUP broadcast, starts over.
				            		if (mGroupName == null)
				            		{
				            			ALog.d("GroupsFrag", "makeGroupChanges() showGroupNamingLayout");
										MainActivity.instance().showGroupNamingLayout(null);
				            			return;
				            		}
				            		else
				            		{
				            			if (mGroupName != null)
				            			{
				            				prepareGroupingUI();
				            				
				            				ALog.d("GroupsFrag", "makeGroupChanges() found better master, using it - doGroupChanges");
				            				groupAdditions.remove(bestMaster);
				            				groupAdditions.add(mDMR);
				            				bestMaster.getComponent().doGroupChanges(null, mGroupName, groupAdditions, groupRemovals, false);				            				
				            				
				            				// Members are the additions after the swap plus one
				            				// for the best master: {C, mDMR} with no removals
				            				// gives 2 - 0 + 1 = 3.
				            				int groupMembers = groupAdditions.size() - groupRemovals.size() + 1;
				            				JSONObject JSONAttributes = DeviceJSON.getGroupJSON(mGroupName, groupMembers);
				            				
				            				Analytics.instance().postUserActionEvent("grouping", "created", "groupoptimized", JSONAttributes);
				            				
				            				completeProgressSpinner();
				            				
				            				// Tells the user which speaker became master;
				            				// warnUsingBetterMaster shows this at most once per
				            				// creation.
				            				warnUsingBetterMaster(bestMaster.getUUID());
				            							            				
				            				// Returns after its own completeProgressSpinner call,
				            				// skipping the one at the end of the method.
				            				return;
				            			}
				            		}
				            	}
			            	}
			            }
			            
			            // The normal path uses the same name rule: keep mGroupName, else take
			            // MainActivity's name, else ask for a name and stop.
			            if (mGroupName == null) mGroupName = MainActivity.instance().getGroupName();
		        		
		        		if ( mGroupName == null )
		        		{
		        			ALog.d("GroupsFrag", "makeGroupChanges() showGroupNamingLayout");
							MainActivity.instance().showGroupNamingLayout(null);
		        			return;
		        		}
			            					            
		        		if (mGroupName != null)
		        		{
		        			ALog.d("GroupsFrag", "makeGroupChanges() preparingGroupUI");		        			
		        			prepareGroupingUI();
		        			
		        		
		        			ALog.d("GroupsFrag", "makeGroupChanges() doGroupChanges");
		        			// groupID was read before the additions were built, so it is mDMR's
		        			// group ID from before this request.
		        			mDMR.getComponent().doGroupChanges(groupID, mGroupName, groupAdditions, groupRemovals, false);
		        			
		        			if (mDMR.getComponent().isMaster() == true)
		        			{
		        				// Example for a master with 2 slaves, 1 addition and 1 removal: 2
		        				// + (1 - 1) + 1 = 3.
		        				int groupMembers = (mDMR.getComponent().getNumSlaves() + (groupAdditions.size() - groupRemovals.size())) + 1; // +1 for master
		        				JSONObject JSONAttributes = DeviceJSON.getGroupJSON(mGroupName, groupMembers);
		        				Analytics.instance().postUserActionEvent("grouping", "modified", null, JSONAttributes);		        				
		        			}
		        			else
		        			{
		        				// Example for a new group with 2 additions and no removals: 2 - 0
		        				// + 1 = 3.
		        				int groupMembers = (groupAdditions.size() - groupRemovals.size()) + 1; // +1 for master
		        				JSONObject JSONAttributes = DeviceJSON.getGroupJSON(mGroupName, groupMembers);
		        				Analytics.instance().postUserActionEvent("grouping", "created", null, JSONAttributes);
		        			}		        			
		        		}			            		        				
					}
					else
		    		{
		        		// No checks - delete speaker group
						prepareGroupingUI();
						
		        		ALog.d("GroupsFrag", "makeGroupChanges() destroyGroup");
		        		// Reached when nothing is checked, including the named master with no
		        		// slaves that hasGroupChanged reports as changed; destroyGroup is called
		        		// whether or not mDMR is a master.
		        		mDMR.getComponent().destroyGroup();
		        		
		        		Analytics.instance().postUserActionEvent("grouping", "deleted", null);
		    		}
					
					// Shared finish for the destroy path and the normal grouping path.
					completeProgressSpinner();
					
				}
			}
		}
	}
	
	/**
	 * Waits on a new background thread: 8 seconds, then clears all masters' group info and asks
	 * mDMR's component to refresh its group definitions, then 7 more seconds, 15 in all, before
	 * returning to the UI thread. An interrupt only cuts a wait short. Nothing is posted if the
	 * fragment has no activity by then.
	 */
	private void completeProgressSpinner()
	{
		Thread thread = new Thread(new Runnable() {
    	    @Override
    	    public void run() {    
    	       try 
    	       {
    	          Thread.sleep(8000);
    	       } catch (InterruptedException e) {}
    	       // Runs on the background thread, as does the refresh below.
    	       AirController.instance().clearAllMastersGroupInfo();				       
    	    	
    		   if (mDMR != null && mDMR.getComponent() != null)
    		   {
    			   mDMR.getComponent().refreshGroupDefinitions();				          
    		   }
    			
    	       try 
    	       {
    	          Thread.sleep(7000);
    	       } catch (InterruptedException e) {}			      
    	       
    	       final Activity act = getActivity();
    	       if (act != null)
    	       {
	        	   act.runOnUiThread(
	        			new Runnable() 
	        		    {
	        			    @Override
	        			    public void run() 
	        			    {
	        			    	// Clears the in-progress flag that onResume checks and sets
	        			    	// mFinishedChanges, so a later onResume leaves the screen.
	        			    	MainActivity.instance().mMakingGroupChange = false;
			        		    mFinishedChanges = true;
	        			    	
	        			    	View view = getView();
	        			    	if (view != null)
	        			    	{
		        	    			RelativeLayout rlGroupProgress = (RelativeLayout) view.findViewById(R.id.groupspeakers_progress_ll);
		        	    			if (rlGroupProgress != null)
		        	    			{		        	    				
		    		                     // The screen is left here only when the view and its
		    		                     // progress layout still exist; otherwise mFinishedChanges
		    		                     // makes the next onResume leave it.
		    		                     rlGroupProgress.setVisibility(View.GONE);
		    		                     
		    		                     if (act != null)
		    		                     {
		    		                    	 act.onBackPressed();
		    		                     }	    		                     
		        	    			}
	        			    	}
	        			    }
	        		   });
    	       }
    		}
    	});
    	 thread.start();				
	}
	
	/**
	 * Locks the screen before a group request. It sets the shared in-progress flag and
	 * mGroupUpdated, and stops speaker broadcasts so list refreshes do not run mid-change. It
	 * shows the progress overlay, dims the master and list to 0.1 alpha and disables them,
	 * disables both action buttons and hides the action bar. completeProgressSpinner later clears
	 * the flag, hides the overlay and leaves the screen.
	 */
	private void prepareGroupingUI()
	{
		MainActivity.instance().mMakingGroupChange = true;
		mGroupUpdated = true;
		
		unregisterDMRReceivers();
		
		View view = getView();
		if (view != null)
		{
			RelativeLayout rlGroupProgress = (RelativeLayout) view.findViewById(R.id.groupspeakers_progress_ll);
			if (rlGroupProgress != null)
			{
				rlGroupProgress.setVisibility(View.VISIBLE);
			}
			
			RelativeLayout rlMasterAndList = (RelativeLayout) view.findViewById(R.id.groupspeakers_master_and_list_rl);
			if (rlMasterAndList != null)
			{
				ActivityHelper.setAlphaForView(rlMasterAndList, 0.1f);
				ActivityHelper.enableDisableViewGroup(rlMasterAndList, false);
			}
			
			if (btnActionCancel != null)
			{
				btnActionCancel.setEnabled(false);
			}
			if (btnActionDone != null)
			{
				btnActionDone.setEnabled(false);
			}
		}
		
		ActionBar actionBar = MainActivity.instance().getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.hide();
		}
	}
}
