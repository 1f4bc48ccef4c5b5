package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.List;

/**
 * The base adapter class that loads the device settings and displays their names in the device settings ListView. 
 *
 */
public class DeviceSettingsListAdapter extends ArrayAdapter<AirDeviceSetting> {
	
	protected AirDMR mDMR = null;

	public DeviceSettingsListAdapter(AirDMR dmr, Context context, int resId,
			List<AirDeviceSetting> dms) {
		super(context, R.layout.listitem_setting, dms);
		mDMR = dmr;
	}

	public DeviceSettingsListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> dms) {
		super(context, R.layout.listitem_setting, dms);
		mDMR = dmr;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		
        // Reuses the recycled row when the ListView passes one in. Otherwise it inflates from
        // MainActivity's context with no parent, so the layout root's layout params are not
        // applied.
        if (res == null) {
            LayoutInflater li=(LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            res = li.inflate(R.layout.listitem_setting, null);
        }

        TextView tv = (TextView) res.findViewById(R.id.listitem_tv);
        if (tv != null) {
        	AirDeviceSetting ds = getItem(position);
        	String name = ds.getName();
            tv.setText(name);
        }
        
		return res;
    }
    
    /**
     * Sets the list of DeviceSettings that will be displayed in the ListView.
     * @param dms The list of DeviceSettings to be displayed.
     */
    public void setData(List<AirDeviceSetting> dms) {
    	// A null list leaves the current rows unchanged.
    	if (dms != null) {
	    	// Shares the adapter's monitor with setDMR, so a list refill and a DMR swap never
	    	// interleave.
	    	synchronized (this) {
	    		clear();
				for (AirDeviceSetting ds : dms) {
					add(ds);
				}
				notifyDataSetChanged();
	    	}
    	}
	}
    
    /**
     * Sets the DMR for which the device settings are displayed.
     * @param dmr The DMR for which device settings are to be displayed.
     */
    public void setDMR(AirDMR dmr) {
    	synchronized(this) {
    		// Notifying redraws the rows so they read the new DMR.
    		mDMR = dmr;
    		this.notifyDataSetChanged();
    	}
    }
}
