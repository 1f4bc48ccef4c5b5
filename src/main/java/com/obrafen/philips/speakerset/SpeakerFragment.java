/*
 * Shows the speaker (a DMR taken from MainActivity) with its name, icon, active source and signal
 * strength, and hosts two tabs whose content fragments are placed by the fragment manager.
 * onResume registers receivers for network and speaker-change broadcasts. It then, on a background
 * thread, fetches the current DMR, registers a receiver for that device's events, starts the
 * component connection task and a repeating RSSI timer, and posts updateUI to the UI thread.
 * onPause unregisters the receivers and cancels the timer. The mPaused flag, guarded by the
 * fragment's monitor, stops the background setup from registering or scheduling anything once
 * paused.
 */
package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;
import com.philips.mrslib.Generation2.RSSI;
import com.philips.mrslib.Generation2.RadioSource;
import com.philips.mrslib.Generation2.SpotifySource;

import java.util.Timer;
import java.util.TimerTask;

public class SpeakerFragment extends SherlockFragment implements TabHost.OnTabChangeListener {

	/**
	 * Receiver for the current DMR's own actions; it is replaced on each updateCurrentDMR and
	 * removed in onPause, both under the fragment lock.
	 */
	private AirDMRReceiver mDMRReceiver;
	private AirControllerReceiver mCtrlReceiver;
	private DMRChangeReceiver mChangeReceiver;
	/**
	 * Set by updateCurrentDMR from the resume thread or a broadcast, and read by updateUI, the
	 * RSSI task and the connection task; cleared in onDestroy.
	 */
	private AirDMR mDMR;
	/**
	 * Exists only between a resume whose setup finished before a pause and the next onPause, which
	 * cancels it.
	 */
	private Timer mRSSITimer = null;
	/**
	 * True from onPause until the next onResume; read and written only inside synchronized(this)
	 * blocks, so the background setup can see a pause that happened while it was running.
	 */
	private boolean mPaused = false;

	/**
	 * Read from a boolean resource; stays false if that lookup throws.
	 */
	private boolean tabletMode = false;

	// ------------------ Tabs ---------------------

	private TabDefinition[] TAB_DEFINITIONS;

	/**
	 * Assigned in onCreateView; onActivityCreated relies on it being set already.
	 */
	private TabHost mTabHost = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onCreate()");

		try {
			tabletMode = getResources().getBoolean(R.bool.is_tablet);

			ALog.d("Fragment", "Started SpeakerFragment in Tablet mode");
		} catch (Exception e) {

		}

		// Built in onCreate because the colors come from getResources(); onCreateView and
		// onTabChanged iterate this array, so it must exist before either runs. Each tab gets its
		// own fragment instance, plus a pair of backgrounds and a pair of colors.
		TAB_DEFINITIONS = new TabDefinition[]{

				//tab music layout

				new AirTabDefinition(

						R.id.tab_music,
						R.layout.tab_sources,
						R.string.source_local,
						R.id.tabTitle,
						new MusicTabFragment(),
						new AirTabSelectionDefinition(	R.drawable.tab_bg_left_selected,
												R.drawable.tab_bg_left_normal,
												getResources().getColor(R.color.white),
												getResources().getColor(R.color.main_color))

						),

						//tab preset layout

				new AirTabDefinition(
								R.id.tab_presets,
								R.layout.tab_sources,
								R.string.source_presets,
								R.id.tabTitle,
								new PresetTabFragment(),
								new AirTabSelectionDefinition(	R.drawable.tab_bg_right_selected,
														R.drawable.tab_bg_right_normal,
														getResources().getColor(R.color.white),
														getResources().getColor(R.color.main_color))

								)
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_speaker, container, false);
		ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onCreateView()");

