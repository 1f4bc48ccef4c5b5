/*
 * Shows a speaker's remote web interface in a WebView and closes itself whenever that interface
 * should no longer be used. onCreateView records the connected Wi-Fi SSID and sets up the WebView.
 * If the device has no status URL, it also stops the device's background source polling, then
 * refreshes the sources synchronously before loading either the caller's target URI or the
 * device's remote UI. Page navigation goes through exitWebView, which pops the fragment for quit,
 * select-device and some index URLs. onResume registers three broadcast receivers that close the
 * view when the network drops or another device is picked, and onPause unregisters them. onDestroy
 * restarts polling only if this fragment stopped it.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.DMRSource;

public class DMRWebViewFragment extends SherlockFragment {

	private static final String INDEX_PAGE = "/index";
	private static final String INDEX_HTM_PAGE = "/index.htm";
	/**
	 * Matched as a substring anywhere in a finished page's URL; a match clears the WebView cache.
	 */
	private static final String FIRMWARE_RESTART_PARTIAL_URL = "FW_restart";
	/**
	 * Compared case-sensitively in exitWebView, while the select-device URL is compared ignoring
	 * case.
	 */
	private static final String QUIT_ACTION_URL = "philips://remote/action=quit";
	private static final String SELECT_DEVICE_ACTION_URL = "philips://remote/action=selectDevice";

	/**
	 * Argument keys written by newInstance and read in onCreateView, onResume and getWebViewURL.
	 */
	public static final String TARGET_URI = "RemoteTargetURI";
	public static final String SERVICE_TITLE = "ServiceTitle";
	public static final String SHOULD_CALL_STOP = "ShouldCallStop";

	
	private WebView mWebView;
	private AirDMR mDMR = null;
	private AirDMRReceiver mDMRReceiver = null;
	private DMRChangeReceiver mChangeReceiver = null;
	private AirControllerReceiver mCtrlReceiver = null;
	/**
	 * SSID captured when the view is created; onResume compares it with the current SSID to detect
	 * a network swap.
	 */
	private String mNetworkSsid = null;
	/**
	 * Error dialog from onReceivedError; while it is showing, the Wi-Fi-lost receiver does not
	 * close the fragment.
	 */
	private AlertDialog mDialog;
	/**
	 * True from onPageStarted until onPageFinished or onReceivedError; while true, a Wi-Fi-lost
	 * broadcast is ignored.
	 */
	private boolean mWebPageLoading = false;
	/**
	 * Set when onCreateView stopped polling, so onDestroy knows to restart it; cleared when
	 * another DMR is selected, so polling is then left alone.
	 */
	private boolean mStartWebSourcePollingOnDestroy = false;
	
	
	public static DMRWebViewFragment newInstance(String targetURL, String title, boolean shouldCallStop) {
    	DMRWebViewFragment webViewFragment = new DMRWebViewFragment();

        // Supply input as an argument.
    	if (targetURL != null && title != null) {
	        Bundle args = webViewFragment.getArguments();
	        if( null == args )
				args = new Bundle();
	        args.putString(TARGET_URI, targetURL);
	        args.putString(SERVICE_TITLE, title);
	        args.putBoolean(SHOULD_CALL_STOP, shouldCallStop);
	        webViewFragment.setArguments(args);
    	}

        return webViewFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSherlockActivity().getSupportActionBar();
    }
    
	
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Activity parent = getActivity();
    	if (parent == null)
    		return null;
    	
    	// Without a connected SSID no WebView is created and a null view is returned; later
    	// callbacks guard against mWebView being null.
    	mNetworkSsid = CustomWifiManager.getInstance( parent ).getSsidOfConnectedNetwork();
		if (mNetworkSsid == null)
			return null;

		mWebView = (WebView)inflater.inflate(R.layout.fragment_dmrwebview, container, false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setBackgroundColor(Color.rgb(0, 0, 0));

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
				// On a load error this stops the spinner, broadcasts loading stop, and shows a
				// non-cancelable dialog whose only button pops the fragment.
				Activity parent = getSherlockActivity();
				
				if(parent != null && parent instanceof MainActivity) { 
					((MainActivity)parent).setSupportProgressBarIndeterminateVisibility(false);
					((MainActivity)parent).broadcastWebViewLoadingStop();
				}
				
				ALog.d( "WebView", "WebView received error: "+errorCode+", desc:"+description+", url:"+failingUrl );
				if (parent != null) {
					//Present an error dialog which will let the user close the web view and switch to another service.
					ALog.d( "WebView", "Received error" );
					AlertDialog.Builder builder = new AlertDialog.Builder( parent );
					builder.setTitle(R.string.service_error)
						.setMessage(description)
						.setPositiveButton(R.string.close_services, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
			        			// User clicked the close button
								Activity parent = getActivity();
								if (parent != null && parent instanceof FragmentActivity) {
							    	FragmentManager fragMan = ((FragmentActivity)parent).getSupportFragmentManager();
							    	fragMan.popBackStack();
			
									ALog.d( "WebView", "Closing webview because of webview error (or network offline)" );
							    	mDialog = null;
								}
	        				}	
						})
						.setCancelable(false);
					
					// Kept so AirControllerReceiver can tell the dialog is up and hold off
					// closing.
					mDialog = builder.show();
				}
				
				mWebPageLoading = false;
			}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Exit URLs pop the fragment instead of entering the loading state, so the
					// spinner and loading-start broadcast are skipped for them.
					if( !exitWebView( url ) ) {
						mWebPageLoading = true;
						
						Activity parent = getActivity();
						if (parent != null && parent instanceof MainActivity) {
							((MainActivity)parent).broadcastWebViewLoadingStart();
							((MainActivity)parent).setSupportProgressBarIndeterminateVisibility(true);						
						}
							
						ALog.d( "WebView", "WebView Page started loading for url:" + url );
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Runs for every finished page, but only clears the cache when the URL
					// contains the firmware-restart marker.
					clearWebViewCache (url) ;
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);				
					ALog.d( "WebView", "WebView Page finished loading for url:" + url );
					mWebPageLoading = false;
					Activity parent = getActivity();
					if ((parent != null) && (parent instanceof MainActivity))
						((MainActivity)parent).broadcastWebViewLoadingStop();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					ALog.d( "WebView", "WebView url:" + url );
					if( !exitWebView( url ) )
						view.loadUrl(url);
					return true; //The current WebView handles the Url
				}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
				final JsResult finalRes = result;
				new AlertDialog.Builder(view.getContext())
					.setTitle(message)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) { 
							finalRes.confirm();                 
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finalRes.cancel();
					}
				})
				.setCancelable(true)
				.create()
				.show();
				// Returning true tells the WebView the alert is handled here, so it shows no
				// default dialog.
				return true;
			}
		});

		//Need to grab the focus to capture navigate key events
		//When pressing the back key the javascript back function will be called
		mWebView.requestFocus(View.FOCUS_DOWN);
		// Regains focus on touch so the key listener set in onResume still receives the back key;
		// returning false lets the WebView handle the touch as usual.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus())
						v.requestFocus();
					break;
			}
			return false;
			}
		});

	
		// Assumes the host is MainActivity; any other activity makes this cast throw.
		AirDMR dmr = ((MainActivity)parent).getCurrentDMR();
		if (dmr == null)
			return null;

		// Default page is the device's remote UI; a TARGET_URI argument overrides it.
		String urlToLoad = dmr.getRemoteUI().toString();

		if (getArguments() != null)
		{
			String targetURI = getArguments().getString(TARGET_URI);
			
			if (targetURI != null)
				urlToLoad = targetURI;
		}

		ALog.d( "WebView", "WebView loading: " + urlToLoad );

		// Polling is stopped only for devices without a status URL; the call's result decides
		// whether onDestroy restarts it.
		if( !dmr.hasDeviceStatusURL() ) {
			mStartWebSourcePollingOnDestroy = dmr.stopAsyncWebSourcesPolling();
			if( mStartWebSourcePollingOnDestroy )
				ALog.d( "WebView", "Stopped JSON polling" );
		}
		long start = System.currentTimeMillis();
		// Blocks until the sources are refreshed; the result is only logged, and the page loads
		// even if it is false.
		boolean success = dmr.updateWebSourcesSynchronous( null, 0 );
		if( success )
			ALog.d("WebView", "Successfully loaded JSON before opening web UI (" + (int)((System.currentTimeMillis()-start)/1000) + "," + (int)((System.currentTimeMillis()-start)%1000) + "sec)" );
		mWebView.loadUrl(urlToLoad);
		return mWebView;
    }

    /**
     * Returns true only when it actually popped the fragment; if the activity is gone or not a
     * FragmentActivity, it returns false and the URL loads normally.
     */
    private boolean exitWebView( String url ) {
    	boolean exit = false;
		if( url != null ) {
			String sUrl = Uri.parse(url).toString();
			
			if( sUrl.equals( QUIT_ACTION_URL ) || sUrl.equalsIgnoreCase( SELECT_DEVICE_ACTION_URL ) ) {
		    	Activity parent = getActivity();
		    	if( parent != null && parent instanceof FragmentActivity ) {
		    		FragmentManager fragMan = ((FragmentActivity)parent).getSupportFragmentManager();
			    	fragMan.popBackStack();
			    	return true;
		    	}
		    }
			
			// For first-generation firmware, reaching the base URL plus "/index.htm" or "/index"
			// (any case) also closes the view. This depends on mDMR, set in onActivityCreated.
			if( mDMR != null && mDMR.getFirmwareGeneration() == AirDMR.FIRMWARE_GENERATION.GENERATION_ONE
				&& (sUrl.equalsIgnoreCase( mDMR.getRemoteUIBaseURL() + INDEX_HTM_PAGE ) || sUrl.equalsIgnoreCase( mDMR.getRemoteUIBaseURL() + INDEX_PAGE )) ) {
				Activity parent = getActivity();
		    	if( parent != null && parent instanceof FragmentActivity ) {
		    		FragmentManager fragMan = ((FragmentActivity)parent).getSupportFragmentManager();
			    	fragMan.popBackStack();
			    	return true;
		    	}
			}
		}
		
		return exit;
    }
    
    /**
     * Clears the WebView cache when a firmware restart page is loaded
     */
    private void clearWebViewCache (String url) {
    	if ((url != null) && (Uri.parse(url).toString().contains(FIRMWARE_RESTART_PARTIAL_URL)) && (mWebView != null)) {
    		mWebView.clearCache(true);
    	}
    }
    
    /**
     * onActivityCreated is called after onCreate
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	Activity parent = getActivity();
    	// mDMR is only set here, after onCreateView; exitWebView and the receivers read it, and it
    	// stays null if the activity is missing.
    	if (parent != null)
    		mDMR = ((MainActivity)parent).getCurrentDMR();
    }
 
    /**
     * onResume is called after onActivityCreated
     */
	@Override
	public void onResume() {
		super.onResume();
		
		if (mWebView != null)
		mWebView.setOnKeyListener(new View.OnKeyListener() { 
			@Override 
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
				boolean result = false; 
				// Detect when back key is pressed 
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) { 
					//Let the web page handle the back navigation
					mWebView.loadUrl("javascript:goback()");
					result = true; 
				} 
				return result; 
			}
		});

		
		//Start listening to events broadcasted by the controller
		listenToAirControllerBroadcasts();
		//Start listening to events broadcasted by the current DMR
		listenToDMRBroadcasts(mDMR);
		//Start listening to DMR selections
		listenToDMRSelections();
		
		// Playback is stopped only when the device is playing and the caller passed shouldCallStop
		// as true.
		if (mDMR != null) {
			//Stop playback when requested by the caller
			if (mDMR.isPlaying() && getArguments() != null && getArguments().getBoolean(SHOULD_CALL_STOP))
				mDMR.stopViaHandler();
		}
		
		//Make sure we are still connected to the same network
		MainActivity parent = (MainActivity) getActivity();
		if (parent != null) {
			// No network at all closes the view and shows the offline toast.
			if (!CustomWifiManager.getInstance(parent).isWifiConnectedToANetwork()) {
				//There is no network connection. We close the WebViewFragment and display a Toast to the user.
				ALog.d( "WebView", "Closing webview because device not connected to a network" );
				parent.getSupportFragmentManager().popBackStack();
				parent.showDMROfflineToast(mDMR);
			}
			
			else if (mNetworkSsid != null) {
				// A different SSID from the one seen at creation also closes the view, e.g. "Home"
				// at creation and "Office" now.
				if (!mNetworkSsid.equals(CustomWifiManager.getInstance(parent).getSsidOfConnectedNetwork())) {
					ALog.d( "WebView", "Closing webview because device swapped networks from \""+CustomWifiManager.getInstance( parent ).getSsidOfConnectedNetwork()+"\" to \""+mNetworkSsid+"\"" );
			    	parent.getSupportFragmentManager().popBackStack();
			    	parent.showDMROfflineToast(mDMR);
				}
			}
			// The action bar title becomes the service title, when one was passed.
			if(parent != null && getArguments() != null) {
				String serviceName = getArguments().getString(SERVICE_TITLE);
				if(serviceName != null)
					parent.setTitle(serviceName);
			}
		}
	}
 
	/**
	 * onPause is called after onResume
	 */
    @Override
    public void onPause() {
    	super.onPause();
    	// Hides the spinner in case a page was still loading when the fragment left the screen.
    	getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    	
    	//Stop listening to events broadcasted by the current DMR
    	Activity parent = getActivity();
    	// Each receiver is unregistered and nulled, so the next onResume registers fresh ones.
    	if (parent != null && mDMRReceiver != null) {
    		parent.unregisterReceiver(mDMRReceiver);
    		mDMRReceiver = null;
    	}
    	//Stop listening to DMR selections
    	if (parent != null && mChangeReceiver != null) {
    		parent.unregisterReceiver(mChangeReceiver);
    		mChangeReceiver = null;
    	}
    	//Stop listening to events broadcasted by the controller
    	if (parent != null && mCtrlReceiver != null) {
    		parent.unregisterReceiver(mCtrlReceiver);
    		mCtrlReceiver = null;
    	}
    }

	/**
	 * onDestroy is called after onPause
	 */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (mWebView != null) {
    		mWebView.destroyDrawingCache();
    		mWebView.destroy();
    	}
    	
    	// Restarts polling only if this fragment stopped it, and clears the flag so it happens
    	// once.
    	if (mDMR != null && mStartWebSourcePollingOnDestroy) {
    		mDMR.startAsyncWebSourcesPolling();
    		ALog.d( "WebView", "Restarted JSON polling after destroying webview" );
    		mStartWebSourcePollingOnDestroy = false;
    	}
    }
    
    public String getWebViewURL() {
    	// Returns the TARGET_URI argument, which is null when the fragment was built without a URL
    	// and title.
    	return getArguments().getString(TARGET_URI);
    }
    
	/**
	 * Starts listening to the controller
	 */
    private void listenToAirControllerBroadcasts() {
    	Activity parent = getActivity();
    	if (parent != null) {
    		//Events are transmitted using Intents, we create an Intent Filter specifying which Intent to look for
    		IntentFilter controllerActions = new IntentFilter();
    		
    		//Listen to controller events for
    		//Wifi not connected
    		controllerActions.addAction("WIFI_NOT_CONNECTED");
    		
    		//Create the controller receiver
    		mCtrlReceiver = new AirControllerReceiver();
        	//Start listening to the desired controller's event
    		parent.registerReceiver(mCtrlReceiver, controllerActions);
    	}
    }

    /**
     * Starts listening to DMR's events
     * 
     * @param dmr is the DMR being listened
     */
    private void listenToDMRBroadcasts(AirDMR dmr) {
    	// With no current DMR nothing is registered, so no device events reach this fragment.
    	if (dmr != null) {
			Activity parent = getActivity();
			if (parent != null) {
				// An existing receiver is reused; onPause normally nulls it, so a fresh one is
				// usually made.
				if (mDMRReceiver == null)
					mDMRReceiver = new AirDMRReceiver();
			
				//Events are transmitted using Intents, we create an Intent Filter
				//Get relevant Intent Actions for adapting the Screen in search
				IntentFilter filter = dmr.getActionsFilter(88);
				parent.registerReceiver(mDMRReceiver, filter);
			}
		}
	}
    

    /**
     * Starts listening to device selection events. Enables the reception/handling of broadcasted DMR selection
     */
    private void listenToDMRSelections() {
    	Activity parent = getActivity();
    	if (parent != null) {
    		mChangeReceiver = new DMRChangeReceiver();
    		parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));
    	}
    }
    
    /**
     * Handles broadcast received notifying that the current DMR has changed
     *
     */
    public class DMRChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Closes the view when either device is null or their UUIDs differ; selecting the same
        	// device again keeps the page open.
        	if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
				//User selected another DMR from the list, close the embedded WebView to return to the media select page
				
				//If the current DMR has been changed while on the web page, we close the WebView
            	MainActivity parent = (MainActivity)getActivity();
            	if (parent != null) {
            		AirDMR newDMR = parent.getCurrentDMR();
            		if ((mDMR == null) || (newDMR == null) || (!mDMR.getUUID().equals(newDMR.getUUID()))) {
        				ALog.d( "WebView", "Received broadcast - new DMR set" );
        				// Prevents onDestroy from restarting polling, since another device is now
        				// current.
        				mStartWebSourcePollingOnDestroy = false;
        				ALog.d( "WebView", "Closing webview because user selected different DMR" );
        				FragmentManager fragMan = parent.getSupportFragmentManager();
        				// Pops only when the back stack has entries; any exception from popping is
        				// ignored.
        				if (fragMan.getBackStackEntryCount() > 0) {
        					try {
        						fragMan.popBackStack();
        					}
        					catch (Exception e) {}
        				}
            		}
            	}
        	}
        }
    }

    /**
     * Handles broadcast received from the controller
     *
     */
    public class AirControllerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
				//Network went offline, close the embedded WebView to return to the media select page
				ALog.d( "WebView", "Received broadcast - Wifi not connected" );
            	MainActivity parent = (MainActivity)getActivity();
            	if (parent != null) {
            		// While a page is loading or the error dialog is showing, this broadcast is
            		// ignored and the view stays open.
            		if (!mWebPageLoading &&
            				(mDialog == null || (mDialog != null && !mDialog.isShowing()))) {
            			
	    				ALog.d( "WebView", "Closing webview because network went offline" );
	    				FragmentManager fragMan = parent.getSupportFragmentManager();
	    				if (fragMan.getBackStackEntryCount() > 0) {
	    					try {
	    						fragMan.popBackStack();
	    					}
	    					catch (Exception e) {}
	    				}
	    				// The offline toast is shown even when the back stack was empty and
	    				// nothing was popped.
	    				parent.showDMROfflineToast(mDMR);
            		}
            	}
        	}
        	else {
        		ALog.d( "SelectFrag", "Unhandled event from controller: " + intent.getAction() );
        	}
        }
    }
    
    private class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity parent = getActivity();
			if (parent != null) {
				// DMR_OFFLINE broadcasts are ignored. On DMR_ONLINE the old receiver is swapped
				// for a new one registered with a freshly built filter from the device.
				if (!AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
					if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
						//The DMR is now online, register again for its events
						if (mDMR != null) {
							// Unregisters the old receiver first so the same events are not
							// delivered twice.
							if (mDMRReceiver != null)
								parent.unregisterReceiver(mDMRReceiver);
				    		mDMRReceiver = new AirDMRReceiver();
					    	IntentFilter filter = mDMR.getActionsFilter(88);
					    	//Register for the new intents
					    	parent.registerReceiver(mDMRReceiver, filter);
				    	}
					}
					else if (AirIntents.isDeviceActionInIntent(intent, "DMR_SOURCES_UPDATED")) {
						ALog.d( "WebView", "Current device sources updated" );
						
						if(parent != null && parent instanceof MainActivity && mDMR != null
								&& mDMR.isOnline()) {
							// When sources change on an online device, the title follows the
							// playing source's name, and is updated only when it differs.
							DMRSource playingSource = mDMR.getPlayingSourceAsCopy();
							if(  playingSource != null && playingSource.getName() != null 
									&& !parent.getTitle().equals(playingSource.getName())) {
								ALog.d( "WebView", "Updating title of WebView: " + playingSource.getName() );
								parent.setTitle(playingSource.getName());
							}
						}
					}
				}
			}
		}
    }  
}
