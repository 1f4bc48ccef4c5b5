/*
 * Drives speaker discovery through one NetRemote instance that lives in a static field and is
 * shared by every controller object. start registers a receiver for controller broadcasts, then
 * discoverSpeakers adds this object as the radio listener and starts the background scan, each at
 * most once as tracked by two flags. A Wi-Fi connected broadcast rebuilds the instance when Wi-Fi
 * is on. A disconnected broadcast that follows a known connected state marks DMRs offline and
 * closes the instance. Found, updated and lost radios are matched by UDN to DMRs held by
 * AirController, and burst scans run on a separate thread gated by mPerformScan.
 */
package com.philips.mrslib.Generation2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pritelor.NetRemoteLib.Discovery.IRadioDiscoveryListener;
import com.pritelor.NetRemoteLib.Discovery.scanner.IScanOnDemandListener;
import com.pritelor.NetRemoteLib.NetRemote;
import com.pritelor.NetRemoteLib.Radio.Radio;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.core.logging.TimePerformanceLogger;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;

import java.util.List;
import java.util.Set;

public class NetRemoteDiscoveryController extends DiscoveryController
		implements IRadioDiscoveryListener {

	/**
	 * Null until initNetRemote succeeds, and set back to null by restart and Wi-Fi loss so that
	 * the next init builds a fresh instance.
	 */
	private static NetRemote mNetRemote = null;
	private static int MSEARCH_NUM_QUERIES = 5;
	private static int MSEARCH_INTERVAL_SECONDS = 2;
	private static int HEARTBEAT_INTERVAL_SECONDS = 120;
	/**
	 * Guards mPerformScan and DMR updates; on every shown path that holds both locks, the monitor
	 * of this is taken before mLock.
	 */
	private Object mLock = new Object();
	private AirControllerReceiver mCtrlReceiver;
	/**
	 * Starts UNINITIALISED, so a disconnect broadcast that arrives before any successful
	 * initAndDiscover skips the teardown.
	 */
	private mWifiState mLastKnownWifiState = mWifiState.UNINITIALISED;
	/**
	 * This flag and the next keep discoverSpeakers from adding the listener or starting the scan
	 * twice; stopDiscovery clears them.
	 */
	private boolean mDiscoveryRegistered = false;
	private boolean mBackgroundScanRunning = false;
	/**
	 * Volatile so the scan thread's loop test sees a write from stopAggressiveScan without taking
	 * mLock.
	 */
	private volatile boolean mPerformScan = false;

	public NetRemoteDiscoveryController() {
		ALog.setLoggingEnabled(AirController.instance().isLoggingEnabled());
		ALog.vWithThread("NetRemotePhilips", "NetRemote Version: " + NetRemote.getVersion());
		CustomWifiManager.getInstance(AirController.instance().getApp().getApplicationContext()).keepAlive();
		// A second controller reuses an instance already built by an earlier one.
		if (mNetRemote == null) {
			initNetRemote();
		}
	}

	/**
	 * Does nothing when an instance exists; if construction throws, the error is logged and the
	 * field stays null, so every caller null-checks it.
	 */
	private static void initNetRemote() {

		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:initNetRemote->null=" + (mNetRemote == null));
		if (mNetRemote == null) {
			try {
				mNetRemote = new NetRemote(AirController.instance().getApplication().getApplicationContext(), 1);
				String[] vendorIDList = {"fs_reference"};
				mNetRemote.setVendorIDsList(vendorIDList);
				ALog.d("NetRemotePhilips", "  |-NetRemote initialised");
			} catch (Exception e) {
				ALog.e("NetRemotePhilips", "NetRemote failure: " + e.getMessage());
			}
		}
	}

	/**
	 * May still return null when construction fails.
	 */
	public static synchronized NetRemote getNetRemote() {
		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:getNetRemote() invoked");
		if (mNetRemote == null) {
			ALog.d("NetRemotePhilips", " |-NetRemoteDiscoveryController:getNetRemote() mNetRemote == null");
			initNetRemote();
		}
		return mNetRemote;
	}

	@Override
	public synchronized void start() {
		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:start()");
		startDiscovery();
	}

	/**
	 * Each call registers a new receiver and keeps only the latest one in mCtrlReceiver, which
	 * stop unregisters.
	 */
	private synchronized void startDiscovery() {
		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:startDiscovery()");
		IntentFilter controllerActions = AirController.instance().getAllActionsFilter();
		mCtrlReceiver = new AirControllerReceiver();
		AirController.instance().getApp().registerReceiver(mCtrlReceiver, controllerActions);
		discoverSpeakers();
	}

	@Override
	public synchronized void stop() {
		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:stop()");
		// Passing false removes only the listener: the background scan keeps running and
		// mBackgroundScanRunning stays true, so a later discoverSpeakers does not start it again.
		stopDiscovery(false);
		if (mCtrlReceiver != null) {
			AirController.instance().getApp().unregisterReceiver(mCtrlReceiver);
		}
	}

	/**
	 * With stopScan true, the discovery service is also stopped; any exception is swallowed, so a
	 * flag whose reset comes after a throwing call keeps its old value.
	 */
	private synchronized void stopDiscovery(boolean stopScan) {
		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:stopDiscovery->invoked->stopScan=" + stopScan);
		if (mNetRemote != null) {
			try {
				if (stopScan) {
					ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:stopDiscovery->BEFORE->StopBackgroundScan");
					mNetRemote.getDiscoveryService().stop();
					mBackgroundScanRunning = false;
					ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:stopDiscovery->AFTER->StopBackgroundScan");
				}
				if (mDiscoveryRegistered) {
					ALog.d("NetRemotePhilips",
							"NetRemoteDiscoveryController:stopDiscovery->DeregisterDeviceAvailabilityCallback");
					mNetRemote.removeRadioDiscoveryListener(this);
					mDiscoveryRegistered = false;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing while the instance is null, for example after a Wi-Fi loss, until
	 * initAndDiscover rebuilds it.
	 */
	public synchronized void discoverSpeakers() {

		if (mNetRemote != null) {
			if (!mDiscoveryRegistered) {
				ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:discoverSpeakers:addListener");
				mNetRemote.addRadioDiscoveryListener(this);
				mDiscoveryRegistered = true;
			}

			if (!mBackgroundScanRunning) {
				ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:discoverSpeakers() backgroundScan not yet running");
				mNetRemote.getDiscoveryService().start(false);
				ALog.vWithThread("NetRemotePhilips", "NetRemoteDiscoveryController:discoverSpeakers() backgroundScan running");
				mBackgroundScanRunning = true;
			}

		}

	}

	@Override
	public synchronized void rescanNetwork() {
		// Starts the discovery service whatever mBackgroundScanRunning says; with no instance, it
		// only rebuilds when Wi-Fi is on.
		if (mNetRemote != null) {
			ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:rescanNetwork:start");
			mNetRemote.getDiscoveryService().start(false);
		} else {
			ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:rescanNetwork:initAndDiscover");
			initAndDiscover();
		}
	}

	public synchronized void restart() {
		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:restart()");
		synchronized (mLock) {
			// Stops the scan and removes the listener before close, so no callbacks target the
			// closed instance; if Wi-Fi is off, initAndDiscover leaves the field null.
			stopDiscovery(true);
			if (mNetRemote != null) {
				mNetRemote.close();
				mNetRemote = null;
			}
			initAndDiscover();
		}
	}

	/**
	 * The flag is tested and set under mLock, so at most one scan thread runs; the thread clears
	 * the flag when it ends, which allows a later start. With 5 rounds and a 2000 ms sleep after
	 * each, a full run issues 5 scans over about 10 seconds plus scan time.
	 */
	public void startAggressiveScan() {

		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController:startAggressiveScan");
		synchronized (mLock) {
			if (mPerformScan == false) {
				mPerformScan = true;
				Thread scanThread = new Thread(new Runnable() {

					@Override
					public void run() {

						// Checked only once; if the instance is later dropped, requestScanOnDemand
						// returns false and the loop breaks.
						if (mNetRemote != null) {
							final int times = 5;
							final int interval = 2000;

							// repeated on-demand scans until the count is reached or stopAggressiveScan() is called
							int count = 0;
							while (mPerformScan && count < times) {
								count++;
								if (!requestScanOnDemand(new IScanOnDemandListener() {

									@Override
									public void onScanResults(List<Radio> radioList) {
										ALog.d("NetRemotePhilips",
												"NetRemoteDiscoveryController:discoverSpeakers() ScanForDevices returned "
														+ radioList.size() + " radios");
										for (Radio radio : radioList) {
											ALog.d("NetRemotePhilips",
													"NetRemoteDiscoveryController:discoverSpeakers() FOUND radio="
															+ radio.getFriendlyName());
											// Results go through the same path as listener
											// callbacks, so a radio found here is created or
											// updated in the same way.
											onRadioFound(radio);
										}
									}
								})) {
									break;
								}
								// An interrupt does not end the loop; only the flag, the count or
								// a missing instance does.
								try {
									Thread.sleep(interval);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// Cleared even when no instance existed, so the next startAggressiveScan
						// can spawn a thread.
						synchronized (mLock) {
							mPerformScan = false;
						}
					}
				});
				scanThread.start();
			}
		}

	}

	/**
	 * The loop sees this at its next test, after the current sleep; a scan already requested is
	 * not cancelled.
	 */
	public void stopAggressiveScan() {
		synchronized (mLock) {
			mPerformScan = false;
		}
	}

	/**
	 * Runs one on-demand scan on the current instance. Returns false when there is none.
	 */
	private synchronized boolean requestScanOnDemand(IScanOnDemandListener listener) {
		if (mNetRemote == null) {
			return false;
		}
		// Holding the object's monitor keeps restart or Wi-Fi teardown from closing the instance
		// between the null check and this call.
		mNetRemote.getDiscoveryService().singleScanOnDemand(false, listener);
		return true;
	}

	@Override
	public String getVersion() {
		return NetRemote.getVersion();
	}

	@Override
	public synchronized void onRadioFound(Radio radio) {
		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController->onRadioFound:" + radio.getFriendlyName() + ", uuid:"
				+ radio.getUDN());
		TimePerformanceLogger.log("onRadioFound", radio.getFriendlyName());
		synchronized (mLock) {
			AirDMR knownDMR = AirController.instance().getDMR(radio.getUDN());
			if (knownDMR == null) {
				AirNetRemoteDMR dmr = new AirNetRemoteDMR(radio);
				dmr.load(radio);
			} else {
				AirNetRemoteDMR dmr = (AirNetRemoteDMR) knownDMR;
				dmr.update(radio);
			}
		}
	}

	@Override
	public synchronized void onRadioLost(Radio radio) {
		ALog.d("NetRemotePhilips", "NetRemoteDiscoveryController->onRadioLost:" + radio.getFriendlyName() + ", uuid:"
				+ radio.getUDN());
		synchronized (mLock) {
			AirDMR knownDMR = AirController.instance().getDMR(radio.getUDN());
			if (knownDMR == null) {
				ALog.d("NetRemotePhilips", "Unknown DMR lost. UUID:" + radio.getUDN());

			} else {
				knownDMR.setOnline(false);
			}
			AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"),
					(knownDMR != null) ? knownDMR.getUUID() : null);
		}
	}

	@Override
	public synchronized void onRadioUpdated(Radio radio) {
		ALog.d("NetRemotePhilips",
				"NetRemoteDiscoveryController->onRadioUpdated" + radio.getFriendlyName() + ", uuid:" + radio.getUDN());
		onRadioFound(radio);
	}

	private enum mWifiState {
		UNINITIALISED, CONNECTED, DISCONNECTED
	};

	public class AirControllerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			ALog.d("NetRemotePhilips", "AirControllerReceiver->onReceive" + intent.toString());

			// Locking the outer object keeps Wi-Fi handling from interleaving with start, stop,
			// restart or scans.
			synchronized (NetRemoteDiscoveryController.this) {
				if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
					markDisconnected();
				} else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
					markConnected();
				}
			}

		}

		private void markConnected() {
			synchronized (mLock) {
				ALog.d("NetRemotePhilips", " |-NetRemoteDiscoveryController:WIFI_CONNECTED");
				initAndDiscover();
			}
		}

		/**
		 * Teardown runs only after a CONNECTED state, so repeated disconnect broadcasts run it
		 * once; the state becomes DISCONNECTED in every case.
		 */
		private void markDisconnected() {
			synchronized (mLock) {
				ALog.d("NetRemotePhilips", " |-NetRemoteDiscoveryController:WIFI_NOT_CONNECTED");
				if (mLastKnownWifiState == mWifiState.CONNECTED) {
					Set<AirDMR> dmrSet = AirController.instance().getOnlineDMRs();
					if (dmrSet != null) {
						for (AirDMR dmr : dmrSet) {
							if (dmr != null) {
								dmr.setOnline(false);
							}
						}
						AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), null);

					}
					if (mNetRemote != null) {
						// The scan is stopped and the listener removed before close, and the field
						// is nulled so that a reconnect builds a new instance.
						stopDiscovery(true);
						mNetRemote.close();
						mNetRemote = null;
					}
				}
				mLastKnownWifiState = mWifiState.DISCONNECTED;
			}
		}
	}

	/**
	 * When Wi-Fi is off, nothing changes, including the state; when it is on, the state becomes
	 * CONNECTED even if construction failed and the instance stays null.
	 */
	private void initAndDiscover() {
		if (CustomWifiManager.getInstance(AirController.instance().getActivity()).isWifiOn()) {
			initNetRemote();
			discoverSpeakers();
			mLastKnownWifiState = mWifiState.CONNECTED;
		}
	}

}
