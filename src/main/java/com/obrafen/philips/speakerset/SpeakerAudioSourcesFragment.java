/*
 * Lists the audio sources that can be selected on the speaker MainActivity reports as current: aux
 * in, Bluetooth, Bluetooth pairing and standby. Tapping a row switches that speaker to the chosen
 * source. While resumed, two receivers are registered. One listens for VIEW_DMR_CHANGED and
 * re-reads the current speaker, and the other listens for that speaker's device events and is
 * swapped out whenever the speaker changes. Each device event and each tap rebuilds the filtered
 * list and hands it to an adapter that is created on the first update. Both receivers are removed
 * in onPause, which also saves the scroll position restored in onResume.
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
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;
import com.philips.mrslib.Generation2.StandbySource;

import java.util.Vector;

/**
 * Displays the audio source list for the currently selected speaker -
 * the current DMR in the MainActivity.
 */
public class SpeakerAudioSourcesFragment extends SherlockListFragment {
    
	//Our cached version of the audio source list for the speaker
	private AudioSourceListAdapter mAudioSourceListAdap;
	
	//The current speaker for which the audio sources are being displayed
	private AirDMR mDMR = null;

	//The scroll position, restored when the fragment is resumed
	private int mListScrollY = 0;

	/**
	 * Receiver for the current speaker's device events; replaced in updateCurrentDMR and null
	 * while paused.
	 */
	private AirDMRReceiver mDMRReceiver;
	/**
	 * Receiver for current-speaker changes; registered in onResume, unregistered and set to null
	 * in onPause.
	 */
	private DMRChangeReceiver mChangeReceiver = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment take part in the host's options menu through onCreateOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_audiosources, container, false);
        return rootView;
    } 
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    ListView list = getListView();
	    if (list != null) {
	    	// Keeps focus on whole rows so taps reach onListItemClick rather than focusable child
	    	// views.
	    	list.setItemsCanFocus(false);
	    }    
	}
    
	@Override
	public void onResume() {
		super.onResume();

		// The change receiver is registered first. updateCurrentDMR then registers the per-speaker
		// receiver and fills the list before the scroll position is restored.
		listenToDMRSelections();
		updateCurrentDMR();

		if (getListView() != null) {
			// First visible row saved in onPause; it is 0 on the first resume.
			getListView().setSelection(mListScrollY);
		}
		 
		// The host is expected to be MainActivity; any other activity makes this cast throw.
		MainActivity parent = (MainActivity)getActivity();
		if (parent != null) {
			ActionBar ab = parent.getSupportActionBar();
			if (ab != null) {
				ab.setTitle(R.string.audiosources_title);
			}
		}
	}
    
    @Override
	public void onPause() {
		super.onPause();
		
		Activity parent = getActivity();
		if (parent != null) {
	    
			// The fields are set to null after unregistering, so a later pause does not unregister
			// the same receiver twice and the next resume registers new ones.
			if (mDMRReceiver != null) {
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			
			if (mChangeReceiver != null) {
				parent.unregisterReceiver(mChangeReceiver);
				mChangeReceiver = null;
			}
	
			if (getListView() != null) {
				// Index of the first visible row, restored through setSelection on the next
				// resume.
				mListScrollY = getListView().getFirstVisiblePosition();
			}
			// Turns off the host action bar's indeterminate progress spinner when this screen is
			// left.
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}
    
    @Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
    public void updateOptionsMenu() {
		    SherlockFragmentActivity parent = getSherlockActivity();
			if (parent != null) {
				// Asks the host to rebuild its options menu, which calls onCreateOptionsMenu
				// again.
				parent.invalidateOptionsMenu();
			}
	}
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		
		if (mAudioSourceListAdap != null) {
			// Positions map onto the adapter's filtered list, in the order it was built in
			// updateAudioSourceListAdapter.
			DMRSource selected = mAudioSourceListAdap.getSourceForPosition(position);
			if (selected != null) {
				
				MainActivity parent = (MainActivity)getActivity();
				if (parent != null && parent instanceof MainActivity) {
					//Switch the current speaker to the selected source
					if (selected instanceof AuxInSource) {
                        if (parent != null) {
                            // Each branch acts on the activity's current speaker at the moment of
                            // the tap, not on mDMR. Aux, Bluetooth and pairing are only switched
                            // on when that mode is not already active.
                            AirDMR AuxInDmr = parent.getCurrentDMR();
                            if (AuxInDmr != null) {
                                if ((AuxInDmr.getComponent() != null  && !AuxInDmr.getComponent().isAuxInMode())){
                                    AuxInDmr.getComponent().setAuxInMode();
                                }
                            }
                        }
                        
                    } else if (selected instanceof BluetoothSource) {
                        if (parent != null) {
                            AirDMR BluetoothDmr = parent.getCurrentDMR();
                            if (BluetoothDmr != null) {
                                if ((BluetoothDmr.getComponent() != null  && !BluetoothDmr.getComponent().isBluetoothMode())){
                                    BluetoothDmr.getComponent().setBluetoothMode();
                                }
                            }
                        }                       
                    } else if (selected instanceof BluetoothSourcePairing) {
                        if (parent != null) {
                            AirDMR BluetoothDmr = parent.getCurrentDMR();
                            if (BluetoothDmr != null) {
                                if ((BluetoothDmr.getComponent() != null  && !BluetoothDmr.getComponent().isBluetoothPairingModeEnabled())){
                                    BluetoothDmr.getComponent().setBluetoothPairingMode(true);
                                }
                            }
                        }                                               
                    } else if (selected instanceof StandbySource) {
						if (parent != null) {
							AirDMR standbyDmr = parent.getCurrentDMR();
							if (standbyDmr != null) {
								if (standbyDmr.getComponent() != null) {
									// Standby toggles on every tap, so a second tap undoes the
									// first.
									standbyDmr.getComponent().toggleStandby();
								}
							}
						}
					}
					
					// Rebuilds the rows right away from the speaker's current sources; device
					// events received later rebuild them again.
					this.updateAudioSourceListAdapter();
					ALog.d("SpeakersFrag", "Selected source: " + selected.getName());
				} else {
					ALog.d("Fragment", "Audio Sources selection not updated - No Activity bound");
				}
			}
		}
    }
      
      
    /**
     * Handles broadcasts for the speaker it was registered for in updateCurrentDMR. Each known
     * action rebuilds the list. Going offline also shows MainActivity's offline toast, and a
     * failed settings change shows a long error toast. Unknown actions are only logged, and the
     * view is redrawn in every case.
     */
    public class AirDMRReceiver extends BroadcastReceiver 
    {	
        @Override
        public void onReceive(Context context, Intent intent) 
        {	 
            if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {
            	ALog.d("Fragment", "Current device sources updated");
            	updateAudioSourceListAdapter();	// just update the rows in the list view
                
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
            	ALog.d("Fragment", "Current device went offline - disabling listView");
            	MainActivity parent = (MainActivity)getActivity();
            	if (parent != null) {
            		// Passes mDMR, the speaker this receiver was registered for.
            		parent.showDMROfflineToast(mDMR);
            	}
            	updateAudioSourceListAdapter();	// just update the rows in the list view
                
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
            	ALog.d("Fragment", "Current device went online again - enabling listView");
            	updateAudioSourceListAdapter();	// just update the rows in the list view
            }
            else if( AirIntents.isDeviceActionInIntent(intent, "DMR_MODE_CHANGED"))
            {
            	ALog.d("Fragment", "Mode changed");
            	updateAudioSourceListAdapter();
            }
            else if (AirIntents.isDeviceActionInIntent(intent,
					"DMR_BLUETOOTH_STATUS_CHANGED")) {
				//Bluetooth status changed
				ALog.d("Fragment", "Bluetooth status changed");
				updateAudioSourceListAdapter();
			} else if (AirIntents.isDeviceActionInIntent(intent, 
						"DMR_DEVICE_SETTINGS_CHANGED_SUCCESSFULLY")) {
				ALog.d("Fragment", "Device settings successfully updated");
            	updateAudioSourceListAdapter(); 
            } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_DEVICE_SETTINGS_CHANGE_FAILED")) {
				ALog.d("Fragment", "Device settings change failed");
            	updateAudioSourceListAdapter(); 
            	// A toast needs a context, and getActivity() is null once the fragment is
            	// detached.
            	if (SpeakerAudioSourcesFragment.this.getActivity() != null) {
            		Toast.makeText(SpeakerAudioSourcesFragment.this.getActivity(), R.string.device_setting_change_failed, Toast.LENGTH_LONG).show();
            	}
            }
            else 
            {
            	ALog.d("Fragment", "Unknown event received from DMR");
            }
            
            // Forces a redraw after every event, including unknown ones.
            View v = SpeakerAudioSourcesFragment.this.getView();
            
            if (v != null) {
            	v.invalidate();
            }	
        }
    } 
	
	/**
	 * Creates the adapter on first use. It returns false only when there is no host activity. mDMR
	 * must be non-null here, which updateAudioSourceListAdapter checks before calling. Sources of
	 * any other type are dropped, so a speaker reporting aux, Bluetooth and one other kind gets
	 * two rows.
	 */
	private boolean addAudioSourceListAdapter() {
		
		MainActivity activity = (MainActivity)this.getActivity();
		
		if (activity == null) {
			return false;
		}
		
		Vector<DMRSource> audioSources = new Vector<DMRSource>();
		
		//Filter the audio sources so we only store the ones we want to show in the ListAdapter
		Vector<DMRSource> allSources = mDMR.getAudioSourcesAsCopy();
		// A null source list leaves the adapter with no rows, so the empty view is shown.
		if (allSources != null) {
			for (DMRSource source : allSources) {
				if (source instanceof AuxInSource 
						|| source instanceof StandbySource 
						|| source instanceof BluetoothSource
						|| source instanceof BluetoothSourcePairing) {
					audioSources.add(source);
				}
			}
		}
		
		mAudioSourceListAdap = new AudioSourceListAdapter(activity, R.layout.listitem_audiosource, activity, audioSources);		
		setListAdapter(mAudioSourceListAdap);	  	
		
		// Shows the layout's placeholder view whenever the filtered list has no rows.
		addAudioSourceListEmptyView(activity);
		
		return true;
	}

	private void addAudioSourceListEmptyView(Context context) {

		ListView list = getListView();
		// getView() is null before onCreateView or after the view is destroyed; the empty view is
		// skipped then.
		if (list != null && getView() != null) {

			View emptyView = getView().findViewById(R.id.emptylistview_audiosources);
			if(emptyView != null) {
				list.setEmptyView(emptyView);				
			}
		}
	}
	
	//Refreshes the adapter with the current speaker's audio sources
	private boolean updateAudioSourceListAdapter() {
		
		// Without a current speaker nothing changes, and any rows already shown stay in place.
		if (mDMR == null) {
			return false;
		}
		
		// Short-circuit order: the adapter is only created when none exists. On the first call its
		// rows are filled there and then filtered again and passed to setData below.
		if (mAudioSourceListAdap != null || addAudioSourceListAdapter()) {
	        //Update the list adapter
			MainActivity activity = (MainActivity)this.getActivity();
			if (activity != null) {
				Vector<DMRSource> audioSources = new Vector<DMRSource>();
				
				Vector<DMRSource> allSources = mDMR.getAudioSourcesAsCopy();
				if (allSources != null) {
					for (DMRSource source : allSources) {
						if (source instanceof AuxInSource 
								|| source instanceof StandbySource
								|| source instanceof BluetoothSource
								|| source instanceof BluetoothSourcePairing) {
							audioSources.add(source);
						}
					}
				}
				// Replaces the adapter's contents with the freshly filtered list.
				mAudioSourceListAdap.setData(audioSources);
			} else {
				return false;
			}				
		} else {
			ALog.d("Fragment", "AudioSourceListAdapter not updated - ListAdapter initialisation failed");
			return false;
		}
		
		return true;
	}   

	/**
	 * Reacts only to VIEW_DMR_CHANGED, the action it is registered for in listenToDMRSelections.
	 */
	public class DMRChangeReceiver extends BroadcastReceiver  
    {	
        @Override
        public void onReceive(Context context, Intent intent) 
        {	 
            if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
            	ALog.d("Fragment", "Received broadcast - current DMR changed");
            	updateCurrentDMR();	// will remove and re-add the broadcast receiver for the current AirDMR
                
            } 
        }
    } 
		
	private void updateCurrentDMR()
	{
		//The current device has been changed somewhere
		Activity parent = this.getActivity();

		// Needs the MainActivity host because the current speaker is read from it.
		if (parent != null && parent instanceof MainActivity) {

			//Unregister the AirDMR receiver for the old DMR object
			if (mDMRReceiver != null) {
				// The old speaker's receiver is removed before mDMR is replaced, so its events
				// stop refreshing this list.
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
		
			MainActivity main = (MainActivity)parent;
			
			// May be null. Then no device receiver is registered, and the update below returns
			// false without touching the rows.
			mDMR = main.getCurrentDMR();
			if (mDMR != null) {
				ALog.d("Fragment", "updated to DMR - " + mDMR.getName());
			
				// Registered only for a non-null speaker, using the action filter that speaker
				// provides.
				mDMRReceiver = new AirDMRReceiver();
				// bit mask of the device actions to listen to
				IntentFilter filter = mDMR.getActionsFilter(29392984);
	
				//Register the receiver to get the real time device updates
				parent.registerReceiver(mDMRReceiver, filter);
			}
			
			// Rebuilds the rows for the new speaker, creating the adapter on the first run.
			updateAudioSourceListAdapter();

		} else {
			ALog.d("Fragment", "No DMR Set - No Activity bound");
		}
	}
	
	
	/**
	 * A new receiver is created on each resume; this relies on onPause having unregistered the
	 * previous one.
	 */
	private void listenToDMRSelections() {
		Activity parent = this.getActivity();
		if (parent != null) {
			mChangeReceiver = new DMRChangeReceiver();
			parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
		}
	}
}
