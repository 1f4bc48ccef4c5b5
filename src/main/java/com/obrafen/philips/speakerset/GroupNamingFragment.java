/*
 * Lets the user name a new speaker group with an editable name field and a list of five suggested
 * names, and replaces the host's action bar with a cancel/done bar. onCreate picks the starting
 * name and onCreateView puts it in the field. onResume registers broadcast receivers, takes the
 * current DMR from MainActivity, builds the suggestion list and installs the action bar view.
 * Tapping a suggestion copies it into the field, while Done (only once a DMR with a component is
 * known) stores a non-empty name through MainActivity.setGroupName, goes back and sends a local
 * CREATE_GROUP broadcast. onPause unregisters the receivers and hides the keyboard.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.Set;

/**
 * Group naming worker fragment
 *
 * <p>Fragment used for naming the group of new speakers
 *
 * @see MainActivity
 */
public class GroupNamingFragment extends SherlockListFragment {

	/**
	 * Bundle key under which newInstance stores the default name and from which onCreate reads it
	 * back.
	 */
	private static final String FRAGMENT_DEFAULTGROUPNAMEKEY = "com.philips.airstudio.fragment.defaultgroupnamekey";

	/**
	 * The editable field whose text performDone saves as the group name.
	 */
	private EditText mNameTV = null;
	/**
	 * Only used in onCreateView, where it takes focus so the name field is not focused when the
	 * view first appears.
	 */
	private EditText mGroupNameTVFake = null;
	
	private TextView mSuggestionsTV = null;
	private ImageButton mBtnClearName = null;
	private String mDefaultGroupName = null;
	
	/**
	 * Built by addListAdapter on the first resume and kept for later resumes unless it is empty.
	 */
	private ArrayAdapter<String> mNameSuggestionsAdapter;
	
	/**
	 * Set on every resume by updateCurrentDMR; the Done button does nothing while this or its
	 * component is null.
	 */
	private AirDMR mDMR;
	/**
	 * Both receivers are created on resume and set back to null by unregisterReceivers on pause.
	 */
	private AirControllerReceiver mCtrlReceiver;
	private AirDMRReceiver mDMRReceiver;
	
	/**
	 * Reuses the caller's Bundle when given one, else makes a new one; a null defaultName is
	 * stored as null, which makes onCreate fall back to the stored group name.
	 */
	public static GroupNamingFragment newInstance(String defaultName, Bundle args) {

		GroupNamingFragment newFragment = new GroupNamingFragment( );

		if ( args == null ) {
			args = new Bundle( );
		}
		
		// Add default name argument
		args.putString( FRAGMENT_DEFAULTGROUPNAMEKEY, defaultName );

		// Set arguments
		newFragment.setArguments( args );
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Turns off the host activity's indeterminate progress spinner while naming.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

		// The name given to newInstance, else the group name; falls back to the first suggestion
		// string when neither is set, so addListAdapter can pre-check row 0 in that case.
		mDefaultGroupName = getArguments( ).getString( FRAGMENT_DEFAULTGROUPNAMEKEY );
		if ( mDefaultGroupName == null ) {
			mDefaultGroupName = MainActivity.instance( ).getGroupName( );
		}
		if ( mDefaultGroupName == null ) {
			mDefaultGroupName = getResources( ).getString( R.string.group_suggestion0 );
		}
	}

	// Component creation and layout handled here
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View result = inflater.inflate(R.layout.fragment_group_naming, container, false);
		
