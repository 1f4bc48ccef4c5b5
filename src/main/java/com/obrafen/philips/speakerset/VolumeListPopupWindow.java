/*
 * Shows a drop-down list anchored to the home view, with one volume row for each online speaker,
 * and keeps that list current while it is open. The constructor fills the adapter from
 * MainActivity's online speakers and sizes and places the popup. It then registers two broadcast
 * receivers: one for controller and Wi-Fi events, and one for each speaker's device events. Those
 * receivers either redraw the adapter or hand control to MainActivity. Dismissing the popup
 * unregisters everything and posts a "volume" screen event carrying the time the popup was
 * created.
 */
package com.obrafen.philips.speakerset;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;

import java.util.ArrayList;
import java.util.Vector;

@SuppressLint("NewApi")
public class VolumeListPopupWindow extends ListPopupWindow
{	
    /**
     * Row adapter for the popup; it also holds receivers of its own, which are released through
     * its unregisterReceivers when the popup is dismissed.
     */
    private VolumeListAdapter		mVolAdapter = null;
    private Context 				mContext = null;
    /**
     * Both receiver fields are assigned and cleared under the lock on this. A cleared field is
     * skipped, so a second call to unregisterReceivers unregisters nothing more.
     */
    private	AirDMRReceiver			mReceiver = null;
    private AirControllerReceiver 	mCtrlReceiver = null;
    
    private String mStartTimestamp = String.valueOf(System.currentTimeMillis());
    
