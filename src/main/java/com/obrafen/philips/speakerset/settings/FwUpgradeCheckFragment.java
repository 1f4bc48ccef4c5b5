/*
 * Runs the screen that checks a speaker for newer firmware and offers the upgrade. setDMR must be
 * called before onActivityCreatedInside, which shows the current version and wires the buttons. A
 * check click registers an AirDMRReceiver and runs doFirmwareAvailableCheck in InitComponentAsync.
 * The receiver handles each check-performed broadcast: it re-sends the broadcast while the state
 * is still in progress, and otherwise shows the result or the update screen. The update screen
 * polls for release notes on a Timer until they arrive. onPause unregisters the receiver, stops
 * further resends and cancels the polling.
 */
package com.obrafen.philips.speakerset.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.obrafen.philips.speakerset.ASApplication;
import com.obrafen.philips.speakerset.AirAsyncTask;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.BrowseDeviceSettingsFragment;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.Timer;
import java.util.TimerTask;

public class FwUpgradeCheckFragment extends FwUpgradeBaseFragment {

	private final String TAG_LOG = "FwUpgradeCheck";
    private Button btnCheckOnline, btnOK;
    private AirDMR mDMR;
    /**
     * Kept in a field so that onPause, and the polling task itself, can stop release-note polling.
     */
    private TimerTask mReleaseNotesTimerTask = null;
    /**
     * A new instance is made on each check click, and unregisterReceiver uses whichever instance
     * is stored here.
     */
    AirDMRReceiver mDMRReceiver = null;

    /**
     * Counts the resends of an in-progress broadcast; it is reset to zero on each check click and
     * compared with MAX_FW_CHECK_COUNT.
     */
    private int counterFWCheck = 0;
    private static final int MAX_FW_CHECK_COUNT = 5;
    private static final int FW_CHECK_SLEEP = 5 * 1000;

    /**
     * Set only when the new-version view exists in setUpdateAvailableScreen, and passed to the
     * progress layout when the upgrade starts.
     */
    private String newFwVersion;
    
