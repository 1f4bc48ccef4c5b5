/*
 * Shows the music sources of the currently selected DMR in a list. When the list is empty, it
 * fills a placeholder with a message and a button that depend on the Wi-Fi state. onResume
 * registers three broadcast receivers, takes the current DMR from the hosting MainActivity and
 * sets the placeholder; onPause unregisters the receivers and cancels any pending discovery timer.
 * Wi-Fi, DMR-selection and per-device broadcasts re-read the DMR's sources into the adapter and
 * recompute the placeholder. The adapter copies sources into its own Vector, marks the playing
 * source, fades rows while the DMR is offline and allows clicks only while it is online.
 */
package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.widget.SearchView;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.DeviceSettingsSource;
import com.philips.mrslib.Generation2.StandbySource;
import com.philips.mrslib.LocalSource;
import com.philips.mrslib.NetworkSource;
import com.philips.mrslib.WebViewSource;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DMREqualizerFragment extends SherlockListFragment {

	/**
	 * Registered against the current DMR's action filter in updateCurrentDMR. It is unregistered
	 * before a new one is made, so at most one is held at a time.
	 */
	private AirDMRReceiver mDMRReceiver;
	
	/**
	 * Created in listenToDMRChanges from onResume, then unregistered and nulled in onPause, the
	 * same as mCtrlReceiver below.
	 */
	private DMRChangeReceiver mChangeReceiver;
	private AirControllerReceiver mCtrlReceiver;
	
	/**
	 * The DMR last fetched from MainActivity, or null when none is selected. The adapter treats
	 * null as an offline DMR and disables every row.
	 */
	private AirDMR mDMR;
	/**
	 * Created lazily by addListAdapter on the first update that has an activity. It stays null
	 * until then.
	 */
	private EQListAdapter mListAdap;
	
	/**
	 * One-shot task that replaces the searching message with a timed-out message and shows the
	 * setup button. It is cancelled in both applyPlaceholders and onPause.
	 */
	private TimerTask mDiscoveryTimerTask = null;
	private Timer mDiscoveryTimer = null;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_dmrequalizers, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * Receivers are registered and the DMR and sources are loaded before applyPlaceholders runs.
	 * applyPlaceholders reads views through getView(), which exists here because onCreateView has
	 * already returned.
	 */
	public void onResume() {
		super.onResume();

		listenToDMRChanges();
		listenToAirControllerBroadcasts();
		
		updateCurrentDMR();

		Activity parent = getActivity();
		
		if (parent != null) {
			parent.setTitle(R.string.sound_settings_title);
		}

		applyPlaceholders();
		
		getListView().setFocusable(false);
		getListView().setFocusableInTouchMode(false);
	}
	
	public void onPause() {
		super.onPause();

		Activity parent = getActivity();
		
		// Each receiver is nulled after unregistering. A later onPause or updateCurrentDMR then
		// skips it instead of unregistering it twice, which Android rejects with
		// IllegalArgumentException.
		if (parent != null && mCtrlReceiver != null) {
			parent.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		
		if (parent != null && mChangeReceiver != null) {
			parent.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		
		if (parent != null && mDMRReceiver != null) {
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		
		// Stopping the timer here keeps the 45 second task from rewriting the placeholder of a
		// paused fragment.
		if (mDiscoveryTimer != null) {
			mDiscoveryTimer.cancel();
			mDiscoveryTimer = null;
		}
		if (mDiscoveryTimerTask != null) {
			mDiscoveryTimerTask.cancel();
			mDiscoveryTimerTask = null;
		}
		
		// Clears the indeterminate progress indicator in case it is still spinning when the
		// fragment leaves the screen.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onDestroy() {
		// Drops the references to the DMR and adapter. A later recreation builds the adapter again
		// through addListAdapter.
		mDMR = null;
		mListAdap = null;
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		if (mListAdap == null) {
			return;
		}

	}

	/**
	 * Fetch the current DMR handle from the activity and listen to its broadcasts
	 */
	private void updateCurrentDMR() {
		
		// Only MainActivity can supply a DMR. With any other host, or no host, mDMR and the list
		// stay as they were.
		Activity parent = getActivity();
		if (parent == null || (parent instanceof MainActivity) == false) {
			ALog.d("Equalizer", "No DMR Set - No Activity bound");
			return;
		}
		
		// The previous DMR's receiver is removed first, so events from an earlier selection stop
		// reaching this fragment.
		if (mDMRReceiver != null) {
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		
		mDMR = ((MainActivity) parent).getCurrentDMR();
		
		// Listen to DMR broadcasts
		if (mDMR != null) {
			ALog.d("Equalizer", "updated to DMR - " + mDMR.getName());
			mDMRReceiver = new AirDMRReceiver();
			// The DMR builds the filter itself from the given value. The receiver then tells the
			// events apart with AirIntents.
			IntentFilter filter = mDMR.getActionsFilter(65624);
			parent.registerReceiver(mDMRReceiver, filter);
		}
		
		// Update ListAdapter 
		updateListAdapter();
	}
	
	/** Populate the list adapter that handles the source data */
	private boolean addListAdapter() {

		// Returns false without an activity, so updateListAdapter skips the update. mListAdap
		// stays null, so the next call tries again.
		Context con = getActivity();
		if (con == null) {
			return false;
		}
		
		// The empty view is attached before the adapter is set, so the empty adapter shows the
		// placeholder instead of a blank list.
		addDRMRourcesEmptyView(con);
		// The adapter keeps this empty Vector as dmrSources, and setData later refills that same
		// Vector in place.
		mListAdap = new EQListAdapter(con, R.layout.listitem_source,
				R.id.listitem_sources_tv, new Vector<DMRSource>());
		setListAdapter(mListAdap);
		
		return true;
	}
	

	/** Update the list adapter with new DMR data */
	private void updateListAdapter() {
		
		// Short-circuit evaluation runs addListAdapter only when no adapter exists yet, and bails
		// out if creating one fails.
		if (mListAdap == null && addListAdapter() == false) {
			ALog.d("Equalizer", "ListAdapter not updated - ListAdapter initialisation failed");
			return;
		}
		
		// With no DMR, null is passed and setData leaves the list empty.
		mListAdap.setData(mDMR == null ? null : mDMR.getMusicSourcesAsCopy());
	}
	
	/** Initialise the emptyListView */
	private void addDRMRourcesEmptyView(Context con) {
		
		ListView view = getListView();
		if (view == null) {
			return;
		}
		
		if (getView() == null) {
			return;
		}
		
		// The empty view is looked up in the fragment's own layout. If the id is not found, the
		// list keeps no empty view.
		View emptyView = getView().findViewById(R.id.emptylistview_dmrsources);
		if (emptyView != null) {
			view.setEmptyView(emptyView);
		}
	}
	
	/** Listening to new changes on DMRs **/ 
	private void listenToDMRChanges() {
		
		Activity parent = getActivity();
		
		if (parent != null) {
			mChangeReceiver = new DMRChangeReceiver();
			// Fires on a plain action string. The receiver then re-reads the current DMR from
			// MainActivity.
			parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
		}
	}
	
	/** Listening to new changes on the AirController **/
	private void listenToAirControllerBroadcasts() {
		
		Activity parent = getActivity();
		
		if (parent != null) {
			// Both Wi-Fi actions go to one receiver, which reruns the list update and the
			// placeholder logic.
			IntentFilter filter = new IntentFilter();
			filter.addAction("WIFI_CONNECTED");
			filter.addAction("WIFI_NOT_CONNECTED");
			
			mCtrlReceiver = new AirControllerReceiver();
			parent.registerReceiver(mCtrlReceiver, filter);
		}
	}

	/** ---------------------------- EMPTYVIEW METHODS BEGIN ---------------------------- */
	
	private void applyPlaceholders() {
		
		// Stop timertask - to be sure
		if (mDiscoveryTimer != null) {
			// Any earlier countdown is dropped first, so repeated calls never leave two discovery
			// timers running.
			mDiscoveryTimer.cancel();
			mDiscoveryTimer = null;
		}
		if (mDiscoveryTimerTask != null) {
			mDiscoveryTimerTask.cancel();
			mDiscoveryTimerTask = null;
		}
		
		Activity parent = getActivity();
		if (parent != null) {

			// Three cases follow. Wi-Fi is connected and no DMR is selected; Wi-Fi is connected
			// and a DMR is selected; or Wi-Fi is off or not connected, which offers the system
			// Wi-Fi settings.
			if (CustomWifiManager.getInstance(parent).isWifiOn() &&
					CustomWifiManager.getInstance(parent).isWifiConnectedToANetwork()) {

				if (((MainActivity) parent).getCurrentDMR() == null) {

					// If the setup button is already on screen with the setup text, the timed-out
					// state is kept and no new timer starts. For example, a Wi-Fi broadcast
					// arriving after the 45 seconds have passed leaves the setup button visible.
					Button btn = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
					String setupText = "";
					try { setupText = getResources().getString(R.string.action_wifisetup); } 
					catch (Exception e) {}
					
					// only if the setup button is not already shown
					if (! (btn != null && btn.isShown() && btn.getText().equals(setupText))) 
					{
						// hide the button for now
						setEmptyViewButtonVisibility(false);
						
						// set the placeholder message
						String message = null;
						String btnText = null;		

						try {
							message = getResources().getString(R.string.emptyview_speakers_searching_text);
							String ssid = CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork();
							// The SSID is appended in parentheses, giving the searching text
							// followed by " (MyNetwork)".
							message += " (" + ssid +")";
						} catch (Exception e) {}

						try { btnText = getResources().getString(R.string.action_wifisetup); }
						catch (Exception e) {}

						if (message != null) {
							setEmptyViewText(message);
						}
						if (btnText != null) {
							setEmptyViewButtonText(btnText);
							// The button gets its text and setup action here but stays hidden
							// until the timer shows it.
							setEmptyViewButtonSetupAction();
						}

						// timer task to get a setup button if no device is found on the
						// currently connected network
						Set<AirDMR> dmrs = ((MainActivity) parent).getOnlineDMRs();
						// The fallback is scheduled only when MainActivity reports an empty,
						// non-null set of online DMRs. If any DMR is online, or the set is null,
						// no timer starts.
						if (dmrs != null && dmrs.isEmpty()) {

							mDiscoveryTimerTask = new TimerTask() {
								@Override
								public void run() {
									// Runs on the Timer's own thread, so it only checks for an
									// activity and posts the view work through runOnUiThread.
									final Activity parent = getActivity();
									if (parent != null == false) {
										return;
									}

									// Notify on UI thread
									parent.runOnUiThread(new Runnable() {
										public void run() {

											// The activity is read again on the UI thread, since
											// the fragment can detach between posting and running.
											Activity parent = getActivity();
											if (parent != null) {
												String message = null;
												try {
													message = getResources().getString(R.string.emptyview_speakers_searching_text);
													String ssid = CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork();;
													// The final message is the searching text, the SSID
													// in parentheses, a blank line, the timed-out text,
													// then the connect-a-new-speaker text.
													message += " (" + ssid + ")\n\n";
													message += getResources().getString(R.string.emptyview_speakers_searching_timedout_text);
													message += " " + getResources().getString(R.string.emptyview_speakers_searching_connect_a_new_speaker_text);
												} 
												catch (Exception e) { }

												if (message != null) {
													setEmptyViewText(message);
												}

												String btnText = null;
												try { btnText = getResources().getString(R.string.action_wifisetup); } 
												catch (Exception e) {}

												if (btnText != null) {
													setEmptyViewButtonText(btnText);
													setEmptyViewButtonSetupAction();
													// In the no-DMR case, this is the only place the
													// setup button becomes visible.
													setEmptyViewButtonVisibility(true);
												}
											}
										}
									});
								}
							};
							// start timer
							Timer timer = new Timer();
							mDiscoveryTimer = timer;
							// Runs once after 45000 ms, which is 45 seconds, and does not repeat.
							timer.schedule(mDiscoveryTimerTask, 45000);
						}
					}

				}
				else {
					
					// hide the button while searching
					setEmptyViewButtonVisibility(false);

					// update the placeholder message
					String msg = getResources().getString(R.string.emptyview_speakers_searching_text);
					// With a DMR selected, the button stays hidden, only the searching message
					// with the SSID is shown, and no timer is started.
					msg += " (" + CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork() +")";

					setEmptyViewText(msg);
				}

			}
			else {
				
				// Waiting for user to turn on the WIFI & connect to a network
				String message = null;
				String btnText = null;		

				// Each lookup is guarded separately. A failed one leaves its value null, so only
				// that part of the placeholder is skipped.
				try { message = getResources().getString(R.string.emptyview_speakers_waiting_wifi_text); } 
				catch (Exception e) { }
				
				try { btnText = getResources().getString(R.string.open_wifi_settings); } 
				catch (Exception e) { }

				if (message != null) {
					setEmptyViewText(message);
				}
				
				if (btnText != null) {
					
					setEmptyViewButtonText(btnText);
					// The click opens the system Wi-Fi settings screen, and the button is shown
					// right away in this branch.
					setEmptyViewButtonWifiAction();
					setEmptyViewButtonVisibility(true);
				}
			}
		}
	}
	
	/**
	 * If the text view id is not in the layout, the call does nothing.
	 */
	private void setEmptyViewText(String text) {
		
		TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyview_dmrsources_tv);
		if (emptyTextView != null) {
			emptyTextView.setText(text);
		}
	}
	
	private void setEmptyViewButtonText(String text) {
		
		Button emptyButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		if (emptyButton != null) {
			emptyButton.setText(text);
		}
	}
	
	/** Show or hide the placeholder button */
	private void setEmptyViewButtonVisibility(boolean show) {

		// Hiding uses INVISIBLE rather than GONE, so the button keeps its space in the layout. It
		// is also disabled so it cannot be clicked.
		Button emptyViewButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		if (emptyViewButton != null) {
			
			if (show) {
				emptyViewButton.setEnabled(true);
				emptyViewButton.setVisibility(View.VISIBLE);
			}
			else {
				emptyViewButton.setEnabled(false);
				emptyViewButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/** Set wifi action to the button */
	private void setEmptyViewButtonWifiAction() {
		
		Button emptyViewButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		
		if (emptyViewButton != null) {
			// Setting a listener replaces the previous one, so the button performs whichever
			// action was set last, Wi-Fi settings or setup.
			emptyViewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Activity parent = getActivity();
					if (parent != null) {
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
				}
			});
		}
	}
	
	/** Set wifisetup action to the button */
	private void setEmptyViewButtonSetupAction() {
		
		Button emptyViewButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		
		if (emptyViewButton != null) {
			emptyViewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Activity parent = getActivity();
					if (parent != null) {
						Intent setupIntent = new Intent(parent.getApplicationContext(), WifiSetupActivity.class);
						// CLEAR_TOP with SINGLE_TOP reuses a WifiSetupActivity already in the task
						// and closes activities above it, instead of stacking a new instance.
						setupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(setupIntent);
					}
				}
			});
		}
	}
	/** ------------------------------------- EMPTYVIEW METHODS END -------------------------------------*/
	
	/** ----------------------------------- INNER CLASSES BEGIN -------------------------------------- */
	/** AIRCONTROLLER Broadcast Receiver */
	public class AirControllerReceiver extends BroadcastReceiver {

		/**
		 * Both actions run the same steps: refresh the list, then recompute the placeholder for
		 * the new Wi-Fi state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
				updateListAdapter();
				ALog.d("Equalizer", "Broadcast received - Network offline");
				applyPlaceholders();

			} else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
				// Inform ListView
				updateListAdapter();
				ALog.d("Equalizer", "Broadcast received - Network online");
				applyPlaceholders();
			}
		}
	}
	
	/** DMR_CHANGE Broadcast Receiver */
	public class DMRChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Calls updateCurrentDMR, which swaps the device receiver for the newly selected DMR
			// and refreshes the list.
			if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
				
				updateCurrentDMR();
			}
		}
	}

	/** DMR Broadcast Receiver */
	public class AirDMRReceiver extends BroadcastReceiver {

		/**
		 * Four device actions are handled; any other action is only logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			// List of current sources has been updated
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {

				// Retrieved the sources for this DMR
				ALog.d("Equalizer", "Current device sources updated");

				// stop refresh indicator on actionbar
				Context con = getActivity();
				if (con != null) {
					MainActivity act = (MainActivity) con;
					Window w = act.getWindow();
					if (w != null) {
						View focusedView = w.getCurrentFocus();
						
						// The progress indicator is stopped and the menu refreshed only when no
						// view has focus or the focused view is not a search field.
						if (focusedView == null || focusedView instanceof SearchView.SearchAutoComplete == false) {
							act.setSupportProgressBarIndeterminateVisibility(false);
							VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) DMREqualizerFragment.this.getActivity());
						}
					}
				}
				
				updateListAdapter();
			}
			
			// Current selected DMR has gone offline
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {

				// Disable ListView
				ALog.d("Equalizer", "Current device went offline - disabling listView");
				
				// Show toast message
				MainActivity parent = (MainActivity) getActivity();
				if (parent != null) {
					// The toast is given the DMR that was selected when the offline event arrived.
					parent.showDMROfflineToast(mDMR);
				}
				
				ALog.d("Equalizer", "Broadcast received - DMR offline");
				// The placeholder is updated first, then the list. setData empties the list when
				// MainActivity reports no connection to the DMR's network.
				applyPlaceholders();
				updateListAdapter();
				
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {

				// Enable ListView
				ALog.d("Equalizer", "Broadcast received - DMR online: enabling listView");
				updateListAdapter();
			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_EQUALIZER_UPDATED")) {
				
				// Refresh ListView
				ALog.d("Equalizer", "Broadcast received - Equalizer updated");
				updateListAdapter();
			}
			else {
				ALog.d("Equalizer", "Event received from DMR");
			}
		}
	}
	
	/** Adapter for the DMR List **/
	private class EQListAdapter extends ArrayAdapter<DMRSource> {
		
		/**
		 * This is the same Vector given to ArrayAdapter, so changing it changes what the adapter
		 * shows. Access is synchronized on the Vector itself.
		 */
		private Vector<DMRSource> dmrSources;
		
		public EQListAdapter(Context context, int resource, int textViewResourceId, Vector<DMRSource> sources) {
			super(context, resource, textViewResourceId, sources);
			this.dmrSources = sources;
		}

		@Override
		public View getView(int pos, View listItemView, ViewGroup parent) {
			
			// A null source means the position is out of range, and no row view is built.
			DMRSource current = getSourceForPosition(pos);
			if (current == null) {
				return null;
			}
			
			if (listItemView == null) {
				Context con = getActivity();
				if (con == null) {
					return null;
				}
				LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItemView = inflater.inflate(R.layout.listitem_source, null);
			}
			
			// set the icons
			ImageView iconIv = (ImageView) listItemView.findViewById(R.id.listitem_sources_iv);
			setSourceIcon(iconIv, current);
			
			// Show the play icon if selected
			ImageView playIndicator = (ImageView) listItemView.findViewById(R.id.listitem_source_playindicator_iv);
			// The indicator is reset to GONE first, because a recycled row may still show it for
			// an earlier source.
			playIndicator.setVisibility(View.GONE);
			
			// test if this source is currently selected
			if ( mDMR != null && mDMR.isOnline() ) {

				DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
				// Sources are matched by getID rather than by reference.
				if (playingSource != null && playingSource.getID().equals(current.getID())) {
					playIndicator.setVisibility(View.VISIBLE);
				}
			}
			
			// Gray out the list if the DMR is offline
			if (mDMR != null && !mDMR.isOnline()) {
				
				// A zero-duration animation with fill-after acts as a fixed alpha: 0.5 while the
				// DMR is offline, 1 otherwise. The else branch restores full opacity on recycled
				// rows.
				AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				listItemView.setAnimation(alpha);
			} else
			{
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				listItemView.setAnimation(alpha);
			}
			
			return listItemView;
		}
		
		// set the new sources, null passed means clear
		public void setData(Vector<DMRSource> sources) {
			
			Activity parent = getActivity();
			if (parent == null || (parent instanceof MainActivity) == false) {
				return;
			}
			
			// When MainActivity reports no connection to the current DMR's network,
			// ArrayAdapter.clear() empties the shared Vector and the given sources are ignored.
			if (((MainActivity) parent).connectedToCurrentDMRNetwork() == false) {
				clear();
			} else {
				// Sources are copied one by one into the shared Vector. A null argument leaves it
				// empty, then the list is redrawn.
				synchronized (dmrSources) {
					dmrSources.clear();
					if (sources != null) {
						for (DMRSource source : sources) {
							dmrSources.add(source);
						}
					}

					notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * A null DMR and an offline DMR both return false, so no row can be clicked in either
		 * case.
		 */
		public boolean isEnabled(int position) {
			
			// Make everything unClickable if no active DMR
			return mDMR == null ? false : mDMR.isOnline();
		}

		
		private void setSourceIcon(ImageView iv, DMRSource source) {
			
			// Checks run in order: local, network, web with an icon, standby with a component,
			// then the services icon. For example, a WebViewSource with no bitmap falls through to
			// the services icon.
			if (iv == null || source == null) {
				return;
			}
			
			// Local Sources
			if (source instanceof LocalSource) {
				iv.setImageResource(R.drawable.listitem_sources_local);
				return;
			}
			
			// Network Sources
			else if (source instanceof NetworkSource) {
				iv.setImageResource(R.drawable.listitem_sources_network);
				return;
			} 
			
			// WebSources
			else if (source instanceof WebViewSource) {
				
				Bitmap iconBitmap = ((WebViewSource) source).getServiceIcon();
				if (iconBitmap != null) {
					iv.setImageBitmap(iconBitmap);
					return;
				}
			}
			
			// SHOW THE ICON IF WE CAN
			if (source instanceof StandbySource) {

				Bitmap iconBitmap = null;
				// The standby icon follows the component's standby state. With no DMR or no
				// component, the bitmap stays null and the services icon is used.
				if (mDMR != null && mDMR.getComponent() != null) {

					if (mDMR.getComponent().isStandbyOn()) {
						iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.standby_on);
					}
					else {
						iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.standby);
					}
				}
				
				if (iconBitmap != null) {
					iv.setImageBitmap(iconBitmap);
					return;
				}
			} 
			
			// Device Settings Source
			if (source instanceof DeviceSettingsSource) {
				// Device settings sources and the default case both get the same services icon.
				iv.setImageResource(R.drawable.listitem_sources_services);
			}
			
			// DEFAULT TO THIS
			else {
				iv.setImageResource(R.drawable.listitem_sources_services);
			}
			
		}

		// Returns null if index out of bound
		public DMRSource getSourceForPosition(int position) {
			// Synchronized with setData's refill. A negative or too-large position returns null;
			// for example, position 3 with three sources gives null.
			synchronized (dmrSources) {
				com.philips.mrslib.DMRSource source = null;
				if (dmrSources != null && position >= 0 && position < dmrSources.size()) {
					source = dmrSources.get(position);
				}
				
				return source;
			}
		}
	}
	/** ----------------------------------- INNER CLASSES END ---------------------------------------- */
}
