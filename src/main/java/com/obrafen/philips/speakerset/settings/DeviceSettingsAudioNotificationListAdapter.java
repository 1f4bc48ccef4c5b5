/*
 * Shows one row with a toggle bound to the device component's audio notification setting. getView
 * sets the toggle from the component and attaches a listener that sends each state change to the
 * component. setData replaces the items and refreshes the list.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.List;

public class DeviceSettingsAudioNotificationListAdapter extends DeviceSettingsListAdapter 
{
	//-----------------------------------------------------------------------------
    private ToggleButton btnAudioNotificationOnOff;
	
	public DeviceSettingsAudioNotificationListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> data) 
	{
		super( dmr, context, R.layout.listitem_audio_notification, data);
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
        
		// inflate the layout
		if (convertView == null) {
			// Inflation uses the main activity rather than the context given to the constructor.
			MainActivity parentActivity = MainActivity.instance();
			LayoutInflater vi = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.listitem_audio_notification, null);
		}

		btnAudioNotificationOnOff = (ToggleButton) convertView.findViewById(R.id.btnAudioNotificationOnOff); 
		
		if ( btnAudioNotificationOnOff != null )
		{
			if( mDMR != null && mDMR.getComponent() != null )
			{
				// On a freshly inflated row no listener is attached yet, so this sync does not
				// send the value back to the device.
				btnAudioNotificationOnOff.setChecked(mDMR.getComponent().isAudioNotificationEnabled()); 
			}
		 	// Attached after the sync. From then on, every checked change, whether by the user or
		 	// by setChecked, goes to the component.
		 	btnAudioNotificationOnOff.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
			{
			    // Pass the toggle state on to the device
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
		        {
					if( mDMR != null && mDMR.getComponent() != null )
					{    
					    mDMR.getComponent().setAudioNotifications( isChecked );
					}
				}
		    } );
		} 
		
		return convertView;
	}
	
	//----------------------------------------------------------------------------
	/** 
	Sets the current list of items but with the raw data directly. 

	@param data 
		List of items.
	*/
	@Override
	public void setData(List<AirDeviceSetting> data) 
	{
		// The lock keeps clear, the adds and the refresh together against other synchronized
		// calls; an empty list leaves the adapter empty.
		synchronized (this)
		{
			clear();
			
			for ( AirDeviceSetting adapter : data )
			{
				add(adapter); 
			}
			notifyDataSetChanged(); // cause a view update
		}
	}	

	
}
