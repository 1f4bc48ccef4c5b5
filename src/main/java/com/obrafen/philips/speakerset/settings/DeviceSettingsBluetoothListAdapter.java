/*
 * Binds one row with two toggles to the device component's Bluetooth auto-reconnection and pairing
 * mode settings. getView sets each toggle from the component, then attaches a listener that
 * forwards its changes back. A click on the row itself flips auto-reconnection and calls
 * notifyDataSetChanged, so the next getView reads the component again and resyncs both toggles.
 * Both toggle fields are overwritten on each bind and refer to the last row bound.
 */
package com.obrafen.philips.speakerset.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;

// This is the list for the Bluetooth settings. 
// The items contained in this list are: 
// - Auto-Connect
// - Allow Pairing.
public class DeviceSettingsBluetoothListAdapter extends DeviceSettingsListAdapter
{
	//----------------------------------------------------------------------------
    private Context                                 mContext = null;
	/**
	 * Both toggles are taken from the most recently bound row.
	 */
	private ToggleButton 			btnToggleBtAutoConnect; 
	private ToggleButton 			btnToggleBtSetPairingMode; 
    //----------------------------------------------------------------------------
	/**
	 * Construction. 
	 *
	 * @param dmr Device.
	 * @param context Context to use for view.
	 */
	public DeviceSettingsBluetoothListAdapter( AirDMR dmr, Context context, ArrayList<AirDeviceSetting> data )
	{
		// Keeps the context so getView can inflate rows with it.
		super( dmr, context, R.layout.listitem_settings_bluetooth, data );
    	this.mContext = context;
	}
	
	//----------------------------------------------------------------------------
	@Override
	@SuppressLint("InflateParams")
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
				v = vi.inflate( R.layout.listitem_settings_bluetooth, null );
			}
		}
	
		btnToggleBtAutoConnect = (ToggleButton) v.findViewById( R.id.btnBluetoothAutoReconnectionToggle );
		// The toggle is synced only when the device and its component exist; otherwise it keeps
		// the recycled state.
		if ( btnToggleBtAutoConnect != null && mDMR != null && mDMR.getComponent() != null)
		{
			btnToggleBtAutoConnect.setChecked( mDMR.getComponent().isBluetoothAutoReconnectionEnabled() );
		}
        // Attached after setChecked, so on a fresh row the initial sync is not sent back. On a
        // recycled row, setChecked runs while the previous bind's listener is still attached.
        btnToggleBtAutoConnect.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                if ( mDMR != null && mDMR.getComponent() != null )
                {
                     mDMR.getComponent().setBluetoothAutoReconnection( isChecked );                    
                }
            }
        } );
		
		
		
		// Pairing mode follows the same steps as auto-reconnection: sync from the component first,
		// then attach the listener.
		btnToggleBtSetPairingMode = (ToggleButton) v.findViewById( R.id.btnBluetoothSetPairingToggle );
		if ( btnToggleBtSetPairingMode != null && mDMR != null && mDMR.getComponent() != null)
		{
			btnToggleBtSetPairingMode.setChecked( mDMR.getComponent().isBluetoothPairingModeEnabled() );
		}
        btnToggleBtSetPairingMode.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
            {
                if ( mDMR != null && mDMR.getComponent() != null )
                {
                	 mDMR.getComponent().setBluetoothPairingMode( isChecked );                    
                }
            }
        } );
		
		
		
		
		// Reads the flag at click time and writes its inverse, so enabled becomes disabled and
		// disabled becomes enabled.
		v.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // Toggle Bluetooth auto-reconnection and refresh the list.
                if ( mDMR != null && mDMR.getComponent() != null )
                {
                    if ( mDMR.getComponent().isBluetoothAutoReconnectionEnabled() == true )
                    {
                        mDMR.getComponent().setBluetoothAutoReconnection( false );
                    }
                    else
                    {
                        mDMR.getComponent().setBluetoothAutoReconnection( true );
                    }
                    
                    // The rebind makes getView re-read both settings, so the toggles catch up with
                    // the change made through the row click.
                    notifyDataSetChanged();
                }                
            }
        } );

		return v;
	}
}
