/*
 * Runs the WPS screen that has the speaker join the home access point and then waits for it to
 * show up on the network. The setup starts the connect after a 5 s delay. The connection manager's
 * callbacks then drive a two-phase progress bar. Each phase has its own ProgressThread, which is
 * interrupted whenever the phase ends. If the connect times out, a flag makes the next onResume
 * check the phone's SSID instead of connecting again. Only a device-discovery listener with the
 * install UUID, active between onResume and onPause, finishes the setup.
 */
package com.obrafen.philips.speakerset.ews;

import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

public class WifiSetupConfigureSpeakerWPSConfig extends WifiSetupFragmentSkeleton implements WifiSetupDeviceConnectionManager.WifiSetupDeviceConnectionCallback {
	
	/**
	 * Seconds allowed for the speaker to join the access point. This is also the first phase of
	 * the bar and the timeout passed to connectSpeakerToAccessPoint.
	 */
	private static final int TIMEOUT_CONNECT_TO_AP = 60;
	/**
	 * Seconds allowed for the speaker to appear on the home network, which is the bar's second
	 * phase.
	 */
	private static final int TIMEOUT_WAITING_FOR_SPEAKER = 120;
	
	private WifiSetupDeviceManager mWifiSetupDeviceManager;
	private ProgressBar mProgressBar = null;
	private ImageView imgSetupSpeaker = null;
	/**
	 * Ticker for the current phase, or null. Each phase end interrupts it and clears it before
	 * anything else uses the field.
	 */
	private ProgressThread mProgressThread;
	private WifiSetupDeviceConnectionManager mWifiSetupDeviceConnectionManager;
	private SherlockFragment mFragment = null;
	/**
	 * Set when the access-point connect times out. It stops the delayed connect in
	 * onActivityCreatedInside and makes onResume check the SSID instead.
	 */
	private boolean mWasWifiConnectionIssue = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_wifisetup_select_configuration_wps_config,
				container,
				false);
		
		mProgressBar = (ProgressBar)view.findViewById(R.id.progressBarWPSSetup);
		imgSetupSpeaker = (ImageView)view.findViewById(R.id.imgSetupSpeaker);
		
		return view;
	}	
	
	@Override
	public void onActivityCreatedInside() {
		mFragment = this;
		getParentActivity().setStepButtonsVisibility(false);
		mWifiSetupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());
		mWifiSetupDeviceConnectionManager = 
			WifiSetupDeviceConnectionManager.getInstance(getParentActivity());
		// The phase callbacks below now come to this fragment, and they drive the bar and the
		// thread.
		mWifiSetupDeviceConnectionManager.setCallback(this);
		mProgressBar.getProgressDrawable().setColorFilter(getParentActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_IN);
		// 60 + 120 = 180 units, at one unit per second across both phases.
		mProgressBar.setMax(TIMEOUT_CONNECT_TO_AP+TIMEOUT_WAITING_FOR_SPEAKER);
		
		// The cast throws ClassCastException if the image's drawable is not an AnimationDrawable.
		AnimationDrawable anim = (AnimationDrawable)imgSetupSpeaker.getDrawable();
        anim.start();
        
        // After a connection failure, onResume checks the result, so no new connect is started
        // here.
        if(!mWasWifiConnectionIssue) {
	        // The 5 s sleep runs on this thread, not on the UI thread. An interrupt only cuts the
	        // delay short.
	        new Thread() {
	        	@Override
				public void run() {
					try {
						// 5s initial delay before connecting
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				 	mWifiSetupDeviceConnectionManager.connectSpeakerToAccessPoint(
							mWifiSetupDeviceManager.getHomeNetworkSSID(),
							TIMEOUT_CONNECT_TO_AP);				
				}
			}.start();
        }
			
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ALog.d("WIFISetup", "WifiSetupConfigureSpeakerWPSConfig onResume()");
		super.onResume();
		// The user may have joined the home network by hand while the failure screen was shown. A
		// matching SSID continues as if the connect had succeeded. Anything else, including no
		// SSID, reports the timeout again.
		if (mWasWifiConnectionIssue)
		{
			ALog.d("WIFISetup", "WifiSetupConfigureSpeakerWPSConfig mWasWifiConnectionIssue");
			String connectedSSID = CustomWifiManager.getInstance(getParentActivity()).getSsidOfConnectedNetwork();
			if (connectedSSID != null && connectedSSID.equals(WifiSetupDeviceManager.getInstance(getParentActivity()).getHomeNetworkSSID()))
			{
				ALog.d("WIFISetup", "WifiSetupConfigureSpeakerWPSConfig SSID ok");
				mWasWifiConnectionIssue = false;
				onConnectToSpeakerDone();
			}
			else
			{
				ALog.d("WIFISetup", "WifiSetupConfigureSpeakerWPSConfig SSID NOT ok");
				onConnectToSpeakerTimedout();
			}
		}
		
		// The listener is registered on every resume and removed in onPause, so discovery only
		// counts while the screen is visible.
		mWifiSetupDeviceManager.listenForDeviceUUIDConnection(getParentActivity().getInstallUUID(), new WifiSetupDeviceManager.DeviceOnNetworkInterface() {
			@Override
			public void onDeviceConnectionError(String message) {
			}
			
			@Override
			public void onDeviceConnected(final AirDMR dmr) {
				ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:"+ dmr.getName());
				// The activity is null once the fragment is detached, and then the current DMR is
				// not updated.
				if (getParentActivity() != null)
				{
					getParentActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							MainActivity.instance().setCurrentDMR(dmr);							
						}
					});
				}				
				mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
				// Fills the bar to 180, whatever the ticker had reached.
				mProgressBar.setProgress(TIMEOUT_CONNECT_TO_AP+TIMEOUT_WAITING_FOR_SPEAKER);
				if (mProgressThread != null && mProgressThread.isAlive())
				{
					mProgressThread.interrupt();
					mProgressThread = null;
				}
				showEndOfSetupMode();		
			}
		});

	}
	
	@Override
	public void onPause() {
		super.onPause();
		mWifiSetupDeviceManager.stopListening();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
		if (mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mProgressThread = null;
		}
	}
	
	/**
	 * Hides the bar on the UI thread, stops the speaker wait, and asks the activity for the done
	 * screen. Every step that needs the activity is skipped once it has gone.
	 */
	private void showEndOfSetupMode() { 
		if (getParentActivity() != null)
		{
			getParentActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mProgressBar != null)
					{
						mProgressBar.setVisibility(ProgressBar.INVISIBLE);
						mProgressBar.setEnabled(false);
					}
				}
			});				
		}
		mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
		if (getParentActivity() != null)
		{
			getParentActivity().showSetupDone();
		}
	}

	@Override
	public boolean onNextPressed() {
		return true;
	}

	@Override
	public void onConnectToSpeakerRetry() {
		ALog.d("WIFISetup", "onConnectToSpeakerRetry()");
		
	}

	@Override
	public void onConnectToSpeakerTimedout() {
		ALog.e("WIFISetup", "onConnectToSpeakerTimedout()");
		if (mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mProgressThread = null;			
		}
		if (getParentActivity() != null)
		{
			// The flag is only set when an activity can show the error screen.
			mWasWifiConnectionIssue = true;
			getParentActivity().showStartFailedNotConnectedToHomeNetwork(AirComponentWifiError.HOME_NETWORK_CONNECTION_ERROR);
		}
		
	}

	@Override
	public void onConnectToSpeakerDone() {
		ALog.d("WIFISetup", "onConnectToSpeakerDone()");
		// Sets the bar to exactly 60 at the end of the first phase, even if the ticker had counted
		// fewer or 61 units.
		mProgressBar.setProgress(TIMEOUT_CONNECT_TO_AP);
		if (mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mProgressThread = null;			
		}
		
		// The second ticker starts in onWaitingForSpeakerStarted, not here.
		mWifiSetupDeviceConnectionManager.startWaitingForSpeaker();		
	}

	@Override
	public void onConnectToSpeakerStarted() {
		ALog.d("WIFISetup", "onConnectToSpeakerStarted()");
		
		mProgressBar.setProgress(0);		
		// Counts up to 61 units, because the loop runs timeout + 1 times.
		mProgressThread = new ProgressThread(TIMEOUT_CONNECT_TO_AP);
		mProgressThread.start();		
	}

	@Override
	public void onWaitingForSpeakerStarted() {
		// The bar is not reset, so this ticker keeps counting up from 60 toward 180.
		mProgressThread = new ProgressThread(TIMEOUT_WAITING_FOR_SPEAKER);
		mProgressThread.start();		
	}

	@Override
	public void onWaitingForSpeakerTimedout() {
		mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
		if (mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mProgressThread = null;			
		}
		if (getParentActivity() != null)
		{
			// This fragment is removed before the failure screen is shown.
			getParentActivity().destroyFragment(mFragment);
			getParentActivity().showStartFailedToFindAPLayout(AirComponentWifiError.SPEAKER_NOT_DISCOVERED_WRONG_PWD);
		}
	}
	
	/**
	 * Adds one bar unit per second. The loop runs timeout + 1 times, so 60 gives 61 ticks. An
	 * interrupt ends the loop without another tick.
	 */
	class ProgressThread extends Thread {
		
		/**
		 * Ticks left. Counts down once per second and goes below zero to stop.
		 */
		int timeout;
		
		public ProgressThread(int timeout) {
			this.timeout = timeout;
		}
		
		@Override
	    public void run() {
	        
	        while(timeout >= 0)
	        {
	        	timeout--;
				// Once the fragment has lost its activity, ticks still count down but no longer
				// move the bar.
				if (getParentActivity() != null)
				{
					getParentActivity().runOnUiThread(new Runnable() {
	        
			            @Override
			            public void run() {
			            	// Adds to the bar's current value, so the second phase builds on the
			            	// 60 set by onConnectToSpeakerDone.
			            	mProgressBar.setProgress(mProgressBar.getProgress()+1);
			            }
			        });
				}
	            try {
	                Thread.sleep(1000);
	            } catch (InterruptedException e) {
	            	// Setting timeout to -1 ends the loop without another tick.
	            	timeout = -1;
	            }
	        }
	    }
	}
}