		if ( result != null ) {
			// Name textfield
			// -------------------
			mGroupNameTVFake = ( EditText ) result.findViewById( R.id.naming_tvFake );
			mNameTV = ( EditText ) result.findViewById( R.id.naming_tv );
			// The field keeps its layout text when there is no default name; onCreate normally
			// guarantees one.
			if ( mNameTV != null && mDefaultGroupName != null ) {
				mNameTV.setText( mDefaultGroupName );
				if ( mGroupNameTVFake != null ) {
					mGroupNameTVFake.requestFocus( );
					hideSoftKeyboard( getActivity( ), mGroupNameTVFake );
				}
			}
			// Returning false leaves every editor action, such as the IME done key, to the field's
			// default handling.
			mNameTV.setOnEditorActionListener( new TextView.OnEditorActionListener( ) {

				@Override
				public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
					// Not handled
					return false;
				}
			} );
			// Clear button
			// -------------------
			mBtnClearName = ( ImageButton ) result.findViewById( R.id.btnClearName );
			if ( mBtnClearName != null ) {
				mBtnClearName.setOnClickListener( new View.OnClickListener( ) {
					@Override
					public void onClick(View v) {

						// Focus comes first so that the keyboard opened below types into the
						// emptied name field.
						mNameTV.requestFocus( );
						mNameTV.setText( "" );

						// Show keyboard
						showSoftKeyboard( getActivity( ), mNameTV );
					}
				} );
			}
			// Listview title
			// -------------------
			mSuggestionsTV = ( TextView ) result.findViewById( R.id.speakers_name_tv );
			if ( mSuggestionsTV != null ) {
				mSuggestionsTV.setText( getResources( ).getString( R.string.group_suggestion_subtitle ) );
			}
		}
		return result;
	}

	/**
	 * Asks the host activity to rebuild its options menu; does nothing while the fragment is
	 * detached.
	 */
	@SuppressLint("NewApi")
	public void updateOptionsMenu( )
	{
		SherlockFragmentActivity parent = getSherlockActivity( );
		if ( parent != null ) {
			parent.invalidateOptionsMenu( );
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No menu items are inflated; the menu callback is only used to reinstall the custom
		// back/done bar.
		showCustomActionView( getView( ) );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The id is read but not used; every item goes to the superclass.
		item.getItemId( );

		return super.onOptionsItemSelected( item );
	}

	/* Dynamic loading and activation of AirControllerReceiver */
	@Override
	public void onResume( )
	{
		super.onResume( );

		// Receivers registered here are unregistered in onPause, so broadcasts only arrive while
		// the fragment is resumed.
		listenToAirControllerBroadcasts( );
		listenToAllOnlineDMRBroadcasts( );

		// Initialize current DMR and register for events from current DMR
		updateCurrentDMR( );
		// Add the suggestions list adapter
		addListAdapter( );
        // The custom bar is reinstalled on every resume, so it replaces whatever bar the host
        // showed before.
        showCustomActionView(getView());
	}

	@Override
	public void onPause( ) {
		// Receivers are released before super.onPause; the keyboard is then hidden using the name
		// field's window token.
		unregisterReceivers( );

		// Hide keyboard
		if ( MainActivity.instance( ) != null ) {
			InputMethodManager imm = (InputMethodManager)MainActivity.instance( ).getSystemService( Context.INPUT_METHOD_SERVICE );
			// Hide keyboard
			imm.hideSoftInputFromWindow( mNameTV.getApplicationWindowToken( ), 0 );
		}

		super.onPause( );
	}

	/**
	 * A single unregisterReceiver call removes every filter registered for that receiver,
	 * including the per-DMR filters added by listenToDMRBroadcasts; the fields are then set to
	 * null so a second call does nothing.
	 */
	private void unregisterReceivers() {
		Activity parent = getActivity( );
		if ( parent != null && mCtrlReceiver != null ) {
			parent.unregisterReceiver( mCtrlReceiver );
			mCtrlReceiver = null;
		}
		if ( parent != null && mDMRReceiver != null ) {
			parent.unregisterReceiver( mDMRReceiver );
			mDMRReceiver = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy( ) {
		
		super.onDestroy( );
	}

	/**
	 * Updates the current selected DMR internal variable and initializes the UI with its content/state.
	 */
	private void updateCurrentDMR( ) {
		// Update the current DMR from the activity main activity
		MainActivity parent = ( MainActivity ) getActivity( );
		// Takes the current DMR from MainActivity; when it has a component, starts the metadata
		// and artwork downloads and then registers for speaker events, otherwise it only logs.
		if ( parent != null && parent instanceof MainActivity ) {
			AirDMR newDMR = parent.getCurrentDMR( );

			this.mDMR = newDMR;

			if ( this.mDMR != null ) {
				// Initialize device data
				if ( this.mDMR != null && this.mDMR.getComponent( ) != null ) {
					// Download metadata and cover art
					this.mDMR.getComponent( ).downloadServiceMetadata( );
					this.mDMR.getComponent( ).downloadArtwork( );
				}


				// Initialize UI
				ALog.d( "SpeakersFrag", "updated to DMR - " + this.mDMR.getName( ) + ", uuid:" + this.mDMR.getUUID( ) );
			}

			// Register for updates
			if ( this.mDMR != null && this.mDMR.getComponent( ) != null ) {
				// Registration runs on each resume, since updateCurrentDMR is called from
				// onResume.
				this.mDMR.getComponent( ).registerSpeakerEvents( );
			}
		} else {
			ALog.d( "SpeakersFrag", "No DMR Set - No Activity bound" );
		}
	}
	
	/**
	 * Returns true whenever the fragment is attached, whether or not the list was rebuilt. The
	 * list holds the five suggestion strings in order; row 0 is pre-checked only when the default
	 * name equals suggestion 0 ignoring case. Example: a default of "Kitchen" from newInstance
	 * leaves every row unchecked, while no argument and no stored group name makes onCreate pick
	 * suggestion 0, so row 0 is checked.
	 */
	private boolean addListAdapter( ) {

		boolean result = false;
		Context context = getActivity( );

		if ( context != null ) {
			if ( mNameSuggestionsAdapter == null || mNameSuggestionsAdapter.isEmpty( ) ) {
				// Load the suggestions to show as string array
				ArrayList<String> suggestions = new ArrayList<String>( );
				suggestions.add( getResources( ).getString( R.string.group_suggestion0 ) );
				suggestions.add( getResources( ).getString( R.string.group_suggestion1 ) );
				suggestions.add( getResources( ).getString( R.string.group_suggestion2 ) );
				suggestions.add( getResources( ).getString( R.string.group_suggestion3 ) );
				suggestions.add( getResources( ).getString( R.string.group_suggestion4 ) );
				// Create the adapter for the suggestions
				mNameSuggestionsAdapter = new ArrayAdapter<String>( context,
						R.layout.listitem_groupnaming,
						R.id.listitem_groupnaming_tv,
						suggestions );
				// Set the adapter
				setListAdapter( mNameSuggestionsAdapter );
				
				// Checkbox adjustments
				ListView listView = getListView( );
				// Disable per item focus (would disable item selection)
				listView.setItemsCanFocus( false );
				// Select the new group text (initial is the default one)
				if ( mDefaultGroupName == null || mDefaultGroupName.equalsIgnoreCase( getResources( ).getString( R.string.group_suggestion0 ) ) ) {
					// Checking row 0 shows the default suggestion as already chosen.
					listView.setItemChecked( 0, true );
				}
			}
			result = true;
		}

		return result;
	}
	
	/**
	 * Only listen to route connection status from controller
	 */
	private void listenToAirControllerBroadcasts( )
	{
		Activity parent = getActivity( );
		if ( parent != null ) {
			// Only the two Wi-Fi actions are put in the filter used by AirControllerReceiver.
			IntentFilter ctlActions = new IntentFilter( );
			// Reserve for more intents that come from controller
			ctlActions.addAction( "WIFI_NOT_CONNECTED" );
			ctlActions.addAction( "WIFI_CONNECTED" );

			// A fresh receiver each resume; the previous one was released and set to null in
			// onPause.
			mCtrlReceiver = new AirControllerReceiver( );
			parent.registerReceiver( mCtrlReceiver, ctlActions );
		}
	}

	private void listenToAllOnlineDMRBroadcasts( )
	{
		// Get list of active DMRs
		Activity parent = getActivity( );
		if ( parent != null && parent instanceof MainActivity ) {
			// The shared DMR receiver is registered once for each online DMR, each time with that
			// DMR's own action filter.
			Set< AirDMR > DMRs = ((MainActivity)parent).getOnlineDMRs( );
			for ( AirDMR dmr : DMRs ) {
				listenToDMRBroadcasts( dmr );
			}
		}
	}

	private void listenToDMRBroadcasts( AirDMR dmr )
	{
		if ( dmr != null ) {
			if ( mDMRReceiver == null ) mDMRReceiver = new AirDMRReceiver( );
			// The receiver is created lazily and reused, so every DMR's filter points to the same
			// object and one unregister call clears them all.
			getActivity( ).registerReceiver( mDMRReceiver, dmr.getActionsFilter( 33554456 ) );
		}
	}

	// DMR related broadcasts
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The UUID is only used to look up a readable name for the log; an unknown UUID keeps
			// the placeholder.
			String uuid = intent.getStringExtra( "UUID" );
			// This will fail when DMR goes offline, but we're just gonna record some debug out
			String dbgName = "<unknown DMR>";
			if ( AirController.instance( ).getDMR( uuid ) != null ) {
				dbgName = AirController.instance( ).getDMR( uuid ).getName( );
			}

			// Every branch only logs; any device action other than offline, online or group status
			// falls into the last branch.
			if ( AirIntents.isDeviceActionInIntent( intent, "DMR_OFFLINE" ) ) {
				ALog.d( "SpeakersFrag", "DMR went offline - " + dbgName );
				
			} else if ( AirIntents.isDeviceActionInIntent( intent, "DMR_ONLINE" ) ) {
				ALog.d( "SpeakersFrag", "LastKnownDMR - DMR " + dbgName + " came online - uuid:"+ uuid );
			} else if ( AirIntents.isDeviceActionInIntent( intent, "DMR_GROUP_STATUS_UPDATED" ) ) {
				ALog.d( "SpeakersFrag", "Current device group status updated" );
			} else {
				ALog.d( "SpeakersFrag", "Volume on current device" );
			}
		}
	}

	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the UUID as well if part of the event
			String what = intent.getStringExtra( "UUID" );

			// When the changed DMR is known to the controller, the DMR receiver is also registered
			// for it, so devices found later are heard too.
			if ( AirIntents.isControllerActionInIntent( intent, "DMR_LIST_CHANGED" ) ) {
				ALog.d( "SpeakersFrag", "CTL_DMR_LIST_CHANGED" );

				AirDMR dmr = null;
				if ( what != null ) {
					dmr = AirController.instance().getDMR(what);
				}

				if ( dmr != null ) {
					ALog.d( "SpeakersFrag", "DMR list changed: " + dmr.getName( ) + "  - status: " + (dmr.isOnline( ) ? "online" : "offline"));
					// Start listening to event for this device once added / discovered
					listenToDMRBroadcasts (dmr);
				}
			} else if ( AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED" ) ) {
				ALog.d( "SpeakersFrag", "WIFI NOT CONNECTED" );
			} else if ( AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED" ) ) { 
				ALog.d( "SpeakersFrag", "WIFI CONNECTED" );
			} else {
				ALog.d( "SpeakersFrag", "Unhandled event from controller: " + intent.getAction( ) );
			}
		}
	}

	/** Item clicked - copy the suggestion into the name field */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		ALog.d( "Fragment", "Clicked group name suggestion" );
		if ( mNameSuggestionsAdapter != null ) {
			// After copying the suggestion, the cursor is moved to the end of the text and the
			// keyboard is opened so the user can edit the name.
			String name = mNameSuggestionsAdapter.getItem( position );
			if ( name != null && mNameTV != null ) {
					mNameTV.setText( name );
					mNameTV.setSelection( mNameTV.getText( ).length( ) );
					// Show keyboard
					if ( MainActivity.instance( ) != null ) {
						InputMethodManager imm = (InputMethodManager)MainActivity.instance( ).getSystemService( Context.INPUT_METHOD_SERVICE );
						// Show keyboard
						imm.showSoftInput( mNameTV, 0 );
					}
			}
		}
	}
		
	/**
	 * Both helpers need a non-null activity and view; the keyboard is hidden using the view's
	 * window token.
	 */
	public static void hideSoftKeyboard( Activity activity, View view ) {

        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        //Hide keyboard
        imm.hideSoftInputFromWindow( view.getApplicationWindowToken( ), 0 );
    }
	
	public static void showSoftKeyboard( Activity activity, View view ) {

        InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        //Show keyboard
        imm.showSoftInput( view, 0 );
    }
	
	/** Inflates custom back/done action bar view into MainActivity */
	@SuppressLint({ "NewApi", "InflateParams" })
    private void showCustomActionView( View v ) {
		
		// Inflated without a parent, hence the InflateParams suppression; the action bar becomes
		// its parent through setCustomView.
		LayoutInflater inflater = ( LayoutInflater ) getActivity( ).getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = inflater.inflate( R.layout.actionview_back_done_layout, null );

        // Show custom action bar view

        ActionBar mActionBar = getSherlockActivity( ).getSupportActionBar( );
        if ( mActionBar != null ) {
        	// Home, up and title are turned off so the custom back/done view fills the bar alone.
        	mActionBar.setDisplayHomeAsUpEnabled( false );
	        mActionBar.setDisplayShowHomeEnabled( false );
	        mActionBar.setDisplayShowTitleEnabled( false );
	        mActionBar.setDisplayShowCustomEnabled( true );
	        mActionBar.setCustomView( view );
	        mActionBar.show( );
        }


        // Cancel Button
        // ---------------------------
        ImageButton btnCancel = ( ImageButton ) view.findViewById( R.id.btnActionCancel );
        // Cancel leaves without saving, using the same back navigation as the system back key.
        if ( btnCancel != null ) {
        	btnCancel.setOnClickListener( new View.OnClickListener( ) {

                public void onClick( View v ) {
                	
                	// Go back
                	MainActivity.instance( ).onBackPressed( );
                }
            } );
        }

        // Done Button
        // ---------------------------
        ImageButton btnDone = ( ImageButton ) view.findViewById( R.id.btnActionDone );
        if ( btnDone != null ) {
        	btnDone.setOnClickListener( new View.OnClickListener( ) {

                public void onClick( View v ) {
                	
                	// Apply the group name
                	if ( mDMR != null && mDMR.getComponent( ) != null ) {
						// Until updateCurrentDMR has found a DMR with a component, tapping Done
						// has no effect.
						performDone( );
                	}
                }
            } );
        }

        // Setup Title
        // ---------------------------
        TextView titleTV = ( TextView ) view.findViewById( R.id.actionview_title );
        if ( titleTV != null ) {
        	titleTV.setText( R.string.group_name );
        }
    }

	/**
	 * The name is saved only when the field is not empty; whitespace still counts as a name. Back
	 * navigation runs before the CREATE_GROUP broadcast, which goes through the application-wide
	 * LocalBroadcastManager, so only receivers inside this process get it.
	 */
	private void performDone( ) {
		
		// Set the new group name
		ALog.d( "GroupsFrag", "performDone() invoked" );
		
		if ( mNameTV != null ) {
			if ( mNameTV.getText( ).toString( ) != null && !mNameTV.getText( ).toString( ).equals( "" ) ) {
				MainActivity.instance( ).setGroupName( mNameTV.getText( ).toString( ) );
			}
		}

		// Go back
		MainActivity.instance( ).onBackPressed( );

		// Forward the event to other intention receivers
		ALog.d( "GroupsFrag", "performDone() sending CREATE_GROUP intent" );

		Intent groupAction = new Intent( );
		groupAction.setAction( "CREATE_GROUP" );
		LocalBroadcastManager.getInstance( AirController.instance( ).getApp( ) ).sendBroadcast( groupAction );
	}

	
}
