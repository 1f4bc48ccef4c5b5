/*
 * Shows network settings as rows of a name, the current signal value and a signal-strength icon.
 * For each row, getView reads the RSSI from the device component at draw time, so the value and
 * icon follow the device's current state rather than the setting item, and every row shows the
 * same reading. setDMR and setData swap their input under the adapter's lock and trigger a redraw.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceNetSetting;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.philips.mrslib.Generation2.RSSI;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceNetRSSISettingsListAdapter extends DeviceSettingsListAdapter {

	public DeviceNetRSSISettingsListAdapter(AirDMR dmr, Context context, AttributeSet attrs) {
		super(dmr, context, new ArrayList<AirDeviceSetting>());
	}
	
	public DeviceNetRSSISettingsListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> settings) {
		super(dmr, context, R.layout.listitem_content_netsetting, settings);
	}
			
	@Override
	public View getView(int pos, View listItemView, ViewGroup parent) {
		// The cast assumes every item is an AirDeviceNetSetting; any other subclass throws
		// ClassCastException.
		AirDeviceNetSetting setting = (AirDeviceNetSetting) getItem(pos);
		
		if (listItemView == null) {
			LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItemView = inflater.inflate(R.layout.listitem_content_netsetting, null);
		}
		//populate layout
		TextView nameTV = (TextView)listItemView.findViewById(R.id.listitem_content_tv1);
		if (nameTV != null)
		{
			nameTV.setText(setting.getName());
		}
		
		//get current RSSI
		RSSI rssi = null;
		// rssi stays null when there is no device or component, which leads to "-" for the value
		// and no icon.
		if (mDMR != null && mDMR.getComponent()!=null)
		{
			rssi = mDMR.getComponent().getRSSI();
		}
		
		TextView valueTV = (TextView)listItemView.findViewById(R.id.listitem_content_tv2);
		if (valueTV != null)
		{
			// Writing "-" first clears text left from a recycled row before any reading replaces
			// it.
			valueTV.setText("-");
			if (mDMR != null && mDMR.getComponent()!=null && rssi!=null)
			{
				valueTV.setText(rssi.getRSSIString());
			}
		}
		
		ImageView iv = (ImageView)listItemView.findViewById(R.id.listitem_content_iv);
		if (iv != null)
		{			
			// Clearing first keeps a recycled row from showing an old icon when rssi is null.
			iv.setImageDrawable(null);
			
			if (rssi != null)
			{
				long rssiNumber = rssi.getRSSINumber();
				
				// Buckets of 25. For example, 60 fails the 75 test and passes the 50 test, giving
				// signal_3; 10, or any negative value, gives signal_1. The last branch always
				// matches when reached.
				if (rssiNumber >= 75)
					iv.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.image_wifi_signal_4));
				else if (rssiNumber >= 50)
					iv.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.image_wifi_signal_3));
				else if (rssiNumber >= 25)	
					iv.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.image_wifi_signal_2));
				else if (rssiNumber < 25)
					iv.setImageDrawable(MainActivity.instance().getResources().getDrawable(R.drawable.image_wifi_signal_1));
					
			}
		}
		
		return listItemView;
	}

	@Override
	public void setDMR(AirDMR dmr)
	{
		synchronized(this){
			this.mDMR = dmr;
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public void setData(List<AirDeviceSetting> settings)
	{
		synchronized(this){
			// Clearing first makes the items mirror the new list exactly, with no rows left from
			// before.
			this.clear();
			for (AirDeviceSetting setting : settings){
				this.add(setting);
			}
			this.notifyDataSetChanged();
		}
	}
}
