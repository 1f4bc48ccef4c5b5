/*
 * Shows details of the currently selected speaker device: its name, icon, model, serial number,
 * firmware, signal level and IP address, plus the SSID of the phone's Wi-Fi network. Each resume
 * registers broadcast receivers and then, on a background thread, loads the current device from
 * MainActivity, listens for that device's events, starts a periodic signal refresh and requests a
 * display refresh. Every refresh goes through an AsyncTask that reads device values off the main
 * thread and writes them to the views in onPostExecute. The mDMR field is shared by the timer, the
 * tasks and the receivers. onPause unregisters the receivers and cancels the timer, so each resume
 * rebuilds them.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.syriren.alf.wifi.models.WifiNetwork;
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

/**
 * Fragment whose views stay empty until onResume has loaded a device and a refresh task has
 * completed.
 */
public class SpeakerFragmentMinimal extends SherlockFragment {

	/**
	 * Stays false if the resource lookup in onCreate fails.
	 */
	private boolean tabletMode = false;
		
	private TextView etSpeakerName;
	private ImageView iconIV, ivSpeakerSignal;
	private TextView txtSpeakerInfoModel, txtSpeakerInfoSerial, txtSpeakerInfoVersion, txtNetworkInfoIP, txtNetworkInfoSSID;
	private ImageButton btnActionCancel, btnActionDone;
	
	private AirDMR mDMR;
	private AirDMRReceiver mDMRReceiver;
	private DMRChangeReceiver mChangeReceiver;
	private AirControllerReceiver mCtrlReceiver;
	private Timer mRSSITimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onCreate()");
	
