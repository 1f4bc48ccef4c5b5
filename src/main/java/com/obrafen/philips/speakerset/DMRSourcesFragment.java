/*
 * Shows the music sources of the speaker currently selected in MainActivity and acts on taps by
 * opening browse screens, switching device modes or launching apps. onResume registers broadcast
 * receivers, takes the current DMR, starts its web-source polling and fills the list. onPause
 * undoes all of this. The receivers refresh the list when the device's sources change, when it
 * goes online or offline, when Wi-Fi changes, and on back stack or web view loading events. When
 * the list is empty, applyPlaceholders fills the empty view with a status message and a button.
 * After 45 seconds with no speakers found, it shows a timed-out message instead.
 */
package com.obrafen.philips.speakerset;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.widget.SearchView;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;
import com.philips.mrslib.Generation2.AuxInSource;
import com.philips.mrslib.Generation2.BluetoothSource;
import com.philips.mrslib.Generation2.BluetoothSourcePairing;
import com.philips.mrslib.Generation2.DeviceSettingsSource;
import com.philips.mrslib.Generation2.RadioSource;
import com.philips.mrslib.Generation2.SpotifySource;
import com.philips.mrslib.Generation2.StandbySource;
import com.philips.mrslib.LocalSource;
import com.philips.mrslib.NetworkSource;
import com.philips.mrslib.WebViewSource;
import com.obrafen.philips.speakerset.ews.WifiSetupActivity;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DMRSourcesFragment extends SherlockListFragment 			
{
	/**
	 * Device whose sources are listed. It is replaced only by updateCurrentDMR and cleared in
	 * onDestroy.
	 */
	private AirDMR mDMR = null;
	private SourcesListAdapter mListAdap = null;
	/**
	 * True between the web view loading start and stop broadcasts. While true, the adapter dims
	 * WebViewSource rows.
	 */
	private boolean mWebSourceLoading = false;
	/**
	 * Pending discovery timeout and its timer. Both exist only while applyPlaceholders waits for
	 * speakers to appear, and both are cancelled before any reschedule and in onPause.
	 */
	private TimerTask mDiscoveryTimerTask = null;
	private Timer mDiscoveryTimer = null;
	
	/**
	 * A non-null receiver field means that receiver is registered with the activity. onPause
	 * unregisters each one and sets it back to null.
	 */
	private DMRChangeReceiver mChangeReceiver = null;
	private AirDMRReceiver mDMRReceiver = null;
	private AirControllerReceiver mCtrlReceiver = null;
	private AirMainReceiver mMainReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
				             Bundle savedInstanceState)
	{
		// inflate the fragment
        View view = inflater.inflate(R.layout.fragment_dmrsources, container, false);
		return view;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
	{
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	listenToDMRChanges();
    	listenToAirControllerBroadcasts();
    	// Receivers are unregistered while paused, so a loading-stop broadcast may have been
    	// missed. The flag is reset here so web rows are not left dimmed.
    	mWebSourceLoading = false;
    	listenToMainActivityEvents();
    	// Registers the device-specific receiver, starts polling and fills the adapter.
    	updateCurrentDMR();
    	
    	Activity parent = getActivity();
    	if (parent != null) parent.setTitle(R.string.sources_screen_title);
    	    	
    	// Runs on every resume so the empty-view text matches the current Wi-Fi and device state.
    	applyPlaceholders();
    	
		getListView().setFocusable(false);
		getListView().setFocusableInTouchMode(false);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	Activity parent = getActivity();
    	
    	if (parent != null && mCtrlReceiver != null)
    	{
    		parent.unregisterReceiver(mCtrlReceiver);
    		mCtrlReceiver = null;
    	}
    	
    	if (parent != null && mChangeReceiver != null)
    	{
    		parent.unregisterReceiver(mChangeReceiver);
    		mChangeReceiver = null;
    	}
    	
    	if (parent != null && mDMRReceiver != null)
    	{
    		parent.unregisterReceiver(mDMRReceiver);
    		mDMRReceiver = null;
    	}
    	
    	if (parent != null && mMainReceiver != null)
    	{
    		parent.unregisterReceiver(mMainReceiver);
    		mMainReceiver = null;
    	}
    	
    	// Polling is stopped only for a device without a device status URL. A device with one
    	// keeps polling while the fragment is paused.
    	if (mDMR != null && mDMR.getDeviceStatusURL() == null)
    	{
    		mDMR.stopAsyncWebSourcesPolling();
    	}
    	
    	// Cancels the pending 45-second discovery timeout so it cannot touch the empty view after
    	// the pause.
    	if (mDiscoveryTimerTask != null)
    	{
    		mDiscoveryTimerTask.cancel();
    		mDiscoveryTimerTask = null;
    	}
    	if (mDiscoveryTimer != null)
    	{
    		mDiscoveryTimer.cancel();
    		mDiscoveryTimer = null;
    	}
    	// Hides the spinner that a standby tap or a source update may have shown.
    	getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    }
    
    @Override
    public void onDestroy()
    {
    	mDMR = null;
    	mListAdap = null;
    	super.onDestroy();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)  
	{
		// The adapter is created lazily by updateListAdapter, so taps before that are ignored.
		if (mListAdap == null) return;
		DMRSource selected = mListAdap.getSourceForPosition(position);
		if (selected == null) return;
		
		Activity parent = getActivity();
		
		// Every action below needs MainActivity's navigation or its current DMR.
		if (parent == null || !(parent instanceof MainActivity))
		{
			ALog.d("SourceFrag", "No Action Performed when clicking source - No Activity bound");
			return;
		}
			
		// Announces a sources update for the current device on every tap except a standby-capable
		// web source. That one instead issues standby and shows a spinner further down.
		if (mDMR != null && !(selected instanceof WebViewSource && ((WebViewSource) selected).isStandbyCapable()))
		{
			AirIntents.broadcastAction(AirIntents.createDeviceAction(mDMR.getUUID(), "DMR_SOURCES_UPDATED"), mDMR.getUUID());
		}
		
		// Local, network and radio sources each open a browse screen and return at once.
		if (selected instanceof LocalSource)
		{
			((MainActivity)parent).showBrowseLocalLayout();
			return;
		}
		else if (selected instanceof NetworkSource)
		{
			((MainActivity)parent).showBrowseNetworkLayout();
			return;
		}
		else if (selected instanceof RadioSource)
		{
			((MainActivity)parent).showBrowseRadioLayout();
			return;
		}
		else if (selected instanceof WebViewSource)
		{
			WebViewSource webSource = (WebViewSource) selected;
			// A plain web source opens in the web view. A standby-capable one sends standby to the
			// activity's current DMR and shows the progress spinner until AirDMRReceiver hides it.
			// This branch has no return, so the independent checks below still run.
			if (!(webSource.isStandbyCapable()))
			{
				((MainActivity)parent).showDMRWebViewLayout(webSource);
				return;
			}
			else
			{
				AirDMR dmr = ((MainActivity)parent).getCurrentDMR();
				if (dmr != null)
				{
					dmr.issueStandbyAsync(webSource);
					SherlockFragmentActivity act = getSherlockActivity();
					if (act != null) {
						act.setSupportProgressBarIndeterminateVisibility(true);
						VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
					}
				}
			}
		}
		
	    if (selected instanceof StandbySource)
		{
			AirDMR dmr = ((MainActivity)parent).getCurrentDMR();
			if (dmr != null)
			{
				// Standby is toggled on the device component. Nothing happens if the DMR or its
				// component is null.
				if (dmr.getComponent() != null) dmr.getComponent().toggleStandby();
			}
		}
		if (selected instanceof SpotifySource)
		{
			try
			{
				PackageManager pm = parent.getPackageManager();
				if (pm != null)
				{
					// Uses the app's launch intent if the package is installed. Otherwise it opens
					// the store page over http and falls back to the market scheme when no
					// activity handles http. The outer catch absorbs a failure of that fallback or
					// of the launch itself.
					Intent spotifyIntent = pm.getLaunchIntentForPackage("com.spotify.music");
					if (spotifyIntent != null)
					{
						spotifyIntent.setAction(Intent.ACTION_VIEW);
						startActivity(spotifyIntent);
					}
					else
					{
						try
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.spotify.music")));
						}
						catch (ActivityNotFoundException anfe)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.spotify.music")));
						}
					}
				}
			}
			catch (ActivityNotFoundException anfe) { }
		}
		if (selected instanceof AuxInSource)
		{
			// Aux-in and Bluetooth only switch the device's mode and confirm with a toast. They do
			// nothing when there is no component.
			if (mDMR != null && mDMR.getComponent() != null)
			{
				mDMR.getComponent().setAuxInMode();
				Toast.makeText(parent, R.string.auxin_active, Toast.LENGTH_SHORT).show();
			}
		}
		if (selected instanceof BluetoothSource)
		{
			if (mDMR != null && mDMR.getComponent() != null)
			{
				mDMR.getComponent().setBluetoothMode();
				Toast.makeText(parent, R.string.bt_active, Toast.LENGTH_SHORT).show();
			}
		}
		if (selected instanceof DeviceSettingsSource)
		{
			((MainActivity)parent).showBrowseDeviceSettingsLayout();
		}
	}
	
    private void updateCurrentDMR()
	{
    	Activity parent = getActivity();
		// The current DMR can only be read from MainActivity, so the fragment keeps its old state
		// when bound elsewhere.
		if (parent == null || !(parent instanceof MainActivity))
		{
			ALog.d("SourceFrag", "No DMR Set - No Activity bound");
			return;
		}

		// The receiver's filter comes from the old device's getActionsFilter, so it is dropped
		// before a receiver is built for the new device.
		if (mDMRReceiver != null) 
		{
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}

		// Stops polling on the old device before switching. Polling restarts below as needed.
		if (mDMR != null) mDMR.stopAsyncWebSourcesPolling();
		
		AirDMR oldDMR = mDMR;
		mDMR = ((MainActivity)parent).getCurrentDMR();
		
		// Same only when both devices exist and share a UUID. Going from none to a device counts
		// as a change.
		boolean same = (oldDMR != null && mDMR != null && oldDMR.getUUID().equals(mDMR.getUUID())) ? true : false;
		
		if (mDMR != null)
		{
			ALog.d("SourceFrag", "updated to DMR - " + mDMR.getName());
			mDMRReceiver = new AirDMRReceiver();
			IntentFilter filter = mDMR.getActionsFilter(1112);
			parent.registerReceiver(mDMRReceiver, filter);
			
			// Polling restarts in every case except this one: the same device, no device status
			// URL, and the DMR web view fragment on top. For example, resuming with that device
			// while its web view is shown leaves polling off.
			if (mDMR.hasDeviceStatusURL())
			{
				mDMR.startAsyncWebSourcesPolling();
			}
			else if (same && !(((MainActivity)parent).dmrWebViewFragmentOnTop(null)))
			{
				mDMR.startAsyncWebSourcesPolling();
			}
			else if (!same)
			{
				mDMR.startAsyncWebSourcesPolling();
			}
			
			// Subscribes the component to speaker events on every call, including when the device
			// is unchanged.
			if (mDMR.getComponent() != null) mDMR.getComponent().registerSpeakerEvents();
		}

		// Also runs when mDMR is null. setData(null) then empties the list so the empty view
		// shows.
		updateListAdapter();
	}
    
    private boolean addListAdapter()
    {
    	boolean returnval = false;
    	Context context = getActivity();
    	// Returns false without an activity, and the caller then logs instead of filling the list.
    	if (context == null) return returnval;
    	
    	addDRMRourcesEmptyView(context);
    	
		// The new empty Vector becomes the adapter's backing list, which setData fills in place.
		mListAdap = new SourcesListAdapter(context, R.layout.listitem_source, R.id.listitem_sources_tv, new Vector<DMRSource>());
        setListAdapter(mListAdap);
        returnval = true;
        
        return returnval;
    }
    
    private void updateListAdapter()
    {
    	// Short-circuits so the adapter is built only once. The later setData call relies on
    	// mListAdap being non-null here.
    	if (mListAdap != null || addListAdapter())
		{
    		mListAdap.setData((mDMR == null) ? null : mDMR.getMusicSourcesAsCopy());
		}
    	else
        {
    		ALog.d("SourceFrag", "ListAdapter not updated - ListAdapter initialisation failed");
        }
    }

    private void addDRMRourcesEmptyView(Context context)
	{
		ListView lv = getListView();
		if (lv != null && getView() != null)
		{
			// ListView shows this view whenever the adapter has no rows.
			View emptyView = getView().findViewById(R.id.emptylistview_dmrsources);
			if (emptyView != null) lv.setEmptyView(emptyView);
		}
	}
    
    private void listenToDMRChanges()
    {
    	Activity parent = getActivity();
    	if (parent != null)
    	{
    		mChangeReceiver = new DMRChangeReceiver();
    		// Fires when MainActivity changes the device being viewed.
    		parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
    	}
    }
    
    private void listenToAirControllerBroadcasts()
    {
    	Activity parent = getActivity();
    	if (parent != null)
    	{
    		IntentFilter filter = new IntentFilter();
    		// Both Wi-Fi actions lead AirControllerReceiver to refresh the list and the
    		// placeholders.
    		filter.addAction("WIFI_CONNECTED");
    		filter.addAction("WIFI_NOT_CONNECTED");
    		
    		mCtrlReceiver = new AirControllerReceiver();
    		parent.registerReceiver(mCtrlReceiver, filter);
    	}
    }
    
    private void listenToMainActivityEvents()
    {
    	Activity parent = getActivity();
    	if (parent != null)
    	{
    		IntentFilter filter = new IntentFilter();
    		// Back stack and web view loading events drive mWebSourceLoading.
    		filter.addAction("com.philips.cl.multiroomsound.actionbackstackchanged");
    		filter.addAction("com.philips.cl.multiroomsound.actionwebviewloadingstart");
    		filter.addAction("com.philips.cl.multiroomsound.actionwebviewloadingstop");
    		mMainReceiver = new AirMainReceiver();
    		parent.registerReceiver(mMainReceiver, filter);
    	}
    }
    
    @SuppressWarnings("deprecation")
	private void applyPlaceholders()
    {
    	// Any pending timeout is cancelled first, so at most one discovery timer runs at a time.
    	if (mDiscoveryTimerTask != null)
    	{
    		mDiscoveryTimerTask.cancel();
    		mDiscoveryTimerTask = null;
    	}
    	if (mDiscoveryTimer != null)
    	{
    		mDiscoveryTimer.cancel();
    		mDiscoveryTimer = null;
    	}
    	
    	Activity parent = getActivity();
    	if (parent != null)
    	{
    		// There are three states. When Wi-Fi is off or unconnected, the waiting text and the
    		// Wi-Fi settings button are shown. When connected with no current DMR, the searching
    		// text with the SSID is shown, the button is hidden, and the timeout may start. When
    		// connected with a DMR, only the searching text is shown.
    		if (CustomWifiManager.getInstance(parent).isWifiOn() && CustomWifiManager.getInstance(parent).isWifiConnectedToANetwork())
			{
    			if (((MainActivity)parent).getCurrentDMR() == null)
    			{
    				Button btn = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
    				
    				String setupText = "";
    				try {
    					setupText = getResources().getString(R.string.action_wifisetup);
    				} catch (Exception e) { }
    				
    				// Leaves the empty view alone once the timeout has already shown the setup
    				// button. For example, a Wi-Fi broadcast after 50 seconds would otherwise hide
    				// the button again and restart the 45-second wait.
    				if (!(btn != null && btn.isShown() && btn.getText().equals(setupText)))
    				{
	    				setEmptyViewButtonVisibility(false);
	    				
		    			String message = null, btnText = null;
		    			
		    			try {
		    				message = getResources().getString(R.string.emptyview_speakers_searching_text);
		    				String ssid = CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork();
		    				// Appends the connected SSID in parentheses after the searching text.
		    				message += " (" + ssid + ")";
		    			} catch (Exception e) { }
		    			
		    			try {
		    				btnText = getResources().getString(R.string.action_wifisetup);
		    			} catch (Exception e) { }
		    			
		    			if (message != null) setEmptyViewText(message);
						if (btnText != null)
						{
							setEmptyViewButtonText(btnText);
							// The setup action is attached now while the button stays hidden. The
							// timeout later makes it visible.
							setEmptyViewButtonSetupAction();
						}
						
						Set<AirDMR> dmrs = ((MainActivity)parent).getOnlineDMRs();
						// The timer is scheduled only when the online set exists and is empty. A
						// null set schedules nothing.
						if (dmrs != null && dmrs.isEmpty())
						{
			    			mDiscoveryTimerTask = new TimerTask() {
								@Override
								public void run() 
								{
									// TimerTask runs on the Timer's thread, so view changes are
									// posted with runOnUiThread. The activity is checked again
									// inside because the fragment may detach in between.
									Activity parent = getActivity();
									if (parent == null ) return;
									parent.runOnUiThread(new Runnable()
									{
										@Override
										public void run() 
										{
											Activity parent = getActivity();
											if (parent == null) return;
											
											String message = null;
							    			try {
							    				message = getResources().getString(R.string.emptyview_speakers_searching_text) + " (" + CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork() + ")";
							    				// Builds the searching line, a blank line, the
							    				// timed-out text and the connect-a-new-speaker text.
							    				// If any string lookup throws, the text is not
							    				// changed.
							    				message += "\n\n" + getResources().getString(R.string.emptyview_speakers_searching_timedout_text);
							    				message += " " + getResources().getString(R.string.emptyview_speakers_searching_connect_a_new_speaker_text);
							    			} catch (Exception e) { }
							    			if (message != null) setEmptyViewText(message);
							    			
							    			String btnText = null;
							    			try {
							    				btnText = getResources().getString(R.string.action_wifisetup);
							    			} catch (Exception e) { }
							    			
							    			if (btnText != null)
							    			{
								    			setEmptyViewButtonText(btnText);
								    			setEmptyViewButtonSetupAction();
								    			setEmptyViewButtonVisibility(true);
							    			}
										}
									});
								}
			    			};
			    			mDiscoveryTimer = new Timer();
			    			// Runs once, 45000 ms (45 seconds) after the placeholders are applied.
			    			mDiscoveryTimer.schedule(mDiscoveryTimerTask, 45000);
						}
    				}
    			}
    			else
    			{
    				setEmptyViewButtonVisibility(false);
    				
    				// Unlike the branches above, these lookups are not wrapped in try blocks.
    				String msg = getResources().getString(R.string.emptyview_speakers_searching_text) + " (" + CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork() + ")";
    				setEmptyViewText(msg);
    			}
			}
			else
			{
				String message = null, btnText = null;
				try {
					message = getResources().getString(R.string.emptyview_speakers_waiting_wifi_text);
				} catch (Exception e) { }
				try {
					btnText = getResources().getString(R.string.open_wifi_settings);
				} catch (Exception e) { }
				if (message != null) setEmptyViewText(message);
				if (btnText != null)
				{
					setEmptyViewButtonText(btnText);
					setEmptyViewButtonWifiAction();
					setEmptyViewButtonVisibility(true);
				}
			}
    	}
    }
    
    private void setEmptyViewText(String text)
    {
    	TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyview_dmrsources_tv);
		if (emptyTextView != null) emptyTextView.setText(text);
    }
    
    private void setEmptyViewButtonText(String text)
    {
    	Button emptyButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		if (emptyButton != null) emptyButton.setText(text);
    }
    
    private void setEmptyViewButtonVisibility(boolean show)
    {
    	// Hiding uses INVISIBLE, which keeps the button's layout space, and also disables it.
    	// isShown then returns false for the check in applyPlaceholders.
    	Button emptyViewButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		if (emptyViewButton != null)
		{
			if (show)
			{
				emptyViewButton.setEnabled(true);
				emptyViewButton.setVisibility(View.VISIBLE);
			}
			else
			{
				emptyViewButton.setEnabled(false);
				emptyViewButton.setVisibility(View.INVISIBLE);
			}
		}
    }
    
    private void setEmptyViewButtonWifiAction()
    {
    	Button emptyViewButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		if (emptyViewButton != null)
		{
			emptyViewButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) 
				{
					Activity parent = getActivity();
					if (parent != null)
					{
						// Opens the system Wi-Fi settings screen.
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				}
			});
		}
    }
    
    private void setEmptyViewButtonSetupAction()
    {
    	Button emptyViewButton = (Button) getView().findViewById(R.id.emptyview_dmrsources_bn);
		if (emptyViewButton != null)
		{
			emptyViewButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) 
				{
					Activity parent = getActivity();
					if (parent != null)
					{
						Intent intent = new Intent(parent.getApplicationContext(), WifiSetupActivity.class);
						// CLEAR_TOP with SINGLE_TOP reuses an existing WifiSetupActivity in the
						// task instead of stacking a new one.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				}
			});
		}
    }
    
    
    private class SourcesListAdapter extends ArrayAdapter<DMRSource>
	{
		/**
		 * The same Vector passed to ArrayAdapter, so the adapter's count and this field always see
		 * one list. Reads and writes lock on it.
		 */
		private Vector<DMRSource> dmrSources;
		
		public SourcesListAdapter(Context context, int resource, int textViewResourceId, Vector<DMRSource> objects) 
		{
			super(context, resource, textViewResourceId, objects);			
			dmrSources = objects;
		}
		
		public View getView(int pos, View convertView, ViewGroup parent) 
		{
			// Returns null for a position outside the list, and also when a new row cannot be
			// inflated because no activity is attached.
			DMRSource current = getSourceForPosition(pos);
			
			if (current == null)
			{
				return null;
			}
			
			View v = convertView;
			
			if (v == null)
			{       
		        Context context = getActivity();
		        if (context == null)
		        {
		        	return null;
		        }
		            
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // A recycled convertView is reused. Every field below is reset on each call so no
	            // state carries over from the row's last source.
	            v = vi.inflate(R.layout.listitem_source, null);
			}
			
			TextView nameTv = (TextView) v.findViewById(R.id.listitem_sources_tv);
			setSourceName(nameTv, current);
			
			ImageView iconIv = (ImageView) v.findViewById(R.id.listitem_sources_iv);
			setSourceIcon(iconIv, current);
			
			ImageView playIndicator = (ImageView) v.findViewById(R.id.listitem_source_playindicator_iv);
			// Hidden by default because recycled rows may still show the indicator. It is shown
			// only when the online device's playing source has this row's ID.
			playIndicator.setVisibility(View.GONE);
			
			if (mDMR != null && mDMR.isOnline())
			{
				DMRSource playingSource = mDMR.getPlayingSourceAsCopy();

				if (playingSource != null && playingSource.getID().equals(current.getID()))
				{
					playIndicator.setVisibility(View.VISIBLE);
				}
			}
			
			// (0.5) animation if the source is not yet available
			if (current instanceof WebViewSource && mWebSourceLoading)
			{
				// A zero-duration AlphaAnimation with fillAfter acts as a fixed opacity. The row
				// is dimmed to 0.5 when it is a web source while loading, or when the device is
				// offline.
				AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				v.setAnimation(alpha);
			}
			else
			{
				if (mDMR != null && !mDMR.isOnline())
				{
					AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
					alpha.setDuration(0);
					alpha.setFillAfter(true);
					v.setAnimation(alpha);
				}
				else
				{
					// Animates back to full opacity, so a recycled row that was dimmed earlier is
					// restored.
					AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);
					alpha.setDuration(0);
					alpha.setFillAfter(true);
					v.setAnimation(alpha);
				}
			}
			
			return v;
		}
		
		public boolean isEnabled(int position)
		{
			// Rows are clickable only while the device is online, and none are clickable with no
			// device.
			return (mDMR == null) ? false : mDMR.isOnline();
		}
		
		public void setData(Vector<DMRSource> data)
		{
			// Without MainActivity the list is left unchanged.
			Activity parent = getActivity();
			if (parent == null || !(parent instanceof MainActivity))
			{
				return;
			}
			
			// clear the list when not connected to the current DMR's network
			if (!((MainActivity)parent).connectedToCurrentDMRNetwork())
			{
				// ArrayAdapter.clear empties the shared Vector and notifies the list, so the empty
				// view shows.
				this.clear();
				return;
			}
			
			synchronized(dmrSources)
			{
				// Replaces the contents in place under the list's lock, matching
				// getSourceForPosition. Null data leaves the list empty.
				dmrSources.clear();
				if (data != null)
				{
					for (DMRSource source : data)
					{
						dmrSources.add(source);
					}
				}
				notifyDataSetChanged();
			}
		}
		
		private void setSourceName(TextView tv, DMRSource source)
		{
			if (tv == null || source == null) return;
			
			// Local and network sources use fixed labels. All others show their own name.
			if (source instanceof LocalSource)
			{
				tv.setText(R.string.source_local);
			}
			else if (source instanceof NetworkSource)
			{
				tv.setText(R.string.source_network);
			}
			else
			{
				tv.setText(source.getName());
			}
		}
		
		private void setSourceIcon(ImageView iv, DMRSource source)
		{
			if (iv == null || source == null) return;
			
			if (source instanceof LocalSource)
			{
				iv.setImageResource(R.drawable.listitem_sources_local);
			}
			else if (source instanceof NetworkSource)
			{
				iv.setImageResource(R.drawable.listitem_sources_network);
			}
			else
			{
				// Checked in order: a web source's service icon, then a standby icon chosen by the
				// device's standby state, then fixed drawables by class. A web or standby source
				// with no bitmap falls through to that chain.
				if (source instanceof WebViewSource)
				{
					Bitmap iconBitmap = ((WebViewSource)source).getServiceIcon();
					if (iconBitmap != null) 
					{
						iv.setImageBitmap(iconBitmap);
						return;
					}
				}
				
				if (source instanceof StandbySource)
				{
					Bitmap iconBitmap = null;
					
					if (mDMR != null && mDMR.getComponent() != null)
					{
						if (mDMR.getComponent().isStandbyOn())
						{
							iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.listitem_sources_standby_on);
						}
						else
						{
							iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.listitem_sources_standby_off);
						}
					}
					
					if (iconBitmap != null) 
					{
						iv.setImageBitmap(iconBitmap);
						return;
					}
				}
								
				if (source instanceof DeviceSettingsSource)
				{
					iv.setImageResource(R.drawable.listitem_sources_device_settings);
				}
				else if (source instanceof SpotifySource)
				{
					iv.setImageResource(R.drawable.listitem_sources_spotify);
				}
				else if (source instanceof AuxInSource)
				{
					iv.setImageResource(R.drawable.listitem_sources_auxin);
				}
				else if (source instanceof BluetoothSource)
				{
					iv.setImageResource(R.drawable.btn_mode_bluetooth);
				}
				else if (source instanceof BluetoothSourcePairing)
				{
					iv.setImageResource(R.drawable.btn_mode_bluetooth_pair);
				}
				else
				{
					// Any source without a specific drawable gets the generic services icon.
					iv.setImageResource(R.drawable.listitem_sources_services);
				}
			}
		}
		
		public DMRSource getSourceForPosition(int position)
		{
			synchronized(dmrSources)
			{
				// Out-of-range positions give null. For example, position 3 of a 3-item list
				// returns null and the row is skipped.
				return (dmrSources != null && position >= 0 && position < dmrSources.size()) ? dmrSources.get(position) : null;
			}
		}
	}
    
    //----------------------------------------------------------------------------------------------------------//
    //	BROADCAST RECEIVERS
    //----------------------------------------------------------------------------------------------------------//
    
    public class DMRChangeReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals("VIEW_DMR_CHANGED"))
			{
				// Rebinds to whichever device MainActivity now holds.
				updateCurrentDMR();
			}
		}
    }
    
    public class AirDMRReceiver extends BroadcastReceiver 
	{		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Device-specific actions are received through the filter built in updateCurrentDMR.
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED"))
			{
				ALog.d("SourceFrag", "Current device sources updated");
				
				MainActivity act = (MainActivity) getActivity();
				if (act != null)
				{
					Window w = act.getWindow();
					if (w != null)
					{
						View focusedView = w.getCurrentFocus();
						// The spinner is hidden and the menu refreshed only when no search field
						// has focus.
						if (focusedView == null || !(focusedView instanceof SearchView.SearchAutoComplete))
						{
							act.setSupportProgressBarIndeterminateVisibility(false);
							VersionHelper.refreshActionBarMenu((SherlockFragmentActivity) getActivity());
						}
					}
				}
				
				// Re-reads the device's sources, which may now include a different playing source.
				updateListAdapter();
				
				// Only when a player screen is on top, it switches to the player that matches the
				// playing source. A radio source gets the internet radio player. Aux-in, streaming
				// and Bluetooth sources get the service player unless the radio player is on top.
				// Any other source gets the DMR player.
				if (act != null && (act.internetRadioPlayerFragmentOnTop() || act.dmrPlayerFragmentOnTop()) && mDMR != null)
				{
					DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
					if (playingSource != null)
					{
						if (playingSource instanceof RadioSource)
						{
							if (!act.internetRadioPlayerFragmentOnTop())
							{
								act.showPlayerLayout(ContentFragment.TYPE_INTERNET_RADIO_PLAYER);
							}
						}
						else if (playingSource instanceof AuxInSource || 
								 playingSource instanceof SpotifySource ||
								 playingSource instanceof BluetoothSource ||
								 playingSource instanceof BluetoothSourcePairing)
						{
							if (!act.internetRadioPlayerFragmentOnTop())
							{
								act.showPlayerLayout(ContentFragment.TYPE_SERVICE_PLAYER);
							}
						}
						else
						{
							act.showDMRPlayerLayout();
						}
					}
				}
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE"))
			{				
				ALog.d("SourceFrag", "Current device went offline - disabling listView");
				
				// Shows the offline toast, resets the placeholders and redraws the list. isEnabled
				// then disables every row, and getView dims each row that is not a loading web
				// source.
				MainActivity parent = (MainActivity) getActivity();
				if (parent != null) parent.showDMROfflineToast(mDMR);

				ALog.d("SourceFrag", "Broadcast received - DMR offline");
				applyPlaceholders();
				
				updateListAdapter();
			}
			else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE"))
			{
				ALog.d("SourceFrag", "Broadcast received - DMR online: enabling listView");
				
				// Redrawing the list re-enables and undims the rows, since isEnabled and getView
				// read isOnline.
				updateListAdapter();
			}
			else
			{
				ALog.d("SourceFrag", "Event received from DMR");
			}
		}
	};
    
    public class AirControllerReceiver extends BroadcastReceiver 
	{		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED"))
			{
				// On disconnect, setData clears the list when the phone is no longer on the
				// device's network, and the placeholders switch to the Wi-Fi waiting state.
				updateListAdapter();
				
				ALog.d("SourceFrag", "Broadcast received - Network offline");
				applyPlaceholders();
			}
			else if (AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED"))
			{
				updateListAdapter();
				
				ALog.d("SourceFrag", "Broadcast received - Network online");
				applyPlaceholders();
			}
		}
	};
	
    public class AirMainReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (AirIntents.isControllerActionInIntent(intent, "com.philips.cl.multiroomsound.actionbackstackchanged"))
			{
				Activity parent = getActivity();
				// The loading flag is cleared only if the DMR web view is no longer on top, so
				// rows stay dimmed while it is still showing.
				if (parent != null && parent instanceof MainActivity && !((MainActivity)parent).dmrWebViewFragmentOnTop(null))
				{
					mWebSourceLoading = false;
				}
				
				updateListAdapter();
				ALog.d("SourceFrag", "Broadcast received - BackStack changed");
			}
			else if (AirIntents.isControllerActionInIntent(intent, "com.philips.cl.multiroomsound.actionwebviewloadingstart"))
			{
				// Redraws so web source rows are dimmed while the web view loads.
				mWebSourceLoading = true;
				
				updateListAdapter();
				ALog.d("SourceFrag", "Broadcast received - BackStack changed");
			}
			else if (AirIntents.isControllerActionInIntent(intent, "com.philips.cl.multiroomsound.actionwebviewloadingstop"))
			{
				// Redraws so web source rows return to full opacity.
				mWebSourceLoading = false;
				
				updateListAdapter();
				ALog.d("SourceFrag", "Broadcast received - BackStack changed");
			}
		}
	}
}
