/*
 * Shows one row whose tick mirrors the device component's aux-in level detection flag. getView
 * sets the tick from the component. It also attaches a row click handler that flips the flag and
 * sets the tick to match directly, without waiting for a rebind.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;

public class DeviceSettingsAudioInDetectionListAdapter extends DeviceSettingsListAdapter
{
    private Context mContext = null;
    
	/**
	 * Keeps the context so getView can inflate rows with it.
	 */
	public DeviceSettingsAudioInDetectionListAdapter( AirDMR dmr, Context context, ArrayList<AirDeviceSetting> data )
	{
		super( dmr, context, R.layout.listitem_settings_audio_in_detection, data );
    	this.mContext = context;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// assign the view we are converting to a local variable
		View v = convertView;

		// inflate the layout
		if ( v == null )
		{
			// Without a context no row can be inflated, so getView returns null.
			if( mContext == null )
				return null;
			else
			{
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				v = vi.inflate( R.layout.listitem_settings_audio_in_detection, null );
			}
		}
		
		// Declared final so the click handler below changes this row's tick.
		final ImageView tick = (ImageView) v.findViewById( R.id.btnAudioInDetectionTick );
		if ( tick != null )
		{
		    // With no device or component, the tick is left as the recycled view had it.
		    if ( mDMR != null && mDMR.getComponent() != null)
		    {
		        if ( mDMR.getComponent().isAuxInLevelDetectionEnabled() == true )
		            tick.setImageResource( R.drawable.icon_tick );
                else
                    tick.setImageDrawable(null);
		    }
		}		
		
		// Each bind replaces the previous handler. The handler reads the flag at click time: true
		// becomes false and the tick is cleared, while false becomes true and the tick is shown.
		v.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // Toggle aux-in level detection and update the tick to match.
                if ( mDMR != null && mDMR.getComponent() != null )
                {
                    if ( mDMR.getComponent().isAuxInLevelDetectionEnabled() == true )
                    {
                        mDMR.getComponent().setAuxInLevelDetection( false );
                        tick.setImageDrawable(null);
                    }
                    else
                    {
                        mDMR.getComponent().setAuxInLevelDetection( true );
                        tick.setImageResource( R.drawable.icon_tick );
                    }
                }                
            }
        } );

		return v;
	}
}