		// click on the source button opens the list of audio sources
		Button audioSourceButton = (Button) v.findViewById(R.id.speaker_source_btn);
		if(audioSourceButton!=null) {
			audioSourceButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity activity = (MainActivity) getActivity();
					activity.showAudioSourcesLayout();
				}
			});
		}

		// setup() is required before addTab when the TabHost is found in a layout rather than
		// provided by a TabActivity.
		mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);

		mTabHost.setup();

		// Tabs are added in array order, so index 0 becomes the tab shown first.
		for (TabDefinition tab : TAB_DEFINITIONS) {

			// Add the tab to the TabHost to display.
			mTabHost.addTab(createTab(inflater, mTabHost, v, tab));
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The listener is set after all tabs exist, and the first tab is passed in by hand.
		// Without that call, its fragment would never be placed, because nothing tells the
		// listener about the tab already showing.
		mTabHost.setOnTabChangedListener(this);

		if (TAB_DEFINITIONS.length > 0) {
			onTabChanged(TAB_DEFINITIONS[0].getId());
		}

	}

	/**
	 * No menu is inflated here; in tablet mode the only effect is disabling the action bar's home
	 * and up affordances.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// In tablet mode, disable the home button in the action bar
		if(tabletMode) {
			MainActivity activity = (MainActivity) getActivity();
			if(activity!=null) {
				ActionBar ab = activity.getSupportActionBar();
				if(ab!=null) {
					ab.setHomeButtonEnabled(false);
					ab.setDisplayHomeAsUpEnabled(false);
				}
			}
		}

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_editspeaker:
	        	editSpeaker();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	// ---------------- Options Menu ---------------
	
	private void editSpeaker() {

		MainActivity activity = (MainActivity)getActivity();

		if (activity != null) {
			activity.showEditSpeakerLayout();
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onResume");
		// The flag is cleared before the background thread starts, so its checks see the resumed
		// state.
		synchronized (this) { mPaused = false; }
		listenToDMRChanges();
		listenToAirControllerBroadcasts();
		
		// The DMR lookup, receiver registration and timer setup run off the UI thread; the views
		// are touched only in the Runnable posted back with runOnUiThread.
		Thread thread = new Thread (new Runnable() {
			
			@Override
			public void run() {
				updateCurrentDMR();
				if (mDMR != null) {

					ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onResume() DMR:" +mDMR.getName());

					synchronized (SpeakerFragment.this) {
					// If onPause ran while the DMR was being fetched, stop here so no timer
					// outlives the pause that was meant to cancel it.
					if (mPaused) {
						return;
					}
					// Any earlier timer is cancelled first, so at most one RSSI task is scheduled.
					if (mRSSITimer != null) { mRSSITimer.cancel(); mRSSITimer = null; }
					mRSSITimer = new Timer();

					//request an RSSI update shortly after start and then every 30 seconds
					TimerTask task = new TimerTask()
					{
						@Override
						public void run() {
							if (mDMR != null && mDMR.getComponent() != null){
								mDMR.getComponent().updateRSSI();
							}
						}
					};
					// First request after 300 ms, then every 30000 ms; the value is shown when
					// updateUI next reads getRSSI.
					mRSSITimer.schedule(task, 300, 30000);
					}
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								updateUI();
								ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onResume() updateUI() done :" + (mDMR != null ? mDMR.getName() : null));
							}
						});
					}
				}
			}
		});
		
		if (thread != null) {
			thread.start();
		}
		ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onResume() done");
	}


	@Override
	public void onPause() {
		super.onPause();
		// The controller and change receivers are removed outside the lock. Setting mPaused,
		// removing the DMR receiver and cancelling the timer happen together under the lock, so
		// updateCurrentDMR cannot register a new device receiver after this one is removed.
		Activity parent = getActivity();
		
		if ((parent != null) && (mCtrlReceiver != null)) {
			parent.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		
		if ((parent != null) && (mChangeReceiver != null)) {
			parent.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		
		synchronized (this) {
		mPaused = true;
		if ((parent != null) && (mDMRReceiver != null)) {
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}

		if (mRSSITimer != null) {
			mRSSITimer.cancel();
			mRSSITimer = null;
		}
		}

		// Hides the indeterminate progress spinner in the action bar.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void onDestroy() {
		mDMR = null;

		super.onDestroy();
	}

	/**
	 * Touches views, so it must run on the UI thread. The receivers registered here without a
	 * handler run there, and the background paths post it with runOnUiThread. Nothing changes when
	 * there is no view or no DMR.
	 */
	private void updateUI() {
		
		// If no  UI to update, just return
		if ( (getView()==null) ||
			 (mDMR == null) ){
			return;
		}
		
		MainActivity activity = (MainActivity)getActivity(); 

		if (activity != null) {
			ActionBar ab = activity.getSupportActionBar();
			if (ab != null) {
				ab.setTitle(mDMR.getName());
				ab.setSubtitle(null);
			}
		}
		
		TextView speakerTV = (TextView)getView().findViewById(R.id.speaker_tv);
		if (speakerTV != null) {
			speakerTV.setText(mDMR.getName());
		}
		
		ImageView iconIV = (ImageView)getView().findViewById(R.id.speaker_iv);
		if (iconIV != null) {
			Bitmap iconBitmap = mDMR.getIconBitmap();
			if (iconBitmap != null) {
				iconIV.setImageBitmap(iconBitmap);
			}
		}

		// An AuxInSource gets the aux icon and label, and a BluetoothSource gets the Bluetooth
		// ones; every other case, including no playing source, falls to the Wi-Fi icon and label.
		Button sourceButton = (Button)getView().findViewById(R.id.speaker_source_btn);
		if(sourceButton != null) {
			DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
			if(playingSource != null && playingSource instanceof AuxInSource) {
				sourceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_mode_aux, 0, 0);
				sourceButton.setText(R.string.source_auxin);
			}else if(playingSource != null && playingSource instanceof BluetoothSource){
				sourceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_mode_bluetooth, 0, 0);
				sourceButton.setText(R.string.source_bluetooth);
			}
			else{
				sourceButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_mode_wifi, 0, 0);
				sourceButton.setText(R.string.source_wifi);
			}
		}
			//get the current signal rssi
			//and update the UI accordingly
		if (mDMR != null && mDMR.getComponent() != null){

			RSSI rssi = mDMR.getComponent().getRSSI();

			if (rssi != null){

				ImageView iv = (ImageView)getView().findViewById(R.id.speaker_signal_iv);
				if (iv != null) {

					// The icon is cleared and then picked by range: 75 and up gives signal_4,
					// 50–74 signal_3, 25–49 signal_2, and below 25 signal_1. For example, 60 fails
					// the first test and passes the second, giving signal_3. Every value lands in
					// exactly one branch.
					iv.setImageDrawable(null);

					long rssiNumber = rssi.getRSSINumber();

					if (rssiNumber >= 75) {
						iv.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_4));
					} else if (rssiNumber >= 50) {
						iv.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_3));
					} else if (rssiNumber >= 25) {
						iv.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_2));
					} else if (rssiNumber < 25) {
						iv.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_1));
					}
				}
			}
		}


		
	}

	/**
	 * Called from the resume thread and from DMRChangeReceiver. Under the lock it rechecks
	 * mPaused, swaps the device receiver for one matching the new DMR's action filter, and starts
	 * the component connection when the DMR has a component. Without a MainActivity it only logs,
	 * leaving mDMR as it was.
	 */
	private void updateCurrentDMR() {
		
		Activity parent = getActivity();
		
		if ( (parent != null) &&
				(parent instanceof MainActivity) ) {
			
			
			
			synchronized (this){
				if (mPaused) {
					return;
				}
			if (mDMRReceiver != null) {
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			

				
				// Can be null; in that case the old receiver stays removed and no new one is
				// registered.
				mDMR = ((MainActivity)parent).getCurrentDMR();
				
				if (mDMR != null) {
					ALog.d("SourceFrag", "updated to DMR - " + mDMR.getName());

					mDMRReceiver = new AirDMRReceiver();
					IntentFilter dmrFilter = mDMR.getActionsFilter(263256);
					parent.registerReceiver(mDMRReceiver, dmrFilter);

					if (mDMR.getComponent() != null) {

						final InitComponentAsync componentExecutor = new InitComponentAsync();
						// Started through the AirAsyncTask helper with no parameters; the task
						// itself checks mDMR again before connecting.
						AirAsyncTask.executeAsyncTaskSerially(componentExecutor, new String[0]);

					}

				}
			}
		} else {
			ALog.d("SourceFrag", "No DMR Set - No Activity bound");
		}
		
	}

	
	
	/**
	 * A fresh receiver is created on each resume and removed in onPause.
	 */
	private void listenToDMRChanges() {
		Activity parent = getActivity();
		if (parent != null) {

			mChangeReceiver = new DMRChangeReceiver();
			IntentFilter changeFilter = new IntentFilter("VIEW_DMR_CHANGED");
			parent.registerReceiver(mChangeReceiver, changeFilter);
		}
	}
	
	/**
	 * Only the two Wi-Fi actions are listened for; each of them triggers updateUI.
	 */
	private void listenToAirControllerBroadcasts() {
		Activity parent = getActivity();
		if (parent != null) {
			IntentFilter ctrlFilter = new IntentFilter();
			ctrlFilter.addAction("WIFI_CONNECTED");
			ctrlFilter.addAction("WIFI_NOT_CONNECTED");
			
			mCtrlReceiver = new AirControllerReceiver();
			parent.registerReceiver(mCtrlReceiver, ctrlFilter);
		}
	}







	// ------------------ Boradcast Receivers -----------------------
	
	public class AirControllerReceiver extends BroadcastReceiver {

		/**
		 * Both recognised actions just refresh the views; any other intent is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")){
				updateUI();
				ALog.d("SourceFrag", "Broadcast received - Network offline");
			} else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")){
				updateUI();
				ALog.d("SourceFrag", "Broadcast received - Network online");
			}
		}
	}
	
	public class DMRChangeReceiver extends BroadcastReceiver{
		
		/**
		 * A speaker change reloads mDMR, which also moves the device receiver to the new speaker's
		 * filter.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
				updateCurrentDMR();
			}
		}
	}
	
	/**
	 * Handles events for the current DMR: source changes, RSSI changes, and going offline or
	 * online.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {
				ALog.d("SourceFrag", "Current device sources updated");

				MainActivity act = (MainActivity)getActivity();

				if(act!=null){

					Window w = act.getWindow();

					if(w!=null){
						View focusedView = w.getCurrentFocus();

						// leave the action bar alone while the search field has focus
						if(focusedView==null || !(focusedView instanceof SearchView.SearchAutoComplete)){
							act.setSupportProgressBarIndeterminateVisibility(false);
							VersionHelper.refreshActionBarMenu((SherlockFragmentActivity)SpeakerFragment.this.getActivity());
						}
					}
				}

				updateUI();

				// Switching screens happens only when one of the two player screens is already on
				// top and a DMR is set. A radio source shows the internet radio player unless it
				// is already on top. Aux, Spotify, Bluetooth and Bluetooth-pairing sources show
				// the service player when the internet radio player is not on top. Any other
				// source shows the DMR player.
				if ((act != null) && (act.internetRadioPlayerFragmentOnTop() || act.dmrPlayerFragmentOnTop()) && mDMR != null) {

					DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
					if (playingSource != null) {

						if (playingSource instanceof RadioSource) {
							if (!act.internetRadioPlayerFragmentOnTop()) {
								act.showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);
							}
						} else if (playingSource instanceof AuxInSource || playingSource instanceof SpotifySource || playingSource instanceof BluetoothSource || playingSource instanceof BluetoothSourcePairing) {
							if (!act.internetRadioPlayerFragmentOnTop()) {
								act.showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
							}
						} else {
							act.showDMRPlayerLayout();
						}
					}
				}

			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_RSSI_UPDATED")) {

				updateUI();

			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {

				ALog.d("SourceFrag", "Current device went offline - disabling listView");

				// Going offline shows a toast naming the current DMR and clears the activity's
				// back stack.
				MainActivity parent = (MainActivity)getActivity();

				if (parent != null) {
					parent.showDMROfflineToast(mDMR);

					ALog.d("SourceFrag", "Broadcast received - DMR offline - clearing backstack");
					parent.clearBackStack();
				}

			} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {

				ALog.d("SourceFrag", "Broadcast received - DMR online: enabling listView");
				updateUI();

			} else {

				ALog.d("SourceFrag", "Event received from DMR");
			}
		}
	}


	/** ASYNC INIT PART **/

	private class InitComponentAsync extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on a worker thread; connectWithSession is called here rather than on the UI thread,
		 * and the views are refreshed afterwards through runOnUiThread.
		 */
		@Override
		protected String doInBackground(String... params) {

			if (mDMR != null && mDMR.getComponent() != null) {

				mDMR.getComponent().connectWithSession();

				Activity parent = getActivity();
				if (parent != null) {
					parent.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateUI();
						}
					});
				}


			}

			return "InitComponentAsynch executed";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}


	// --------------- Tabs Code ----------------
	
	@Override
	public void onTabChanged(String tabId) {
		
		// Exactly the tab whose id matches is marked selected and has its fragment placed, and all
		// others are deselected. An unknown id deselects every tab and places nothing.
		for (TabDefinition tab : TAB_DEFINITIONS) { 
			
			if (!tabId.equals(tab.getId())) {
				tab.setSelected(false);
			} else {

				tab.setSelected(true);
				updateTab(tabId, tab.getFragment(), tab.getTabContentViewId());
			}
		}
	}

	/**
	 * The indicator view is inflated against the tabs widget; the content id names the container
	 * that updateTab later fills with the tab's fragment.
	 */
	private TabHost.TabSpec createTab(LayoutInflater inflater, TabHost tabHost, View root, TabDefinition tabDefinition) {
		
		ViewGroup tabsView = (ViewGroup) root.findViewById(android.R.id.tabs);
		
		View tabView = tabDefinition.createTabView(inflater, tabsView);
		
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabDefinition.getId());
		
		tabSpec.setIndicator(tabView);
		
		tabSpec.setContent(tabDefinition.getTabContentViewId());
		
		return tabSpec;
	}

	/**
	 * A transaction runs only when no fragment with this tag is found, so re-selecting a tab whose
	 * fragment is still present does nothing.
	 */
	private void updateTab(String tabId, Fragment fragment, int containerId) {
		FragmentManager fm = getFragmentManager();
		if (fm.findFragmentByTag(tabId) == null) {
			fm.beginTransaction().replace(containerId, fragment, tabId).commit();
		}
	}

	// -------------- END TABS CODE ----------------------------------------

}
