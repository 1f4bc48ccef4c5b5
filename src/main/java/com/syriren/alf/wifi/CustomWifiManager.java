/*
 * Wraps the platform WifiManager and ConnectivityManager in a process-wide singleton that scans
 * for networks, joins a chosen SSID and falls back to the network joined before. A background
 * thread started by startScan rebuilds the shared wifiNetworks list every timeBetweenScans
 * milliseconds through updateWifiInformation. connectToWifiNetwork reads that list through the
 * range checks and getWifiNetworkId to pick a target, raise its priority, enable it and poll
 * waitForConnectionToBeMade. Volatile flags carry state between the scan thread, connecting
 * callers and resetWifiConnectionManager, while mWifiNetworksLock guards the list while it is
 * rebuilt or searched. keepAlive holds wifi and multicast locks and registers a receiver that
 * rebroadcasts the connection state; releaseLocks drops the locks.
 */
package com.syriren.alf.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.models.ConnectToWiFiResult;
import com.syriren.alf.wifi.models.ConnectToWiFiResultState;
import com.syriren.alf.wifi.models.WifiNetwork;
import com.philips.mrslib.AirIntents;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomWifiManager {

	/**
	 * Action of the intent the scan thread broadcasts after each scan round, so listeners can
	 * re-read getWifiNetworks.
	 */
	public static final String SCAN_UPDATE_ACTION = "com.philips.assistedsetup2.activities.scanupdate";

	// Make the class a singleton class
	protected static CustomWifiManager mInstance = null;
	
	// Wifinetworks in range
	private ArrayList<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
	/**
	 * Pause in milliseconds before each scan round; with 2000 a scan is issued about every two
	 * seconds plus the time updateWifiInformation takes.
	 */
	private int timeBetweenScans = 2000;
	/**
	 * Written by startScan and stopScan and read in the scan thread's loop condition, hence
	 * volatile. It also decides whether getConnectedWifiNetwork refreshes the list itself and
	 * whether waitForConnectionToBeMade waits at all.
	 */
	private volatile boolean scanningEnabled = false;
	/**
	 * Set by stopScan and cleared by the scan thread once its loop ends. stopScan spins on it, and
	 * startScan will not start a new thread while it is set.
	 */
	private volatile boolean stopScanRequested = false;
	
	// Connect to Wifi Network properties
	private int numberOfConnectionAttempts = 3;
	/**
	 * Seconds that waitForConnectionToBeMade polls before giving up; 22 gives a deadline 22000 ms
	 * ahead.
	 */
	private int connectionTimeout = 22;	// in seconds

	// Android objects
	private Context myContext;
	private WifiManager myWifiManager;
	private ConnectivityManager myConnectivityManager;
	
	// Logging
	private static final String DEBUG = "Debug";
	private static final String TAG = "GiWifiMan";
	private static final String UPDATE = "Update";
	
	private boolean switchedWifiNetwork = false;
	/**
	 * Raised for the whole of connectToWifiNetwork and lowered on each of its return paths;
	 * resetWifiConnectionManager waits for it to drop.
	 */
	private volatile boolean connectingToWifiNetwork = false;
	private volatile boolean switchingToWifiNetwork = false;
	private volatile boolean undoingSwitchingToWifiNetwork = false;
	/**
	 * Set only by resetWifiConnectionManager; it makes waitForConnectionToBeMade leave its polling
	 * loop with false.
	 */
	private volatile boolean abortAllPendingConnections = false;
	/**
	 * The receiver and the two locks below are created by keepAlive and kept here, so a later
	 * keepAlive call can unregister or release the previous ones first.
	 */
	private AirWIFIReceiver mWIFIReceiver = null;
	private WifiManager.WifiLock mWifiLock = null;
	private WifiManager.MulticastLock mcLock = null;
	/**
	 * SSID that resetWifiConnectionManager reconnects to. It is taken from the connected network
	 * at construction, or from the first successful connect if that was null.
	 */
	private String defaultWifiNetworkSsid;
	private String previousWifiNetworkSsid;
	private String deviceIp;
	/**
	 * Monitor held while updateWifiInformation replaces and fills wifiNetworks and while the
	 * lookup methods iterate it.
	 */
	private Object mWifiNetworksLock = new Object();
	/**
	 * Name fragments matched case-insensitively as substrings of the connected SSID by the
	 * setup-network check.
	 */
	public static final String[] ACCESPOINT_NAMES = {"Headless_", "Philips Setup" };
	/**
	 * Matches collected by the last range check, in scan order; connectToWifiNetwork connects to
	 * element 0.
	 */
	private ArrayList<String> availableWifisInRange = new ArrayList<String>();
	/**
	 * Set to true by checkWifiConnectionIsAvailable on a confirmed connection; nothing in this
	 * class sets it back to false.
	 */
	private boolean wifiActivated;
	/**
	 * Refreshed on each updateWifiInformation call and used there to mark the connected list
	 * entry.
	 */
	private boolean wifiConnectionAvailable;
	
	@SuppressLint("NewApi")
	protected CustomWifiManager(WifiManager theWifiManager, ConnectivityManager theConnectivityManager, Context theContext){
		Log.v(TAG, "Constr");
		myWifiManager = theWifiManager;
		myConnectivityManager = theConnectivityManager;
		myContext = theContext;
		// Turning wifi on and requesting one scan here gives the first updateWifiInformation call
		// a chance to see scan results.
		myWifiManager.setWifiEnabled(true);
		myWifiManager.startScan();

		// Bind the process to wifi networks, also those without internet access
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Log.v(TAG, "Constr->ConnectivityManager");
            // The request matches wifi transport and removes the internet capability, so networks
            // without internet access also trigger the callback.
            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            // When a matching network appears, the callback binds all sockets of the process to
            // it; when the network is lost, it clears that binding.
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
					super.onAvailable(network);
					// API 21-22 only offer the static setProcessDefaultNetwork; API 23 and later
					// use bindProcessToNetwork on the instance.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
							Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						ConnectivityManager.setProcessDefaultNetwork(network);
						Log.v(TAG, "connectToWifiNetwork->onAvailable->setProcessDefaultNetwork(network) = " + network.toString());
					} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						myConnectivityManager.bindProcessToNetwork(network);
						Log.v(TAG, "connectToWifiNetwork->onAvailable->bindProcessToNetwork(network) = " + network.toString());
					}

					NetworkInfo aNetInfo = myConnectivityManager.getNetworkInfo(network);
					if(aNetInfo != null) {
						aNetInfo.getTypeName();
					}

					myConnectivityManager.isDefaultNetworkActive();

					Log.v(TAG,"connectToWifiNetwork() setProcessDefaultNetwork");
                }

				@Override
				public void onLost(Network network) {
					super.onLost(network);

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
							Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						// Passing null clears the binding, so the process goes back to the system
						// default network.
						ConnectivityManager.setProcessDefaultNetwork(null);
						Log.v(TAG, "connectToWifiNetwork->OnLost->setProcessDefaultNetwork(null)");
					} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						myConnectivityManager.bindProcessToNetwork(null);
						Log.v(TAG, "connectToWifiNetwork->OnLost->bindProcessToNetwork(null)");
					}

				}
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				myConnectivityManager.registerNetworkCallback(builder.build(), cb);
			}
        }

		// scanningEnabled is still false here, so this call runs updateWifiInformation
		// synchronously before searching the list. A null result makes getSsid throw, and the
		// catch then records no default.
		WifiNetwork defaultWifiNetwork = getConnectedWifiNetwork();
		try {
			defaultWifiNetworkSsid = defaultWifiNetwork.getSsid();
			Log.v(TAG, "Constr->DEFAULT network->\"" + defaultWifiNetworkSsid + "\"");
		} catch (Exception e) {
			// Couldn't determine the SSID name of the currently connected WifiNetwork
			defaultWifiNetworkSsid = null;
		}
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance. Later calls ignore the
	 * context argument and return the existing instance.
	 */
	public static synchronized CustomWifiManager getInstance(Context context) {
		if(mInstance == null) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			mInstance = new CustomWifiManager(wm, cm, context);
		}
		return mInstance;
	}

	@SuppressLint("NewApi")
	private boolean checkWifiConnectionIsAvailable() {
		boolean wifiConnected = false;
		
		// Provide the Android OS Wifimanager
		if (myWifiManager != null) {
			// Provide Wifi details
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
			
			if (myWifiInfo != null) {
				// Extract our SSID
				String connectedNetwork = getSafeSSID(myWifiInfo.getSSID());
				
				// On API 23 and later the network the process is bound to is tried first, since
				// the constructor's callback binds to wifi. If that yields no info, the legacy
				// wifi-type lookup is used instead.
				NetworkInfo myNetworkInfo = null;
				if (myConnectivityManager != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Network activeNetwork = myConnectivityManager.getBoundNetworkForProcess();
						myNetworkInfo = myConnectivityManager.getNetworkInfo(activeNetwork);
					}

					if (myNetworkInfo == null) {
						myNetworkInfo = myConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					}
				}

				boolean connectedSuccessfully;
				// From API 21 a connecting state also counts, so a network that is still finishing
				// association reports as available.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					connectedSuccessfully = myNetworkInfo.isConnectedOrConnecting();
				} else {
					connectedSuccessfully = myNetworkInfo.isConnected();
				}

				// Both a connected state and a non-null SSID are required. getSafeSSID only strips
				// quotes, so any SSID string the platform returns passes here.
				if (connectedSuccessfully && connectedNetwork != null) {
					Log.v(TAG, "checkWifiConnectionIsAvailable connected=" + connectedSuccessfully + "->connectedNetwork=" + connectedNetwork + "return->true");
					wifiConnected = true;
					wifiActivated = true;
				} else {
					Log.v(TAG, "checkWifiConnectionIsAvailable connected=" + connectedSuccessfully + "->connectedNetwork=" + connectedNetwork + "return->true");
				}
			}
		}
		return wifiConnected;
	}

	/**
	 * Synchronized on the instance as well as on mWifiNetworksLock, so the scan thread and callers
	 * such as getConnectedWifiNetwork rebuild the list one at a time.
	 */
	private synchronized void updateWifiInformation() {
		WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
		if (myWifiInfo != null) {
			SupplicantState supplicantState = myWifiInfo.getSupplicantState();
			// The detailed state derived from the supplicant state is only logged.
			NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(supplicantState);
			Log.v(TAG, "updateWifiInformation detailedState:" + state);
			
			String connectedNetwork = getSafeSSID(myWifiInfo.getSSID());
			// Stored in the field so that the per-entry connected test below and
			// isWifiConnectionAvailable share one result.
			if (checkWifiConnectionIsAvailable()) {
				wifiConnectionAvailable = true;
			} else {
				wifiConnectionAvailable = false;
			}
			Log.v(TAG, "updateWifiInformation:WifiConnection available: " + wifiConnectionAvailable);

            synchronized (mWifiNetworksLock) {
				// A fresh list is assigned rather than the old one cleared, so a list handed out
				// earlier by getWifiNetworks is not modified afterwards.
				wifiNetworks = new ArrayList<WifiNetwork>();

				try {
					// Get available Wifinetworks
					List<ScanResult> networkList = myWifiManager.getScanResults();
					
					// Check if it is really giving wifi networks
					ALog.d(TAG, "updateWifiInformation::getScanResults() networkList = " + networkList);
					// With nothing scanned, wifi is enabled again and a scan requested so a later
					// round may have results. A null list then makes the loop below throw into the
					// outer catch, which leaves the new list empty.
					if (networkList == null || networkList.size() == 0) {
						ALog.d(TAG, "Scan found no WIFI networks");
						// Just turn on the (already on?) wifi
						myWifiManager.setWifiEnabled(true);
						myWifiManager.startScan();
					}
				
					// Get all configured Wifinetworks on the Android device
					List<WifiConfiguration> configuredNetworkList = myWifiManager.getConfiguredNetworks();
				
					// For every scanned Wifinetwork
					for (ScanResult networkListEntry : networkList) {
						// Stays -1 when no saved configuration has this SSID; connectToWifiNetwork
						// treats -1 as unknown and adds an open configuration.
						int currentNetworkId = -1;
						// if known, set the networkID so you can connect to it programmatically from your application afterwards
						for (WifiConfiguration networkConfiguration : configuredNetworkList) {
							// The per-configuration catch stops one bad entry, such as one with a
							// null SSID, from aborting the whole rebuild.
							try {
								String ssid = getSafeSSID(networkConfiguration.SSID);
								// is the current network known as configured network on the Android device?
								if (ssid.equals(getSafeSSID(networkListEntry.SSID))) {
									// Store the networkID
									currentNetworkId = networkConfiguration.networkId;
									break;
								}
							} catch (Exception e) {
								ALog.e(TAG, "updateWifiInformation networkConfiguration error: " + e.getMessage());
							}
						}
					
						// Create a new WifiNetwork object
						WifiNetwork newWifiNetwork = new WifiNetwork(getSafeSSID(networkListEntry.SSID), currentNetworkId);

						// Determine the capabilities of the found network
						String capabilities = networkListEntry.capabilities;
						
						 // Find out if WPS is enabled on the current network
						if (capabilities.contains("[WPS]")) {
							newWifiNetwork.setWpsEnabled(true);
						}
						
						 // Find out if WPS push button is ON on that network
						if (capabilities.contains("[WPS-PBC]")) {
							// [WPS-PBC] also implies WPS, so both flags are set for it.
							newWifiNetwork.setWpsEnabled(true);
							newWifiNetwork.setWpsButtonPressed(true);
						}
						
						// is the current SSID the one we are connected to?
						if (getSafeSSID(networkListEntry.SSID).equals(getSafeSSID(connectedNetwork))
								&& wifiConnectionAvailable) {
							newWifiNetwork.setConnected(true);
							ALog.d(TAG, "updateWifiInformation::ssid setConnected(true) nextWifiNetwork=" + newWifiNetwork.getSsid());
						}

						// The checks run in this order: a capability string like
						// [WPA2-PSK-CCMP][ESS] gives 2, [WEP][ESS] gives 1, and [ESS] alone gives
						// 0 for an open network.
						if (capabilities.contains("WPA")) {
							newWifiNetwork.setSecurityType(2);
						} else if (capabilities.contains("WEP")) {
							newWifiNetwork.setSecurityType(1);
						} else {
							newWifiNetwork.setSecurityType(0);
						}
						wifiNetworks.add(newWifiNetwork);
					}
				} catch (Exception e) {
					ALog.e(TAG, "updateWifiInformation error: " + e.getMessage());
				}
			}
			Log.v(TAG, "updateWifiInformation done");
		}
	}

	public boolean isWifiActivated() {
		return wifiActivated;
	}
	
	public boolean isWifiConnectionAvailable() {
		return wifiConnectionAvailable;
	}

	/**
	 * Substring match: with the pattern Headless_, a scanned SSID Headless_12AB counts as in
	 * range. Each scanned network is added at most once even when several patterns match, because
	 * the inner loop breaks.
	 */
	private synchronized boolean isWifiNetworkInRangeWildcard(String... nextWifiSsidArray) {
		boolean wifiNetworkInRange = false;
		// Cleared before searching, so availableWifisInRange reflects only this call and stays
		// empty when nothing matches.
		availableWifisInRange.clear();
        synchronized (mWifiNetworksLock) {
			// for every known Wifi network
			for (int formerIndex = 0; formerIndex < wifiNetworks.size(); formerIndex++) {
				for (String nextWifiSsid : nextWifiSsidArray) {
					// is the current WiFi network in range?
					if (getSafeSSID(wifiNetworks.get(formerIndex).getSsid()).contains(getSafeSSID(nextWifiSsid))) {
						wifiNetworkInRange = true;
						ALog.d(TAG, "isWifiNetworkInRangeWildcard->WifiAvailable: " + wifiNetworks.get(formerIndex).getSsid());
						availableWifisInRange.add(getSafeSSID(wifiNetworks.get(formerIndex).getSsid()));
						break;
					}
				}
			}
		}
		return wifiNetworkInRange;
	}

	/**
	 * Same as the wildcard variant, but requires exact equality after quote stripping.
	 */
	private synchronized boolean isWifiNetworkInRange(String... nextWifiSsidArray) {
		boolean wifiNetworkInRange = false;
		availableWifisInRange.clear();
        synchronized (mWifiNetworksLock) {
			// for every known Wifi network
			for (int formerIndex = 0; formerIndex < wifiNetworks.size(); formerIndex++) {
				for (String nextWifiSsid : nextWifiSsidArray) {
					// is the current WiFi network in range?
					if (getSafeSSID(wifiNetworks.get(formerIndex).getSsid()).equals(getSafeSSID(nextWifiSsid))) {
						wifiNetworkInRange = true;
						ALog.d(TAG, "Wifi available: " + wifiNetworks.get(formerIndex).getSsid());
						availableWifisInRange.add(getSafeSSID(wifiNetworks.get(formerIndex).getSsid()));
						break;
					}
				}
			}
		}
		return wifiNetworkInRange;
	}

	/**
	 * Patterns are matched as substrings of scanned SSIDs, and the first matching network in scan
	 * order is joined.
	 */
	public ConnectToWiFiResult connectToWifiNetworksWithWildcardName(String... wifiNetworks) {
		return connectToWifiNetwork(true, wifiNetworks);
	}
	
	/**
	 * SSIDs must match scanned networks exactly, after quote stripping.
	 */
	public ConnectToWiFiResult connectToWifiNetworks(String... wifiNetworks) {
		return connectToWifiNetwork(false, wifiNetworks);
	}
	
	@SuppressLint("NewApi")
	protected ConnectToWiFiResult connectToWifiNetwork(boolean withUseWildCard, String... nextWifiSsidArray) {
		connectingToWifiNetwork = true;

		// Giving unique debug identifier
		String instanceAlias = TAG;
		
		// Initialize previousWifiSsid to an empty name
		String previousWifiSsid = "";
		// success tracks the target attempts; restoredNetwork tracks the fallback and only affects
		// logging.
		boolean success = false;
		boolean restoredNetwork = false;
		
		ConnectToWiFiResult result;

		Log.v(instanceAlias, "------------");
		Log.v(instanceAlias, "connectToWifiNetwork->CurrentlyConnected->" + getSsidOfConnectedNetwork());
		// The reassignment only affects the log line; the array keeps the caller's strings.
		for (String nextWifiSsid : nextWifiSsidArray) {
			nextWifiSsid = getSafeSSID(nextWifiSsid);
			Log.v(TAG, " |-Trying to connect to \"" + nextWifiSsid + "\"");
		}
		
		// Remembers whether this call started scanning, so the call only stops a scan thread it
		// started itself.
		boolean enabledWifiManagerScanningNow = false;
		if (!scanningEnabled){
			Log.v(instanceAlias, "connectToWifiNetwork->" + "->EnablingWifiManagerScanningNow");
			enabledWifiManagerScanningNow = true;
			// Scanning must be on for waitForConnectionToBeMade to poll. The range check right
			// after still reads whatever list exists at this moment.
			startScan();
		}

		boolean isWifiNetworkInRange = false;
		if (withUseWildCard) {
			isWifiNetworkInRange = isWifiNetworkInRangeWildcard(nextWifiSsidArray);
		} else {
			isWifiNetworkInRange = isWifiNetworkInRange(nextWifiSsidArray);
		}
		String nextWifiSsid = "";
		Log.v(instanceAlias, "connectToWifiNetwork->isWifiNetworkInRange->" + isWifiNetworkInRange);
		Log.v(instanceAlias, "connectToWifiNetwork->withUseWildCard->" + withUseWildCard);
		if (isWifiNetworkInRange) {			
			// Go through all connect attempts
			nextWifiSsid = availableWifisInRange.get(0);
			Log.v(instanceAlias, "connectToWifiNetwork->isWifiNetworkInRange->true->SoNextWifiSsid->" + nextWifiSsid);
			// numberOfConnectionAttempts is 3, so at most three tries are made; a continue moves
			// to the next try without waiting.
			for (int numberOfConnectionAttempt = 0; numberOfConnectionAttempt < numberOfConnectionAttempts; numberOfConnectionAttempt++) {
				Log.v(instanceAlias, "connectToWifiNetwork->ConnectionAttempt->" + (numberOfConnectionAttempt + 1)	+ "/" + numberOfConnectionAttempts);
				
				// this network can be connected to
				previousWifiSsid = null;
				// Check if the WifiManager already connected to a WifiNetwork
				WifiNetwork previousWifiNetwork = getConnectedWifiNetwork();
				if (previousWifiNetwork != null) {
					 // Extract the current WiFi network name (SSID)
					previousWifiSsid = getSafeSSID(previousWifiNetwork.getSsid());
				} else {
					ALog.e(TAG, "connectToWifiNetwork->previousWifiNetwork==null");
				}

				
				// Check if the network that needs to be connected to is known to the Android WifiManager
				int wifiNetworkId = getWifiNetworkId(nextWifiSsid);
				// An SSID that is in range but not saved on the device is added with no key
				// management, as an open network.
				if (wifiNetworkId == -1) {
					ALog.e(TAG, "connectToWifiNetwork->wifiId was -1 (incorrect)");
					wifiNetworkId = configureNewOpenWifiNetwork(nextWifiSsid);
				}

				// Get the wifi configuration
				WifiConfiguration theTargetWifiNetworkConfiguration = getWifiNetworkConfiguration(nextWifiSsid);
				
				// Without a saved configuration, for example when addNetwork failed, this try is
				// skipped.
				if (theTargetWifiNetworkConfiguration == null) {
					ALog.e(TAG, "connectToWifiNetwork->wifiConfiguration==null");
					continue;
				}

				// give network highest priority
				int newWifiNetworkPriority = getMaxWififNetworkPriority() + 1;

				ALog.v(TAG, "connectToWifiNetwork->newWifiNetworkPriority->" + newWifiNetworkPriority);
				// A result of 1 means no saved network has a positive priority. Below API 26 that
				// ends the call with a configuration error; from API 26 on it is only logged and
				// the connect goes on.
				if ((theTargetWifiNetworkConfiguration == null) || (newWifiNetworkPriority == 1)) {
					ALog.e(TAG, "connectToWifiNetwork->Error->((wifiConfiguration == null) || (newWifiNetworkPriority == 1)) | SDK_INT" + Build.VERSION.SDK_INT);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						ALog.e(TAG, "connectToWifiNetwork->Error->return");
						// Every early return stops a scan this call started and clears
						// connectingToWifiNetwork, which resetWifiConnectionManager polls.
						if (enabledWifiManagerScanningNow) { stopScan(); }
						connectingToWifiNetwork = false;
						return new ConnectToWiFiResult(ConnectToWiFiResultState.ERROR_ANDROID_WIFI_CONFIG_ISSSUE);
					} else {
						ALog.w(TAG, "connectToWifiNetwork->(SDKINT>=26)");
					}
				}

				theTargetWifiNetworkConfiguration.priority = newWifiNetworkPriority;
				// updateNetwork returns -1 when the platform rejects the change; in that case the
				// id cached from the scan list is used.
				wifiNetworkId = myWifiManager.updateNetwork(theTargetWifiNetworkConfiguration);
				if (wifiNetworkId == -1) { ALog.d(TAG, "connectToWifiNetwork->wifiId=" + wifiNetworkId); wifiNetworkId = getWifiNetworkId(nextWifiSsid);}
				// Enable the network without disabling the others
				myWifiManager.enableNetwork(wifiNetworkId, false);
				// Save the configuration
				myWifiManager.saveConfiguration();
				
				int networkId = -1;

				// Find In the config, where we updated the configuration (the priority)
				WifiConfiguration nextWifiConfiguration = getWifiNetworkConfiguration(nextWifiSsid);
				// The configuration is looked up again after saving to get its current networkId;
				// if it is gone, the next try starts.
				if (nextWifiConfiguration == null) {
					continue;
				}
				networkId = nextWifiConfiguration.networkId;

				// Enable direct connection to desired network
				myWifiManager.enableNetwork(networkId, true);
				
				// Force the application to connect to the unsecured network
				Log.v(instanceAlias, "connectToWifiNetwork->Reassociate");
				// enableNetwork with true, just above, disables the other saved networks;
				// reassociate then makes the supplicant join the target now.
				myWifiManager.reassociate();
				
				// Wait for the connection to be made
				Log.v(instanceAlias, "connectToWifiNetwork--------> Wait for the connection to be made");
				// Blocks for up to connectionTimeout seconds, and returns false at once when
				// scanning is off or the abort flag is set.
				success = waitForConnectionToBeMade(nextWifiSsid);
				Log.v(instanceAlias, "connectToWifiNetwork--------> Wait Done->" + success);
				if (success) {
					// We've successfully connected Mission Complete :)
					break;
				}
			}

			if (success) {
				Log.v(instanceAlias, "connectToWifiNetwork->Successfully connected to \"" + nextWifiSsid + "\"");
				result = new ConnectToWiFiResult(ConnectToWiFiResultState.SUCCESS);
			} else {
				Log.v(instanceAlias, "connectToWifiNetwork->Failed to connect to \"" + nextWifiSsid + "\"");
				result = new ConnectToWiFiResult(ConnectToWiFiResultState.ERROR_COULD_NOT_CONNECT_TO_SSID);
			}
			
			// Could the connection, to the desired network be made?
			if ((result.getState() != ConnectToWiFiResultState.SUCCESS) && (previousWifiSsid != null)) {
				// The fallback repeats the attempt steps once for the network joined before the
				// last try; when none was known, nothing is restored.
				Log.v(instanceAlias, "connectToWifiNetwork->Could NOT connect to \"" + nextWifiSsid	+ "\". Reconnecting to \"" + previousWifiSsid + "\"");

				// Reconnect back to the old default network
				int wifiNetworkId = getWifiNetworkId(previousWifiSsid);
				if (wifiNetworkId == -1) {
					Log.v(instanceAlias, "connectToWifiNetwork->wifiId was -1 (incorrect)");
					wifiNetworkId = configureNewOpenWifiNetwork(previousWifiSsid);
				}

				// Get the wifi configuration
				WifiConfiguration theTargetWifiNetworkConfiguration = getWifiNetworkConfiguration(previousWifiSsid);
				
				// give network highest priority
				int newWifiNetworkPriority = getMaxWififNetworkPriority() + 1;

				ALog.v(TAG, "connectToWifiNetwork->newWifiNetworkPriority->" + newWifiNetworkPriority);
				// Unlike the attempt loop, a null configuration here always ends the call with a
				// configuration error, on any API level.
				if ((theTargetWifiNetworkConfiguration == null) || (newWifiNetworkPriority == 1)) {
					ALog.e(TAG, "connectToWifiNetwork->Error (wifiConfiguration == null) || (newWifiNetworkPriority == 1) | SDK_INT->" + Build.VERSION.SDK_INT);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || theTargetWifiNetworkConfiguration == null) {
						ALog.e(TAG, "connectToWifiNetwork->Error->return");
						if (enabledWifiManagerScanningNow) { stopScan(); }
						connectingToWifiNetwork = false;
						return new ConnectToWiFiResult(ConnectToWiFiResultState.ERROR_ANDROID_WIFI_CONFIG_ISSSUE);
					} else {
						ALog.w(TAG, "connectToWifiNetwork->(SDKINT>=26)");
					}
				}

				theTargetWifiNetworkConfiguration.priority = newWifiNetworkPriority;
				wifiNetworkId = myWifiManager.updateNetwork(theTargetWifiNetworkConfiguration);
				if (wifiNetworkId == -1) { ALog.d(TAG, "connectToWifiNetwork->wifiId=" + wifiNetworkId); wifiNetworkId = getWifiNetworkId(previousWifiSsid);}
				// Enable the network without disabling the others
				myWifiManager.enableNetwork(wifiNetworkId, false);
				// Save the configuration
				myWifiManager.saveConfiguration();
				
				int networkId = -1;

				// Find In the config, where we updated the configuration (the priority)
				WifiConfiguration nextWifiConfiguration = getWifiNetworkConfiguration(previousWifiSsid);
				if (nextWifiConfiguration == null) {
					ALog.d(TAG, "connectToWifiNetwork->wifiConfiguration==null->afterEnableNetwork");
					if (enabledWifiManagerScanningNow) { stopScan(); }
					connectingToWifiNetwork = false;
					return new ConnectToWiFiResult(ConnectToWiFiResultState.ERROR_ANDROID_WIFI_CONFIG_ISSSUE);
				}
				networkId = nextWifiConfiguration.networkId;
				
				// Enable direct connection to desired network
				myWifiManager.enableNetwork(networkId, true);
				
				// Try to reconnect to the default network
				myWifiManager.reassociate();
				Log.v(instanceAlias, " connectToWifiNetwork->Calling Reassociate2");
				// The outcome only changes logging; the result stays
				// ERROR_COULD_NOT_CONNECT_TO_SSID even when the old network is restored.
				restoredNetwork = waitForConnectionToBeMade(previousWifiSsid);
				if (restoredNetwork) {
					Log.v(instanceAlias, "connectToWifiNetwork->Successfully connected to \"" + previousWifiSsid + "\"");
				} else {
					Log.v(instanceAlias, "connectToWifiNetwork->Couldn`t connect to \"" + previousWifiSsid + "\". WARNING! Smartphone is not connected to any network");
				}						
			} else {
				Log.e(instanceAlias, "connectToWifiNetwork->success->" + success);
				if (previousWifiSsid == null) {
					Log.e(instanceAlias, "connectToWifiNetwork->previousWifiSsid==null");
				}
				
			}
		} else {
			// Wifi network is not in range
			Log.e(instanceAlias, "connectToWifiNetwork->Couldn`t connect to \"" + Arrays.toString(nextWifiSsidArray) + "\"->NetworkNotInRange");
			// No connection attempt is made when no scanned network matched.
			result = new ConnectToWiFiResult(ConnectToWiFiResultState.ERROR_SSID_NOT_IN_RANGE);
		}		
		
		// Store the default WiFi network
		if ((result.getState() == ConnectToWiFiResultState.SUCCESS) && (defaultWifiNetworkSsid == null)) {
			// The first in-range SSID, which is the one just joined, becomes the fallback for
			// resetWifiConnectionManager unless a default was already set.
			defaultWifiNetworkSsid = availableWifisInRange.get(0);
			Log.v(instanceAlias, "connectToWifiNetwork->Default network set to \"" + defaultWifiNetworkSsid + "\"");
		}


		if (enabledWifiManagerScanningNow) {
			Log.v(instanceAlias, "connectToWifiNetwork->Disable Scan");
			stopScan();
		} else {
			Log.e(instanceAlias, "connectToWifiNetwork->Not disabling scan->Enabled before");
			}
			
		// Cleared last, so the wait in resetWifiConnectionManager ends only after scanning has
		// been stopped.
		connectingToWifiNetwork = false;
		Log.e(instanceAlias, "connectToWifiNetwork->return->" + result.toString());
		return result;
	}

	private int configureNewOpenWifiNetwork(String nextWifiSsid) {
		int wifiId;
		// First configure the wifinetwork
		Log.v(TAG, "---- Configuring the wifinetwork \"" + nextWifiSsid + "\"");
		
		WifiConfiguration conf = new WifiConfiguration();
		// The platform expects the SSID wrapped in double quotes, so Lab becomes "Lab";
		// getSafeSSID reverses this.
		conf.SSID = "\"" + nextWifiSsid + "\"";   // Please note the quotes. String should contain ssid in quotes
		conf.status = WifiConfiguration.Status.DISABLED;
		// Priority 40 is replaced with the maximum plus one in connectToWifiNetwork before the
		// network is enabled.
		conf.priority = 40;
		
		// Only KeyMgmt NONE is allowed, so the configuration carries no key, which makes it an
		// open network.
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		conf.allowedAuthAlgorithms.clear();
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		
		// addNetwork returns the new id or -1. The caller then looks the configuration up by SSID,
		// so a -1 here leads to a skipped attempt.
		wifiId = myWifiManager.addNetwork(conf);
		
		if (wifiId == -1) {
			Log.v(DEBUG, "---- Failed to configure the wifinetwork \"" + nextWifiSsid + "\"");				
		} else {
			Log.v(DEBUG, "---- Succesfully configured the wifinetwork \"" + nextWifiSsid + "\"");
		}
		return wifiId;
	}
	
	/**
	 * Reads the cached scan list, not the saved configurations, so the id is the one recorded at
	 * the last updateWifiInformation. It is -1 for a network that is missing from the list or not
	 * saved; with duplicate SSIDs the last entry wins because the loop does not break.
	 */
	private synchronized int getWifiNetworkId(String targetWifiSsid) {
		int foundWifiNetworkId = -1;
        synchronized (mWifiNetworksLock) {
			// Go through the list of all known wifi networks (in range)
			for (int wifiNetworkIndex = 0; wifiNetworkIndex < wifiNetworks.size(); wifiNetworkIndex++) {				
				// Is the current wifiNetwork equal to the wifiNetwork that
				// we're looking for?
				if (getSafeSSID(wifiNetworks.get(wifiNetworkIndex).getSsid()).equals(getSafeSSID(targetWifiSsid))) {					
					// Save the id of the matching wifi network
					foundWifiNetworkId = wifiNetworks.get(wifiNetworkIndex).getNetworkId();
				}	
			}
		}
		return foundWifiNetworkId;
	}
	
	/**
	 * Strips the first and last character whenever the saved SSID starts with a quote, so "Home"
	 * becomes Home, then compares with targetWifiSsid as given. The last matching configuration
	 * wins; the result is null if nothing matches or the list is null.
	 */
	private synchronized WifiConfiguration getWifiNetworkConfiguration(String targetWifiSsid) {
		WifiConfiguration foundWifiConfiguration = null;
		
		// Get a list with all wifi configurations
		List<WifiConfiguration> configuredWifiList = myWifiManager.getConfiguredNetworks();
		
		// Validaty checking
		if (configuredWifiList != null) {
			// Go through the list of all wifi configurations 
			for (int i = 0; i < configuredWifiList.size(); i++) {
				
				// Strip the surrounding quotes from the configured SSID
				String SSID = configuredWifiList.get(i).SSID;
				if (SSID.startsWith("\"")) { 
					SSID = SSID.substring(1, SSID.length()-1); 
				}				
				// Is the current configuration equal to the requested configuration?
				if (SSID.equals(targetWifiSsid)) {					
					// Yes? Halleluja, save it 
					foundWifiConfiguration = configuredWifiList.get(i);
				}				
			}
		}		
		return foundWifiConfiguration;
	}
	
	/**
	 * Starting at 0 means negative priorities are ignored and an empty list gives 0, which
	 * connectToWifiNetwork turns into priority 1.
	 */
	private synchronized int getMaxWififNetworkPriority() {
		int maxPriority = 0;
		
		// Get a list with all wifi configurations
		List<WifiConfiguration> configuredWifiList = myWifiManager.getConfiguredNetworks();
		
		// Go through the list of all wifi configurations 
		for (int i = 0; i < configuredWifiList.size(); i++) {				
			// Is the current priority higher (=better)?
			if (configuredWifiList.get(i).priority > maxPriority) {				
				// Yes, overwrite it
				maxPriority = configuredWifiList.get(i).priority;
			}			
		}		
		return maxPriority;
	}
	
	@SuppressLint("NewApi")
	private boolean waitForConnectionToBeMade(String currentSsid) {
		boolean success = false;
		// Example: with connectionTimeout 22 the deadline is now plus 22000 ms, which gives about
		// 22 one-second polls.
		long timeoutTime = System.currentTimeMillis() + (connectionTimeout * 1000);
		
		// Only wait for the connection if the scanning bit is on
		if (scanningEnabled) {
			Log.v(TAG, "waitForConnectionToBeMade->StartLoop");
			// success is never set inside the loop, so the loop ends only through a return or
			// through abortAllPendingConnections, and the abort case ends with false.
			while (!(success || abortAllPendingConnections)) {
			try {
				Thread.sleep(1000);
				// The deadline is checked after each sleep, so the wait can overrun it by up to a
				// second.
				if (System.currentTimeMillis() > timeoutTime) {
					Log.v(TAG, "waitForConnectionToBeMade->Connection timeout");
					return success;
				}

				// Query Wifimanager for connected Wifi Network
					String connectedNetworkSsid = getConnectedWifiNetwork().getSsid();
					// Once the SSID matches, the method returns on this poll with the connected
					// state, even if that is still false; it does not keep waiting for the link to
					// finish.
					if (getSafeSSID(connectedNetworkSsid).equals(getSafeSSID(currentSsid))) {
						boolean networkInfoConnected = false;
						NetworkInfo myNetworkInfo = null;
						ConnectivityManager cm = (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);

						if (cm != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								Log.v(TAG, "waitForConnectionToBeMade->MCode");
								Network activeNetwork = cm.getBoundNetworkForProcess();
								myNetworkInfo = cm.getNetworkInfo(activeNetwork);
							}
							if (myNetworkInfo == null) {
								Log.v(TAG, "waitForConnectionToBeMade->networkInfo->null so call differently");
								myNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
							}
							networkInfoConnected = myNetworkInfo.isConnected();
							Log.v(TAG, "waitForConnectionToBeMade->return:" + networkInfoConnected);
							return networkInfoConnected;
						} else {
							Log.v(TAG, "waitForConnectionToBeMade->connectivityManager->null");
						}
					} else {
						Log.v(TAG, "waitForConnectionToBeMade->not equal->" + " " + connectedNetworkSsid + "" + " vs " + currentSsid);
					}
				} catch (Exception e) {
					// Something went wrong, continue to the next loop
				}	
			}
			Log.v(DEBUG, "waitForConnectionToBeMade->return false");
		} else {
			Log.v(TAG, "FATAL ERROR! No sense to wait for a connection if scanning is disabled.");
		}
		
		return success;
	}
	
	/**
	 * Synchronized on the instance like updateWifiInformation, so it does not hand out a list
	 * while that list is being filled.
	 */
	public synchronized ArrayList<WifiNetwork> getWifiNetworks() {
		if (wifiNetworks == null) {
            synchronized (mWifiNetworksLock) {
				wifiNetworks = new ArrayList<WifiNetwork>();
			}
		}
		return wifiNetworks;
	}
	
	/**
	 * With the scan thread running, the list is already refreshed every few seconds, so an update
	 * is forced here only when scanning is off. Returns the first entry flagged connected, or null
	 * when none is, which includes every case where wifiConnectionAvailable was false.
	 */
	public synchronized WifiNetwork getConnectedWifiNetwork() {
		// If scanning isn't enabled, update the wifiNetworks with updateWifiInformation()
		if (!scanningEnabled) {
			updateWifiInformation();
		}
		
		// Loop through all known Wifi Networks
        synchronized (mWifiNetworksLock) {
			ALog.d(TAG, "getConnectedWifiNetwork() wifiNetworks=" + wifiNetworks.size() );
			for (int i = 0; i < wifiNetworks.size(); i++) {
				// Is the current wifi network connected?
				if (wifiNetworks.get(i).isConnected()) {
					// Nice, let's return to the caller
					return wifiNetworks.get(i);
				}
			}
		}
		ALog.d(TAG, "getConnectedWifiNetwork() returning null" );
		// Apparently the wifiNetworks is initialized but the wifi manager does not (yet) know the wifi
		return null;
	}
	
	/**
	 * Does nothing while a scan thread is running or still stopping; otherwise it starts a thread
	 * that loops until stopScan clears scanningEnabled.
	 */
	public void startScan() {
		if (!scanningEnabled && !stopScanRequested) {
			scanningEnabled = true;
			// Create seperate thread to handle the scanning of Wifi Networks
			Thread scanThread = new Thread() {
				@Override
				public void run() {
					// Signal that scanning has started
					Log.v(TAG, "startScan->Wifimanager started scanning");
					Intent scanUpdate = new Intent();
					scanUpdate.setAction(SCAN_UPDATE_ACTION);
					
					// The do-while runs at least one round, so even an immediate stopScan waits
					// for one sleep and one update.
					do {
						try {
							// Wait a given time 
							Thread.sleep(timeBetweenScans);

							// Issue a scan using the Android OS
							ALog.d(TAG, "startScan->issue scan of wifi networks");
							myWifiManager.startScan();							

							// Broadcast an update
							myContext.sendBroadcast(scanUpdate);
							// The update broadcast is sent before updateWifiInformation rebuilds
							// the list for this round.
							updateWifiInformation();
						} catch (Exception e) {
							ALog.e(TAG, "startScan() error: " + e.getMessage());
						}
					} while (scanningEnabled);
					// Releases the wait in stopScan and allows startScan to start a new thread.
					stopScanRequested = false;
					// Signal that scanning has stopped
					Log.v(TAG, "Wifimanager stopped scanning for networks");
				}
			};
			scanThread.start();
		} else {
			ALog.d(TAG, "startScan->scanningEnabled ------ ?? ");
		}
	}
	
	/**
	 * Blocks the caller in 100 ms steps until the scan thread finishes its current round, which
	 * can take timeBetweenScans plus one update.
	 */
	public void stopScan() {
		if (scanningEnabled) {
			stopScanRequested = true;
			scanningEnabled = false;
			ALog.d(TAG, "stopScan()");
			// Wait until the scanThread is done
			while (stopScanRequested) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					
				}
			}
		}		
	}
	
	public boolean isScanningEnabled() {
		return scanningEnabled;
	}
	
	/**
	 * Blocks until no connect is in progress, polling every 500 ms, then connects to
	 * defaultWifiNetworkSsid with exact matching.
	 */
	public void resetWifiConnectionManager() {
		// Abort all connection attempts
		abortAllPendingConnections = true;
		Log.v("Debug", "Aborting all the current networking activities");
		// Wait until the connection thread is done
		while (connectingToWifiNetwork || switchingToWifiNetwork || undoingSwitchingToWifiNetwork) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				
			}
		}
		// Cleared before reconnecting; otherwise the reconnect's own wait would end at once.
		abortAllPendingConnections = false;
		// Reconnect to the default wifi network
		connectToWifiNetwork(false, defaultWifiNetworkSsid);
		Log.v("Debug", "Successfully aborted all the current networking activities");
	}
	
	/**
	 * Purpose is to keep the wifi connection alive. Some phones go into deep
	 * sleep mode which introduces long pauses in between sending and receiving
	 * data, e.g. SSDP requests and responses
	 */
	public void keepAlive() {

		// High-performance mode from API 12 on; older releases use the full lock.
		int lockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			lockMode = WifiManager.WIFI_MODE_FULL;
		}
		// Releasing and unregistering the previous objects first lets keepAlive be called again
		// without stacking locks or registering the receiver twice.
		if (mWifiLock != null && mWifiLock.isHeld()) { mWifiLock.release(); }
		if (mcLock != null && mcLock.isHeld()) { mcLock.release(); }
		if (mWIFIReceiver != null) { myContext.unregisterReceiver(mWIFIReceiver); }
		mWifiLock = myWifiManager.createWifiLock(lockMode, "SSDPKeepWifiUp");
		mWifiLock.acquire();
		mcLock = myWifiManager.createMulticastLock("SSDPMulticast");
		mcLock.acquire();
		mWIFIReceiver = new AirWIFIReceiver();
		IntentFilter filter = new IntentFilter();
		// Raw platform action strings; the receiver checks them again against the WifiManager
		// constants.
		filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
		filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.SCAN_RESULTS");
		myContext.registerReceiver(mWIFIReceiver, filter);
	}

	/**
	 * Exceptions from releasing, for example releasing a lock that is not held, are swallowed. The
	 * fields keep their references, so keepAlive can still replace them.
	 */
	public void releaseLocks() {
        try {
            if (mWifiLock != null) {
                mWifiLock.release();
            }
            if (mcLock != null) {
                mcLock.release();
            }
        } catch (Exception e) {
            // just ignore - the system may already have destroyed the object
        }
	}

	/**
	 * Reports only whether the adapter is enabled, not whether a network is joined.
	 */
	public boolean isWifiOn() {
		if (myWifiManager == null) {
			boolean wifiEnabled = false;
			ALog.d("AirWIFI", "isWifiOn() returning false - myWifiManager == null");
			return wifiEnabled;
		} else {
			boolean wifiEnabled = myWifiManager.isWifiEnabled();
			ALog.d("AirWIFI", "isWifiOn() returning " + wifiEnabled);
			return wifiEnabled;
		}
	}

	/**
	 * On API 23 and later the active network decides whenever there is one, whatever its
	 * transport. Otherwise the wifi-type info must be connected or connecting and a usable SSID
	 * must be present.
	 */
	public boolean isWifiConnectedToANetwork() {
		if (myConnectivityManager == null) {
			boolean wifiConnected = false;
			ALog.d("AirWIFI", "  isWifiConnectedToANetwork() returning " + wifiConnected + " - myConnectivityManager == null");
			return wifiConnected;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NetworkInfo activeNetworkInfo =  myConnectivityManager.getActiveNetworkInfo();
				if (activeNetworkInfo != null) {
					return activeNetworkInfo.isConnected();
				}
			}

			NetworkInfo myNetworkInfo = myConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (myNetworkInfo == null) {
				boolean wifiConnected = false;
				ALog.d("AirWIFI", "  isWifiConnectedToANetwork() returning " + wifiConnected + " - networkInfo == null");
				return wifiConnected;
			} else if (myWifiManager == null) {
				boolean wifiConnected = false;
				ALog.d("AirWIFI", "  isWifiConnectedToANetwork() returning " + wifiConnected + " - myWifiManager == null");
				return wifiConnected;
			} else {
				WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
				if (myWifiInfo == null) {
					boolean wifiConnected = false;
					ALog.d("AirWIFI", "  isWifiConnectedToANetwork() returning " + wifiConnected + " - myWifiInfo == null");
					return wifiConnected;
				} else {
					String connectedNetwork = getSafeSSID(myWifiInfo.getSSID());
					// Empty, 0x and <unknown ssid> are treated as no SSID, so a connection without
					// a readable name counts as not connected.
					if (connectedNetwork == null || connectedNetwork.equals("") || connectedNetwork.equals("0x")
                            || connectedNetwork.equals("<unknown ssid>")) {
						connectedNetwork = null;
					}
					ALog.d("AirWIFI", "  isWifiConnectedToANetwork() connectedNetwork = " + connectedNetwork);

					boolean connectedSuccessfully;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        connectedSuccessfully = myNetworkInfo.isConnectedOrConnecting();
                    } else {
                        connectedSuccessfully = myNetworkInfo.isConnected();
                    }

					if (connectedSuccessfully && connectedNetwork != null) {
						ALog.d("AirWIFI", "  isWifiConnectedToANetwork() returning true");
						return true;
					} else {
						ALog.d("AirWIFI", "  isWifiConnectedToANetwork() returning false");
						return false;
					}
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public boolean isConnectedToPhilipsInstallNetwork() {
		if (myWifiManager != null) {
			WifiInfo wifiInfo = myWifiManager.getConnectionInfo();
			if(wifiInfo != null) {
				String connectedWifiNetwork = getSafeSSID(wifiInfo.getSSID());
				if (connectedWifiNetwork == null || connectedWifiNetwork.equals("") || connectedWifiNetwork.equals("0x")
						|| connectedWifiNetwork.equals("<unknown ssid>")) {
					ALog.d(TAG, "Warning, Not connected to a Wifi Network");
				} else {
					// Case-insensitive substring test, so a connected SSID headless_7f2c matches
					// the entry Headless_.
					for(String network : ACCESPOINT_NAMES) {
						if(connectedWifiNetwork.toLowerCase().contains(network.toLowerCase())) {
							ALog.d(TAG, "Connected to Philips_Install: " + network);
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * A 2.4 GHz match wins: scan entries for the connected SSID at 2412 and 5180 MHz give false,
	 * 5180 alone gives true, and no match gives false. The connected SSID is compared after quote
	 * stripping, while scan SSIDs are used as given.
	 */
	public boolean isConnectedTo5GhzNetwork() {
        if(myWifiManager == null) {
            return false;
        }

		String connectedNetworkSSID = getSsidOfConnectedNetwork();
		List<ScanResult> scanResults = myWifiManager.getScanResults();
		int nResult = 0;

		boolean bFound24ghz = false;
		boolean bFound5ghz = false;

		while(nResult < scanResults.size()) {
			if(connectedNetworkSSID.equals(scanResults.get(nResult).SSID)) {
				if(scanResults.get(nResult).frequency > 5000)
					bFound5ghz = true;
				else if(scanResults.get(nResult).frequency < 3000)
					bFound24ghz = true;
			}
			nResult++;
		}

		if(bFound24ghz)
			return false;
		else
			return bFound5ghz;
	}

	@SuppressLint("NewApi")
	public boolean isPoorNetworkAvoidanceEnabled() {
		ContentResolver cr = myContext.getContentResolver();
		int result;
        // API 17 and later keep the setting in Settings.Global and API 15-16 in Settings.Secure;
        // older releases report false. -1 is the fallback returned when the key is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			result = Settings.Global.getInt(cr,
					"wifi_watchdog_poor_network_test_enabled",
					-1);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			result = Settings.Secure.getInt(cr,
					"wifi_watchdog_poor_network_test_enabled", -1);
		} else {
			return false;
		}
		boolean tf = false;

		if (result != -1) {
			// Only a stored 1 means enabled; any other stored value gives false.
			tf = (result == 1);
		} else {
			ALog.v("AirWIFI", "SettingNotInDB->init");

			// With no stored value on API 17-18, the default is read by reflection from a static
			// platform field; any failure leaves false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				try {
					Class<?> wifiWatchdog = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
					Field defValFld = wifiWatchdog.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
					if (!defValFld.isAccessible()) {
						defValFld.setAccessible(true);
					}
					tf = defValFld.getBoolean(null);
				} catch (IllegalAccessException ignore) {
				} catch (NoSuchFieldException ignore) {
				} catch (ClassNotFoundException ignore) {
				} catch (IllegalArgumentException ignore) {
				}
			}
		}
		return tf;
	}

	/**
	 * Removes one pair of surrounding double quotes only when both are present: "Lab" gives Lab,
	 * while Lab and null come back unchanged. It is static, so other classes can normalise SSIDs
	 * the same way.
	 */
	public static String getSafeSSID(String ssid) {
		if (ssid == null || !ssid.startsWith("\"") || !ssid.endsWith("\"")) {
			return ssid;
		}
		return ssid.substring(1, ssid.length() - 1);
	}

	/**
	 * Returns the unquoted SSID of the current connection, which may be the platform's placeholder
	 * when nothing is joined; the result is null only when there is no WifiManager or no
	 * connection info.
	 */
	public String getSsidOfConnectedNetwork() {
		String connectedNetwork = null;
		// Provide the Android OS Wifimanager
		if (myWifiManager != null) {
			// Provide Wifi details
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();		
			if (myWifiInfo != null) {
				// Extract our SSID
				connectedNetwork = getSafeSSID(myWifiInfo.getSSID());
			}
		}
		return connectedNetwork;
	}

	/**
	 * Returns the BSSID of the access point, not this device's address.
	 */
	public String getMacOfConnectedNetwork() {
		String connectedNetworkMac = null;
		// Provide the Android OS Wifimanager
		if (myWifiManager != null) {
			// Provide Wifi details
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
			if (myWifiInfo != null) {
				// Extract our MAC
				connectedNetworkMac = myWifiInfo.getBSSID();
			}
		}
		return connectedNetworkMac;
	}

	/**
	 * Returns the device's own wifi MAC as reported by WifiInfo.
	 */
	public String getMacOfAndroidDevice() {
		String connectedNetworkMac = null;
		// Provide the Android OS Wifimanager
		if (myWifiManager != null) {
			// Provide Wifi details
			WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
			if (myWifiInfo != null) {
				// Extract our MAC
				connectedNetworkMac = myWifiInfo.getMacAddress();
			}
		}
		return connectedNetworkMac;
	}
	
	/**
	 * Registered by keepAlive. It logs wifi events, and after each of the four accepted state
	 * actions it broadcasts WIFI_CONNECTED or WIFI_NOT_CONNECTED according to isWifiOn and
	 * isWifiConnectedToANetwork.
	 */
	private class AirWIFIReceiver extends BroadcastReceiver {

		@SuppressLint("InlinedApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			ALog.d("AirWIFI", "AirWIFIReceiver::onReceive action=" + action);
			// Only the supplicant state, supplicant connection, wifi state and network state
			// actions get through; other actions only reach the final log line.
			if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
					action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
				if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					ALog.d("AirWIFI", "  AirWIFIReceiver: detected supplicant state change (" + isWifiConnectedToANetwork() + ") - ignoring for now");
					try {
						// Missing extras make the log calls throw; the catch logs that instead, so
						// the status broadcast below still goes out.
						SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);				
						ALog.d("AirWIFI", "     New state: " + state.toString() + "     -     Supplicant error: " + intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
						ALog.d("AirWIFI", "     -> " + intent.toString());
						ALog.d("AirWIFI", "     -> " + intent.getExtras().toString());
					} catch (Exception ex) {
						ALog.d("AirWIFI", "     -> No extra");
					}
				} else if(action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					ALog.d("AirWIFI", "  AirWIFIReceiver: detected supplicant connection change (" + isWifiConnectedToANetwork() + ")");
					try {
						SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
						ALog.d("AirWIFI", "     New state: " + state.toString() + "     -     Supplicant error: " + intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
						ALog.d("AirWIFI", "     -> " + intent.toString());
						ALog.d("AirWIFI", "     -> " + intent.getExtras().toString());
					} catch (Exception ex) {
						ALog.d("AirWIFI", "     -> No extra");
					}
				} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					ALog.d("AirWIFI", "  AirWIFIReceiver: detected wifi state change (" + isWifiConnectedToANetwork() + ")");
					try {
						ALog.d("AirWIFI", "     Previous state: " + intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1) + "     -     Current state: " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));
						ALog.d("AirWIFI", "     -> " + intent.toString());
						ALog.d("AirWIFI", "     -> " + intent.getExtras().toString());
					} catch (Exception ex) {
						ALog.d("AirWIFI", "     -> No extra");
					}
				} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					ALog.d("AirWIFI", "  AirWIFIReceiver: detected network state change (" + isWifiConnectedToANetwork() + ")");
					try {
						WifiInfo info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
						ALog.d("AirWIFI", "     SSID: " + info.getSSID() + "    IP:" + info.getIpAddress());
						ALog.d("AirWIFI", "     -> " + intent.toString());
						ALog.d("AirWIFI", "     -> " + intent.getExtras().toString());
					} catch (Exception ex) {
						ALog.d("AirWIFI", "     -> No extra");
					}
				} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					// The scanner finished scanning, extract the results
					ALog.d("AirWIFI", "    AirWIFIReceiver: scan results available");
					updateWifiInformation();
				}

				// Sent after every accepted action, so listeners get the current state even for
				// events that did not change it.
				if (isWifiOn() && isWifiConnectedToANetwork()) {
					AirIntents.broadcastAction(AirIntents.createControllerAction("WIFI_CONNECTED"), null);
				} else {
					AirIntents.broadcastAction(AirIntents.createControllerAction("WIFI_NOT_CONNECTED"), null);
				}
			} else {
				ALog.d("AirWIFI", "--->not interested");
			}
		}

	}

	/**
	 * Blocks the caller for five seconds after the request, giving the adapter time to switch.
	 * Failures, including an interrupted sleep, are only logged.
	 */
	public void turnOnWifi() {
		try{
			ALog.d(TAG, "turnOnWifi() invoked...");

			myWifiManager.setWifiEnabled(true);
			Thread.sleep(5000);
		} catch (Exception e) {
			ALog.d(TAG, "turnOnWifi() error: " + e.getMessage());
		}
	}

	/**
	 * Disconnects before disabling, then blocks for five seconds like turnOnWifi.
	 */
	public void turnOffWifi() {
		try{
			ALog.d(TAG, "turnOffWifi() invoked...");

			myWifiManager.disconnect();
			myWifiManager.setWifiEnabled(false);
			Thread.sleep(5000);
		} catch (Exception e) {
			ALog.d(TAG, "turnOffWifi() error: " + e.getMessage());
		}
	}

}