		try{
			// Any exception is swallowed, leaving tabletMode false; the log line below runs
			// whenever the lookup succeeds, even if the value read is false.
			this.tabletMode = getResources().getBoolean(R.bool.is_tablet);
			ALog.d("Fragment", "Started SpeakerFragment in Tablet mode");
		}catch(Exception e) { }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragment_speaker_minimal, container, false);
		
		ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onCreateView()");

		// Any of these may be null if the layout lacks the id, so later code checks each view
		// before using it.
		txtSpeakerInfoModel = (TextView)v.findViewById(R.id.txtSpeakerInformationModel);
		txtSpeakerInfoSerial = (TextView)v.findViewById(R.id.txtSpeakerInformationSerial);
		txtSpeakerInfoVersion = (TextView)v.findViewById(R.id.txtSpeakerInformationVersion);

		txtNetworkInfoIP = (TextView)v.findViewById(R.id.txtNetworkInformationIP);
		txtNetworkInfoSSID = (TextView)v.findViewById(R.id.txtNetworkInformationSSID);

		etSpeakerName = (TextView) v.findViewById(R.id.speaker_name_content_tv);
		this.iconIV = (ImageView)v.findViewById(R.id.speaker_iv);
		this.ivSpeakerSignal = (ImageView) v.findViewById(R.id.speaker_signal_iv);
						
		return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
                
		// Display network details
		CustomWifiManager cwm = CustomWifiManager.getInstance(getActivity());
    	// The SSID is set only here; the refresh task never touches txtNetworkInfoSSID, so Wi-Fi
    	// broadcasts do not change it.
    	WifiNetwork currentNetwork = cwm.getConnectedWifiNetwork();
		if(currentNetwork != null){
			txtNetworkInfoSSID.setText(currentNetwork.getSsid());
		}
		
        if(etSpeakerName != null){
        	etSpeakerName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing until a device has been loaded in onResume; otherwise opens the
					// naming layout with the device's current name.
					if(mDMR != null) MainActivity.instance().showNamingLayout(mDMR.getName(), true);
				}
        	});
        }
	}
	
    @SuppressLint("NewApi")
	private void showActionMode(View v){
		LayoutInflater inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.actionview_cancel_done_layout, null);

		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setCustomView(view);
		
		btnActionCancel = (ImageButton) view.findViewById(R.id.btnActionCancel);
		btnActionCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		btnActionDone = (ImageButton) view.findViewById(R.id.btnActionDone);
		btnActionDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mDMR != null){ 
					if(mDMR.getComponent() != null)
						mDMR.getComponent().setDeviceName(etSpeakerName.getText().toString());
				}
			}
		});
		
		v.setSelected(true);
	}
	  
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only adjusts the action bar in tablet mode, turning off home and up navigation; no menu
		// items are added here.
		if(tabletMode){
			MainActivity activity = (MainActivity) getActivity();
			if(activity != null){
				ActionBar ab = activity.getSupportActionBar();
				if(ab != null){
					ab.setHomeButtonEnabled(false);
					ab.setDisplayHomeAsUpEnabled(false);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Only the edit item is handled here; every other id is passed to the superclass.
	    case R.id.action_editspeaker:
	    		editSpeaker();
	    	return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}
	
	private void editSpeaker(){
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null) activity.showEditSpeakerLayout();
	}
	
	@Override
	public void onResume() {
		super.onResume();
			
		ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onResume");
		
		// Both receivers are registered on the main thread on each resume and unregistered in
		// onPause.
		listenToDMRChanges();
		listenToAirControllerBroadcasts();
		
		// Device loading runs off the main thread; updateCurrentDMR registers a receiver and may
		// queue the component connection.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				updateCurrentDMR();
				
				if(mDMR != null){
					ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onResume() DMR:" + mDMR.getName());
					
					// Cancels any timer left by an earlier run, so only one periodic signal
					// refresh exists at a time.
					if(mRSSITimer != null){
						mRSSITimer.cancel();
						mRSSITimer = null;
					}
					
					mRSSITimer = new Timer();
		        	TimerTask timerTask = new TimerTask() {
		                @Override
		                public void run() { 
		                	if(mDMR != null){ 
		    					if(mDMR.getComponent() != null)
		    						mDMR.getComponent().updateRSSI();
		    				}
		                }           
		            };
		        	// Timer.schedule takes milliseconds: the first request fires after 300 ms and
		        	// then repeats every 30 s on the timer's own thread. The task only asks the
		        	// component to update; the views change only when updateUI runs.
		        	mRSSITimer.schedule(timerTask, 300, 30000);
					
		        	Activity activity = getActivity();
					
					if(activity != null) {
						// updateUI must start on the main thread because an AsyncTask has to be
						// executed from the UI thread.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								updateUI();
								
								if(mDMR != null){ 
									ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onResume() updateUI() done :" + mDMR.getName());
								}
							}
						});
					}
				}
			}
 	 	});
		
		if(thread != null)thread.start();
		
		ALog.d("Fragment", "Selected DMR: SpeakerFragment(): onResume() done");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		Activity parent = getActivity();

		// Unregister the receiver if it was registered
		if(parent != null && mCtrlReceiver != null) {
			// Each field is nulled after unregistering, so a later onPause or updateCurrentDMR
			// does not unregister the same receiver twice.
			parent.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		if(parent != null && mChangeReceiver != null){
			parent.unregisterReceiver(mChangeReceiver);
			mChangeReceiver = null;
		}
		if(parent != null && mDMRReceiver != null){
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
		
		// Stops the periodic signal requests while the fragment is not visible; onResume creates a
		// new timer.
		if(mRSSITimer != null){
			mRSSITimer.cancel();
			mRSSITimer = null;
		}
						
		// Hides the action bar's indeterminate progress spinner when leaving.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onDestroy() {
		// With mDMR null, any timer callback or task still running skips device access through its
		// own null checks.
		mDMR = null;
		
		super.onDestroy();
	}
	
	private void updateUI(){
    	// A new task is created on each call because an AsyncTask instance can be executed only
    	// once.
    	RunUpdateUIElementsAsync runUpdate = new RunUpdateUIElementsAsync();
		runUpdate.execute();
	}
	
	private void updateCurrentDMR(){
		Activity parent = getActivity();
    	// Only a MainActivity host can supply the device; with any other host, or none, mDMR is
    	// left unchanged and only a log entry is written.
    	if(parent != null && parent instanceof MainActivity) {
    		// Drops the receiver for the previous device before switching, so events from that
    		// device stop arriving here.
    		if(mDMRReceiver != null) { 
    			parent.unregisterReceiver(mDMRReceiver); 
    			mDMRReceiver = null; 
    		}
    		
    		// Locks on the fragment so that the onResume thread and DMRChangeReceiver cannot
    		// interleave while swapping mDMR and its receiver.
    		synchronized (SpeakerFragmentMinimal.this) {
    			mDMR = ((MainActivity)parent).getCurrentDMR();
        		if(mDMR != null) {
        			
        			ALog.d("SourceFrag", "updated to DMR - " + mDMR.getName());
        			
					// Create receiver for device events
	    			mDMRReceiver = new AirDMRReceiver();
	    			// The device builds the filter for its own actions; the argument is passed to
	    			// the library as is.
	    			IntentFilter filter = mDMR.getActionsFilter(262152);
	    			parent.registerReceiver(mDMRReceiver, filter);
	    			
	    			if(mDMR.getComponent() != null){
	    				InitComponentAsync componentExecutor = new InitComponentAsync();
    					// The component connection is queued through AirAsyncTask's serial
    					// execution, so it runs only after tasks queued earlier that way.
    					AirAsyncTask.executeAsyncTaskSerially(componentExecutor);
	        		}
        		}
    		}
    	} else ALog.d("SourceFrag", "No DMR Set - No Activity bound");
	}
	
	private void listenToDMRChanges(){
    	Activity parent = getActivity();
    	
    	if(parent != null){
    		// A new receiver is registered on each resume; onPause removes it.
    		mChangeReceiver = new DMRChangeReceiver();
	    	IntentFilter filter = new IntentFilter("VIEW_DMR_CHANGED");
	    	parent.registerReceiver(mChangeReceiver, filter);
    	}
	}
	
	private void listenToAirControllerBroadcasts(){
		Activity parent = getActivity();
		if(parent != null) {
			// Create filter for connects and disconnects
			IntentFilter filter = new IntentFilter();
			filter.addAction("WIFI_CONNECTED");
			filter.addAction("WIFI_NOT_CONNECTED");
			
			// Register our receiver
			mCtrlReceiver = new AirControllerReceiver();
			parent.registerReceiver(mCtrlReceiver, filter);
		}
	}
	
	/**
	 * Both Wi-Fi states trigger the same display refresh; only the log message differs.
	 */
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")){
				updateUI();
				
				ALog.d("SourceFrag", "Broadcast received - Network offline");
			}
			else if(AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")){
				updateUI();
				
				ALog.d("SourceFrag", "Broadcast received - Network online");
			}
		}
	}
	
	/**
	 * Handles events for the current device; it is registered in updateCurrentDMR with that
	 * device's filter.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {
				
				ALog.d("SourceFrag", "Current device sources updated");
				
				MainActivity act = (MainActivity)getActivity();

				if(act != null){
                    Window w = act.getWindow();
                    if(w != null){
                        View focusedView = w.getCurrentFocus();
                        // The progress spinner and the menu are left alone while a search field
                        // holds focus; otherwise the spinner is hidden and the menu refreshed.
                        if(focusedView == null || !(focusedView instanceof SearchView.SearchAutoComplete)){
                            act.setSupportProgressBarIndeterminateVisibility(false);
                            VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
                        }
                    }
                }

				updateUI();
				
				// Switches players only when a player fragment is already on top. For example, if
				// the DMR player is on top and a RadioSource is playing, the internet radio player
				// is shown; sources not listed below open the DMR player.
				if(act != null && (act.internetRadioPlayerFragmentOnTop() || act.dmrPlayerFragmentOnTop()))
				{
					if(mDMR != null) {
						// open player
						DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
						
						if(playingSource != null){
							if(playingSource instanceof RadioSource){
								if(!act.internetRadioPlayerFragmentOnTop())act.showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);
							}
							else if(playingSource instanceof AuxInSource 
									|| playingSource instanceof SpotifySource
									|| playingSource instanceof BluetoothSource
									|| playingSource instanceof BluetoothSourcePairing){
								if(!act.internetRadioPlayerFragmentOnTop())act.showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
							}
							else{
								act.showDMRPlayerLayout();
							}
						}
					}
				}
			}
			else if(AirIntents.isDeviceActionInIntent(intent, "DMR_RSSI_UPDATED")) {
				updateUI();
			}
			else if(AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
				ALog.d("SourceFrag", "Current device went offline - disabling listView");
							
				MainActivity activity = (MainActivity) getActivity();
				ALog.d("SourceFrag", "Broadcast received - DMR offline - clearing backstack");
				// When the device goes offline, the activity's back stack is cleared.
				activity.clearBackStack();
			}
			else if(AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {

				ALog.d("SourceFrag", "Broadcast received - DMR online: enabling listView");				
				updateUI();
			}
			else{
				ALog.d("SourceFrag", "Event received from DMR");
			}
		}
	}
	
	public class DMRChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the device, its receiver and its component connection whenever the selected
			// device changes.
			if(intent.getAction().equals("VIEW_DMR_CHANGED")){
				 updateCurrentDMR(); 
			}
		}
	}
	
	/**
	 * The fields are filled in doInBackground and read in onPostExecute; AsyncTask makes the
	 * worker thread's writes visible to the main thread.
	 */
	private class RunUpdateUIElementsAsync extends AsyncTask<String, Void, String> {
        String deviceDMRName;
        String deviceModelNumber;
        String deviceSerialNumber;
        String deviceFWVersion;
        RSSI deviceRSSI;
        String deviceIP;
        Bitmap deviceIconBitmap;
        
        protected void onPreExecute() {}
        
        /**
         * Device reads happen on a worker thread. If mDMR or its component is null, the matching
         * fields stay null.
         */
        protected String doInBackground(String... rURLs) {
        	if(mDMR != null) { 
				deviceDMRName = mDMR.getName();
				deviceIconBitmap = mDMR.getIconBitmap();
				deviceModelNumber = mDMR.getDeviceModelNumber();
				deviceSerialNumber = mDMR.getDeviceSerialNumber();
				deviceFWVersion = mDMR.getDeviceFirmwareVersion();
				if(mDMR.getComponent() != null){ 
					deviceRSSI = mDMR.getComponent().getRSSI();
					deviceIP = mDMR.getComponent().getIpAddress();
				}
        	}
        	// onPostExecute ignores this return value.
        	return "InitComponentAsynch executed";
        }

        protected void onPostExecute(String sResponse) {
			// mDMR is checked again because onDestroy may have cleared it while the background
			// step was running.
			if(mDMR != null){ 
				
				MainActivity activity = (MainActivity) getActivity();
				if(activity != null){
					ActionBar ab = activity.getSupportActionBar();
					if(ab != null){
						ab.setTitle(deviceDMRName);
						ab.setSubtitle(null);
					}
				}
				
				// setText with a null value shows empty text, for example when the device was null
				// in the background step.
				if(etSpeakerName != null)etSpeakerName.setText(deviceDMRName);
				if(iconIV != null && deviceIconBitmap != null) iconIV.setImageBitmap(deviceIconBitmap);
		
				if(txtSpeakerInfoModel != null) txtSpeakerInfoModel.setText(deviceModelNumber);
				if(txtSpeakerInfoSerial != null) txtSpeakerInfoSerial.setText(deviceSerialNumber);
				if(txtSpeakerInfoVersion != null) txtSpeakerInfoVersion.setText(deviceFWVersion);
				
				if(mDMR != null) 
				{ 
					if(mDMR.getComponent() != null) 
					{
						if(deviceRSSI != null)
						{
							if(ivSpeakerSignal != null)
							{
								// Clears the old icon before choosing the new one.
								ivSpeakerSignal.setImageDrawable(null);
								
								long rssiNumber = deviceRSSI.getRSSINumber();
								
								// Exactly one branch matches any value: 80 gives signal_4, 60
								// gives signal_3, 30 gives signal_2 and 20 gives signal_1.
								if(rssiNumber >= 75) {
									ivSpeakerSignal.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_4));
								}
								else if(rssiNumber >= 50) {
									ivSpeakerSignal.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_3));
								}
								else if(rssiNumber >= 25) {
									ivSpeakerSignal.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_2));
								}
								else if(rssiNumber < 25) {
									ivSpeakerSignal.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.icon_speaker_signal_1));
								}
							}
						}
						
						// The IP is written only when a component exists, so with no component the
						// earlier text stays.
						if(txtNetworkInfoIP != null) txtNetworkInfoIP.setText(deviceIP);
					}
				}
			}
        }
    }
	
	//Async Task for InitComponent
	private class InitComponentAsync extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {}
        
        protected String doInBackground(String ... params) {
        	if(mDMR != null) { 
				if(mDMR.getComponent() != null) {
					// Runs before the refresh is posted, so the refresh task reads the component
					// after the connection call has returned.
					mDMR.getComponent().connectWithSession();
					
					Activity parent = getActivity();
					if(parent != null) {
						parent.runOnUiThread(new Runnable() {
							public void run() {
								updateUI();
							}
						});
					}
				}
        	}
        	return "InitComponentAsynch executed";
        }

        protected void onPostExecute(String sResponse) {}
    }
	
}
