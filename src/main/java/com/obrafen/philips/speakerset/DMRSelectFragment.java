/*
 * Shows a drop-down of MainActivity's online DMRs and keeps the activity's current DMR in step
 * with the user's choice, with broadcasts and with a UUID stored in shared preferences. At start,
 * if a UUID is stored but AirController does not yet know that DMR, the fragment waits up to ten
 * seconds before it gives up and fills the list. During that wait the spinner is not filled and
 * selections are ignored. Receivers registered in onResume and removed in onPause drive
 * updateCurrentDMR, updateSpinnerAdapter and updateNowPlayButton, which share mDMR and the three
 * last-known flags.
 */
package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.WebViewSource;

import java.net.URL;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DMRSelectFragment extends SherlockFragment 
implements IcsAdapterView.OnItemSelectedListener {


	/**
	 * Last current DMR seen by updateCurrentDMR. It is compared by UUID with the activity's
	 * current DMR to detect a change, and the adapter reads it to choose the spinner selection.
	 */
	private AirDMR mDMR;
	private DevicesSpinnerAdapter mSpinAdap;

	private ImageButton mNowPlayBtn;
	private IcsSpinner mDMRSpin;

	private AirControllerReceiver mCtrlReceiver;
	private AirDMRReceiver mDMRReceiver;
	
	/**
	 * While this is true and mFoundLastKnownDMR is false, updateSpinnerAdapter leaves the adapter
	 * untouched. It is cleared when no UUID is stored, when the stored DMR is found at start, or
	 * when the timer fires.
	 */
	private boolean mShowOnlyLastKnownDMR = true;
	private boolean mFoundLastKnownDMR = false;
	private TimerTask mDetectLastKnownTimerTask = null;
	/**
	 * While true, onItemSelected logs the choice but does not apply it. It is cleared on
	 * discovery, on timeout, or when no UUID is stored.
	 */
	private boolean mAwaitingLastKnownDMR = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSherlockActivity()
			.setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_speakers, container,false);
		return view;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Three outcomes: no stored UUID clears both wait flags; a stored and already known DMR is
		// applied at once; a stored but unknown DMR starts the ten-second wait.
		synchronized(this) {
			if(isLastKnownDMRSet()) {
				mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();
				if(mFoundLastKnownDMR == false) {
					ALog.d("SelectFrag", "Have not discovered LastKnownDMR, waiting up to 10 seconds");
					mAwaitingLastKnownDMR = true;
					// A daemon timer does not keep the process alive. The task cancels its own
					// timer, so the timer thread ends after the single run.
					final Timer t = new Timer(true);
					mDetectLastKnownTimerTask = new TimerTask() {
						@Override
						public void run() {
							t.cancel();
							// The task runs off the UI thread. If the fragment is detached by
							// then, nothing happens; otherwise the work is posted to the UI thread
							// because it touches views and the adapter.
							Activity a = getActivity();
							if(a != null) {
								a.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ALog.d("SelectFrag", "10 seconds: LastKnownDMR");
										// On timeout the wait flags are cleared whatever the final
										// lookup returns, so the full list is shown and later
										// selections take effect.
										mAwaitingLastKnownDMR = false;
										mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();
										mShowOnlyLastKnownDMR = false;
										updateCurrentDMR();
										updateSpinnerAdapter();
									}
								});
							}
						}
					};
					// 10 * 1000 ms gives a single run ten seconds after the fragment's activity is
					// created.
					t.schedule(mDetectLastKnownTimerTask, 10 * 1000);
				}
				else {				
					ALog.d("SelectFrag", "Have discovered LastKnownDMR");
					mShowOnlyLastKnownDMR = false;
				}
			}
			else {
				mShowOnlyLastKnownDMR = false;
				mAwaitingLastKnownDMR = false;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Receivers are registered before the refresh, so broadcasts that arrive after it are
		// handled.
		listenToAirControllerBroadcasts();
		listenToAllOnlineDMRBroadcasts();
		updateNowPlayButton();
		updateCurrentDMR();
		updateSpinnerAdapter();
	}


	@Override
	public void onPause() {
		Activity a = getActivity();
		
		// Each receiver exists only while it is registered. Nulling it after unregistering
		// prevents a second unregister, which Android rejects with IllegalArgumentException.
		if ((a != null) && (mCtrlReceiver != null)) {
			a.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		if ((a != null) && (mDMRReceiver != null)) {
			a.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		super.onPause();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	

	@Override
	public void onDestroy() {
		mSpinAdap = null;
		super.onDestroy();
	}

	
	/**
	 * Returns true only when the activity is a MainActivity and the lastUsedDMR preference holds a
	 * non-null string. The static gPreferences is filled lazily, and any exception leaves the
	 * result false.
	 */
	private boolean isLastKnownDMRSet() {
		boolean status = false;
		synchronized(this) {
			ALog.d("SelectFrag", "isLastKnownDMRSet()");
			Activity a = getActivity();
			if((a == null) || !(a instanceof MainActivity)) {
				ALog.d("SelectFrag", "isLastKnownDMRSet - No Activity bound");
			}
			else {		
				synchronized(this) {
					String dmrUUID = null;
					try {
						if(MainActivity.gPreferences == null) {
							MainActivity.gPreferences = MainActivity.instance().getSharedPreferences("com.philips.airstudio", Context.MODE_PRIVATE);
						}
						if(MainActivity.gPreferences != null)
							dmrUUID = MainActivity.gPreferences.getString("com.philips.airstudio.lastUsedDMR", null);
					}
					catch(Exception e) {
					}
					if(dmrUUID == null) {
						ALog.d("SelectFrag", "LastKnownDMR was not stored");
					}
					else {
						ALog.d("SelectFrag", "LastKnownDMR was stored: " + dmrUUID);
						status = true;
					}
				}
			}
		}
		return status;
	} 
	
	/**
	 * Looks up the stored UUID in AirController. If the DMR is known, it becomes the activity's
	 * current DMR, the wait flag is cleared, the views are refreshed and true is returned. Every
	 * call that finds the DMR applies it again, including calls from the DMR_ONLINE and
	 * DMR_LIST_CHANGED handlers.
	 */
	private boolean setCurrentDMRBasedOnLastKnownDMR() {
		boolean status = false;
		synchronized(this) {
			ALog.d("SelectFrag", "setCurrentDMRBasedOnLastKnownDMR()");
			Activity a = getActivity();
			if((a == null) || !(a instanceof MainActivity)) {
				ALog.d("SelectFrag", "setLastKnownDMR - No Activity bound");
			}
			else {		
				synchronized(this) {
					// set once a stored UUID has been looked up without error
					boolean uuidHandled = false;
					try {
						if(MainActivity.gPreferences == null) {
							MainActivity.gPreferences = MainActivity.instance().getSharedPreferences("com.philips.airstudio", Context.MODE_PRIVATE);
						}
					    String  dmrUUID = null;
					    if(MainActivity.gPreferences != null)
					    	dmrUUID = MainActivity.gPreferences.getString("com.philips.airstudio.lastUsedDMR", null);
					    if(dmrUUID != null) {
					    	AirDMR dmr = AirController.instance().getDMR(dmrUUID);
					    	if(dmr == null) {
					    		ALog.d("SelectFrag", "LastKnownDMR not yet discovered: " + dmrUUID);
					    	}
					    	else {
					    		// found lastKnownDMR - update UI:
								mAwaitingLastKnownDMR = false;
					    		((MainActivity)a).setCurrentDMR(dmr);
					    		updateCurrentDMR();
					    		updateSpinnerAdapter();
					    		ALog.d("SelectFrag", "LastKnownDMR discovered: " + dmrUUID);
					    		status = true;
					    	}
					    	// Set whether or not the DMR was found, so the log below appears only
					    	// when no UUID is stored or an exception occurred.
					    	uuidHandled = true;
					    }
					}
					catch(Exception e) {
					}
					if(!uuidHandled) {
						ALog.d("SelectFrag", "LastKnownDMR not discovered");
					}
				}
			}
		}			
		return status;
	} 
	
	/**
	 * Copies the activity's current DMR into mDMR. When it has changed to a non-null DMR with new
	 * firmware, an upgrade dialog is offered first.
	 */
	private void updateCurrentDMR() {	            
		MainActivity a = (MainActivity) getActivity();
		
	    if(a == null || !(a instanceof MainActivity)) {
	        ALog.d("SelectFrag", "No DMR Set - No Activity bound");
	    }
	    else {
	    	final MainActivity parent = a;
	    	AirDMR oldDMR = null;
			AirDMR current = null;
	        oldDMR = mDMR;
	        current = a.getCurrentDMR();
	        // Counts as a change when either side is null or the UUIDs differ. Example: old A and
	        // current A give no dialog; old null and current B with new firmware give the dialog;
	        // old A and current null change mDMR to null without a dialog.
	        if (!((oldDMR != null) && (current != null)) ||
	            !oldDMR.getUUID().equals(current.getUUID())) {
	            // DMR changed, so handle pertinent things:
	        	if(current != null) {
		        	// check for new firmware:
		        	final AirDMR newDMR = current;
		        	if(current.newFirmwareAvailable()) {
		                final AlertDialog.Builder builder = new AlertDialog.Builder(a);
		                builder.setTitle(R.string.software_update)
		                    .setMessage(R.string.new_firmware_available)
		                     .setNegativeButton(R.string.later, null)
		                    .setPositiveButton(R.string.upgrade_now,
		                                       new DialogInterface.OnClickListener() {
		                             public void onClick(DialogInterface dialog, int id) {
		                                 try {
		                            	// display firmware upgrade web view:
							            	URL targetURL = new URL(newDMR.getFirmwareUpgradeUrl());
							            	WebViewSource wvs = new WebViewSource(targetURL.toString(), getResources().getString(R.string.software_update), null, targetURL, false, false, false);
							            	if(parent != null) {
							            		parent.showDMRWebViewLayout(wvs);
							            	}
										} catch (Exception e) {
											ALog.d("SelectFrag", "Firmware upgrade view not shown: " + e);
											Toast.makeText(parent, parent.getString(R.string.software_update) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
									    }
		                             }
		                         })
		                    .setCancelable(true);
		                builder.show();
		            
		          	}
	          	}
	        }
	          
	        // Update UI elements
	        mDMR = current;
	      
	        // When mDMR is null the button is not updated here.
	        if (mDMR != null) {
	            updateNowPlayButton();
	            ALog.d("SelectFrag", "updated to DMR - " + mDMR.getName() + ", uuid:" + mDMR.getUUID());
	        }
	    }
	}

	/**
	 * Installs an adapter over an empty vector only when the activity, the view and mDMRSpin all
	 * exist. It registers this fragment as the selection listener and reports whether it
	 * succeeded.
	 */
	private boolean addSpinnerAdapter() {
		
		boolean success = false;
		Context context = getActivity();
		View v = getView();
		
		if((context != null) && (v != null)) { 
			
			// not allocated?
			if(mDMRSpin == null) {
			}
			
			if(mDMRSpin != null) {
				mSpinAdap = new DevicesSpinnerAdapter(context, 
													R.layout.spinneritem_dmr, 
													R.id.spinneritem_dmr_tv, 
													new Vector<AirDMR>());
				mSpinAdap.setDropDownViewResource(R.layout.spinneritem_dmr);
			
				mDMRSpin.setOnItemSelectedListener(this);
				mDMRSpin.setAdapter(mSpinAdap);
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Builds the list from the activity's online set, adjusted for the network, and pushes it into
	 * the adapter unless the start-up wait still hides it.
	 */
	private void updateSpinnerAdapter() {
		
		Activity a = getActivity();
		if((a == null) || !(a instanceof MainActivity)) {
			ALog.d("SelectFrag", "No online DMR`s shown - No Activity bound");
		}
		else {
			Set<AirDMR> onlineDMRs = ((MainActivity)a).getOnlineDMRs();
			
			// On a different network, the activity's current DMR is cleared and mDMR is refreshed
			// from it before the list is built.
			if(((MainActivity)a).connectedToDifferentNetworkThanCurrentDMR()) {
				((MainActivity)a).setCurrentDMR(null);
				updateCurrentDMR();
				ALog.d("SelectFrag", "Connected to different network - setting currentDMR to null");
			}
			
			if(((MainActivity)a).connectedToCurrentDMRNetwork()) {
				// On the current DMR's network, mDMR stays in the list even when it is no longer
				// online.
				if((mDMR != null) && !onlineDMRs.contains(mDMR)) { 
					onlineDMRs.add(mDMR);
					ALog.d("SelectFrag", "Connected to same network - Keeping offline DMR in list");
				}
			}
			
			// Example: a stored UUID with the DMR not found leaves the first flag true and the
			// second false, so the adapter is skipped until discovery or timeout.
			if((mShowOnlyLastKnownDMR == false) || mFoundLastKnownDMR) {
				// The adapter is created lazily on first need. If creation fails, the data is
				// dropped and only a log line records it.
				if((mSpinAdap != null) || addSpinnerAdapter()) {
					mSpinAdap.setData(onlineDMRs);
				}
				else {
					ALog.d("SelectFrag", "SpinnerAdapter not updated - SpinnerAdapter initialisation failed");
				}
			}
		}
	}

	
	/**
	 * The button is enabled only when mDMR exists, the home fragment is on top (checked only while
	 * an activity is attached), and the DMR is online with a playing source.
	 */
	private void updateNowPlayButton() {
		if(mNowPlayBtn != null) {
			if(mDMR == null) {
				mNowPlayBtn.setEnabled(false);			
			}
			else {
				MainActivity a = (MainActivity) getActivity();
			    if(a != null) {
					if(!a.homeFragmentOnTop()) {
						mNowPlayBtn.setEnabled(false);
						return;
					}
					else {
						mNowPlayBtn.setEnabled(true);				
					}
				}
					

				if((mDMR.getPlayingSourceAsCopy() != null) && mDMR.isOnline()) {
					// The listener is replaced on each update, and it checks mDMR again at click
					// time.
					mNowPlayBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(mDMR != null) {
								MainActivity a = (MainActivity) getActivity();
								if (a != null) {
									a.showNowPlayingLayout();
								}
							}
						}
					});
					mNowPlayBtn.setEnabled(true);
				}
				else {
					mNowPlayBtn.setEnabled(false);
				}			
			}
		}

	}
	
	@Override
	public void onItemSelected(IcsAdapterView<?> parentView, View selectedItemView, int pos, long id) {
		if(mSpinAdap != null) {
			AirDMR selDMR = mSpinAdap.getDMRForPosition(pos);
			if(selDMR != null) {
				Activity a = getActivity();
				
				if((a == null) || !(a instanceof MainActivity)) {
					ALog.d("SelectFrag", "DMR selection not updated - No Activity bound");
				}
				else {
					if(!mAwaitingLastKnownDMR) {
						((MainActivity)a).setCurrentDMR(selDMR);
						updateCurrentDMR();
						updateSpinnerAdapter();
					}
					ALog.d("SelectFrag", "Selected DMR: " + selDMR.getName());
				}
			}
		}
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parentView) {
	}
	
	/**
	 * Each call creates a new receiver. The onResume and onPause pairing keeps exactly one
	 * registered.
	 */
	private void listenToAirControllerBroadcasts() {
		Activity a = getActivity();
		if(a != null) {
			IntentFilter controllerActions = new IntentFilter();
			controllerActions.addAction("DMR_LIST_CHANGED");
			controllerActions.addAction("WIFI_NOT_CONNECTED");
			controllerActions.addAction("WIFI_CONNECTED");
			mCtrlReceiver = new AirControllerReceiver();
			a.registerReceiver(mCtrlReceiver, controllerActions);
		}
	}
	
	/**
	 * Covers only DMRs that are online at resume. DMRs that appear later are added through
	 * DMR_LIST_CHANGED.
	 */
	private void listenToAllOnlineDMRBroadcasts() {
		Activity a = getActivity();
		if((a != null) && (a instanceof MainActivity)) {
			Set<AirDMR> DMRs = ((MainActivity)a).getOnlineDMRs();
			for(AirDMR dmr : DMRs) {
				listenToDMRBroadcasts(dmr);
			}
		}
	}
	
	private void listenToDMRBroadcasts(AirDMR dmr) {
		if(dmr != null) {
			Activity a = getActivity();
			if(a != null) {
				// One receiver instance is shared, and each DMR adds another registration with its
				// own filter. The single unregister in onPause drops all of them.
				if(mDMRReceiver == null) {
					mDMRReceiver = new AirDMRReceiver();
				}
				IntentFilter filter = dmr.getActionsFilter(120);
				a.registerReceiver(mDMRReceiver, filter);
			}
		}
	}

	
	/**
	 * Reacts to per-DMR broadcasts. DMR_OFFLINE only logs, and any other action falls through to
	 * the final log line.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String uuid = intent.getStringExtra("UUID");
			String dmrName = "<unknown DMR>";
			// A UUID unknown to AirController keeps the placeholder name.
			if (AirController.instance().getDMR(uuid) != null){
				dmrName = AirController.instance().getDMR(uuid).getName();
			}
			
			if (AirIntents.isDeviceActionInIntent(intent,
					"DEVICE_ICON_UPDATED")) {
				ALog.d("SelectFrag", "DMR icon updated - " + dmrName);
				updateSpinnerAdapter();
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
				ALog.d("SelectFrag", "DMR went offline - " + dmrName);
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {	
				// A DMR came online, so the last known DMR may be available now:
				ALog.d("SelectFrag", "LastKnownDMR - DMR " + dmrName + " came online - uuid:" + uuid);
				// A DMR coming online may be the stored one, so the lookup is retried.
				mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();
			}
			else if (AirIntents.isDeviceActionInIntent(intent,
					"DMR_SOURCES_UPDATED")) {
				ALog.d("SelectFrag", "Current device sources updated - Updating Play button state");
				updateNowPlayButton();
			}
			else {
				ALog.d("SelectFrag", "Volume on current device");
			}
		}
	}
	
	public class AirControllerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		
			String uuid = intent.getStringExtra("UUID");
			
			if (AirIntents.isControllerActionInIntent(intent,
					"DMR_LIST_CHANGED")) {
				ALog.d("SelectFrag", "CTL_DMR_LIST_CHANGED");

				// A list change retries the stored DMR first. When the changed DMR is known, its
				// broadcasts are also subscribed to.
				mFoundLastKnownDMR = setCurrentDMRBasedOnLastKnownDMR();

				AirDMR currDMR = null;
				// The broadcast may carry no UUID, in which case only the list is refreshed.
				if(uuid != null)
					currDMR = AirController.instance().getDMR(uuid);

				if(currDMR != null){
					StringBuilder s = new StringBuilder();
					s.append("DMR list changed: ").append(currDMR.getName());
					s.append("  - status: ").append(currDMR.isOnline() ? "online" : "offline");
					ALog.d("SelectFrag", s.toString());
					
					// Also listen to the DMR that was just listed
					listenToDMRBroadcasts(currDMR);
				}
				
				updateSpinnerAdapter();

			}else if (AirIntents.isControllerActionInIntent(intent,
					"WIFI_NOT_CONNECTED")) {	
				ALog.d("SelectFrag", "WIFI NOT CONNECTED");
				updateSpinnerAdapter();
			}else if (AirIntents.isControllerActionInIntent(intent,
					"WIFI_CONNECTED")) {	
				ALog.d("SelectFrag", "WIFI CONNECTED");
				// Regaining WiFi refreshes the current DMR before the list; losing it refreshes
				// only the list.
				updateCurrentDMR();
				updateSpinnerAdapter();
			}else{				
				ALog.d("SelectFrag", "Unhandled event from controller: " + intent.getAction());
			}
		}
		
	}

	/**
	 * The vector handed to ArrayAdapter is the same one kept in onlineDMRs, so setData changes the
	 * adapter's contents directly.
	 */
	private class DevicesSpinnerAdapter extends ArrayAdapter<AirDMR> {
		
		private Vector<AirDMR> onlineDMRs;

		public DevicesSpinnerAdapter(Context context, int layoutId, int nameId,
				Vector<AirDMR> onlineDMRs) {
			super(context, layoutId,nameId, onlineDMRs);
			this.onlineDMRs = onlineDMRs;
		}
		
		/**
		 * Reuses the recycled row when one is given and fills in the name and icon. A position
		 * outside the vector builds no row.
		 */
		@Override 
		public View getView(int pos, View v, ViewGroup parent) {			
			View rowView = null;
		
			AirDMR dmr = getDMRForPosition(pos);
			
			if(dmr != null) {						
				
				if (v == null) {	
					Context context = getActivity();
					if(context == null)
						return null;
					
					LayoutInflater inflater = 
							(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.spinneritem_dmr, null);
		
				} else {
					rowView = v;
				}
						
				// Set DMR name:
				TextView tv = (TextView) rowView.findViewById(R.id.spinneritem_dmr_tv);
				tv.setText(dmr.getName());
				
				// Set DMR icon:
				ImageView iv = (ImageView) rowView.findViewById(R.id.spinneritem_dmr_iv);
				setDMRIcon(iv, dmr);
			}
			return rowView;
		}
		
		/**
		 * The drop-down rows use the same layout and content as the closed spinner.
		 */
		@Override
		public View getDropDownView(int pos, View v, ViewGroup parent) {
			return getView(pos, v, parent);
		}
			
		/**
		 * Rebuilds the vector from the set under its lock, then restores the selection and
		 * notifies the view. Positions follow the set's iteration order, and a null set leaves the
		 * list empty.
		 */
		public void setData(Set<AirDMR> DMRs) {
			
			synchronized(onlineDMRs) {
		
				onlineDMRs.clear();
				
				if(DMRs != null) {
					for(AirDMR dmr : DMRs) {
						onlineDMRs.add(dmr);
					}
				}			
				selectCurrentDMR();
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Example: mDMR not in the list gives indexOf -1, so position 0 is selected. A null mDMR
		 * leaves the selection unchanged.
		 */
		private void selectCurrentDMR() {
			if(mDMR != null) {
				int index = this.onlineDMRs.indexOf(mDMR);
				if(index >= 0 && index < onlineDMRs.size())
					mDMRSpin.setSelection(index);
				else
					mDMRSpin.setSelection(0);
			}
		}
	
		/**
		 * DMRs without a bitmap show the default renderer icon.
		 */
		private void setDMRIcon(ImageView iv, AirDMR dmr) {
			
			if(iv != null && dmr != null) {
				Bitmap curBitmap = dmr.getIconBitmap();
				if (curBitmap == null) {
					iv.setImageResource(R.drawable.image_devselect_renderer_icon_default);
				} else {
					iv.setImageBitmap(curBitmap);
				}
			}
		}
		
		/**
		 * Out-of-range positions return null, and onItemSelected ignores a null result.
		 */
		public AirDMR getDMRForPosition(int pos) {
			
			AirDMR dmr = null;
			
			synchronized(onlineDMRs) {
				if(onlineDMRs != null && pos >= 0 && pos < onlineDMRs.size()) {
					dmr = onlineDMRs.get(pos);
				}
			}
			return dmr;
		}
	}
}
