/*
 * Shows one row with a device's audio delay and minus/plus buttons that step the delay by one.
 * Each constructor registers an AirDMRReceiver with the device's action filter, and the receiver
 * stays registered until unregisterReceiver is called. getView writes the component's current
 * delay into the label and wires the buttons. A click parses the label, sends a value one lower or
 * one higher to the component, and then updates which buttons are enabled. The label itself
 * changes only when getView runs again, which the receiver triggers on an audio delay changed
 * broadcast; setData and setDMR trigger it as well.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.AirDMR;
import com.philips.mrslib.AirIntents;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsAudioDelayListAdapter extends DeviceSettingsListAdapter {
	//----------------------------------------------------------------------------
	private Context			  mContext = null;
	/**
	 * Device whose component is read and written; setDMR replaces it.
	 */
	private AirDMR			  mDMR = null;
	/**
	 * Set in each constructor and cleared by unregisterReceiver.
	 */
	private AirDMRReceiver    mDMRReceiver = null;
	/**
	 * These three views come from the most recent getView call. The click handlers and
	 * enableDisableButton act on these fields, not on the row the handler was created for.
	 */
	private TextView          mDelayValueTV = null;
	private Button            mPlusButton = null;
	private Button            mMinusButton = null;
	
	//----------------------------------------------------------------------------
	/** 
	Construction with device and context for view. 

	@param dmr 
		Device.
		
	@param context
		Context to use for view.
	*/
	public DeviceSettingsAudioDelayListAdapter(AirDMR dmr, Context context, AttributeSet attributes) {
		// Passes a fresh empty list, so the adapter has no items until setData fills it.
		super(dmr, context, new ArrayList<AirDeviceSetting>());
		
		this.mContext = context;
		this.mDMR = dmr;

		mDMRReceiver = new AirDMRReceiver();
		IntentFilter dmrFilter = mDMR.getActionsFilter(268435456);
		// Registered on the context passed in; it stays registered until unregisterReceiver runs.
		mContext.registerReceiver(mDMRReceiver, dmrFilter);
	}
    
	/** 
	Construction with device and context for view. 

	@param dmr 
		Device.
	@param context 
		Context to use for view.
	@param data 
		Not used; the adapter starts with an empty list.
	*/
	public DeviceSettingsAudioDelayListAdapter(AirDMR dmr, Context context, ArrayList<AirDeviceSetting> data) {
		super(dmr, context, R.layout.listitem_sleep_timer, new ArrayList<AirDeviceSetting>());
 
		
		
		this.mContext = context;
		this.mDMR = dmr;

		mDMRReceiver = new AirDMRReceiver();
		IntentFilter dmrFilter = mDMR.getActionsFilter(268435456);
		mContext.registerReceiver(mDMRReceiver, dmrFilter);
		
	}

	//----------------------------------------------------------------------------
	/** Unregisters the receiver that the constructor registered; later calls do nothing. */
	public void unregisterReceiver() {
		if (mDMRReceiver != null) {
			mContext.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
	}

	//----------------------------------------------------------------------------
	/** Refreshes the view when the device reports a changed audio delay. */
	public class AirDMRReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
            // Any other device action that matches the filter is ignored.
            if (AirIntents.isDeviceActionInIntent(intent, "DMR_AUDIO_DELAY_CHANGED")) {

                ALog.d("BrowseSettings", "intent: AirIntents.ACTION_DMR_AUDIO_DELAY_CHANGED");

            	// Rebinding makes getView read the new delay from the component into the label.
            	notifyDataSetChanged();
            }            
    	}
	}
        
    //----------------------------------------------------------------------------
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.listitem_audio_delay, null);
        }
		
		
		// The label is filled only when the device and its component exist; otherwise it keeps
		// whatever text the recycled view had.
		mDelayValueTV = (TextView) v.findViewById(R.id.delay_value_tv);
		if(mDelayValueTV != null && mDMR !=null && mDMR.getComponent() != null){
			String input = Long.toString(mDMR.getComponent().getAudioDelay());
			
			mDelayValueTV.setText(input);
		}
		
		mMinusButton = (Button) v.findViewById(R.id.minus_btn);
		if(mMinusButton != null){
			
			
			
			
			mMinusButton.setOnClickListener(new View.OnClickListener() 
			{ 

			 @Override 
			 public void onClick(View v) 
			 { 
				 if(mDelayValueTV != null){
						
					if(mDMR != null && mDMR.getComponent() !=null){
						// Parses the label as it is shown: with "5" displayed, the component is
						// set to 4. A non-numeric label makes parseLong throw.
						String value = (String) mDelayValueTV.getText();
						if(value == null){
							value = "0";
						}
	
						long  delay = Long.parseLong(value);
						mDMR.getComponent().setAudioDelay((delay - 1));
				
					}
					// Re-checks the component's min/max flags. The label is not rewritten here, so
					// it changes only when the receiver triggers a rebind.
					enableDisableButton();
						mDelayValueTV.invalidate();

					
				}
			 } 
			}); 
		}
		mPlusButton = (Button) v.findViewById(R.id.plus_btn);

		if(mPlusButton != null){
			mPlusButton.setOnClickListener(new View.OnClickListener() 
			{ 

			 @Override 
			 public void onClick(View v) 
			 { 
				
				 if(mDelayValueTV != null){
						
					if(mDMR != null && mDMR.getComponent() !=null){
						String value = (String) mDelayValueTV.getText();
						if(value == null){
							value = "0";
						}
	
						long  delay = Long.parseLong(value);
						// With "5" displayed, this sends 6.
						mDMR.getComponent().setAudioDelay((delay + 1));
				
					}
						enableDisableButton();
						mDelayValueTV.invalidate();

					
				}
			 } 
			}); 
		}
		// Runs on every bind, so buttons recycled from another row get their enabled state reset.
		enableDisableButton();
        
        return v;
    }
    
    //----------------------------------------------------------------------------
    private void enableDisableButton(){
    	// Each button is enabled first and disabled only when the component reports the matching
    	// limit. With no label, device or component, both buttons stay enabled.
    	if(mMinusButton != null){
    		mMinusButton.setEnabled(true);
    		
    		if(mDelayValueTV != null && mDMR != null && mDMR.getComponent() != null && mDMR.getComponent().isMinDelay()){
    			mMinusButton.setEnabled(false);
    		}
	    }
		
		if(mPlusButton != null){
    		mPlusButton.setEnabled(true);
    		
    		if(mDelayValueTV != null && mDMR != null && mDMR.getComponent() != null && mDMR.getComponent().isMaxDelay()){
    			mPlusButton.setEnabled(false);
    		}
	    }
	
    }
    //----------------------------------------------------------------------------
	/** 
	Sets the device this adapter is using. 

	@param dmr 
		Device.
	*/
    @Override
    public void setDMR(AirDMR dmr)
    {
		// Locks on the adapter, so swapping the device and refreshing do not interleave with
		// setData.
		synchronized (this)
        {
            mDMR = dmr;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public void setData( List<AirDeviceSetting> data )
    {
        synchronized (this)
        {
            clear();
            for ( AirDeviceSetting adapter : data )
            {
                add(adapter); 
            }
            notifyDataSetChanged();
        }
        
        // Runs outside the lock and requests the delay from the component. Even an empty data list
        // still makes this request.
        if(mDMR != null && mDMR.getComponent() !=null){
        	mDMR.getComponent().loadAudioDelay();
        }
    }
    //-----------------------------------------------------------------------------

}