	@Override
	public void onActivityCreatedInside() {
		ALog.vWithThread(TAG_LOG, "onActivityCreatedInside");
		
	      // Without a device and its component there is nothing to show, so no view is filled and
	      // no listener is set.
	      if (getActivity() == null || mDMR == null || mDMR.getComponent() == null) {
	         return;
	      }

	      TextView tv = (TextView) getActivity().findViewById(R.id.fw_upgrade_version_tv);
	      if (tv != null) {
	         String s = getString(R.string.fw_current_version);                   
	         String version = "";
	         if (mDMR.getDeviceFirmwareVersion()!=null)
	        	 version = mDMR.getDeviceFirmwareVersion();
	         
	         try{
	        	 // This keeps the text from two characters after the first underscore, so
	        	 // "AB_X1.2" gives pos 2 and then "1.2". With no underscore, pos is -1 and only
	        	 // the first character is dropped. If the start is past the end, the exception is
	        	 // swallowed and the full version is kept.
	        	 int pos = version.indexOf("_");
	        	 version = version.substring(pos+2);
	         }catch(Exception e){}
	         
	         try{
	        	 // Puts the trimmed version into the "%s" placeholder of the localized template.
	        	 s = s.replace("%s", version);
	         }catch(Exception e) {}
	            
	         tv.setText(s);
	      }
	      
	      btnCheckOnline = (Button) getActivity().findViewById(R.id.btnCheckFWUpdate);
	      
	      if (btnCheckOnline != null) {
	    	  btnCheckOnline.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This lets each new check make its own MAX_FW_CHECK_COUNT resends.
					counterFWCheck=0;
					mDMRReceiver = new AirDMRReceiver();
					// The receiver listens only to the actions in the filter that the device
					// object supplies, and is registered before the check starts so the result
					// broadcast is not missed.
					IntentFilter filter = mDMR.getActionsFilter(131072);
					mContext.registerReceiver(mDMRReceiver, filter);
					ALog.vWithThread(TAG_LOG, "registerReceiver");
					
					if (mDMR != null && mDMR.getComponent() != null) {
						Analytics.instance().postUserActionEvent("softwarecheck", null,null);
						
							LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.fw_upgrade_busy_ll);
							if (ll != null)
								ll.setVisibility(View.VISIBLE);
							
							// The check button stays hidden while the busy layout shows; the
							// receiver brings it back when the check ends.
							btnCheckOnline.setVisibility(View.GONE);
							InitComponentAsync iTask = new InitComponentAsync();
							// The check runs in doInBackground; its outcome arrives only through
							// the AirDMRReceiver broadcasts.
							AirAsyncTask.executeAsyncTaskSerially(iTask, new String[0]);
						
					}
					
				}
			});
	      }
	      
	      btnOK = (Button) getActivity().findViewById(R.id.btnOK);
	      if (btnOK != null) {
	    	  btnOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MainActivity.instance().onBackPressed();
				}
	    	  });
	      }
	      
	      // If a newer firmware is already known, the update screen is shown at once without any
	      // online check.
	      if (mDMR.getComponent().isNewerFirmwareKnown()) {
	         setUpdateAvailableScreen();
	      }
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   View v = inflater.inflate(R.layout.listitem_fw_upgrade_check, container, false);
	   return v;
	}
	
	public void setDMR(AirDMR dmr) {
	   mDMR = dmr;
	}
	
	protected void unregisterReceiver() {
		if(mDMRReceiver != null) {
			try {
				mContext.unregisterReceiver(mDMRReceiver);
				
			} catch(Exception ex) {
				ALog.e("Debug", "unregister receiver error: " + ex.getMessage());
			}
		}
	}
	   
	/**
	 * Handles only "DMR_FW_CHECK_PERFORMED" device actions and decides from the component's FW
	 * state whether to finish, retry or give up.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {      
	       
	   @Override         
	   public void onReceive(Context context, final Intent intent) {            
	             
	      if (AirIntents.isDeviceActionInIntent(intent, "DMR_FW_CHECK_PERFORMED")) {               
	         ALog.d(TAG_LOG, "intent: AirIntents.ACTION_DMR_FW_CHECK_PERFORMED");               
	         AirComponent.FW_VERSION_STATE state = mDMR.getComponent().readFWState();                  
	         ALog.d(TAG_LOG, "fw. state = " + state);
	         // Any state other than CHECK_IN_PROGRESS ends the check, so the receiver is removed
	         // first and later broadcasts do nothing.
	         if (state != AirComponent.FW_VERSION_STATE.CHECK_IN_PROGRESS) {
	        	unregisterReceiver();
		         
		         if (mDMR != null && mDMR.getComponent() != null) {
	                 boolean updatesAvailable = mDMR.getComponent().isNewerFirmwareKnown();
	
	                 LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.fw_upgrade_busy_ll);
	                 if (ll != null) {
	                    ll.setVisibility(View.GONE);
	                 }
	                 btnCheckOnline.setVisibility(View.VISIBLE);
		
	                 if (updatesAvailable) {
	                	
	                	Analytics.instance().postSystemActionEvent("softwareupdate", "updateavailable", null);
	                	
	                    setUpdateAvailableScreen();
	                 } else {
	                         TextView tv;
	                         // A failed check shows the check-failed text. UPDATE_NOT_AVAILABLE
	                         // and any other final state both show the result text view.
	                         if (state == AirComponent.FW_VERSION_STATE.CHECK_FAILED) {
	                            tv = (TextView) getActivity().findViewById(R.id.fw_upgrade_updates_checkfailed_tv);
	                         } else if(state == AirComponent.FW_VERSION_STATE.UPDATE_NOT_AVAILABLE) {

	                        	 Analytics.instance().postSystemActionEvent("softwareupdate", "noupdateavailable", null);
	                        	 
	                             tv = (TextView) getActivity().findViewById(R.id.fw_upgrade_updates_result_tv);
	                             // The state is only logged, so the shown text stays the same on
	                             // every repeated check.
	                             String errMsg = new String(tv.getText() + "\nState = " + state);
	                             ALog.d(TAG_LOG, errMsg);
	                         } else {
	                             tv = (TextView) getActivity().findViewById(R.id.fw_upgrade_updates_result_tv);
	                         }
		
	                         if (tv != null) {
	                            tv.setVisibility(View.VISIBLE);
	
	                            // Swaps the check button for OK, whose click goes back through
	                            // MainActivity.
	                            btnCheckOnline.setVisibility(View.GONE);
	                            btnOK.setVisibility(View.VISIBLE);
	                         }
	                         
	                         unregisterReceiver();
	                 }
		         }
	         } else { // still in CHECK_IN_PROGRESS state - resend the intent up to MAX_FW_CHECK_COUNT times, every 5s
	        	 ALog.d("Debug", "resending intent");
	        	 // With a limit of 5, the first five in-progress broadcasts each schedule one
	        	 // resend 5 s later. The sixth one, after about 25 s of waiting, gives up.
	        	 if (counterFWCheck < MAX_FW_CHECK_COUNT) {
	        		 counterFWCheck++;
	        		 ALog.d("Debug", "resending try: " + counterFWCheck);
	        		 
	        		 // A plain thread does the waiting so the receiver returns at once; the same
	        		 // intent comes back to this receiver while it is still registered.
	        		 new Thread(){
	        			 public void run() {
	        				 try {sleep(FW_CHECK_SLEEP);} catch (InterruptedException e) {}
	        				 MainActivity.instance().sendBroadcast(intent);
	        			 }
	        		 }.start();
	        	 } else {
                        // Gives up on waiting: the busy layout is hidden, the result text is shown
                        // and the check button returns so the user can try again.
                        LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.fw_upgrade_busy_ll);
                        if (ll != null) {
                            ll.setVisibility(View.GONE);
                        }
                        TextView tv = (TextView) getActivity().findViewById(R.id.fw_upgrade_updates_result_tv);
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                            btnCheckOnline.setVisibility(View.VISIBLE);
                         }	        		 

		        	 unregisterReceiver();
	        	 }
	         }
	      }               
	   }          
	}
	
   public void onResume() {
       super.onResume();
       BrowseDeviceSettingsFragment.showCustomActionView(7);
    }

    public void onPause() {
       super.onPause();
       
       // Removes the receiver so broadcasts no longer reach a paused fragment; a resend already
       // sleeping will then find no listener.
       unregisterReceiver();

       // Setting the counter to the limit stops any further resends until the next check click
       // resets it.
       counterFWCheck = MAX_FW_CHECK_COUNT;
       if (mReleaseNotesTimerTask != null) {
           mReleaseNotesTimerTask.cancel();
           mReleaseNotesTimerTask = null;
       }
    }
    
	/**
	 * Called on entry when an update is known, from the receiver, and again from the polling task
	 * once release notes exist. On that last call the notes branch runs, so no second timer is
	 * started.
	 */
	public void setUpdateAvailableScreen() {
	       btnCheckOnline.setVisibility(View.GONE);
	       	       
	       TextView tv = (TextView) getActivity().findViewById(R.id.fw_upgrade_updates_result_tv);
	       if (tv != null) {
	          tv.setVisibility(View.VISIBLE);
	          tv.setText(getActivity().getResources().getString(R.string.new_firmware_available));              
	          
	          TextView newVersion = (TextView) getActivity().findViewById(R.id.fw_upgrade_new_version_tv);
	          if (newVersion != null) {
	        	  newVersion.setVisibility(View.VISIBLE);
	             String s = getActivity().getResources().getString(R.string.fw_new_version);                   
	             newFwVersion = mDMR.getComponent().getNewFWVersion();

	             if(s != null && newFwVersion != null) {
	            	 s = s.replace("%s", newFwVersion);
	            	 newVersion.setText(s);
	             }
	          }
	       
	          // try to do release notes ...
	          String ss = mDMR.getComponent().getNewFWReleaseNotes();
	          // With no notes yet, a load is requested and polling starts. Each tick on the UI
	          // thread either renders the screen again or asks for the notes again.
	          if (ss == null || ss.equals("")) {
	        	 // if there are no rel. notes, request them and start a timer polling for them
	        	 mDMR.getComponent().loadReleaseNotes();
	        	 
	             final Timer timer = new Timer();
	             mReleaseNotesTimerTask = new TimerTask() {
			         // Cancelling the task also cancels its Timer, so the timer thread ends and is
			         // not left idle.
			         public boolean cancel() {
			        	 timer.cancel();
			        	 return super.cancel();
			         }

			         public void run() {
			        	 final Activity activity = FwUpgradeCheckFragment.this.getActivity();
					     if (activity != null) {
					        // The check and the redraw touch views, so they run on the UI thread;
					        // ticks after the fragment has left its activity do nothing.
					        activity.runOnUiThread(new Runnable() {
							        public void run() {                  
							             if (mDMR != null && mDMR.getComponent() != null) {
							                String s = mDMR.getComponent().getNewFWReleaseNotes();
							                if (s != null && !s.equals("")) {
							                   // The polling is stopped before the redraw so that
							                   // the screen is not drawn again on the next tick.
							                   if (mReleaseNotesTimerTask != null) {
							                      mReleaseNotesTimerTask.cancel();
							                      mReleaseNotesTimerTask = null;
							                   }
							                   
							                   setUpdateAvailableScreen();
							                } else {
							                   mDMR.getComponent().loadReleaseNotes();
							                }
							             }
							         }
							   });
					        }
					 }
				 };
				 
				 // The first poll runs after 3 s, then every 3 s until cancelled.
				 timer.schedule(mReleaseNotesTimerTask, 3000, 3000);
	      } else {
	          TextView relTv = (TextView) getActivity().findViewById(R.id.fw_upgrade_releasenotes_tv);
	          if (relTv != null) {
	             relTv.setVisibility(View.VISIBLE);
	             String s = getActivity().getResources().getString(R.string.fw_release_notes);                   
	             // Puts the release-note text into the "%s" placeholder of the localized
	             // release-notes template.
	             s = s.replace("%s", ss);
	             relTv.setText(s);
	          }
	       }
	               
	       Button upgradeBtn = (Button) getActivity().findViewById(R.id.fw_upgrade_btn);
	       if (upgradeBtn != null) {
	    	  upgradeBtn.setVisibility(View.VISIBLE);
	          upgradeBtn.setOnClickListener(new View.OnClickListener() {
	                  @Override
	                  public void onClick(View v) {
	                     
	                	  Analytics.instance().postUserActionEvent("softwareupdate", null,null);
	                	  
	                	  // The shared image loader's cache is cleared before the upgrade starts.
	                	  ASApplication.getImageLoader().clearCache();
	                	  
	                	  if (mDMR != null && mDMR.getComponent() != null) {
	                         mDMR.getComponent().performFirmwareUpgrade();
	                      }
	                      // The progress layout gets newFwVersion, which is null if the
	                      // new-version view was never found.
	                      MainActivity.instance().showFwProgressLayout(newFwVersion);
	                  }
	              }
	          );
	       }
	    }
	}

	/**
	 * Runs the firmware availability check off the UI thread. Its returned string is only logged;
	 * the real outcome comes back by broadcast.
	 */
	private class InitComponentAsync extends AsyncTask<String, Void, String> {       
		
		protected void onPreExecute() {
		}
		
		protected String doInBackground(String... urls) {
			if (mDMR != null && mDMR.getComponent() != null) {
				ALog.vWithThread(TAG_LOG, "doFirmwareAvailableCheck");
				mDMR.getComponent().doFirmwareAvailableCheck();
			}
			
			return "InitComponentAsynch executed";
		}
		
		protected void onPostExecute(String result) {
			ALog.vWithThread(TAG_LOG, "onActivityCreatedInside->" + result);
		}
	}


}
