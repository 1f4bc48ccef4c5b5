/*
 * Runs the step where the speaker is sent onto the home network and the app waits for it to appear
 * there. Once the view is ready, it registers as the connection manager's callback and, after a 5
 * s delay on a worker thread, asks it to connect the speaker to the home SSID. The callbacks drive
 * one shared progress bar: 0 to about 60 while connecting, then onward toward 180 while waiting.
 * Discovery of the device with the install UUID, watched from onResume, ends the step with
 * success. Either timeout shows a failure screen instead. mWasWifiConnectionIssue carries a
 * connect timeout over to the next resume.
 */
package com.obrafen.philips.speakerset.ews;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

public class WifiSetupConfigureSpeakerManualConfig extends WifiSetupFragmentSkeleton implements WifiSetupDeviceConnectionManager.WifiSetupDeviceConnectionCallback
{
	private static final String TAG = "WIFISetup";

	/**
	 * Seconds, which are also progress-bar units because ProgressThread adds one unit per second;
	 * 60 + 120 = 180 marks both phases done.
	 */
	private final static int	TIMEOUT_CONNECT_TO_AP		= 60;
	private final static int	TIMEOUT_WAITING_FOR_SPEAKER	= 120;

	private WifiSetupDeviceManager  mWifiSetupDeviceManager = null;
	private WifiSetupDeviceConnectionManager  mWifiSetupDeviceConnectionManager = null;
	private ProgressBar mProgressBar = null;
	private Button btnRedo = null;
	private ProgressThread mProgressThread;
	/**
	 * Kept so onWaitingForSpeakerTimedout can hand this fragment to destroyFragment.
	 */
	private SherlockFragment mFragment = null;
	/**
	 * Set by onConnectToSpeakerTimedout. When set, the delayed connect is skipped and the next
	 * onResume re-checks the phone's Wi-Fi.
	 */
	private boolean mWasWifiConnectionIssue = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_wifisetup_select_configuration_manual_config, container, false);
		
		mProgressBar = (ProgressBar)view.findViewById(R.id.fragment_wifisetupcompleted_pb);
		// Tints the indeterminate drawable, so the parent activity must already be attached when
		// the view is created.
		mProgressBar.getIndeterminateDrawable().setColorFilter(getParentActivity().getResources().getColor(R.color.main_color), android.graphics.PorterDuff.Mode.SRC_IN);
		
		btnRedo = (Button)view.findViewById(R.id.btnRedo);

		return view;
	}

	@Override
	public void onActivityCreatedInside()
	{
		mFragment = this;
		
		// Hide 'next' button when showin connection to AP step
		getParentActivity().setStepButtonsVisibility(false);
		
		mWifiSetupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());
		mWifiSetupDeviceConnectionManager = WifiSetupDeviceConnectionManager.getInstance(getParentActivity());
		// Registered before the connect thread starts, so its callbacks reach this fragment.
		mWifiSetupDeviceConnectionManager.setCallback(this);
		
		btnRedo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Redo stops the wait, ends any progress thread, clears the back stack and returns
				// to the first setup step.
				mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
				
				if (mProgressThread != null && mProgressThread.isAlive())
				{
					mProgressThread.interrupt();
					mProgressThread = null;
				}
				WifiSetupActivity parent = getParentActivity();
				if (parent != null)
				{
					parent.clearBackStack();
					parent.showStep(SetupStep.STEP_1_1_GET_SPEAKER_READY);
				}
			}
		});
		
		if (!mWasWifiConnectionIssue)
		{
			// The connect call blocks until the manager reports back through the callbacks, so it
			// runs off the UI thread.
			new Thread()
			{
				public void run()
				{
						try
						{
							// An interrupt only cuts the 5 s delay short; the connect still
							// follows.
							Thread.sleep(5000);
						}
						catch (InterruptedException e)
						{
						}
	
					// Connect to speaker through wifi
					// SSID of home network and timeout as parameters.
					// We will be notified by the callback methods
					mWifiSetupDeviceConnectionManager.connectSpeakerToAccessPoint(mWifiSetupDeviceManager.getHomeNetworkSSID(), TIMEOUT_CONNECT_TO_AP);
				}
			}.start();
		}
	}
	
	@Override
	public void onResume()
	{
		ALog.d(TAG, "WifiSetupConfigureSpeakerManualConfig onResume()");
		
		super.onResume();
		
		// A null SSID or a different SSID counts as failure and repeats the timeout path, which
		// sets the flag again. A match clears the flag and continues as if the connect had
		// succeeded.
		if (mWasWifiConnectionIssue)
		{
			ALog.d(TAG, "WifiSetupConfigureSpeakerManualConfig mWasWifiConnectionIssue");
			
			String connectedNetwork = CustomWifiManager.getInstance(getParentActivity()).getSsidOfConnectedNetwork();
			if (connectedNetwork != null && connectedNetwork.equals(WifiSetupDeviceManager.getInstance(getParentActivity()).getHomeNetworkSSID()))
			{
				ALog.d(TAG, "WifiSetupConfigureSpeakerManualConfig SSID ok");
				mWasWifiConnectionIssue = false;
				onConnectToSpeakerDone();
			}
			else
			{
				ALog.d(TAG, "WifiSetupConfigureSpeakerManualConfig SSID NOT ok");
				onConnectToSpeakerTimedout();
			}
		}
		
		// Wait for the new speaker to appear on the home network
		mWifiSetupDeviceManager.listenForDeviceUUIDConnection(getParentActivity().getInstallUUID(), new WifiSetupDeviceManager.DeviceOnNetworkInterface()
		{
			// setCurrentDMR is posted to the UI thread; the rest runs on the calling thread.
			@Override
			public void onDeviceConnected(AirDMR dmr)
			{
				ALog.d(TAG, "WifiSetupCompleteFragment found our new speaker:" + dmr.getName());

				if (getParentActivity() != null)
				{
					getParentActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							MainActivity.instance().setCurrentDMR(dmr);
						}
					});
				}

				// Stop waiting for speaker
				// If we don't do this, the 'failed to setup'
				// screen will be shown after the timeout.
				mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
				
				// Jumps straight to 180 (60 + 120), showing both phases complete whatever the
				// thread had reached.
				mProgressBar.setProgress(TIMEOUT_CONNECT_TO_AP + TIMEOUT_WAITING_FOR_SPEAKER);
				
				if (mProgressThread != null && mProgressThread.isAlive())
				{
					mProgressThread.interrupt();
					mProgressThread = null;
				}
				showEndOfSetupMode();
			}

			// Errors are ignored here; failure shows up through onWaitingForSpeakerTimedout.
			@Override
			public void onDeviceConnectionError(String message)
			{
			}
		});
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Pairs with listenForDeviceUUIDConnection in onResume, so listening is re-registered on
		// each resume.
		mWifiSetupDeviceManager.stopListening();
	}
	

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// We are not waiting any more
		mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
		if (mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mProgressThread = null;
		}
	}

	/**
	 * Method changes view mode to 'end of setup mode'.
	 */
	private void showEndOfSetupMode()
	{
		// Hides the bar on the UI thread, stops waiting and then asks the activity for the success
		// screen; each step is skipped when the fragment is detached.
		if (getParentActivity() != null)
		{
			getParentActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Hide progress bar
					if (mProgressBar != null)
					{
						mProgressBar.setVisibility(View.INVISIBLE);
						mProgressBar.setEnabled(false);
					}
				}
			});
		}

		// We are not waiting any more
		mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();
		
		// Show setup completed success message
		if (getParentActivity() != null)
		{
			getParentActivity().showSetupDone();
		}
	}

	@Override
	public boolean onNextPressed()
	{
		return true;
	}

	@Override
	public void onConnectToSpeakerRetry()
	{
		ALog.d(TAG, "onConnectToSpeakerRetry()");
	}

	@Override
	public void onConnectToSpeakerTimedout()
	{
		ALog.e(TAG, "onConnectToSpeakerTimedout()");
		
		if (mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mProgressThread = null;
		}
		
		if (getParentActivity() != null)
		{
			// The flag is set only while attached, so a detached fragment keeps trying the delayed
			// connect on a later start.
			mWasWifiConnectionIssue = true;
			getParentActivity().showStartFailedNotConnectedToHomeNetwork(AirComponentWifiError.HOME_NETWORK_CONNECTION_ERROR);
		}
	}

	@Override
	public void onConnectToSpeakerDone()
	{
		ALog.d(TAG, "onConnectToSpeakerDone()");
		
		// Fixes the bar at exactly 60 so the waiting phase continues from a known point.
		mProgressBar.setProgress(TIMEOUT_CONNECT_TO_AP);
		
		if (mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mProgressThread = null;
		}
		
		// Start wait for speaker on wifi network
		mWifiSetupDeviceConnectionManager.startWaitingForSpeaker();
	}

	@Override
	public void onConnectToSpeakerStarted()
	{
		ALog.d(TAG, "onConnectToSpeakerStarted()");
		
		// Start progress thread
		mProgressBar.setProgress(0);
			mProgressThread = new ProgressThread(TIMEOUT_CONNECT_TO_AP);
		mProgressThread.start();
	}

	/**
	 * The bar is not reset here, so counting resumes from the 60 set in onConnectToSpeakerDone and
	 * reaches about 180.
	 */
	@Override
	public void onWaitingForSpeakerStarted()
	{
		// Start progress thread
		mProgressThread = new ProgressThread(TIMEOUT_WAITING_FOR_SPEAKER);
		mProgressThread.start();
	}

	@Override
	public void onWaitingForSpeakerTimedout()
	{
		// We are not waiting any more
		mWifiSetupDeviceConnectionManager.stopWaitingForSpeaker();

		// Time running out. Cancel progress thread.
		if (mProgressThread != null && mProgressThread.isAlive())
		{
			mProgressThread.interrupt();
			mProgressThread = null;
		}

		if (getParentActivity() != null)
		{
			// Removes this fragment before showing the speaker-not-discovered layout.
			getParentActivity().destroyFragment(mFragment);
			getParentActivity().showStartFailedToFindAPLayout(AirComponentWifiError.SPEAKER_NOT_DISCOVERED_WRONG_PWD);
		}
	}
	
	/**
	 * Adds one unit per second to the shared mProgressBar through the UI thread until its count
	 * runs out or it is interrupted.
	 */
	class ProgressThread extends Thread
	{
		int timeout;

		public ProgressThread(int timeout)
		{
			this.timeout = timeout;
		}
		
		@Override
		public void run()
		{
			// Runs timeout + 1 passes: 60 gives 61 ticks over about 61 s. An interrupt sets
			// timeout to -1, so the loop ends without another tick.
			while (timeout >= 0)
			{
				// Count down to zero
				timeout--;
	
				// When detached, the UI update is skipped but the count still runs down.
				if (getParentActivity() != null)
				{
					getParentActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mProgressBar.setProgress(mProgressBar.getProgress() + 1 );
						}
					});
				}
	
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					timeout = -1;
				}
			}
		}
	}
}
