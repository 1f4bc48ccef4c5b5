/*
 * Shows one firmware-upgrade row with the device's current firmware version and a button that
 * starts an online check. A click registers AirDMRReceiver, shows a busy indicator, hides the
 * button and runs the component's firmware-available check in InitComponentAsync. Each
 * check-performed broadcast rereads the component's firmware state. While the state is still in
 * progress, the receiver rebroadcasts the same intent after a delay, up to a fixed count.
 * Otherwise it unregisters itself and shows either the new version, release notes and an upgrade
 * button, or the result text. The row view, check button and receiver live in fields shared by
 * getView, the click listener and the receiver, so each refers to the row bound last.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.Generation2.AirComponent;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.AirAsyncTask;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.List;

public class DeviceSettingsFWUpgradeListAdapter extends DeviceSettingsListAdapter {
	
	private Context mContext = null;
	private Button btnCheckOnline;
	private View listItemViewNew;
	/**
	 * A new receiver is created on every check click and replaces this reference; the receiver
	 * uses the field to unregister itself when the check ends or gives up.
	 */
	AirDMRReceiver mDMRReceiver = null;
	/**
	 * Counts resends while the device still reports a check in progress. It is reset each time a
	 * check is started through this adapter.
	 */
	private int counterFWCheck = 0;
	/**
	 * Each in-progress reply uses one resend, so with FW_CHECK_SLEEP the wait is five delays of
	 * 5000 ms, about 25 s plus reply time, before the failure branch runs.
	 */
	private static final int MAX_FW_CHECK_COUNT = 5;
	/**
	 * Delay in milliseconds before each rebroadcast, slept on a separate thread.
	 */
	private static final int FW_CHECK_SLEEP = 5000; 
	
	public DeviceSettingsFWUpgradeListAdapter(AirDMR dmr, Context context, int textViewResourceId, List<AirDeviceSetting> objects) {
		super(dmr, context, R.layout.listitem_fw_upgrade, objects);
	} 
	
	public DeviceSettingsFWUpgradeListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> objects) {
		super(dmr, context, R.layout.listitem_fw_upgrade, objects);
		// getView and the click handler read mContext to format strings and to register the
		// receiver.
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Kept in a field because the click listener and the receiver later look up the busy,
		// result and upgrade views on this row.
		listItemViewNew = convertView;
	    if (listItemViewNew == null) {
	        LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        listItemViewNew = inflater.inflate(R.layout.listitem_fw_upgrade, null);
	    }

		TextView txtCurrentFWVersion = (TextView) listItemViewNew.findViewById(R.id.fw_upgrade_version_tv);
		//get the formatted string
	    if (txtCurrentFWVersion != null) {
	    	// The placeholder is filled by plain replacement of the literal "%s", not by
	    	// String.format, so only that exact token is substituted.
	    	String currentFWFomart = mContext.getString(R.string.fw_current_version);
	    	String currentFWVersion = mDMR.getDeviceFirmwareVersion() != null? mDMR.getDeviceFirmwareVersion():"";
	    	//place in the format
	    	currentFWFomart = currentFWFomart.replace("%s", currentFWVersion);
	    	//set the textfield
	    	txtCurrentFWVersion.setText(currentFWFomart);
	    }
	    
    	// check online for fw update
		btnCheckOnline = (Button) listItemViewNew.findViewById(R.id.btnCheckFWUpdate);
		// Set on every bind, so a recycled view gets a fresh listener in place of the old one.
		btnCheckOnline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The whole check flow is skipped when the device or its component is missing,
				// leaving the row unchanged.
				if(mDMR != null && mDMR.getComponent() != null) {
				//receives the result of the firmware check
		    	mDMRReceiver = new AirDMRReceiver();
		    	// The receiver is registered before the check starts so that the check-performed
		    	// broadcast has a listener when it arrives.
		    	IntentFilter dmrFilter = mDMR.getActionsFilter(131072);
		    	mContext.registerReceiver(mDMRReceiver, dmrFilter);	
		    	// Reset so that each click allows the full number of resends.
		    	counterFWCheck = 0;
					 LinearLayout busyContainer = (LinearLayout) listItemViewNew.findViewById(R.id.fw_upgrade_busy_ll);
					 if(busyContainer != null) {
						 busyContainer.setVisibility(View.VISIBLE);
					 }	
					 
					 // Hidden so the check cannot start twice while busy; the receiver shows it
					 // again on failure, or when it finds a newer version known.
					 btnCheckOnline.setVisibility(View.GONE);
					 InitComponentAsync componentExecutor = new InitComponentAsync();
					 // doInBackground only starts the device call, and onPostExecute does nothing;
					 // the outcome reaches the row only through the broadcast handled by
					 // AirDMRReceiver.
					 AirAsyncTask.executeAsyncTaskSerially(componentExecutor, new String[0]);
				}
			}
		});  
		
		return listItemViewNew;
	}
	
	
	//async task to perform actions on the background
   private class InitComponentAsync extends AsyncTask<String, Void, String>   {
		
	    @Override
	    protected void onPreExecute() {
	    	
	    }

	    // Where the background processing takes place
	    @Override
	    protected String doInBackground(String... params) {
	    	// The component is read again on the worker thread, and the check is skipped if it is
	    	// now null.
	    	if(mDMR != null && mDMR.getComponent() != null) {
	           mDMR.getComponent().doFirmwareAvailableCheck();
	    	}
            // The returned string is unused, since onPostExecute is empty.
            return "InitComponentAsynch executed";

	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	
		}
	}
   
   /**
    * Handles the check-performed broadcast for the most recently bound row. It is registered
    * without a handler, so onReceive runs on the main thread and can change views directly.
    */
   public class AirDMRReceiver extends BroadcastReceiver {
   		@Override
		public void onReceive(Context context, final Intent intent) {
			//check the response from FW upgrade intent
			if(AirIntents.isDeviceActionInIntent(intent, "DMR_FW_CHECK_PERFORMED")){
				ALog.d("SpeakersFrag", "intent: AirIntents.ACTION_DMR_FW_CHECK_PERFORMED");
				//get the fw update state
				AirComponent.FW_VERSION_STATE fwUpgradeState = mDMR.getComponent().getFWState();
				// The state decides the branch: in progress means resend or give up, and any other
				// state ends the check.
				ALog.d("SpeakersFrag", "fw. state = "+fwUpgradeState);
				//if still in the check progress , resend intent after delay
				if(fwUpgradeState == AirComponent.FW_VERSION_STATE.CHECK_IN_PROGRESS) {
					//thread which triggers the intent after delay of 5 secs
					 ALog.d("Debug", "resending intent");
					 // Example: the first in-progress reply raises the counter to 1 and schedules
					 // a resend; the sixth finds it at 5 and takes the failure branch.
					 if(counterFWCheck < MAX_FW_CHECK_COUNT) {
						 	counterFWCheck++;
							ALog.d("Debug", "resending try: "+counterFWCheck);
						 // A separate thread does the sleep so the main thread, where onReceive
						 // runs, is not blocked. The same intent is rebroadcast, so this receiver
						 // sees it again and rereads the state.
						 new Thread() {
								@Override
								public void run() {
								
								      try {
								        // An interrupt only ends the sleep early; the rebroadcast
								        // still happens.
								        Thread.sleep(FW_CHECK_SLEEP);
								      } catch (InterruptedException e) {}
								      MainActivity.instance().sendBroadcast(intent);
								}
							}.start();
					 }
					 //more than 5 checks means failure
					 else {
						 // Failure path: the busy indicator goes away, and the result text and
						 // check button come back so the user can retry.
						 LinearLayout busyContainer = (LinearLayout) listItemViewNew.findViewById(R.id.fw_upgrade_busy_ll);
						 if(busyContainer != null) {
							 busyContainer.setVisibility(View.GONE);
						 }
						 TextView tv = (TextView) listItemViewNew.findViewById(R.id.fw_upgrade_updates_result_tv);
						 if(tv != null) {
							 tv.setVisibility(View.VISIBLE);	
							 btnCheckOnline.setVisibility(View.VISIBLE);
						 }							
						 //remove the broadcast 
		    	    	 if(mDMRReceiver != null) {
		    	    		 // unregisterReceiver throws for a receiver that is not registered;
		    	    		 // the error is only logged so the UI update is not cut short.
		    	    		 try{
		    	    			 mContext.unregisterReceiver(mDMRReceiver);
		    	    		 }
		    	    		 catch(Exception e){
		    	    			 ALog.e("Debug", "unregister receiver error: "+e.getMessage());
		    	    		 }
								
		    	    	}						 
					 }
				}
				//else remove the current busy animation
				else {
					//remove the broadcast 
	    	    	 if(mDMRReceiver != null) {
	    	    		 // Any state other than in progress ends the wait, so the receiver is
	    	    		 // removed before the views are updated.
	    	    		 try{
	    	    			 mContext.unregisterReceiver(mDMRReceiver);
	    	    		 }
	    	    		 catch(Exception e){
	    	    			 ALog.e("Debug", "unregister receiver error: "+e.getMessage());
	    	    		 }
							
	    	    	}
	    	    	//check if there is a new fw version available online
					boolean newerFWAvailable = mDMR.getComponent().isNewerFirmwareKnown();
					// Same view lookup as the failure path; a layout without the busy container
					// simply skips the step.
					LinearLayout busyContainer = (LinearLayout) listItemViewNew.findViewById(R.id.fw_upgrade_busy_ll);
					if(busyContainer != null) {
						busyContainer.setVisibility(View.GONE);
					}	
					// Shown first, then hidden again below when a newer version is known.
					btnCheckOnline.setVisibility(View.VISIBLE);
					if(newerFWAvailable == true)	{
						 //hide the button
						 btnCheckOnline.setVisibility(View.GONE);
						 TextView tv = (TextView) listItemViewNew.findViewById(R.id.fw_upgrade_updates_result_tv);
						 if(tv != null) {
							 tv.setVisibility(View.VISIBLE);
							 String message = listItemViewNew.getResources().getString(R.string.message_status_fw_update_available);
							 tv.setText(message);
							 
							 TextView tvFWNewVersion = (TextView) listItemViewNew.findViewById(R.id.fw_upgrade_new_version_tv);
							 if(tvFWNewVersion != null) {
								 tvFWNewVersion.setVisibility(View.VISIBLE);
								 String fwNewVerFormat = listItemViewNew.getResources().getString(R.string.fw_new_version);
								 String fwNewVerValue = mDMR.getComponent().getNewFWVersion();
								 // Both null checks keep replace from throwing when the library
								 // returns no version; the text view then keeps its previous text.
								 if(fwNewVerFormat != null && fwNewVerValue != null) {
									 fwNewVerFormat = fwNewVerFormat.replace("%s", fwNewVerValue);
									 tvFWNewVersion.setText(fwNewVerFormat);              
								 }
							 }
							 //get the release notes for the new fw
							 TextView tvFWReleaseNotes = (TextView) listItemViewNew.findViewById(R.id.fw_upgrade_releasenotes_tv);
							 if(tvFWReleaseNotes != null) {
								 tvFWReleaseNotes.setVisibility(View.VISIBLE);
								 String fwReleaseNotesFormat = listItemViewNew.getResources().getString(R.string.fw_release_notes);
								 String fwReleaseNotesVal = mDMR.getComponent().getNewFWReleaseNotes();
								 // Missing release notes become blank so that replace gets a
								 // non-null argument.
								 if(fwReleaseNotesVal == null) {
									 fwReleaseNotesVal = "";
								 }
								 //set the release notes formate
								 fwReleaseNotesFormat = fwReleaseNotesFormat.replace("%s", fwReleaseNotesVal);
								 tvFWReleaseNotes.setText(fwReleaseNotesFormat);
								 
							 }
				 
							 // The upgrade button appears only after a newer version is reported,
							 // and its listener is attached here rather than in getView.
							 Button btnUpgradeFW = (Button) listItemViewNew.findViewById(R.id.fw_upgrade_btn);
							 if(btnUpgradeFW != null) {
								 btnUpgradeFW.setVisibility(View.VISIBLE);
								 //set the listenr for button press
								 btnUpgradeFW.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// perform the firmware upgrade
										if(mDMR != null && mDMR.getComponent() != null) {
											// The upgrade request runs on the main thread inside
											// the click. The app is then sent to the background
											// even if no component was available.
											mDMR.getComponent().performFirmwareUpgrade();
										}
										//switch the app to background
										MainActivity.instance().pressHomeButton(true);
									}
								 });
							 }
						 }
					}
					else {
						 // No newer firmware: the result text is shown with whatever text the
						 // layout or an earlier bind left, and the check button is hidden.
						 TextView tv = (TextView) listItemViewNew.findViewById(R.id.fw_upgrade_updates_result_tv);
						 if(tv != null) {
							 tv.setVisibility(View.VISIBLE);	
							 btnCheckOnline.setVisibility(View.GONE);
						 }
						//remove the broadcast 
		    	    	 if(mDMRReceiver != null) {
		    	    		 try{
		    	    			 mContext.unregisterReceiver(mDMRReceiver);
		    	    		 }
		    	    		 catch(Exception e){
		    	    			 ALog.e("Debug", "unregister receiver error: "+e.getMessage());
		    	    		 }
								
		    	    	}
					}
				}
			}
   		}
   }
	
	@Override
	public void setData(List<AirDeviceSetting> objects) {
		// Clearing, refilling and notifying run under the adapter's lock, so they are not
		// interleaved with other synchronized calls on this adapter. Items are added in the list's
		// order.
		synchronized (this) {

			this.clear();
			for (AirDeviceSetting airDeviceSetting : objects) {
				this.add(airDeviceSetting);
			}
		    
		    this.notifyDataSetChanged();
		}
	}

	

}
