/*
 * Lets the user rename either the current speaker (DMR) or the group, in one list fragment whose
 * mode is fixed by the speakerNaming flag passed to newInstance. The text field is prefilled from
 * the arguments. onResume then overwrites it with the current DMR's name or MainActivity's group
 * name, and a list of canned suggestions below copies a tapped entry into the field. Nothing is
 * saved while typing: onPause commits a non-empty name, for a speaker only if it differs from the
 * current name, either to the DMR component (with an analytics event) or to MainActivity. onResume
 * registers broadcast receivers for the controller and every online DMR, and onPause unregisters
 * them, so the two must stay paired.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.util.Set;

import org.json.JSONObject;

// naming fragment for both speaker and group naming
public class NamingFragment extends SherlockListFragment {
	/**
	 * Argument key under which newInstance stores the default name that onCreate reads back.
	 */
	private static final String FRAGMENT_DEFAULTGROUPNAMEKEY = "com.philips.airstudio.fragment.defaultgroupnamekey";
	
	private EditText mNameTV = null;
	/**
	 * Focus holder: when the real field is prefilled, this field takes focus instead and the
	 * keyboard is hidden, so the name is shown without typing starting.
	 */
	private EditText mGroupNameTVFake = null;

	/**
	 * Name from the arguments, or MainActivity's group name when there are no arguments; it is
	 * only used to prefill the field before onResume replaces it.
	 */
	private String mDefaultGroupName = null;
	private ArrayAdapter<String> mNameSuggestionsAdapter;
	private ImageButton mBtnClearName = null;
	
	/**
	 * True renames the current speaker, false renames the group; it picks the suggestion list, the
	 * title, the live prefill and what onPause saves. newInstance sets it directly; it is not
	 * stored in the arguments.
	 */
	private boolean mSpeakerNaming = true;
	/**
	 * Taken from the is_tablet resource; it decides which action-bar control closes the screen.
	 */
	private boolean tabletMode = false;
	
	/**
	 * Created on each onResume and released in onPause.
	 */
	private AirControllerReceiver	mCtrlReceiver;			// Listens to Controller broadcasts
	private AirDMR mDMR						= null;			// Current DMR
	/**
	 * One receiver instance shared by all DMRs: each listenToDMRBroadcasts call registers it again
	 * with that DMR's filter, and the single unregister in onPause drops all of those
	 * registrations.
	 */
	private AirDMRReceiver mDMRReceiver;			// Listens to current DMR broadcasts

	/**
	 * A given extras bundle becomes the arguments itself, so the default-name key is written into
	 * the caller's bundle. speakerNaming must not be null, because it is unboxed into the boolean
	 * field.
	 */
	public static NamingFragment newInstance(String defaultGroupAndRoomName, Boolean speakerNaming, Bundle extras) {
		NamingFragment f = new NamingFragment();
		Bundle args = extras != null? extras : new Bundle();
		args.putString(FRAGMENT_DEFAULTGROUPNAMEKEY, defaultGroupAndRoomName);
		f.setArguments(args);
		f.mSpeakerNaming = speakerNaming;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// hide the progress indicator
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		
		// If the resource lookup throws, tabletMode keeps its default of false, which gives the
		// phone layout.
		try {
			tabletMode = getResources().getBoolean(R.bool.is_tablet);
		} catch (Exception e){}

		Bundle args = getArguments();
		// Arguments exist whenever the fragment came from newInstance, even when the name inside
		// is null; the MainActivity fallback only covers a fragment built without them.
		mDefaultGroupName = (args != null) ? args.getString(FRAGMENT_DEFAULTGROUPNAMEKEY) : MainActivity.instance().getGroupName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_naming, container, false);
		if(v != null) {
			mGroupNameTVFake = (EditText) v.findViewById(R.id.naming_tvFake);
			mNameTV = (EditText) v.findViewById(R.id.naming_tv);
			if(mNameTV != null && mDefaultGroupName != null) {
				mNameTV.setText(mDefaultGroupName);
				if(mGroupNameTVFake != null) {
					mGroupNameTVFake.requestFocus();
					hideSoftKeyboard(getActivity(), mGroupNameTVFake);
				}
			}
			
			// Done on the keyboard leaves through MainActivity's back handling; the typed name is
			// saved by onPause, not here. Returning false leaves the action unconsumed, so the
			// default editor handling still runs.
			mNameTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
					if(actionID == EditorInfo.IME_ACTION_DONE) {
						MainActivity.instance().onBackPressed();
					}
					return false;
				}
			});

			mBtnClearName = (ImageButton) v.findViewById(R.id.btnClearName);
			if(mBtnClearName != null) {
				// Clears the field, keeps focus on it and opens the keyboard so a new name can be
				// typed at once. onPause never saves an empty field, so clearing and then leaving
				// keeps the old name.
				mBtnClearName.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mNameTV.requestFocus();
						mNameTV.setText("");
						showSoftKeyboard(getActivity(), mNameTV);
					}
				});
			}
		}
		return v;
	}
	
	// Can be called internally to update action bar options menu
	@SuppressLint("NewApi")
	public void updateOptionsMenu() {
		// Asks the host activity to rebuild its options menu; nothing happens while the fragment
		// is detached.
		SherlockFragmentActivity parent = getSherlockActivity();
		if(parent != null) {
			parent.invalidateOptionsMenu();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds no menu items; it only rebuilds the custom action-bar title.
		showCustomActionView(getView());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home gets no special handling here and falls through to the default.
		case android.R.id.home:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Order matters: the receivers come first, then updateCurrentDMR sets mDMR, which the
		// speaker-mode prefill below reads.
		listenToAirControllerBroadcasts();
		listenToAllOnlineDMRBroadcasts();
		updateCurrentDMR();
		addListAdapter();
		
		showCustomActionView(getView());
		// The live name replaces the argument prefill from onCreateView. In speaker mode with no
		// current DMR, the prefill stays.
		if(mNameTV != null) {
			if(mSpeakerNaming) {
				if (mDMR != null) {
					mNameTV.setText(mDMR.getName());
				}
			} else {
				mNameTV.setText(MainActivity.instance().getGroupName());
			}
		}
	}
	
	@Override
	public void onPause() {
		// Receivers are removed first, so no broadcast reaches the fragment while it pauses.
		unregisterReceivers();

		if(mSpeakerNaming) {
			if(mDMR != null) {
				if((mDMR.getComponent() != null)) {
					// Saves only if the text differs from the DMR's name and is not empty.
					// Example: with the name Kitchen, a field of Kitchen or an empty field does
					// nothing; a field of Patio calls setDeviceName("Patio") and posts a
					// speaker-modified event carrying Patio.
					if(!mNameTV.getText().toString().equals(mDMR.getName())) {
						if(!mNameTV.getText().toString().equals("")) {
							mDMR.getComponent().setDeviceName(mNameTV.getText().toString());
							JSONObject JSONAttributes = DeviceJSON.getSpeakerJSON(mDMR.getComponent(), mNameTV.getText().toString());
	
							Analytics.instance().postUserActionEvent("speaker", "modified", "speakername", JSONAttributes);
						}
					}
				}
			}
		} else {
			// Group mode saves any non-empty text, even if it is unchanged.
			if(mNameTV != null && mNameTV.getText().toString() != null) {
				if(!mNameTV.getText().toString().equals("")) {
					MainActivity.instance().setGroupName(mNameTV.getText().toString());
				}
			}
		}
		
		// Closes the keyboard through the name field's window token, so it does not stay open once
		// the fragment pauses.
		if(MainActivity.instance() != null) {
			InputMethodManager imm = (InputMethodManager) MainActivity.instance().getSystemService(Service.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mNameTV.getApplicationWindowToken(), 0);
		}
		
		super.onPause();
	}

	/**
	 * Each receiver is nulled after unregistering, so a second call skips it; Android throws when
	 * a receiver that is not registered is unregistered.
	 */
	private void unregisterReceivers() {
		Activity a = getActivity();

		if((a != null) && (mCtrlReceiver != null)) {
			a.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		if((a != null) && (mDMRReceiver != null)) {
			a.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Takes the current DMR from MainActivity, which may be null. For a DMR with a component, it
	 * starts the metadata and artwork downloads and then registers for speaker events.
	 */
	private void updateCurrentDMR() {
		MainActivity parent = (MainActivity) getActivity();
		if(parent != null&& parent instanceof MainActivity) {
			AirDMR newDMR = parent.getCurrentDMR(); 
				mDMR = newDMR;
				if(mDMR != null) {
					if((mDMR != null) && (mDMR.getComponent() != null)) {
						mDMR.getComponent().downloadServiceMetadata();
						mDMR.getComponent().downloadArtwork();
					}
					ALog.d("SpeakersFrag", "updated to DMR - " + mDMR.getName() + ", uuid:" + mDMR.getUUID());
				}
			
			// now that we have a valid DMR, activate event listeners
			if((mDMR != null) && (mDMR.getComponent() != null)) {
				mDMR.getComponent().registerSpeakerEvents();
			}
		} else {
			ALog.d("SpeakersFrag", "No DMR Set - No Activity bound");
		}
	}

	/**
	 * Installs a fresh suggestion adapter on every resume: 13 speaker names or 5 group names, all
	 * from resources. Returns false and changes nothing when the fragment is not attached.
	 */
	private boolean addListAdapter()
	{
		boolean bReturn = false;
		Context c = getActivity();
		if (c != null)
		{
			ArrayList<String> suggestions = new ArrayList<String>();
			if(mSpeakerNaming) {
				suggestions.add(getResources().getString(R.string.speaker_suggestion1));
				suggestions.add(getResources().getString(R.string.speaker_suggestion2));
				suggestions.add(getResources().getString(R.string.speaker_suggestion3));
				suggestions.add(getResources().getString(R.string.speaker_suggestion4));
				suggestions.add(getResources().getString(R.string.speaker_suggestion5));
				suggestions.add(getResources().getString(R.string.speaker_suggestion6));
				suggestions.add(getResources().getString(R.string.speaker_suggestion7));
				suggestions.add(getResources().getString(R.string.speaker_suggestion8));
				suggestions.add(getResources().getString(R.string.speaker_suggestion9));
				suggestions.add(getResources().getString(R.string.speaker_suggestion10));
				suggestions.add(getResources().getString(R.string.speaker_suggestion11));
				suggestions.add(getResources().getString(R.string.speaker_suggestion12));
				suggestions.add(getResources().getString(R.string.speaker_suggestion13));
			} else {
				suggestions.add(getResources().getString(R.string.group_suggestion0));
				suggestions.add(getResources().getString(R.string.group_suggestion1));
				suggestions.add(getResources().getString(R.string.group_suggestion2));
				suggestions.add(getResources().getString(R.string.group_suggestion3));
				suggestions.add(getResources().getString(R.string.group_suggestion4));
			}
			mNameSuggestionsAdapter = new ArrayAdapter<String>(
					c, 
					R.layout.listitem_groupnaming, 
					R.id.listitem_groupnaming_tv,
					suggestions);

			setListAdapter(mNameSuggestionsAdapter);
			ListView lv = getListView();
			// Rows don't hand focus to their child views, so a tap reaches onListItemClick.
			lv.setItemsCanFocus(false);
			bReturn = true;
		} 

		return(bReturn);
	}

	/**
	 * Creates a new receiver on every call; onPause must unregister it before the next onResume
	 * replaces the reference.
	 */
	private void listenToAirControllerBroadcasts() {
		Activity a = getActivity();

		// Listen to the Controller's IntentBroadcasts
		if(a != null) {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("DMR_LIST_CHANGED");
			intentFilter.addAction("WIFI_NOT_CONNECTED");
			intentFilter.addAction("WIFI_CONNECTED");

			mCtrlReceiver = new AirControllerReceiver(); 
			a.registerReceiver(mCtrlReceiver, intentFilter);
		}
	}

	// Listens to the broadcasts of all online DMRs
	private void listenToAllOnlineDMRBroadcasts() {
		Activity a = getActivity();

		// Registers the shared DMR receiver once per online DMR known to MainActivity; an empty
		// set registers nothing.
		if((a!= null) && (a instanceof MainActivity)) {
			MainActivity ma = (MainActivity) a;
			Set<AirDMR> DMRs = ma.getOnlineDMRs();

			for(AirDMR dmr : DMRs) {
				listenToDMRBroadcasts(dmr);
			}
		}
	}
	/**
	 * Creates the shared receiver on first use and adds a registration with this DMR's action
	 * filter. The same DMR can be registered more than once, for example when its list-change
	 * broadcast arrives after onResume already covered it. The fragment must be attached, because
	 * getActivity() is used without a check.
	 */
	private void listenToDMRBroadcasts(AirDMR dmr) {
		if(dmr != null) {
			if(mDMRReceiver == null) mDMRReceiver = new AirDMRReceiver();
			getActivity().registerReceiver(mDMRReceiver, dmr.getActionsFilter(33554456));
		}	
	}		// listenToDMRBroadcasts

	/**
	 * On DMR_LIST_CHANGED with a UUID the controller knows, starts listening to that DMR whether
	 * it is online or offline; Wi-Fi changes and any other action are only logged.
	 */
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uuid = intent.getStringExtra("UUID");

			if(AirIntents.isControllerActionInIntent(intent, "DMR_LIST_CHANGED")) {

				ALog.d("SpeakersFrag", "CTL_DMR_LIST_CHANGED");

				AirDMR dmr = null;
				if(uuid != null) {
					dmr = AirController.instance().getDMR(uuid);
				}

				if(dmr != null) {	
					ALog.d("SpeakersFrag", "DMR list changed: " + dmr.getName() + "  - status: " + (dmr.isOnline() ? "online" : "offline"));

					listenToDMRBroadcasts(dmr);
				}
			} else if(AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
				ALog.d("SpeakersFrag", "WIFI NOT CONNECTED");
			} else if(AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
				ALog.d("SpeakersFrag", "WIFI CONNECTED");
			} else {
				ALog.d("SpeakersFrag", "Unhandled event from controller: " + intent.getAction());
			}
		}		// onReceive
	}		// Class AirControllerReceiver

	/**
	 * Only logs device events. The name falls back to <unknown DMR> when the controller has no DMR
	 * for the UUID, and any action other than offline, online or group-status is logged as a
	 * volume event.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String uuid = intent.getStringExtra("UUID");
	        String deviceName = "<unknown DMR>";
	        
	        if(AirController.instance().getDMR(uuid) != null) {
	        	deviceName = AirController.instance().getDMR(uuid).getName();
	        }
	        
	        if(AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {

	            ALog.d("SpeakersFrag", "DMR went offline - " + deviceName);
	            
	        } else if(AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
	        	ALog.d("SpeakersFrag", "LastKnownDMR - DMR " + deviceName + " came online - uuid:" + uuid);
	        } else if(AirIntents.isDeviceActionInIntent(intent, "DMR_GROUP_STATUS_UPDATED")) {
	            ALog.d("SpeakersFrag", "Current device group status updated");
	        } else {
	        	ALog.d("SpeakersFrag", "Volume on current device");
	        }
		}
	}		// class AirDMRReceiver
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		ALog.d("Fragment", "Clicked group name suggestion");
		
		if(mNameSuggestionsAdapter != null) {
			// Copies the tapped suggestion into the field, moves the cursor to its end and shows
			// the keyboard for further editing; a 7-character suggestion leaves the cursor at 7.
			// Nothing is saved until onPause.
			String selected = mNameSuggestionsAdapter.getItem(pos);
			if(selected != null) {
				if(mNameTV != null) {
					mNameTV.setText(selected);
					mNameTV.setSelection(mNameTV.getText().length());
					if(MainActivity.instance() != null) {
						InputMethodManager imm = (InputMethodManager) MainActivity.instance().getSystemService(Service.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mNameTV, 0);
					}
				}
			}
		}
	}
	
	/**
	 * Closes the soft keyboard for the window that the given view belongs to.
	 */
	public static void hideSoftKeyboard(Activity activity, View view) {
	    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Service.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	public static void showSoftKeyboard(Activity activity, View view) {
 		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Service.INPUT_METHOD_SERVICE);
		// Flags of 0 make a plain request for the keyboard, not a forced one.
		imm.showSoftInput(view, 0);
	}
	
	/**
	 * Inflates a new title view on every call and sets it as the action bar's custom view with
	 * home and title hidden, so repeated calls replace the view rather than stack it. The phone
	 * back area and the tablet cancel button both route to MainActivity's back handling, and the
	 * title shows speaker name or group name according to the mode.
	 */
	@SuppressLint({ "NewApi", "InflateParams" }) 
	@SuppressWarnings("deprecation")
	private void showCustomActionView(View DummyView) {

		  // inflate custom view
		  LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  // No parent here; the action bar attaches the view in setCustomView.
		  View actionBar = li.inflate(R.layout.actionview_title_layout, null);

		  ActionBar actionbar = getSherlockActivity().getSupportActionBar();
		  if(actionbar != null) {
			  	actionbar.setDisplayHomeAsUpEnabled(false);
			  	actionbar.setDisplayShowHomeEnabled(false);

				actionbar.setDisplayShowTitleEnabled(false);
				actionbar.setDisplayShowCustomEnabled(true); 

				actionbar.setCustomView(actionBar);
				actionbar.show();
		  }

		  if(!tabletMode) {
			  LinearLayout l = (LinearLayout)  actionBar.findViewById(R.id.actionview_title_back_ll);
		
			  if(l != null) {
				  l.setOnClickListener(new OnClickListener() {
		
					@Override
					public void onClick(View v) {
						MainActivity.instance().onBackPressed();
					}
				});
			  }
			} else {
				ImageButton b = (ImageButton) actionBar.findViewById(R.id.btnActionCancel);
				if(b != null) {
					b.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MainActivity.instance().onBackPressed();
						}
					});
				}
			}

		  TextView tv = (TextView) actionBar.findViewById(R.id.actionview_title);

		  if(tv != null) {
			  if(mSpeakerNaming) {
				  tv.setText(R.string.speaker_name);
			  } else {
				  tv.setText(R.string.group_name);
			  }
		  }
	}
}
