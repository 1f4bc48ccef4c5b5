/*
 * Connects the phone to the speaker's own setup access point, then has the speaker scan for home
 * networks. Once the activity exists, a worker thread starts a Wi-Fi scan and makes the first call
 * to connectToSpeakerAccessPoint. Each failed try reschedules that method on a shared Timer. It
 * counts attempts toward thirty, toggles Wi-Fi at every tenth count, and ends on an error screen
 * when the limit is hit. On success it stops the scan, shows an interim step, opens the device
 * connection and requests the home network scan; its result moves to the configure step, deferred
 * to onResume if the activity is hidden.
 */
package com.obrafen.philips.speakerset.ews;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.syriren.alf.wifi.models.ConnectToWiFiResult;
import com.syriren.alf.wifi.models.ConnectToWiFiResultState;
import com.philips.mrslib.Generation2.AirAccessPoint;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupStartFragment extends WifiSetupFragmentSkeleton {
	/**
	 * Limit for mAccessPointRetryAttempts; once the counter reaches it,
	 * connectToSpeakerAccessPoint shows an error screen instead of scheduling another try.
	 */
	private static final int CONNECT_ATTEMPTS = 30;
	/**
	 * Delay in milliseconds that scheduleRetry waits before running the next try.
	 */
	private static final int CONNECT_INTERVAL = 2000;

	private WifiSetupDeviceManager mWifiSetupDeviceManager;
	/**
	 * Starts at 1, not 0. On the plain failure path the counter goes 2, 3 and so on, and the 29th
	 * failure brings it to 30 and ends the loop.
	 */
	private int mAccessPointRetryAttempts = 1;

	// Thread which will call APIs in order not to block the UI interface.
	WifiManagerThread mWifiThread = null;

	private CustomWifiManager mCustomWifiManager = null;
	private SherlockFragment mFragment = null;
	/**
	 * Set when the home network scan finishes while the activity is not visible. onResume then
	 * performs the deferred move to the configure step; every transition clears it.
	 */
	private boolean bShowConfigureWifiFragment = false;
	/**
	 * Creation time in epoch milliseconds as a string, passed as the start time of the analytics
	 * events this fragment posts.
	 */
	private String mStartTimestamp = null;
	/**
	 * Shared timer for connection retries, cancelled in onDestroy.
	 */
	private Timer mRetryTimer = null;
	/**
	 * Guarded by the fragment's monitor together with mRetryTimer; once onDestroy sets it,
	 * scheduleRetry drops every further task.
	 */
	private boolean mDestroyed = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstart, container, false);

		return view;
	}

	@Override
	public void onActivityCreatedInside() {
		mFragment = this;
		mWifiSetupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());

		getParentActivity().setStepButtonsVisibility(false);

		// The connection loop runs off the UI thread. mWifiSetupDeviceManager is assigned before
		// the thread starts, so the success path can use it.
		mWifiThread = new WifiManagerThread();
		mWifiThread.start();

		mStartTimestamp = String.valueOf(System.currentTimeMillis());
	}



	/**
	 * Gets the Wi-Fi manager, starts a scan and makes the first connection try; it does nothing if
	 * the fragment is no longer attached.
	 */
	class WifiManagerThread extends Thread {
		@Override
		public void run() {
			Activity parent = getActivity();

			if(parent!=null){
				mCustomWifiManager = CustomWifiManager.getInstance(parent);
				mCustomWifiManager.startScan();
				connectToSpeakerAccessPoint();
			}
		}
	}

	/**
	 * One connection try. Every non-success path either schedules this method again through
	 * scheduleRetry or ends in showErrorScreen. The first call runs on the worker thread and later
	 * calls run on the Timer thread; each call schedules at most one follow-up.
	 */
	private void connectToSpeakerAccessPoint(){
		ALog.d("WIFISetup", "WifiDeviceSetupConnectionManager connectToSpeakerAccessPoint()");

		if(getActivity()!=null && mCustomWifiManager!=null) {

			// A null SSID means no connected network is reported. The else branch then retries
			// without trying to join the speaker's network.
			String currentWifiNetworkSSID = mCustomWifiManager.getSsidOfConnectedNetwork();

			ALog.d("WIFISetup", "----------------------------------------");
			ALog.d("WIFISetup", "ConnectToAp->network->" + currentWifiNetworkSSID);
			if (currentWifiNetworkSSID != null) {
				WifiSetupActivity parent = getParentActivity();
				ALog.d("WIFISetup", "ConnectToAp->start->connectToWifiNetworksWithWildcardName->TryNum->" + mAccessPointRetryAttempts);
				ConnectToWiFiResult connectToWiFiResult = mCustomWifiManager.connectToWifiNetworksWithWildcardName(CustomWifiManager.ACCESPOINT_NAMES);

				if ((connectToWiFiResult.getState() != ConnectToWiFiResultState.SUCCESS)) {
					// On ERROR_COULD_NOT_CONNECT_TO_SSID the counter jumps ahead, otherwise it counts up by one;
					// an error is reported once the attempt limit is reached
					TimerTask task;
					ALog.e("WIFISetup", "ConnectToAp->False->TryNum(" + mAccessPointRetryAttempts + "/" + CONNECT_ATTEMPTS + ")");
					if (connectToWiFiResult.getState() == ConnectToWiFiResultState.ERROR_COULD_NOT_CONNECT_TO_SSID) {
						if (mAccessPointRetryAttempts < 20) {
							// jump to 20
							mAccessPointRetryAttempts = 20;
						} else {
							// jump to 30
							mAccessPointRetryAttempts = CONNECT_ATTEMPTS;
						}
						// Example: an SSID error at counter 5 sets it to 20; 20 is a multiple of
						// 10, so Wi-Fi is toggled and a retry is scheduled. A second SSID error
						// sets it to 30 and ends the loop.
						task = new TimerTask() {
							public void run() {
								connectToSpeakerAccessPoint();
							}
						};
					} else {
						mAccessPointRetryAttempts++;
						task = new TimerTask() {
							public void run() {
								connectToSpeakerAccessPoint();
							}
						};
					}
					// Which error screen appears depends only on the state of the last result, not
					// on the earlier ones.
					if (mAccessPointRetryAttempts >= CONNECT_ATTEMPTS) {
						ALog.e("WIFISetup", "ConnectToAp->ExceededAttempts");
						if (connectToWiFiResult.getState() == ConnectToWiFiResultState.ERROR_COULD_NOT_CONNECT_TO_SSID) {
							ALog.e("WIFISetup", "ConnectToAp->ERROR_COULD_NOT_CONNECT_TO_SSID");
							showErrorScreen(AirComponentWifiError.WIFI_SETUP_ERROR_COULD_NOT_CONNECT_TO_SSID);
						}
						else showErrorScreen(AirComponentWifiError.SPEAKER_AP_POSSIBLY_IN_WPS_MODE);
						return;
					}

					// Toggle Wi-Fi every 10 attempts
					if(mAccessPointRetryAttempts % 10 == 0) {
						ALog.e("WIFISetup", "ConnectToAp->TOGGLING WI-FI off than on");
						if(mCustomWifiManager != null) {
							mCustomWifiManager.turnOffWifi();
							mCustomWifiManager.turnOnWifi();
						}
					}
					// The retry is scheduled on the shared retry Timer and runs on that
					// Timer's thread.
					scheduleRetry(task);
				} else {
					// Connected to the SoftAP.
					ALog.d("WIFISetup", "ConnectToAp->connectToWifiNetworksWithWildcardName->OK");

					if (parent != null) {
						// Only logged; the flow below does not depend on it.
						boolean philipsInstall = CustomWifiManager.getInstance(parent)
								.isWifiConnectedToANetwork();
						ALog.d("WIFISetup", "connectToSpeakerAccessPoint::Philips_Install->" + philipsInstall);

						ALog.d("WIFISetup","connectToSpeakerAccessPoint::stopping wifi networks scan as we're connected to the SoftAP");
						// Scanning stops once the phone is on the speaker's network.
						mCustomWifiManager.stopScan();

						parent.setNextButtonState(true);
						showFakeNextStep();
						Analytics.instance().postScreenEvent("setup", "preparingspeaker", mStartTimestamp);

						ALog.d("WIFISetup", "ShowNextButton");

						// The device connection is opened before the home network scan is
						// requested.
						mWifiSetupDeviceManager.createConnection();

						mWifiSetupDeviceManager.scanForHomeNetworkAccessPoint(new WifiSetupDeviceManager.ScanCompletedCallback() {
							@Override
							public void onScanCompleted(List<AirAccessPoint> apList) {
								ALog.d("WIFISetup", "WifiDeviceSetupConnectionManager onScanCompleted()");

								// Update the UI on the main thread.
								if (getParentActivity() != null) {
									// The callback's thread is not fixed here, so the fragment
									// change is posted to the main thread; visibility is checked
									// again there.
									getParentActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											WifiSetupActivity activity = getParentActivity();
											if (activity != null) {
												if (activity.isActivityVisible()) {
													ALog.d("WIFISetup", "WifiDeviceSetupConnectionManager SetupActivity is visible");
													showConfigureWifiFragment(activity);
												} else {
													ALog.d("WIFISetup", "WifiDeviceSetupConnectionManager SetupActivity is *NOT* visible");
													bShowConfigureWifiFragment = true;
												}
											}
										}
									});
								}

							}

							@Override
							public void onScanFailed(AirComponentWifiError message) {
								ALog.d("WIFISetup", "WifiDeviceSetupConnectionManager onScanFailed(): " + message);
								// Scan failures go straight to the error screen with the reported
								// error.
								showErrorScreen(message);
							}


						});
					}
				}

			} else {
				// No connected network reported yet; retry.
				ALog.d("WIFISetup", "ConnectToAp->ConnectedWiFiNetwork->null->retry("+mAccessPointRetryAttempts+"/" + CONNECT_ATTEMPTS + ")");
				// Here the limit is checked before the increment, and the increment happens inside
				// the task after the delay. Starting from 1, the 30th call shows
				// WIFI_PROBLEM_WITH_DEVICE_ERROR, and counters 10 and 20 toggle Wi-Fi before their
				// retry.
				TimerTask task = new TimerTask() {
					public void run() {
						mAccessPointRetryAttempts++;
						connectToSpeakerAccessPoint();
					}
				};

				if(mAccessPointRetryAttempts >= CONNECT_ATTEMPTS) {

					ALog.e("WIFISetup", "Exceeded retry attempts.");
					showErrorScreen(AirComponentWifiError.WIFI_PROBLEM_WITH_DEVICE_ERROR);
					return;
				}

				if(mAccessPointRetryAttempts % 10 == 0) {
					if(mCustomWifiManager != null) {
						mCustomWifiManager.turnOffWifi();
						mCustomWifiManager.turnOnWifi();
					}
				}

				scheduleRetry(task);
				ALog.d("WIFISetup", "**Retrying to connect to Philips_Install access point: " + mAccessPointRetryAttempts);
			}
			ALog.d("WIFISetup", "connectToSpeakerAccessPoint->end");
		}
	}

	/**
	 * Replaces this fragment with the configure Wi-Fi step. Clearing the flag first keeps onResume
	 * from doing it a second time.
	 */
	private void showConfigureWifiFragment(WifiSetupActivity activity) {
		bShowConfigureWifiFragment = false;

		activity.destroyFragment(mFragment);
		activity.showStep(SetupStep.STEP_3_1_CONFIGURE_WIFI);
	}

	/**
	 * Shows the interim connecting title and hides the connecting text view. Callers run off the
	 * UI thread, so the view work is posted.
	 */
	private void showFakeNextStep() {
		bShowConfigureWifiFragment = false;

		if(getParentActivity() != null) {
			getParentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WifiSetupActivity activity = getParentActivity();
					if(activity == null) {
						return;
					}
					activity.setStepTitle(SetupStep.STEP_2_1_3_CONNECTING_TO_SPEAKER_FAKE_STEP);
					TextView tv = (TextView) activity.findViewById(R.id.fragment_wifisetupconnecting_tv);
					if(tv != null) {
						tv.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Stops the scan, then on the UI thread replaces this fragment with a failure layout. The SSID
	 * connection error gets the failed-to-connect layout; every other code gets the failed-to-find
	 * layout.
	 */
	protected void showErrorScreen(final AirComponentWifiError errorCode) {
		bShowConfigureWifiFragment = false;

		ALog.e("WIFISetup", "-->showErrorScreen->"+errorCode);
		if(getParentActivity() != null) {
			mCustomWifiManager.stopScan();

			getParentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WifiSetupActivity activity = getParentActivity();

					if(activity != null) {
						if(errorCode == AirComponentWifiError.WIFI_SETUP_ERROR_COULD_NOT_CONNECT_TO_SSID) {
							ALog.e("WIFISetup", "Show-->DifferentScreen");
							activity.destroyFragment(mFragment);
							activity.showStartFailedToConnectToApLayout(errorCode);
						} else {
							activity.destroyFragment(mFragment);
							activity.showStartFailedToFindAPLayout(errorCode);
						}
					}
				}
			});
		} else {
			ALog.e("WIFISetup", "GetParentActivity is null");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if(bShowConfigureWifiFragment) {
			WifiSetupActivity activity = getParentActivity();
			if(activity!=null) {
				showConfigureWifiFragment(activity);
				bShowConfigureWifiFragment = false;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Posted on every pause, with the creation time as the start.
		Analytics.instance().postScreenEvent("setup", "connectingtospeakerap", mStartTimestamp);
	}

	/**
	 * Creates the Timer lazily, so all retries share one Timer thread. The lock and flag keep a
	 * task off a Timer that onDestroy has cancelled, since scheduling on a cancelled Timer throws.
	 */
	private synchronized void scheduleRetry(TimerTask task) {
		if (mDestroyed) {
			return;
		}
		if (mRetryTimer == null) {
			mRetryTimer = new Timer();
		}
		mRetryTimer.schedule(task, CONNECT_INTERVAL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling discards pending tasks but does not stop one already running; that task's own
		// reschedule then becomes a no-op through mDestroyed.
		synchronized (this) {
			mDestroyed = true;
			if (mRetryTimer != null) {
				mRetryTimer.cancel();
				mRetryTimer = null;
			}
		}

		getActivity();
	}

	@Override
	public boolean onNextPressed() {
		return true;
	}

}
