/*
 * Builds rows for a setting the device does not support by inflating a fixed layout; it binds no
 * per-row data, so every row looks the same.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.List;

public class DeviceSettingsFunctionNotSupportedListAdapter extends DeviceSettingsListAdapter {

	public DeviceSettingsFunctionNotSupportedListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> objects) {
		super(dmr, context, R.layout.listitem_function_not_supported, objects);
	}
	
	public DeviceSettingsFunctionNotSupportedListAdapter(AirDMR dmr, Context context, int textViewResourceId, List<AirDeviceSetting> objects) {
		super(dmr, context, R.layout.listitem_function_not_supported, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItemView = convertView;
	    // A recycled view is returned as is, because nothing in it depends on the position.
	    if (listItemView == null) {
	        LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        listItemView = inflater.inflate(R.layout.listitem_function_not_supported, null);
	    }
	    
		return listItemView;
	}
	
	@Override
	public void setData(List<AirDeviceSetting> objects) {
		// The items only set the row count; clearing, refilling and notifying run under the
		// adapter's lock.
		synchronized (this) {

			this.clear();
			for (AirDeviceSetting airDeviceSetting : objects) {
				this.add(airDeviceSetting);
			}
		    
		    this.notifyDataSetChanged();
		}
	}

	

}