    public VolumeListPopupWindow(Context context, View homeView)
    {
        super(context);
        mContext = context;
        
        // set up adapter with the online speakers
        Vector<AirDMR> dmrsOnline = new Vector<AirDMR>(MainActivity.instance().getOnlineDMRs());
        mVolAdapter = new VolumeListAdapter(mContext, R.layout.listitem_setting, MainActivity.instance(), dmrsOnline);
        setAdapter(mVolAdapter);
        
        ArrayList<AirDMR> onlineDMRs = MainActivity.instance().getOrderedOnlineDMRs();
        mVolAdapter.setData(SpeakersFragment.sortDMRs(onlineDMRs));
        
        // set size and position in mode view
        setAnchorView(homeView);  
		
        int popupWidth = mContext.getResources().getDimensionPixelSize(R.dimen.volume_popup_width);
        
    	// get display for current screen size 
    	Display display = MainActivity.instance().getWindowManager().getDefaultDisplay();
    	// get size and width of display
    	Point size = new Point();
    	display.getSize(size);

    	// the horizontal offset should be: middle of screen - width of popup - 100 px
    	int hOffset = (size.x/2 - popupWidth - 10*10);
    	setHorizontalOffset(hOffset);
    	
    	// get height of action bar
    	int hAB = MainActivity.instance().getSupportActionBar().getHeight();   	
    	// popup starts below the action bar
    	setVerticalOffset(hAB);
        
        setWidth(popupWidth);
        setContentWidth(popupWidth);
        setHeight(ListPopupWindow.WRAP_CONTENT);
        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popup_border));
        
        setOnDismissListener(new PopupWindow.OnDismissListener() {
        	@Override
        	public void onDismiss() {
        		unregisterReceivers();
        		Analytics.instance().postScreenEvent("volume", null, mStartTimestamp);
        	}
        });
        
        // Shares the lock on this with unregisterReceivers, so setting up and tearing down the
        // receiver fields never interleave across threads.
        synchronized( this ){
            listenToAirControllerBroadcasts();
            mReceiver = new AirDMRReceiver();
            // The one receiver object is registered once per online speaker, each time with that
            // speaker's filter; with no speakers online it gets no device events.
            for (AirDMR dmr : dmrsOnline) mContext.registerReceiver(mReceiver, dmr.getActionsFilter(3096));
        }
    }

    /**
     * Each receiver has its own try block, so an IllegalArgumentException for a receiver that is
     * not registered is logged and does not stop the other receiver or the adapter's cleanup.
     */
    public void unregisterReceivers() {
    	synchronized( this ){
        	if (mCtrlReceiver != null) {
        		try {
        			mContext.unregisterReceiver(mCtrlReceiver);
        		} catch (IllegalArgumentException e) {
        			ALog.e("Volume", "unregisterReceivers() mCtrlReceiver exception: "+e.getMessage());
        		}
        		mCtrlReceiver = null;
        	}
        	if (mReceiver != null) {
        		try {
        			// unregister receiver
        			mContext.unregisterReceiver(mReceiver);        		
        		} catch (IllegalArgumentException e) {
        			ALog.e("Volume", "unregisterReceivers() mReceiver exception: "+e.getMessage());
        		}
        		mReceiver = null;
        	}
        	mVolAdapter.unregisterReceivers();
    	}
    }

    private void listenToAirControllerBroadcasts() {
		// Without a context nothing is registered and mCtrlReceiver stays null.
		if (VolumeListPopupWindow.this.mContext != null) {
			// listen to intent filter
			IntentFilter ctrlIntentFilter = new IntentFilter();
			ctrlIntentFilter.addAction("WIFI_CONNECTED");
			ctrlIntentFilter.addAction("WIFI_NOT_CONNECTED");
			ctrlIntentFilter.addAction("CTL_CONNECTION_LOST");
			ctrlIntentFilter.addAction("CTL_SLAVE_NUMBER_CHANGED");

			// register receiver
			mCtrlReceiver = new AirControllerReceiver();
			VolumeListPopupWindow.this.mContext.registerReceiver(mCtrlReceiver, ctrlIntentFilter);
		}
	}
    
    /**
     * Losing Wi-Fi or a speaker connection hands control to one of MainActivity's warning flows, a
     * changed slave count redraws the rows, and Wi-Fi connected is only logged.
     */
    public class AirControllerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if( AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED") ) {
    			ALog.d("Queue", "WiFi was lost, closing volume screen");
    			if (MainActivity.instance() != null) {
    				MainActivity.instance().goBackAndShowWiFiConnectionWarning();
    			}
    		}
    		else if( AirIntents.isControllerActionInIntent(intent, "WIFI_CONNECTED") ) {
    			ALog.d("Queue", "WiFi connected, closing volume screen");
    		}
    		else if( AirIntents.isControllerActionInIntent(intent, "CTL_CONNECTION_LOST")) {
    			ALog.e("Queue", "Connection to a speaker was lost-->closing volume screen");
    			if (MainActivity.instance() != null && intent != null) {
    				String owner = intent.getStringExtra("Owner");
    				MainActivity.instance().goBackAndShowConnectionWarning(owner);
    			}
    		}
    		else if( AirIntents.isControllerActionInIntent(intent, "CTL_SLAVE_NUMBER_CHANGED")) {
    			ALog.d("Volume", "A slave's clientIndex has changed, reload adapter");
    			if (mVolAdapter != null) {
    				 mVolAdapter.notifyDataSetChanged();
    			}
    		}
    	}
    }
    
    /**
     * Every recognised device event (offline, online, volume or mute) has the same effect, a
     * redraw of the adapter rows; anything else is only logged.
     */
    public class AirDMRReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		ALog.d("Queue", "AirDMRReceiver onReceive");
    		if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
    			ALog.d("Queue", "Current device went offline - disabling listView");
    			if (mVolAdapter != null) {
    				mVolAdapter.notifyDataSetChanged();
    			}
    		} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) {
    			ALog.d("Queue", "Current device went online again - enabling listView");
    			if (mVolAdapter != null) {
    				mVolAdapter.notifyDataSetChanged();
    			}
    		} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_VOLUME_CHANGED")) {
    			ALog.d("Queue", "Current device ACTION_DMR_VOLUME_CHANGED");
    			if (mVolAdapter != null) {
    				mVolAdapter.notifyDataSetChanged();
    			}
    		} else if (AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")) {
    			ALog.d("Queue", "Current device ACTION_DMR_MUTE_CHANGED");
    			if (mVolAdapter != null) {
    				mVolAdapter.notifyDataSetChanged();
    			}
    		} else {
        		ALog.d("Queue", "Unknown event received from DMR");
    		}
    	}
    }
}
