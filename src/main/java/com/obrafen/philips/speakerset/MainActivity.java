/*
 * Hosts the app's main screen and drives every screen change by replacing fragments in one content
 * container, plus a side container holding the speakers list when the layout provides one. It
 * tracks the current DMR and DMS. A background task stores the DMR's UUID, Wi-Fi network and
 * volume, and an offline receiver is re-registered on every DMR change so the screen can fall back
 * to home. Between onResume and onPause a worker thread drains a shared stack of volume commands
 * and sends only the newest one to the speaker. Back presses are routed through fragment-specific
 * handling before popping the back stack, and a second unconsumed back press exits the app. Wi-Fi
 * state is reflected in dialogs and analytics events.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.core.logging.TimePerformanceLogger;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirController;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirDMS;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;
import com.philips.mrslib.Generation2.RadioSource;
import com.philips.mrslib.Generation2.SpotifySource;
import com.philips.mrslib.WebViewSource;
import com.obrafen.philips.speakerset.appsettings.SettingsActivity;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;
import com.obrafen.philips.speakerset.settings.FwUpgradeBaseFragment;
import com.obrafen.philips.speakerset.settings.FwUpgradeCheckFragment;
import com.obrafen.philips.speakerset.settings.FwUpgradeFailed;
import com.obrafen.philips.speakerset.settings.FwUpgradeFailedTimeout;
import com.obrafen.philips.speakerset.settings.FwUpgradeProgressFragment;
import com.obrafen.philips.speakerset.settings.FwUpgradeSuccessful;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class MainActivity extends AirFragmentActivity {
	
	/**
	 * Set to the running activity in onCreate and returned by instance(), which the async task,
	 * the static shutdown and other screens use to reach this activity.
	 */
	private static MainActivity _instance = null;	
	
	/**
	 * Name of the private shared preferences file that StoreLastUsedDMRAsynch opens to store the
	 * last used DMR.
	 */
	public static final String PHILIPS_REVERSE_DOMAIN = "com.philips.airstudio";

	/**
	 * Container that showFragment replaces into and that every *FragmentOnTop check inspects to
	 * find the screen on top.
	 */
	private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container;

	/**
	 * Preference key under which the UUID of the current DMR is written each time setCurrentDMR
	 * runs with a non-null DMR.
	 */
	public static final String LAST_USED_DMR = "com.philips.airstudio.lastUsedDMR";
	
	/**
	 * Broadcast sent by the back stack listener after each back stack change, once the options
	 * menu has been invalidated.
	 */
	public static final String ACTION_BACKSTACK_CHANGED = "com.philips.cl.multiroomsound.actionbackstackchanged";

	/**
	 * Sent by broadcastWebViewLoadingStart; its counterpart below is sent by
	 * broadcastWebViewLoadingStop.
	 */
	public static final String ACTION_WEBVIEW_LOADINGSTART = "com.philips.cl.multiroomsound.actionwebviewloadingstart";
	
	public static final String ACTION_WEBVIEW_LOADINGSTOP = "com.philips.cl.multiroomsound.actionwebviewloadingstop";

	/**
	 * Actions of the broadcasts that onKeyDown sends after adjusting the volume for the hardware
	 * volume keys.
	 */
	public static final String ACTIVITY_VOLUME_UP = "HARDWARE_VOLUME_KEYUP";
	public static final String ACTIVITY_VOLUME_DOWN = "HARDWARE_VOLUME_KEYDOWN";
	public static final String ACTIVITY_VOLUME_SET = "VOLUME_SET";
	
	/**
	 * Created once by addFragmentBackStackListener; the null check there keeps a second
	 * registration from happening.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener;

	/**
	 * Listens for offline events of the current DMR; setCurrentDMR unregisters the old instance
	 * and registers a new one for each DMR it is given.
	 */
	private AirDMRReceiver mAirDMRReceiver;
	/**
	 * Registered in onResume with all controller actions and unregistered in onPause, so Wi-Fi
	 * transitions are tracked only while the activity is in the foreground.
	 */
	private AirControllerReceiver mCtrlReceiver;
	
	/**
	 * Started by setCurrentDMR after the field is assigned; it reads the current DMR when it runs
	 * rather than taking it as a parameter, so two quick changes can both store the latest DMR.
	 */
	private class StoreLastUsedDMRAsynch extends AsyncTask<String, Void, String> {
				
		@Override
		protected void onPreExecute() {
		};

		/**
		 * With a DMR, persists its UUID, records the SSID the phone is on and caches the DMR's
		 * volume; without one, clears the recorded network. Either way it ends by broadcasting
		 * VIEW_DMR_CHANGED.
		 */
		protected String doInBackground(String... params) {
			AirDMR dmr = getCurrentDMR();
			if (dmr != null) {
				ALog.d("Activitie", "Current DMR: " + dmr.getName());
				try {
					// The preferences handle is static and opened lazily, so it is shared by every
					// instance and opened at most once unless it stays null.
					if (gPreferences == null) {
						gPreferences = getApplicationContext().getSharedPreferences(PHILIPS_REVERSE_DOMAIN, Context.MODE_PRIVATE);
					}
								
					if (gPreferences != null) {
						// commit() writes synchronously, which is acceptable here because this
						// runs on the task's background thread.
						gPreferences.edit().putString(LAST_USED_DMR, dmr.getUUID()).commit();
						ALog.d("SelectFrag", "Stored LAST_USED_DMR name:" + dmr.getName() + ", uuid:" + dmr.getUUID());
					}
						
					// The SSID is written under the same lock as currentDMR, so
					// getCurrentDMRNetwork reads it consistently; connectedToCurrentDMRNetwork
					// later compares it with the live SSID.
					synchronized (currentDMRLock) {
						currentDMRNetwork = CustomWifiManager.getInstance(MainActivity.instance()).getSsidOfConnectedNetwork();
					}

					// Any exception in the steps above is swallowed, so the VIEW_DMR_CHANGED
					// broadcast below still goes out even when storing fails.
					volumePercent = dmr.getVolume();
				} catch (Exception e) {
				}
			} else {
				// Clearing the network makes both connectedToCurrentDMRNetwork and
				// connectedToDifferentNetworkThanCurrentDMR return false until a DMR is set again.
				synchronized (currentDMRLock) {
					currentDMRNetwork = null;
				}
				ALog.d("Activitie", "Current DMR to null");
			}
			// setCurrentDMR already broadcast the same action synchronously, so listeners see
			// VIEW_DMR_CHANGED twice per change: once immediately and once after the values above
			// are stored.
			AirIntents.broadcastAction("VIEW_DMR_CHANGED", null);
			return "StoreLastUsedDMRAsynch executed";
		}
		protected void onPostExecute(String startMessage) {
		}
	}
	
	/**
	 * Reacts to the current DMR going offline by returning to home through pressHomeButton(true).
	 * It does nothing when the intent has no UUID, when a firmware screen other than the check
	 * screen is on top, or when the device settings browse screen shows setting type 9.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {		
			ALog.d("Activitie", "Current DMR is OFFLINE");
			String uuid = intent.getStringExtra("UUID");
			if (uuid != null) {
				Fragment currentFragment = getSupportFragmentManager().findFragmentById(FRAGMENT_CONTAINER_ID);
				// Of the firmware screens only the check screen falls through to the home press;
				// the progress, success and failure screens return early so they stay visible.
				if (currentFragment != null && currentFragment instanceof FwUpgradeBaseFragment) {
					/**
					 * only the FW Upgrade Check Fragment may be left; the other FW upgrade screens stay
					 */
					if (currentFragment instanceof FwUpgradeCheckFragment) {
						// do nothing
					} else {
						return;
					}
				} else {
					// Combined with the BrowseFragment instanceof test, this branch matches only a
					// settings BrowseFragment, even on a tablet where a naming ContentFragment
					// also counts as device settings.
					if (browseDeviceSettingsFragmentOnTop() && currentFragment instanceof BrowseFragment) {
						BrowseFragment bf = (BrowseFragment) currentFragment;
						if (bf != null && bf.getDeviceSettingsFragment() != null) {
							BrowseDeviceSettingsFragment bdsf = (BrowseDeviceSettingsFragment) bf.getDeviceSettingsFragment();
							
							if (bdsf != null) {
								// The current setting type is compared against 9 as given; when it
								// matches, the receiver leaves the device settings screen in
								// place.
								if (bdsf.getCurrentSettingType() == 9) {
									// do nothing
									return;
								}
							}
						}
					}
				}
				// When the activity is hidden this only sets mShouldPressHome, and onResume
				// replays the press.
				pressHomeButton(true);
			}
		}
	}
	
	/**
	 * Posts a Wi-Fi analytics event only when mWIFIConnected actually flips, so repeated
	 * WIFI_CONNECTED or WIFI_NOT_CONNECTED intents in a row post one event.
	 */
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {		
			if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
				if (mWIFIConnected) {
					Analytics.instance().postSystemActionEvent("wifievent", "wifidisconnected", null);
					mWIFIConnected = false;
				}
			} else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED")) {
				if (!mWIFIConnected) {
					Analytics.instance().postSystemActionEvent("wifievent", "wificonnected", null);
					mWIFIConnected = true;
				}
			}
		}
    }

	/**
	 * Static and rebuilt on every onResume; besides running the volume loop, the Thread object
	 * itself is the monitor that the worker waits on and addVolumeCommand notifies.
	 */
	private static Thread mVolumeThread = null;
	/**
	 * Loop condition of the volume worker; onResume's thread sets it to true and onPause clears it
	 * before interrupting the thread.
	 */
	private boolean mVolumeThreadRunning = false;
	
	/**
	 * Producer stack for volume changes. The worker pops the newest entry and clears the rest, so
	 * only the latest value is sent; for example, pushes of 30, 35 and 40 made before the worker
	 * wakes send only 40.
	 */
	private static Stack<VolumeCommand> mVolumeCommands = new Stack<VolumeCommand>();

	/**
	 * Static, so the handle opened by one task is reused by later tasks and instances.
	 */
	public static SharedPreferences gPreferences = null;

	/*
	 * instance variables
	 */

	private Object currentDMRLock = new Object();
	/**
	 * Guarded by currentDMRLock together with currentDMRNetwork; getCurrentDMR and setCurrentDMR
	 * take the lock.
	 */
	private AirDMR currentDMR;
	/**
	 * SSID the phone was on when the current DMR was last stored; null when there is no current
	 * DMR.
	 */
	private String currentDMRNetwork;
	
	private Object currentDMSLock = new Object();	
	/**
	 * Guarded by currentDMSLock through getCurrentDMS and setCurrentDMS.
	 */
	private AirDMS currentDMS;

	/**
	 * Hint toast shown by the first exitApp(false); the second call cancels it before shutting
	 * down.
	 */
	private Toast mToast = null;	
	/**
	 * The offline and Wi-Fi dialogs dismiss the dialog held here before showing a new one, so at
	 * most one of them is tracked at a time; the connection-warning dialogs are not stored here.
	 */
	private AlertDialog mDialog = null;
	/**
	 * Stays -1 until StoreLastUsedDMRAsynch reads a volume from a current DMR.
	 */
	public int volumePercent = -1;

  	/**
  	 * Browse screens cached for reuse by the showBrowse*Layout methods. clearBackStack, back
  	 * handling at a browse root and the firmware screens reset them to null, so the next show
  	 * creates a fresh fragment.
  	 */
  	private BrowseFragment mBrowseLocalFragment = null;
	private BrowseFragment mBrowseNetworkFragment = null;
	private BrowseFragment mBrowseDeviceSettingsFragment = null;
	/**
	 * Most recent firmware screen. These screens are shown without a back stack entry, so
	 * clearBackStack and onBackPressed remove this one explicitly through destroyFragment.
	 */
	private FwUpgradeBaseFragment mFwFragment = null;

	/**
	 * Volume popup used on tablets; onBackPressed dismisses it first and consumes the press.
	 */
	private ListPopupWindow mVolumePopup = null;
	
	/**
	 * Read from R.bool.is_tablet in onCreate and left false when the lookup throws.
	 */
	private boolean tabletMode = false;
	
	/**
	 * False between onPause and onResume; pressHomeButton checks it to defer home presses while
	 * the activity is hidden.
	 */
	private boolean mActivityVisible = true;
	/**
	 * Set by a home press made while hidden and consumed in onResume, which then performs it as an
	 * automatic press.
	 */
	private boolean mShouldPressHome = false;	
	
	private String mGroupName = null; 
	
	/**
	 * While true, onBackPressed ignores presses and showSpeakersVolume does nothing.
	 */
	public boolean mMakingGroupChange = false;    
	
	/**
	 * Last known Wi-Fi state; onResume refreshes it from the Wi-Fi manager so
	 * AirControllerReceiver posts events only for later transitions.
	 */
	private boolean mWIFIConnected = true;
	
	/**
	 * When true, onNewIntent brings WifiSetupActivity back to the front, clearing anything above
	 * it.
	 */
	public static boolean setWifiSetupRunning = false;	
	
	/**
	 * Returns the activity registered in onCreate, creating an instance only when none has been
	 * registered yet.
	 */
	public static MainActivity instance() {
		if (_instance == null)
			_instance = new MainActivity();
		return _instance;
	}

    // Called when the activity is first created.
	@Override
    protected void onCreate(Bundle savedInstanceState) {		
		// Window features are requested before setContentView below, which the platform requires.
		// The feature constants are passed as given.
		requestWindowFeature(5L);
        requestWindowFeature(2L);
		super.onCreate(savedInstanceState);
		_instance = this;
		
		try
		{
			// Tablet detection comes from a boolean resource, so the phone or tablet behaviour is
			// chosen by the layout qualifiers in use.
			tabletMode = getResources().getBoolean(R.bool.is_tablet);
		}
		catch (Exception e)
		{}
				
		requestWindowFeature(8L); 
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The action bar is hidden at start; onCreateOptionsMenu still configures it when the
			// menu is built.
			actionBar.hide();
		}
		
		setContentView(R.layout.activity_main);
	
		getCurrentDMR();
		
		// The back stack listener is registered before the first fragment transaction, so it
		// observes all later back stack changes.
		addFragmentBackStackListener();

		// The controller is started with the application and this activity; later lookups such as
		// getOnlineDMRs, getPlayingDMRs and getActivity go through AirController.instance().
		AirController.instance().start(getApplication(), this, false, false);
		String deviceInfo = "Brand:" + Build.BRAND + ", Model:" + Build.MODEL + ", Manufacturer:" + Build.MANUFACTURER +
								", Serial:" +  Build.SERIAL;
		ALog.d("SpeakerSetService", "MainActivity::onCreate Android DeviceInfo:" + deviceInfo);
		ALog.d("SpeakerSetService", "MainActivity::onCreate Android Version:" + Build.VERSION.SDK_INT);		
		ALog.d("SpeakerSetService", "MainActivity::onCreate Version:1.7.8build357");
		
		// Puts the speakers list in place after clearing any back stack; it is not added to the
		// back stack, so back from home reaches the exit logic.
		showHomeLayout(false);

		// Shows at most one Wi-Fi dialog, chosen by the first failing check in
		// showNoConnectionDialogIfNeeded.
		showNoConnectionDialogIfNeeded();   
    	
    	Analytics.instance().initSession(this);       
	}

	/**
	 * Only acts while the Wi-Fi setup flow is running; otherwise a new intent for this activity is
	 * logged and ignored.
	 */
	public void onNewIntent(Intent intent) {
		ALog.d("Activitie", ":::OnNewIntent on MainActivity");
		
		if (setWifiSetupRunning)
		{
			Intent wifiSetupIntent = new Intent(getApplicationContext(), WifiSetupActivity.class);  
			wifiSetupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
			startActivity(wifiSetupIntent);			
		}
	}
	
	@Override
	/**
	 * adds the action bar items after the Activity has been created
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Sets the action bar to show only a custom view, then lets the SpeakersFragment add its
		// own items, but only when the home screen is on top. It always returns true so the menu
		// is displayed.
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {			
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayShowCustomEnabled(true);
			}

			if (homeFragmentOnTop()) {
				Fragment fragment = getSpeakersFragment();			
				if (fragment != null && fragment instanceof SpeakersFragment) {
					MenuInflater menuInflater = getSupportMenuInflater();
					((SpeakersFragment) fragment).onCreateOptionsMenu(menu, menuInflater);
				}
			}		
		}
		return true;
	}

	/**
	 * reacts to a user clicking on the action bar items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item, volume, settings and now playing are handled here and report the
		// selection as consumed; all other ids go to the superclass.
		boolean result = true;
		
		switch (item.getItemId()) {
			case android.R.id.home: 
				pressHomeButton();
				break;
			case R.id.action_volume: 
				showSpeakersVolume();
				break;
			case R.id.action_settings:
				showSettings();
				break;
			case R.id.now_playing:				
				// Now playing opens only when a current DMR is set; otherwise the selection is
				// consumed without any action.
				if (getCurrentDMR() != null)
				{					
					showDMRPlayerLayout();
				}
				break;				
			default:     
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	/**
	 * action bar home button handling
	 */
	@SuppressLint("NewApi")
	public void pressHomeButton() {
		// A user press is passed on as a non-automatic press, which on a tablet does nothing.
		pressHomeButton(false);
	}
	
	/**
	 * While hidden, the press is deferred through mShouldPressHome. On a tablet only automatic
	 * presses act: they clear the back stack and open the device settings of the current speaker.
	 * On a phone any press clears the back stack back to the speakers list.
	 */
	@SuppressLint("NewApi")
	public void pressHomeButton(boolean isAutoPress) {
		
		if (!mActivityVisible)
		{
			mShouldPressHome = true;
		}
		else if (tabletMode) {
				if (isAutoPress) {
				clearBackStack();
		
				ALog.d("SpeakersFrag", "Automatically open current speaker info screen");
				
				showBrowseDeviceSettingsLayout();
			}
		} else {
			clearBackStack();
		}
	}
	
	public boolean isTablet()
	{
		return tabletMode;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		// Marks the activity hidden, hands the controller to its foreground service, stops the
		// volume worker, stops web source polling and unregisters the controller receiver.
		super.onPause();		
		mActivityVisible = false;
		AirController.instance().goForegroundService();
		// Clearing the flag before the interrupt makes the worker leave its loop: the interrupt
		// breaks its wait or sleep, the catch continues, and the loop condition is now false.
		mVolumeThreadRunning = false;
		try {  
			if (mVolumeThread != null)
			{
				mVolumeThread.interrupt();
				// Waits at most 500 ms for the worker to end; if this thread is itself
				// interrupted, the delay is only logged.
				mVolumeThread.join(500);
			}
        } catch (InterruptedException e) {
        	ALog.d("Player", "DMRPlayerFragment::onPause(): Thread didn't terminate in time.");
        }
		// Polling restarts in onResume only when the DMR has a device status URL.
		if (currentDMR != null)
		{
			currentDMR.stopAsyncWebSourcesPolling();
		}
		Analytics.instance().pauseSession();
		
        if (mCtrlReceiver != null)	
        {
        	// Unregisters the receiver registered in the matching onResume.
        	unregisterReceiver( mCtrlReceiver );
        }
	}

	@Override
	public void onResume() {	
		// Reset before anything else so a pending double-back exit does not survive the activity
		// going to the background.
		exitOnNextBack = false;
        super.onResume();
       
		mActivityVisible = true;
		// Replays a home press that arrived while the activity was hidden, now as an automatic
		// press.
		if (mShouldPressHome) {
			pressHomeButton(true);
			mShouldPressHome = false;
		}
        
		// Counterpart to goForegroundService in onPause.
		AirController.instance().goBackgroundService();
		
		// A new worker is made on every resume because onPause ends the previous one. It waits
		// while no command is queued, takes only the newest command, sends it as a group, slave or
		// single-speaker volume, and pauses 50 ms between rounds.
		mVolumeThread = new Thread(new Runnable(){
			@Override
			public void run() {
				mVolumeThreadRunning = true;
				while (mVolumeThreadRunning)  {
					try
					{
						// The empty check and wait() run under the same monitor that
						// addVolumeCommand notifies on, so a notify cannot slip in between the
						// check and the wait.
						synchronized (mVolumeThread) {
							if (mVolumeCommands.empty()) {
								mVolumeThread.wait();
							}
						}
						VolumeCommand command = null;
						synchronized(mVolumeCommands) 
						{
							if (!mVolumeCommands.empty()) {							
								command = mVolumeCommands.pop();
								// Older commands are dropped so a burst of changes sends one value
								// instead of replaying every step.
								mVolumeCommands.clear();						
							}
						}
						if (command != null) {		
				        	// Set before sending so the player fragment ignores volume reports
				        	// from the DMR while this change goes out.
				        	DMRPlayerFragment.bIgnoreVolumeChangesFromDMR = true;
							// Group commands take precedence; a slave command is used only when
							// the command is not a group command.
							if (command.isGroupVolume())
							{
								ALog.d("Activitie", "VolumeThread::isGroupVolume() vol:" + command.getVolume());
								command.getDMR().getComponent().setGroupVolumePercent(command.getVolume());
							} else if (command.hasSlave())
							{		
								ALog.d("Activitie", "VolumeThread::hasSlave()");
								
								AirDMR master = command.getDMR();
								AirDMR slave = command.getSlave();
								
								if (master != null && slave != null)
								{
									// The slave's slave number and maximum volume are read from
									// the slave and passed with the percentage to the master's
									// component, which sends the change.
									int slaveLoudspeakerNumber = (int) slave.getComponent().getSlaveNumber();
									int loudspeakerMutePreservation = slave.getComponent().getMaxVolume();
									
									ALog.d("Activitie", "VolumeThread::hasSlave() vol:" + command.getVolume());
									command.getDMR().getComponent().setSlaveVolumePercent(command.getVolume(), slaveLoudspeakerNumber, loudspeakerMutePreservation);
								}
							}
							else {
								ALog.d("Activitie", "VolumeThread::vol:" + command.getVolume());
								command.getDMR().getComponent().setVolumePercent(command.getVolume());
							}
						}
						// The 50 ms pause caps the rate at about 20 volume sends per second.
						Thread.sleep(50);
					}
					catch (InterruptedException e) {
						// An interrupt, normally from onPause, goes back to the loop condition,
						// which decides whether the worker ends.
						continue;
					}
				}
			}
		});
		mVolumeThread.start();

		// Unlike onCreate, only the Wi-Fi-off case is checked on resume.
		showWifiDisabledDialogIfNeeded();
			
		if (currentDMR != null && currentDMR.hasDeviceStatusURL())
		{
			currentDMR.startAsyncWebSourcesPolling();
		}
        Analytics.instance().resumeSession();        
        
        // Refreshed before the receiver is registered, so the first intent only posts an analytics
        // event if it differs from the state at resume.
        mWIFIConnected = CustomWifiManager.getInstance(this).isWifiConnectedToANetwork();	     
        
	    TimePerformanceLogger.setNetworkName(CustomWifiManager.getInstance(this).getSsidOfConnectedNetwork());			
	    
	    IntentFilter ctrlActions = AirController.instance().getAllActionsFilter();
	    
	    mCtrlReceiver = new AirControllerReceiver();
	    
		// Registered on every resume and unregistered on every pause, so at most one such receiver
		// is active.
		registerReceiver(mCtrlReceiver, ctrlActions);	                        
	}
		
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ALog.d("Activitie", "MainActivity::onDestroy()");
		super.onDestroy();
	}

	/**
	 * Returns the first playing master in the set's iteration order; otherwise the first playing
	 * DMR that is not a slave; null when nothing qualifies. Example: iterating slave A, standalone
	 * B, master C returns C; iterating slave A, standalone B, standalone D returns B.
	 */
	public AirDMR getCurrentPlayingDMR() {
		Set<AirDMR> playerDMRs = AirController.instance().getPlayingDMRs();
		Iterator<AirDMR> itr = playerDMRs.iterator();
		AirDMR currDMR = null;
		while (itr.hasNext()) {
			AirDMR playingDMRTemp = itr.next();
			ALog.d("Volume", "getCurrentPlayingDMR() - playingDMR: " + playingDMRTemp.getName());
			// Return a playing master if present, else the first playing non-slave
            if (playingDMRTemp.getComponent().isMaster()) {
            	ALog.d("Volume", "getCurrentPlayingDMR() - using this playing master - DMR: " + playingDMRTemp.getName());
            	return playingDMRTemp;
            } else if (currDMR == null && !playingDMRTemp.getComponent().isSlave()) {
            	currDMR = playingDMRTemp;
            }
		}

		if (currDMR != null) {
			ALog.d("Volume", "getCurrentPlayingDMR() - using this placeholder DMR: " + currDMR.getName());
		}
		return currDMR;
	}

	public AirDMR getCurrentDMR() {
		synchronized (currentDMRLock) {
			return currentDMR;
		}
	}

	public String getCurrentDMRNetwork() {
		synchronized (currentDMRLock) {
			return currentDMRNetwork;
		}
	}
	
	/**
	 * Under the DMR lock, stores the DMR, starts the storing task, broadcasts the change and swaps
	 * the offline receiver. A null DMR unregisters the old receiver and registers none. Any
	 * exception is logged and not rethrown.
	 */
	public void setCurrentDMR(final AirDMR dmr) {
		ALog.d("Activitie", "setCurrentDMR: " + dmr);
		try {
			synchronized(currentDMRLock) {
				currentDMR = dmr;
				StoreLastUsedDMRAsynch ex = new StoreLastUsedDMRAsynch();
				AirAsyncTask.executeAsyncTask(ex, new String[0]);
			
				AirIntents.broadcastAction("VIEW_DMR_CHANGED", null);
	
				if (mAirDMRReceiver != null) {
					try {
						// Unregistering fails if the receiver was never registered; that exception
						// is dropped so the new receiver can still be registered.
						unregisterReceiver( mAirDMRReceiver );
					} catch (Exception e) {
					}
				}        
				if (currentDMR != null) {	        
					mAirDMRReceiver = new AirDMRReceiver();
					// The filter comes from the new DMR with the argument 8 as given; intents
					// matching it reach AirDMRReceiver.
					IntentFilter dmrActions = currentDMR.getActionsFilter(8);
					if (mAirDMRReceiver != null)	
						registerReceiver(mAirDMRReceiver, dmrActions);
				}
			}
		} catch (Exception e) {
			ALog.d("Activitie", "setCurrentDMR() Exception:" + e);
		}
	}
	
	public AirDMS getCurrentDMS() {
		synchronized(currentDMSLock) {
			return currentDMS;
		}
	}

	/**
	 * The DMS must be non-null, since its name is logged right after it is stored.
	 */
	public void setCurrentDMS(final AirDMS dms) {
		synchronized(currentDMSLock) {
			currentDMS = dms;
			ALog.d("Activitie", "Current DMS: " + currentDMS.getName());
		}
	}
	
	/**
	 * Copies the online DMRs whose UUID differs from the given one, in the set's iteration order;
	 * nothing is sorted here. A null uuid excludes nothing, since equals(null) is false.
	 */
	public ArrayList<AirDMR> getOrderedOnlineDMRsExcept(String uuid) {
		Set<AirDMR> dmrs = AirController.instance().getOnlineDMRs();
		ArrayList<AirDMR> array = new ArrayList<AirDMR>(dmrs.size());
		for (AirDMR dmr : dmrs) {
			if (!dmr.getUUID().equals(uuid)) {
				array.add(dmr);
			}
		}
		return array;
	}

	/**
	 * Copy of the online set in its iteration order, so callers can index into it or change it
	 * without touching the controller's set.
	 */
	public ArrayList<AirDMR> getOrderedOnlineDMRs() {
		Set<AirDMR> dmrs = AirController.instance().getOnlineDMRs();
		ArrayList<AirDMR> array = new ArrayList<AirDMR>(dmrs.size());
		for (AirDMR dmr : dmrs) {
			array.add(dmr);
		}
		return array;
	}

	public Set<AirDMR> getOnlineDMRs() {
		return AirController.instance().getOnlineDMRs();
	}
	
	public Set<AirDMS> getOnlineDMSs() {
		return AirController.instance().getOnlineDMSs();
	}
	
	/**
	 * The speakers list goes into the side container when the layout has one, otherwise into the
	 * main container, always tagged "SpeakersFragment" so getSpeakersFragment can find it in
	 * either place.
	 */
	public void showHomeLayout(boolean forceReload) {
		ALog.d("Activitie", "Show home layout called");
		clearBackStack();

		SpeakersFragment speakersFragment = new SpeakersFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		View view = findViewById(R.id.containerDMRSelectFragment);
		if (view != null)
		{
			transaction.replace(R.id.containerDMRSelectFragment, speakersFragment, "SpeakersFragment");
		}
		else
		{
			transaction.replace(FRAGMENT_CONTAINER_ID, speakersFragment, "SpeakersFragment");	
		}
		transaction.commit();
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.speakers_screen_title));			
		}
	}
	
	/**
	 * Tablet only: removes the tagged speakers list; a failed removal is ignored.
	 */
	public void disableSpeakersFragment() {
		if (tabletMode) {
			Fragment speakersFragment = getSpeakersFragment();				
			if (speakersFragment != null && speakersFragment instanceof SpeakersFragment) {
				try
				{
					getSupportFragmentManager().beginTransaction().remove(speakersFragment).commit();
				}
				catch (Exception e)
				{}
			}
		}
	}
	
	/**
	 * Tablet only: puts a new speakers list in the side container. If that container is absent, an
	 * empty transaction is committed and nothing changes.
	 */
	public void enableSpeakersFragment() {
		if (tabletMode) {
				SpeakersFragment speakersFragment =  new SpeakersFragment();
				try
				{
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					View view = findViewById(R.id.containerDMRSelectFragment);
					if (view != null)
					{
						transaction.replace(R.id.containerDMRSelectFragment, speakersFragment, "SpeakersFragment");
					}
					
					transaction.commit();
				}
				catch (Exception e)
				{}
			
		}
	}
	
	/**
	 * Looked up by tag rather than container, so it finds the list in either the side or the main
	 * container.
	 */
	public Fragment getSpeakersFragment() {
		Fragment fragment = null;
		
		FragmentManager fManager = getSupportFragmentManager();
		
		if (fManager != null)
			fragment = fManager.findFragmentByTag("SpeakersFragment");
		
		return fragment;
	}
	
	/**
	 * Always pushes a new web view screen onto the back stack, without checking whether the same
	 * page is already on top.
	 */
	public void showDMRWebViewLayout(WebViewSource source) {
		ALog.d("Activitie", "Show DMRWebView layout called");
		Fragment fragment = ContentFragment.newWebViewInstance(1, source);
		showFragment(fragment, true);		
	}
	
	/**
	 * Skipped when a web view screen for the same target URL is already on top, which keeps
	 * repeated taps from stacking duplicates.
	 */
	public void showEqualizerWebViewLayout(WebViewSource source) {
		
		if (!dmrWebViewFragmentOnTop(source))
		{
			ALog.d("Activitie", "Show showEqualizerWebViewLayout layout called");
			Fragment fragment = ContentFragment.newWebViewInstance(4, source);
			showFragment(fragment, true);
		}		
	}
	
	/**
	 * Chooses the player screen for the current DMR's playing source. With no current DMR, or an
	 * offline one, it returns without showing anything.
	 */
	public void showNowPlayingLayout() {
		String urlNP = null;
		DMRSource playingSource = null;
		
		synchronized(currentDMRLock) 
		{
			if (currentDMR != null && currentDMR.isOnline())
			{
				playingSource = currentDMR.getPlayingSourceAsCopy();						
				// The synchronous refresh waits up to 1500 ms while currentDMRLock is held, so
				// callers of getCurrentDMR on other threads wait meanwhile; on success the playing
				// source is copied again and the now playing URL is read.
				long startTime = System.currentTimeMillis();
				int timeoutMS = 1500;
				boolean bSuccess = currentDMR.updateWebSourcesSynchronous(null, timeoutMS);		
				if (bSuccess)
				{
					// Elapsed time is logged as whole seconds and leftover milliseconds; for
					// example 1234 ms logs "(1,234sec)".
					ALog.d("Activitie", "Successfully loaded JSON before opening Now Playing (" +(int)(((System.currentTimeMillis() - startTime)) / 1000) + "," +(int)(((System.currentTimeMillis() - startTime)) % 1000 ) + "sec)");
					playingSource = currentDMR.getPlayingSourceAsCopy();						
					urlNP = currentDMR.getNowPlayingURL();
				}							
			}
			else
			{
				return;
			}
		}			
		
		// Radio sources open the internet radio player; aux-in, the other service source and both
		// Bluetooth source types open the service player. Each returns before the web view logic
		// below.
		if (playingSource != null)	
		{
			if (playingSource instanceof RadioSource)
			{
				showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);
				return;
			} else if (playingSource instanceof AuxInSource)
			{
				showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
				return;
			} else if (playingSource instanceof SpotifySource)
			{
				showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
				return;
			} else if (playingSource instanceof BluetoothSource || playingSource instanceof BluetoothSourcePairing)
			{
				showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
				return;
			} 						
		}

		// A web view source opens its now playing page only when the refresh succeeded and gave a
		// URL; every other case, including a null source, opens the DMR player.
		if (playingSource != null && playingSource instanceof WebViewSource)
		{			
			if (urlNP != null)
			{
				try {
					URL targetURL = new URL(urlNP);
					// The page is wrapped in a new WebViewSource that keeps the source's id and
					// name; a malformed URL throws and falls back to the DMR player.
					WebViewSource webSource = new WebViewSource(playingSource.getID(),
							playingSource.getName(), null, targetURL, false, false, false);
					showDMRWebViewLayout(webSource);
				} catch (Exception e) {
					showDMRPlayerLayout();
				}
			} else {
				showDMRPlayerLayout();
			}
		}				
		else
		{
			showDMRPlayerLayout();
		}
	}
	
	/**
	 * The speaker screen is pushed onto a freshly cleared back stack, so back from it leaves only
	 * the entries below the back stack.
	 */
	public void showSpeakerLayout() {		
		clearBackStack();
		ALog.d("Activitie", "Selected DMR - Show Speaker layout called");		
		Fragment fragment = ContentFragment.newInstance(ContentFragment.TYPE_SPEAKER);	
		showFragment(fragment, true);
	}
	
	/**
	 * Tagged "GroupFragment" so isGroupFragmentShown can find it; it goes into the side container
	 * when one exists and is added to the back stack.
	 */
	public void showGroupSpeakersLayout() {		
		clearBackStack();
		ALog.d("Activitie", "Show Group Speakers Layout called");	
		FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
                FragmentTransaction trans = manager.beginTransaction();
                if (trans != null)
                {
                		View view = findViewById(R.id.containerDMRSelectFragment);
            			if (view != null)
            			{
                		trans.replace(R.id.containerDMRSelectFragment, new GroupSpeakersFragment(), "GroupFragment");                		
            			}
            			else{
            				trans.replace(FRAGMENT_CONTAINER_ID, new GroupSpeakersFragment(), "GroupFragment");	
            			}
                	    trans.addToBackStack(null);
	                    try {
	            	    	trans.commit();
	                	}catch (Exception e) {
		            	    // commit() throws once the activity's state has been saved; the
		            	    // transaction is then logged and dropped.
		            	    ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
		            	}
                }
            }			
	}
	
	public void showNamingLayout(String selected, Boolean speakerNaming) {            
        ALog.d("Activitie", "Show Naming Layout called");        
		// With speakerNaming set the naming screen opens as content type 12; otherwise a NamingFragment
		// opens under the same tag as the group naming screen.
		if (speakerNaming)
		{
			Fragment fragment = ContentFragment.newInstance(ContentFragment.TYPE_NAMING);	
			showFragment(fragment, true);			
		}
		else {
			// This branch uses the same "GroupNamingFragment" tag as showGroupNamingLayout, so a
			// tag lookup cannot tell the two naming screens apart.
			FragmentManager manager = getSupportFragmentManager();
			if (manager != null) {
				FragmentTransaction trans = manager.beginTransaction();
				if (trans != null) {
					Bundle bundle = new Bundle();
					if (bundle != null) {
						View view = findViewById(R.id.containerDMRSelectFragment);
						if (view != null)
						{
							// Side container when present, otherwise the main container, as in the
							// other group screens.
							trans.replace(R.id.containerDMRSelectFragment,
									NamingFragment.newInstance(selected, speakerNaming, bundle), "GroupNamingFragment");
						}
						else {
							trans.replace(FRAGMENT_CONTAINER_ID,
									NamingFragment.newInstance(selected, speakerNaming, bundle), "GroupNamingFragment");
						}
					}
	        	    trans.addToBackStack(null);
	        	    try{
	        	    	trans.commit();
	            	}catch (Exception e) {
		            	    ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
		            }
				}
			}
		}
    }

	/**
	 * Same container choice and back stack handling as the group speakers screen; a failed commit
	 * is only logged.
	 */
	public void showGroupNamingLayout(String selected) {		
		ALog.d("Activitie", "Show Group Naming Layout called");
        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
	        FragmentTransaction trans = manager.beginTransaction();
	        if (trans != null)
	        {
	            Bundle bundle = new Bundle();
	            if (bundle != null) 
	            {
	                View view = findViewById(R.id.containerDMRSelectFragment);
	    			if (view != null)
	    			{
		                trans.replace(R.id.containerDMRSelectFragment,
		                                GroupNamingFragment.newInstance(selected, bundle), "GroupNamingFragment");
	    			}
	    			else {
	    				trans.replace(FRAGMENT_CONTAINER_ID,
		                        GroupNamingFragment.newInstance(selected, bundle), "GroupNamingFragment");
	    			}
	            }
	    	    trans.addToBackStack(null);
	    	    try {
	    	    	trans.commit();
	        	}catch (Exception e) {
	            	    ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
	            }
	        }
        }        
    }  
	
	/**
	 * Skipped when the DMR player is already on top, so repeated requests don't stack duplicate
	 * entries.
	 */
	public void showDMRPlayerLayout() {		
		if (!dmrPlayerFragmentOnTop())
		{
			ALog.d("Activitie", "Show DRMPlayer layout called");
			Fragment fragment = ContentFragment.newInstance(ContentFragment.TYPE_DMRPLAYER);	
			showFragment(fragment, true);
		}		
	}
	
	/**
	 * The guard checks only for the internet radio player, whatever type is requested, so a
	 * service player request while a radio player is on top is also skipped.
	 */
	public void showPlayerLayout(int type) {		
		if (!internetRadioPlayerFragmentOnTop())
		{
			ALog.d("Activitie", "Show InternetRadioPlayer layout called");
			Fragment fragment = ContentFragment.newInstance(type);	
			showFragment(fragment, true);
		}		
	}	
	
	public void showDMRQueueLayout() {		
		ALog.d("Activitie", "Show DMRQueue layout called");
		Fragment fragment = ContentFragment.newInstance(ContentFragment.TYPE_DMRQUEUE);	
		showFragment(fragment, true);
	}
	
	public void showInternetRadioSearchLayout(long key, String searchHint) {		
		ALog.d("Activitie", "Show IR Search layout called");
		Fragment fragment = ContentFragment.newInstance(ContentFragment.TYPE_INTERNET_RADIO_SEARCH, key, searchHint);	
		showFragment(fragment, true);
	}
	
	/**
	 * When a cached local browse screen exists, going back is used instead of pushing it again:
	 * one back press when the DMR player is on top, two when the equalizer is on top. Otherwise
	 * the cached screen, or a new one, is pushed.
	 */
	public void showBrowseLocalLayout() {		
		if (!browseLocalFragmentOnTop())
		{
			ALog.d("Activitie", "Show BrowseLocal layout called");

			if (mBrowseLocalFragment != null)
			{
				if (dmrPlayerFragmentOnTop())
				{		
					onBackPressed();
					return;
				} else if (equalizerFragmentOnTop())
				{		
					onBackPressed();
					onBackPressed();
					return;
				}				
			}

			if (mBrowseLocalFragment == null) 
			{	
				mBrowseLocalFragment = BrowseFragment.newInstance(BrowseFragment.TYPE_LOCAL);
			}
			showFragment(mBrowseLocalFragment, true);		
		}
	}
	
	/**
	 * Same flow as showBrowseLocalLayout, for the network browse screen and its cache.
	 */
	public void showBrowseNetworkLayout() {
		if (!browseNetworkFragmentOnTop())
		{			
			ALog.d("Activitie", "Show BrowseNetwork layout called");

			if (mBrowseNetworkFragment != null)
			{
				if (dmrPlayerFragmentOnTop())
				{		
					onBackPressed();
					return;
				} else if (equalizerFragmentOnTop())
				{		
					onBackPressed();
					onBackPressed();
					return;
				}				
			}			
			
			if (mBrowseNetworkFragment == null) 
			{	
				mBrowseNetworkFragment = BrowseFragment.newInstance(BrowseFragment.TYPE_NETWORK);
			}
			showFragment(mBrowseNetworkFragment, true);			
		}
	}
	
	/**
	 * Requires a current DMR. Its component is switched to radio mode before the radio browse
	 * screen opens, unless it is already in that mode.
	 */
	public void showBrowseRadioLayout() {

		AirDMR dmr = getCurrentDMR();
		if (dmr != null)
		{
			if (!browseRadioFragmentOnTop())
			{			
				ALog.d("Activitie", "Show InternetRadio layout called");
				if (!dmr.getComponent().isRadioMode())
				{
					dmr.getComponent().setRadioMode();
				}
				
				Fragment fragment = ContentFragment.newInstance(ContentFragment.TYPE_INTERNET_RADIO_BROWSE);	
				showFragment(fragment, true);			
			}
		}
	}
	
	/**
	 * Clears the back stack first, then shows the cached or a new settings browse screen. It shows
	 * nothing when no DMR is online, which leaves the back stack empty.
	 */
	public void showBrowseDeviceSettingsLayout() {
		if (!browseDeviceSettingsFragmentOnTop())
		{	
			ALog.d("Activitie", "Show BrowseDeviceSettings layout called");
			clearBackStack();
			Set<AirDMR> onlineDMRs = getOnlineDMRs();
			if (onlineDMRs.size() > 0) {
				if (mBrowseDeviceSettingsFragment == null) 
				{
					mBrowseDeviceSettingsFragment = BrowseFragment.newInstance(BrowseFragment.TYPE_SETTINGS);
				}
				showFragment(mBrowseDeviceSettingsFragment, true);
			}
		}
	}
	
	public void showAudioSourcesLayout() {
		ALog.d("Activitie", "Show showAudioSourcesLayout called");	
		Fragment fragment = new SpeakerAudioSourcesFragment();
		showFragment(fragment, true);
	}
	
	public void showEditSpeakerLayout() {
		ALog.d("Activitie", "Show showEditSpeakerLayout called");
		showBrowseDeviceSettingsLayout();
	}
	
	/**
	 * Requires a current DMR, since its name is logged. The device settings screen is opened first
	 * so the firmware check screen sits on top of it.
	 */
	public void showFwCheckLayoutDirectly() {
		ALog.d("SpeakersFrag", "Selected DMR (Update required, opening FW Update screen): " + getCurrentDMR().getName());
		MainActivity.instance().showBrowseDeviceSettingsLayout();	
		MainActivity.instance().showFwCheckLayout();
	}
	
	/**
	 * Firmware screens are shown without a back stack entry and tracked in mFwFragment, so back
	 * and clearBackStack remove them explicitly. The settings cache is dropped so returning opens
	 * a fresh settings screen.
	 */
	public void showFwCheckLayout() {
		ALog.d("Activitie", "Show FwUpgradeCheckFragment called");
			 													
		mBrowseDeviceSettingsFragment = null;
		
		FwUpgradeCheckFragment fragment = new FwUpgradeCheckFragment();			
		fragment.setDMR(getCurrentDMR());
		mFwFragment = fragment;			
		showFragment(fragment, false);
	}
	
	/**
	 * Same pattern as the check screen; the progress screen also gets the current DMR and the
	 * firmware version string passed in.
	 */
	public void showFwProgressLayout(String currentFwVersion) {
		ALog.d("Activitie", "Show FwUpgradeProgressFragment called");

		mBrowseDeviceSettingsFragment = null;
		
		FwUpgradeProgressFragment fragment = new FwUpgradeProgressFragment();
		fragment.setDMR(getCurrentDMR());
		fragment.setNewFW(currentFwVersion);
		mFwFragment = fragment;	
		showFragment(fragment, false);
	}
		
	public void showFwUpgardeSuccessful() {
		ALog.d("Activitie", "Show FwUpgardeSuccessful called");
		
		mBrowseDeviceSettingsFragment = null;
		
		FwUpgradeSuccessful fragment = new FwUpgradeSuccessful();
		mFwFragment = fragment;			
		showFragment(fragment, false);
	}
	
	public void showFwUpgardeFailed() {
		ALog.d("Activitie", "Show FwUpgardeFailed called");
		
		mBrowseDeviceSettingsFragment = null;
		
		FwUpgradeFailed fragment = new FwUpgradeFailed();
		mFwFragment = fragment;			
		showFragment(fragment, false);
	}
	
	public void showFwUpgardeFailedTimeout() {
		ALog.d("Activitie", "Show FwUpgradeFailedTimeout called");
		
		mBrowseDeviceSettingsFragment = null;
		
		FwUpgradeFailedTimeout fragment = new FwUpgradeFailedTimeout();
		mFwFragment = fragment;			
		showFragment(fragment, false);
	}	
	
	/**
	 * Replaces the main container's content and optionally records a back stack entry. Returns the
	 * commit id, or -1 when there is no manager or transaction or when commit throws. Showing any
	 * screen also cancels a pending double-back exit.
	 */
	private synchronized int showFragment(Fragment fragment, boolean addToBackStack) {
		int count = -1;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			FragmentTransaction trans = fManager.beginTransaction();
			if (trans != null) 
			{
				trans.replace(FRAGMENT_CONTAINER_ID, fragment);
	
				if (addToBackStack) {
					trans.addToBackStack(null); 
					ALog.d("Activitie", "Added fragment to back stack: " + fragment.getClass());
				}
				count = -1;
				
				try {
					count = trans.commit();
					ALog.d("Activitie", "Added new fragment: " + fragment.getClass());					
				}
				catch (Exception e)
				{
					ALog.e("Activitie", "Illegal state exception caught on swapping fragments, exception:" + e.getMessage());
				}
			
				exitOnNextBack = false;
			}
		}

		return count;
	}

	/**
	 * Firmware screens have no back stack entry, so the tracked one is destroyed first. All
	 * entries are then popped, and the browse caches are dropped so later shows build fresh
	 * fragments.
	 */
	public synchronized void clearBackStack()
	{					
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {		
			if (mFwFragment != null) {
				destroyFragment(mFwFragment);
				mFwFragment = null;
			}
      	
			try {
				// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry; the
				// pop is asynchronous and throws after the state is saved, which is ignored.
				fManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			catch (IllegalStateException e)
			{
			}   
			mBrowseLocalFragment = null;
			mBrowseNetworkFragment = null;
			mBrowseDeviceSettingsFragment = null;
		}
	}

	/**
	 * True when the top screen is a DMRWebViewFragment, or a ContentFragment of the web view or
	 * equalizer type, and either no source is given or the fragment's URL equals the source's
	 * target URL as a string.
	 */
	public synchronized boolean dmrWebViewFragmentOnTop(WebViewSource source)
	{
		boolean dmrWebViewFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager == null) {
			dmrWebViewFragmentOnTop = false;
		} else {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment == null) {
				dmrWebViewFragmentOnTop = false;
			} else {
				if (currentFragment instanceof DMRWebViewFragment) {
					String webViewURL = ((DMRWebViewFragment) currentFragment).getWebViewURL();
					if (source == null)
					{
						dmrWebViewFragmentOnTop = true;
					}
					else
					{
						dmrWebViewFragmentOnTop = (source.getTargetURL().toString().equals(webViewURL));
					}
				} else {
					if (currentFragment instanceof ContentFragment)
					{
						if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_DMRWEBVIEW || ((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_EQUALIZER)
						{	
							if (source == null)
							{
								dmrWebViewFragmentOnTop = true;
							}
							else
							{
								String webViewURL = ((ContentFragment) currentFragment).getWebViewURL();
								dmrWebViewFragmentOnTop = (source.getTargetURL().toString().equals(webViewURL));
							}
						}
						else 
						{
							dmrWebViewFragmentOnTop = false;
						}
					}
					else 
					{
						dmrWebViewFragmentOnTop = false;
					}
				}
			}
		}
		return dmrWebViewFragmentOnTop;
	}
	
	/**
	 * True for a SpeakerFragment or a ContentFragment of the speaker type in the main container.
	 */
	public synchronized boolean speakerFragmentOnTop() {
		boolean homeFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment != null) {
				if (currentFragment instanceof SpeakerFragment) {
					homeFragmentOnTop = true;					
				} else {
					if (currentFragment instanceof ContentFragment)
					{
						if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_SPEAKER)
						{
							homeFragmentOnTop = true;
						}
					}
				}	
			}
		}		
		return homeFragmentOnTop;
	}
	
	/**
	 * Group speakers on top is treated the same as the home screen being on top.
	 */
	public synchronized boolean groupSpeakersFragmentOnTop() {
		return(homeFragmentOnTop());
	}
	
	/**
	 * Looks the group screen up by tag, so it reports true while the fragment exists in any
	 * container, even when another screen covers it.
	 */
	public synchronized boolean isGroupFragmentShown()
	{
		Fragment currentFragment = null;
		boolean groupFragmentShown = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			currentFragment = fManager.findFragmentByTag("GroupFragment");
			if (currentFragment != null) {
				groupFragmentShown = true;
			} else {
				groupFragmentShown = false;
			}
		}
		return groupFragmentShown;
	}
	
	/**
	 * Builds a source from the current DMR's sound settings URL and asks whether a web view for
	 * that URL is on top. Without a current DMR or that URL it returns false.
	 */
	public synchronized boolean equalizerFragmentOnTop()
	{
		AirDMR dmr = getCurrentDMR();
		if (dmr != null)
		{		
			String equalizerURL = dmr.getSoundSettingsURL();
	
			if (equalizerURL != null)
			{
				URL targetURL = null;
				try {
					targetURL = new URL(equalizerURL);
				} catch (MalformedURLException e)
				{
					
				}
				WebViewSource equalizerSource = new WebViewSource(dmr.getUUID(), getResources().getString(R.string.equalizer), 
						null, targetURL, false, false, false);
												
				return dmrWebViewFragmentOnTop(equalizerSource);
			}
		}
		return false;
	}
	
	/**
	 * True for a DMRPlayerFragment or a ContentFragment of the DMR player type.
	 */
	public synchronized boolean dmrPlayerFragmentOnTop() { 
		boolean dmrPlayerFragmentOnTop = false; 
		
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {  
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment != null) {   
				if (currentFragment instanceof DMRPlayerFragment) {  
					dmrPlayerFragmentOnTop = true;			
				} else {
					if (currentFragment instanceof ContentFragment)
					{
						if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_DMRPLAYER)
						{ 
							dmrPlayerFragmentOnTop = true;
						}
						else 
						{
							dmrPlayerFragmentOnTop = false;
						}
					}
					else 
					{
						dmrPlayerFragmentOnTop = false;
					}					
				}	
			}
		}		
		return dmrPlayerFragmentOnTop;
	}
	
	/**
	 * True when the top ContentFragment either holds an internet radio player child or has the
	 * internet radio player type.
	 */
	public synchronized boolean internetRadioPlayerFragmentOnTop() {
		boolean internetRadioPlayerFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager == null) {
			internetRadioPlayerFragmentOnTop = false;
		} else {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment == null) {
				internetRadioPlayerFragmentOnTop = false;
			} else {
				if (!(currentFragment instanceof ContentFragment))
				{
					internetRadioPlayerFragmentOnTop = false;
				}
				else
				{
					if (((ContentFragment) currentFragment).hasInternetRadioPlayerFragment())
					{
						internetRadioPlayerFragmentOnTop = true;
					}
					else if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_INTERNET_RADIO_PLAYER)
					{
						internetRadioPlayerFragmentOnTop = true;
					}
					else 
					{
						internetRadioPlayerFragmentOnTop = false;
					}
				}
			}
		}
		return internetRadioPlayerFragmentOnTop;
	}
	
	/**
	 * With an empty main container, the answer comes from the tagged speakers list's resumed
	 * state. If there is no list, it is true when the side container exists and false otherwise.
	 * With a fragment present, it is true for a SpeakersFragment or a home-type ContentFragment.
	 */
	public synchronized boolean homeFragmentOnTop() {
		boolean homeFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment == null) {
				Fragment spF = getSpeakersFragment();
				if (spF != null) {
						return spF.isResumed();
				} else {
					View view = findViewById(R.id.containerDMRSelectFragment);
					if (view != null) {
						return true;	
					} else {
					if (currentFragment == null)
						return homeFragmentOnTop;
					}			
				}
			}
			if (currentFragment instanceof SpeakersFragment) {
				homeFragmentOnTop = true;					
			} else {
				if (currentFragment instanceof ContentFragment)
				{
					if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_HOME) 
					{
						homeFragmentOnTop = true;
					}
				}
			}		
		}
		return homeFragmentOnTop;
	}
		
	/**
	 * True only for a BrowseFragment of the local type in the main container.
	 */
	private synchronized boolean browseLocalFragmentOnTop() {
		boolean browseLocalFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment != null) {
				if (currentFragment instanceof BrowseFragment) {
					if (((BrowseFragment) currentFragment).getType()==BrowseFragment.TYPE_LOCAL) {
								browseLocalFragmentOnTop = true;
					}
				}
			}         
		}
		return browseLocalFragmentOnTop;
	}
	
	/**
	 * True only for a BrowseFragment of the network type in the main container.
	 */
	private synchronized boolean browseNetworkFragmentOnTop() {
		boolean browseNetworkFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment != null) {
				if (currentFragment instanceof BrowseFragment) {
					if (((BrowseFragment) currentFragment).getType()==BrowseFragment.TYPE_NETWORK) {
						browseNetworkFragmentOnTop = true;
					}
				}
			}         
		}
		return browseNetworkFragmentOnTop;
	}
	
	/**
	 * True for a BrowseInternetRadioFragment or a ContentFragment of the radio browse type.
	 */
	private synchronized boolean browseRadioFragmentOnTop() {
		boolean browseFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment != null) {
				if (currentFragment instanceof BrowseInternetRadioFragment) {
					browseFragmentOnTop = true;
				} else {				
					if (currentFragment instanceof ContentFragment)
					{
						if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_INTERNET_RADIO_BROWSE) 
						{
							browseFragmentOnTop = true;
						}
					}
				}	
			}         
		}
		return browseFragmentOnTop;
	}
	
	/**
	 * On a tablet, a ContentFragment counts only if it is the naming type, and any other fragment
	 * counts only as a settings BrowseFragment; on a phone only the settings BrowseFragment
	 * counts.
	 */
	private synchronized boolean browseDeviceSettingsFragmentOnTop() {
	    boolean browseDeviceSettingsFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager == null) {
			browseDeviceSettingsFragmentOnTop = false;
		} else {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment == null)
			{
				browseDeviceSettingsFragmentOnTop = false;
			}
			else
			{
			         //update navigation only in case of Tablet
	            if (tabletMode) { 
	                 if (currentFragment instanceof ContentFragment)
	                 {
	                               // On a tablet, type 12 (the naming screen opened by
	                               // showNamingLayout with speakerNaming set) also counts as device
	                               // settings.
	                               if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_NAMING)
	                               {
	                                      browseDeviceSettingsFragmentOnTop = true;
	                               }
	                               else 
	                               {
	                                      browseDeviceSettingsFragmentOnTop = false;
	                               }
	                 } else {
			            if (!(currentFragment instanceof BrowseFragment)) {
			            	browseDeviceSettingsFragmentOnTop = false;
			            } else {
			            	if (((BrowseFragment) currentFragment).getType()==BrowseFragment.TYPE_SETTINGS) {
			            		browseDeviceSettingsFragmentOnTop = true;
			            	}
			            }
	                 }
	            } else {
		            if (!(currentFragment instanceof BrowseFragment)) {
		            	browseDeviceSettingsFragmentOnTop = false;
		            } else {
		            	if (((BrowseFragment) currentFragment).getType()==BrowseFragment.TYPE_SETTINGS) {
		            		browseDeviceSettingsFragmentOnTop = true;
		            	}
		            }
	            }
		    }
	    }   		    
		return browseDeviceSettingsFragmentOnTop;
    }
    
	/**
	 * True when any firmware screen is in the main container.
	 */
	public synchronized boolean isFWUpgradeOpen() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
		return  (currentFragment == null) ? false : (currentFragment instanceof FwUpgradeBaseFragment ) ? true : false;
		
	}
	
    /**
     * True only for a SpeakersVolumeFragment in the main container; showSpeakersVolume uses it to
     * avoid stacking volume screens.
     */
    private synchronized boolean volumeFragmentOnTop() {
    	boolean volumeFragmentOnTop = false;
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment != null) {
				if (currentFragment instanceof SpeakersVolumeFragment) {
					volumeFragmentOnTop = true;
				}
			}
		}
		return volumeFragmentOnTop;
    }
	
	
	/**
	 * showSpeakerLayout clears the back stack again, so the extra clear here has no further
	 * effect.
	 */
	public synchronized void backToSpeakerFragment() {  
		clearBackStack();
		showSpeakerLayout();
	}
     
	/**
	 * Set by the first unconsumed back press and cleared by showFragment and onResume; an
	 * unconsumed press while it is set shuts the app down.
	 */
	private boolean exitOnNextBack = false;  
	
	/**
	 * Ignored during a group change. Otherwise handling goes through a fixed order: volume popup,
	 * radio search, radio child screens, browse hierarchy, firmware screens and the back stack. If
	 * nothing consumed the press, it goes to the double-back exit.
	 */
	@SuppressLint("NewApi")
	@Override
	public synchronized void onBackPressed() {
		
		if (!mMakingGroupChange)
		{		
			// An open volume popup takes the press, so nothing behind it changes.
			if (mVolumePopup != null && mVolumePopup.isShowing())
			{
				mVolumePopup.dismiss();
				mVolumePopup = null;
				return;
			}		
				
			FragmentManager fragMan = getSupportFragmentManager();
			if (fragMan != null) {
				// This transaction gets no operations; it is committed in the finally block with
				// commitAllowingStateLoss, which does not throw after the state has been saved.
				FragmentTransaction trans = fragMan.beginTransaction();
				try {
					Fragment currentFragment = fragMan.findFragmentById(FRAGMENT_CONTAINER_ID);
					boolean back = false;
					if (currentFragment != null && currentFragment instanceof ContentFragment) {
						// The radio search screen handles back itself; if it doesn't, one entry is
						// popped. Either way the press is consumed.
						if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_INTERNET_RADIO_SEARCH) {
							if (!((ContentFragment) currentFragment).handleBackNavigation()) {
								if (fragMan.getBackStackEntryCount() > 0) 
								{
									fragMan.popBackStack();
								}
							} 
							return;
						}
						
						// A content screen holding a radio child passes back to it and consumes
						// the press whatever the child returns.
						if (((ContentFragment) currentFragment).hasInternetRadioFragment()) {
							((ContentFragment) currentFragment).handleBackNavigation();
							return;
						}				
					}         
					
					if (currentFragment != null && currentFragment instanceof BrowseFragment) {
						// The browse screen first navigates up inside its own hierarchy; false
						// means it was at its root, so its cache is dropped and the press
						// continues below.
						back = ((BrowseFragment) currentFragment).handleBackNavigation(false);
						if (!back) {
							if (((BrowseFragment) currentFragment).getType() == BrowseFragment.TYPE_LOCAL) {
								mBrowseLocalFragment = null;
							}
							if (((BrowseFragment) currentFragment).getType() == BrowseFragment.TYPE_NETWORK) {
								mBrowseNetworkFragment = null;
							}					
							if (((BrowseFragment) currentFragment).getType() == BrowseFragment.TYPE_SETTINGS) {
								// On a tablet, back at the device settings root goes to the
								// double-back exit instead of popping.
								if (tabletMode) {
									try
									{
										fragMan.executePendingTransactions();
									}
									catch (IllegalStateException e)
									{
										ALog.e("Activitie", "onBackPressed() exception: " + e.getMessage());
									}
		                            exitApp(false);
		                            return;
								}
								mBrowseDeviceSettingsFragment = null;
		                    }
						}
					}
					// The check screen returns to device settings, the progress screen swallows
					// the press, and success or failure screens are removed before an automatic
					// home press.
					if (currentFragment != null && currentFragment instanceof FwUpgradeBaseFragment) {
						if (currentFragment instanceof FwUpgradeCheckFragment) {
							destroyFragment(mFwFragment);
							showBrowseDeviceSettingsLayout();
							back = true;
						}
						/**
						 * if the FW Upgrade Progress Fragment is visible, we should not leave the fragment to not interrupt the upgrade
						 */
						else if (currentFragment instanceof FwUpgradeProgressFragment) {
							back = true;
						} else {
							destroyFragment(mFwFragment);
							pressHomeButton(true);
							back = true;
						}
					}
					// Any press still unhandled pops one back stack entry when there is one.
					if (!back) {
						if (fragMan.getBackStackEntryCount() > 0) 
						{
							back = true;
							fragMan.popBackStack();
						}
					}
	
					try
					{
						// Pending pops are run now so the homeFragmentOnTop check below sees the
						// result.
						fragMan.executePendingTransactions();
					}
				    catch (IllegalStateException e)
				    {  
				    	ALog.e("Activitie", "onBackPressed() exception: " + e.getMessage()); 
				    }
	                VersionHelper.refreshActionBarMenu(this); 				   
					if (homeFragmentOnTop()) {
						ActionBar actionBar = getSupportActionBar();    
						if (actionBar != null) {
							actionBar.setTitle(getResources().getString(R.string.speakers_screen_title));
							actionBar.setSubtitle(null);
						}
					}
	
					// Nothing consumed the press, so it counts toward the double-back exit.
					if (!back) {       
						exitApp(false);
					}
				} catch (Exception e) {
				} finally {
					trans.commitAllowingStateLoss();
				}
			}
		}
	}
	
	/**
	 * Pops the top back stack entry, if any, and then removes the given fragment. Both steps are
	 * queued, and any exception is ignored.
	 */
	public synchronized void destroyFragment(Fragment fragment) {
		FragmentManager fragMan = getSupportFragmentManager();
		if (fragMan != null) {
			try {
				if (fragMan.getBackStackEntryCount() > 0) {                                                
					fragMan.popBackStack();
				}                 
            	FragmentTransaction trans = fragMan.beginTransaction();
			    if (trans != null) {
			    	trans.remove(fragment).commit();
			    }
			}
			catch (Exception e)
			{
			} 
		}
	}
	
	/**
	 * A forced exit shuts down at once. Otherwise the first call shows a hint toast and arms
	 * exitOnNextBack, and the next call while still armed cancels the toast and shuts down.
	 */
	public void exitApp(boolean force) {
		ALog.d("Activitie", "exitApp() invoked with forceExit=" + force);
		if (force) {			
			MainActivity.shutdown(this);		
		} else {
			if (!exitOnNextBack) {
				exitOnNextBack = true;
				mToast = Toast.makeText(this, R.string.toast_exitapp_doubleback, Toast.LENGTH_SHORT);
				mToast.show(); 
			} else {
				if (mToast != null)	{
					mToast.cancel();
				}		
				MainActivity.shutdown(this);
			}
		}
	}
	
	/**
	 * Pops one entry only when the main container holds a fragment; the pop runs asynchronously.
	 */
	public synchronized void removeContentFragment() {
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
			if (currentFragment != null) {
				fManager.popBackStack();
			}
		}
	}

	/**
	 * The listener acts only when the main container is not empty. It logs the top screen, and for
	 * a home-type ContentFragment it rechecks Wi-Fi and resets the title. It then invalidates the
	 * menu and sends ACTION_BACKSTACK_CHANGED.
	 */
	private synchronized void addFragmentBackStackListener() {		
		if (backStackListener == null) {
			backStackListener = new FragmentManager.OnBackStackChangedListener() {
			    @SuppressLint("NewApi")
				public void onBackStackChanged() {
			    	FragmentManager fm = getSupportFragmentManager();
	            	Fragment currentFragment = fm.findFragmentById(FRAGMENT_CONTAINER_ID);
	            	if (currentFragment != null)
	            	{	
	            		if (currentFragment.getClass() == ContentFragment.class)
	            		{
	            			ALog.d("BackStack", "Fragment back stack changed - currentFragment: ContentFragment " + ((ContentFragment) currentFragment).getArguments().getInt("com.philips.airstudio.fragmenttypekey"));
	            		}
	            		else
	            		{
	            			ALog.d("BackStack", "Fragment back stack changed - currentFragment: " + fm.findFragmentById(FRAGMENT_CONTAINER_ID).getClass());
	            		}
	            		ALog.d("BackStack", "Entries in backstack: " + fm.getBackStackEntryCount());

		            	if (currentFragment instanceof ContentFragment) { 	
		            		if (((ContentFragment) currentFragment).getType() == ContentFragment.TYPE_HOME) {
		            		
		            			showNoConnectionDialogIfNeeded();   

		            			ActionBar actionBar = getSupportActionBar();
		            			if (actionBar != null) {
		            				actionBar.setTitle(getResources().getString(R.string.speakers_screen_title));
		            				actionBar.setSubtitle(null);
		            			}
		            		}
		            	}
	
		            	// update the action bar if needed
		            	invalidateOptionsMenu();
		            	MainActivity.this.sendBroadcast(new Intent(ACTION_BACKSTACK_CHANGED));
		            	
	            	}
			    }
			  };

			FragmentManager fm = getSupportFragmentManager();
			fm.addOnBackStackChangedListener(backStackListener);
		}
	}
	
	/**
	 * A null command is ignored. The worker must already exist, which holds once onResume has run,
	 * because the notify synchronizes on mVolumeThread.
	 */
	public void addVolumeCommand(VolumeCommand command) {
		if (command != null) {
			synchronized(mVolumeCommands)
			{
				mVolumeCommands.push(command);
				ALog.d("Activitie", "addVolumeCommand pushed volume:" + command);	
			}
		    synchronized(mVolumeThread) {
		    	mVolumeThread.notify();
		    }
		}
	}
	
	/**
	 * Applied directly on the component, not through mVolumeCommands. A master's group volume goes
	 * up by 4 percent, for example 50 to 54, and any other DMR's volume goes up by 1. Limits are
	 * left to the component.
	 */
	private void addToVolumeQueueUp()
	{
		
		AirDMR dmr = getCurrentPlayingDMR();

		if (dmr != null && dmr.getComponent() != null) {
			if (dmr.getComponent().isMaster())
			{
				ALog.d("Volume", "addToVolumeQueueUp() master: " + dmr.getName());
				int vol = dmr.getComponent().getGroupVolumePercent();
				dmr.getComponent().setGroupVolumePercent(vol + 4);
			}
			else
			{
				ALog.d("Volume", "addToVolumeQueueUp() " + dmr.getName());

				int vol = dmr.getComponent().getVolume();
				dmr.getComponent().setVolume(vol + 1);
			}
		}
	}
		
	/**
	 * Mirror of addToVolumeQueueUp: 4 percent down for a master's group volume, for example 50 to
	 * 46, and 1 down otherwise.
	 */
	private void addToVolumeQueueDown()
	{
		
		AirDMR dmr = getCurrentPlayingDMR();
		
		if (dmr != null && dmr.getComponent() != null) {
			if (dmr.getComponent().isMaster())
			{
				ALog.d("Volume", "addToVolumeQueueDown() master: " + dmr.getName());
				int vol = dmr.getComponent().getGroupVolumePercent();
				dmr.getComponent().setGroupVolumePercent(vol - 4);
			}
			else
			{
				ALog.d("Volume", "addToVolumeQueueDown() " + dmr.getName());
				int vol = dmr.getComponent().getVolume();
				dmr.getComponent().setVolume(vol - 1);
			}
		}
	}
		
	/**
	 * Volume keys adjust the playing DMR, broadcast the key action and show the volume screen or
	 * popup. Back is swallowed while a web view is on top so the web view can navigate. All of
	 * these return true.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN){
			addToVolumeQueueDown();

			Intent intent = new Intent();
			intent.setAction(ACTIVITY_VOLUME_DOWN);

			sendBroadcast(intent);			
			showSpeakersVolume();			
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			addToVolumeQueueUp();

			Intent intent = new Intent();
            intent.setAction(ACTIVITY_VOLUME_UP);

            sendBroadcast(intent);	        
    		showSpeakersVolume();    		
		} else if (keyCode == KeyEvent.KEYCODE_BACK && dmrWebViewFragmentOnTop(null)) {
			// let the WebView do the back navigation, don't call super.onKeyDown
		} else {
			result = super.onKeyDown(keyCode, event);
		}
	    return result;
	}
	
	/**
	 * Volume key releases are consumed. Any other key release while the equalizer is on top
	 * triggers a back press. While another web view is on top, releases are consumed without
	 * reaching the superclass, so the system back handling does not run.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		// we take care of the volume keys ourselves, don't call super.onKeyUp
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {}
		else if (equalizerFragmentOnTop())
		{
			onBackPressed();			
		} else if (!dmrWebViewFragmentOnTop(null)) {			
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}
 
	/**
	 * Posts the closing analytics events, finishes the activity held in _instance and shuts the
	 * controller down; any exception is logged.
	 */
	public static void shutdown(SherlockFragmentActivity activity) {

		ALog.d("Activitie", "shutdown:initiated...");
		try {
	    	Analytics.instance().postSmartDeviceEvent();	
    		Analytics.instance().postSystemNetworkEvents();
			instance().finish();
			
			AirController.instance().shutdown();
			ALog.d("Activitie", "shutdown:complete");			
		} catch (Exception e) {
			ALog.e("Activitie", "shutdown:" + e.getMessage());
		}
	}
		
	/**
	 * Replaces a previously shown tracked dialog. "%s" in the title becomes the DMR's name, or the
	 * generic name when the DMR is null.
	 */
	public void showDMROfflineDialog( AirDMR dmr ) {
		if (mDialog != null) {
			mDialog.dismiss();
		}		
		ALog.d("BrowseLocal", "Showing DMR offline dialog");
		String title = getResources().getString( R.string.device_offline_title );
		title = title.replace("%s", dmr == null ? getResources().getString(R.string.dmroffline_genericname_text) : dmr.getName() );
		AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
		builder.setTitle( title )
			   .setMessage( R.string.device_offline_text )
			   .setPositiveButton( R.string.gen_txt_ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {}
			       } );
		mDialog = builder.show();
	}	
	
	/**
	 * Same title substitution as the offline dialog, shown as a long toast instead.
	 */
	public void showDMROfflineToast( AirDMR dmr ) {
		String title = getResources().getString( R.string.device_offline_title );
		title = title.replace("%s", dmr == null ? getResources().getString(R.string.dmroffline_genericname_text) : dmr.getName() );
		Toast ht = Toast.makeText(this, title, Toast.LENGTH_LONG);
		ht.show();
	}	
	
	/**
	 * DMS variant of the offline toast, with its own generic name for a null DMS.
	 */
	public void showDMSOfflineToast( AirDMS dms ) {
		String title = getResources().getString( R.string.device_offline_title );
		title = title.replace("%s", dms == null ? getResources().getString(R.string.dmsoffline_genericname_text) : dms.getName() );
		Toast ht = Toast.makeText(this, title, Toast.LENGTH_LONG);
		ht.show();
	}
	
	/**
	 * Always dismisses the tracked dialog, then shows the first matching case: Wi-Fi off, then
	 * Wi-Fi on but not connected, then the install network check. Each dialog offers to open the
	 * system Wi-Fi settings.
	 */
	private void showNoConnectionDialogIfNeeded() {
		
		if (mDialog != null) {
			mDialog.dismiss();
		}		
		
		if( !CustomWifiManager.getInstance(this ).isWifiOn() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
			String description = getResources().getString( R.string.wifi_disabled_description );
			description = description.replace( "%s", getResources().getString( R.string.app_name ) );
			builder.setTitle( R.string.wifi_disabled_title )
				   .setMessage( description )
				   .setPositiveButton( R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
				           public void onClick( DialogInterface dialog, int id ) {
				               startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
				           }
				       } )
				       .setCancelable( true );
			mDialog = builder.show();
		}
		else if( !CustomWifiManager.getInstance(this).isWifiConnectedToANetwork() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
			builder.setTitle( R.string.wifi_not_connected_title )
				   .setMessage( R.string.wifi_not_connected_description )
				   .setPositiveButton( R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
				           public void onClick( DialogInterface dialog, int id ) {
				               startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
				           }
				       } )
				       .setCancelable( true );
			mDialog = builder.show();
		}
		else if( CustomWifiManager.getInstance(this).isConnectedToPhilipsInstallNetwork() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
			builder.setTitle( R.string.connected_to_philips_install_title )
				   .setMessage( R.string.connected_to_philips_install_description )
				   .setPositiveButton( R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
				           public void onClick( DialogInterface dialog, int id ) {
				               startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
				           }
				       } )
				       .setCancelable( true );
			mDialog = builder.show();
		}
	}
	
	/**
	 * Only the Wi-Fi-off case is checked, and the tracked dialog is dismissed only when a new one
	 * replaces it.
	 */
	public void showWifiDisabledDialogIfNeeded() {
		if( !CustomWifiManager.getInstance(this).isWifiOn() ) {
		        if( mDialog != null ) {
			            mDialog.dismiss();
			        }
	            AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
	            String description = getResources().getString( R.string.wifi_disabled_description );
	            description = description.replace( "%s", getResources().getString( R.string.app_name ) );
	            builder.setTitle( R.string.wifi_disabled_title )
	                   .setMessage( description )
	                   .setPositiveButton( R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
	                           public void onClick( DialogInterface dialog, int id ) {
	                               startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
	                           }
	                       } )
	                       .setCancelable( true );
	            mDialog = builder.show();
		}
	}
	
	public void broadcastWebViewLoadingStart()
	{
		sendBroadcast(new Intent(ACTION_WEBVIEW_LOADINGSTART));
	}
	
	public void broadcastWebViewLoadingStop()
	{
		sendBroadcast(new Intent(ACTION_WEBVIEW_LOADINGSTOP));
	}

	/**
	 * Goes back first and then, only while the activity is visible, shows the warning through the
	 * controller's activity. "%s" becomes the given name, and a null or empty name switches to the
	 * temporary-loss text. A failure to show, such as a bad window token, is ignored.
	 */
	public void goBackAndShowConnectionWarning(String name) {	
		ALog.d("Activitie", "goBackAndShowConnectionWarning owner: " + name);
		onBackPressed();
		
		if (mActivityVisible) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(AirController.instance().getActivity());            
	
			String description = getResources().getString( R.string.connection_lost_description );		
			
			if (description != null) {
				if (name != null && !name.equals(""))
				{
					description = description.replace( "%s", name);						
				}
				else
				{
					description = getResources().getString( R.string.connection_lost_description_temporarily );												
				}
	
				builder.setTitle( R.string.connection_lost )
					   .setMessage( description )
					   .setPositiveButton( R.string.gen_txt_ok, new DialogInterface.OnClickListener() {
					           public void onClick( DialogInterface dialog, int id ) {}
					       } );
				
			    try {
			    	builder.show();
				} catch (WindowManager.BadTokenException e){
				} catch (Exception e){
				}
			}
		}
	}
	
	/**
	 * Same flow as goBackAndShowConnectionWarning, with the fixed Wi-Fi lost text.
	 */
	public void goBackAndShowWiFiConnectionWarning() {		
	    ALog.d("Activitie", "goBackAndShowWiFiConnectionWarning");

	    onBackPressed();
	    
		if (mActivityVisible) {			
			AlertDialog.Builder builder = new AlertDialog.Builder(AirController.instance().getActivity());            
			String description = getResources().getString( R.string.wifi_lost_connectivity );		
			
			if (description != null) {
				builder.setTitle( R.string.wifi_lost )
					   .setMessage( description )
					   .setPositiveButton( R.string.gen_txt_ok, new DialogInterface.OnClickListener() {
					           public void onClick( DialogInterface dialog, int id ) {}
					       } );
				
			    try {
			    	builder.show();
				} catch (WindowManager.BadTokenException e){
				} catch (Exception e){
				}
			}
		}
	}
	
	/**
	 * True only when Wi-Fi is connected, both SSIDs are known and they match. With either SSID
	 * null, this and connectedToDifferentNetworkThanCurrentDMR are both false.
	 */
	public boolean connectedToCurrentDMRNetwork() {
		boolean wifiConnected = CustomWifiManager.getInstance(this).isWifiConnectedToANetwork();
		String currentDMRNetwork = getCurrentDMRNetwork();
		String currentNetwork = CustomWifiManager.getInstance(this).getSsidOfConnectedNetwork();

		return (currentDMRNetwork != null && currentNetwork != null && 
				wifiConnected && currentNetwork.equals(currentDMRNetwork));
	}
	
	/**
	 * True only when Wi-Fi is connected, both SSIDs are known and they differ.
	 */
	public boolean connectedToDifferentNetworkThanCurrentDMR() {
		boolean wifiConnected = CustomWifiManager.getInstance(this).isWifiConnectedToANetwork();
		String currentDMRNetwork = getCurrentDMRNetwork();
		String currentNetwork = CustomWifiManager.getInstance(this).getSsidOfConnectedNetwork();
		return (currentDMRNetwork != null && currentNetwork != null &&			
				wifiConnected && !currentNetwork.equals(currentDMRNetwork));
	}		
	
	/**
	 * Does nothing during a firmware upgrade in progress or a group change. Tablets above API
	 * level 10 get a popup anchored to the home view, reused while it is showing; other devices
	 * push a volume screen unless one is already on top.
	 */
	@SuppressLint("NewApi")
	public void showSpeakersVolume() {		
		FragmentManager fManager = getSupportFragmentManager();
		if (fManager != null) {
			try
			{
				Fragment currentFragment = fManager.findFragmentById(FRAGMENT_CONTAINER_ID);
				if (currentFragment != null && currentFragment instanceof FwUpgradeBaseFragment && currentFragment instanceof FwUpgradeProgressFragment) {
					return;
				} 
			}
			catch (Exception ex)
			{
				
			}
			
			if (mMakingGroupChange) {                
				return;
			}
			
			// API level 11+ on a tablet: show the volume as a popup
	        if ( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && tabletMode) {
	    		if (mVolumePopup == null || !mVolumePopup.isShowing() )
	    		{
	            	mVolumePopup = new VolumeListPopupWindow(this, findViewById(android.R.id.home));
	            	mVolumePopup.show();
	    		}
	        }
	        else if (!volumeFragmentOnTop()) { 
				Fragment fragment = new SpeakersVolumeFragment();		
				showFragment(fragment, true);  
	        }
        }
	}
	
	protected void showSettings() {
		ALog.d("Activitie", "showSettings() invoked");
		
		// Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP
		// reuses a settings screen that is already open.
		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getApplicationContext().startActivity(intent);		
	}		

	public void setGroupName(String name) {
		mGroupName = name;
	}
	
	public String getGroupName() {
		return mGroupName;
	}
}
