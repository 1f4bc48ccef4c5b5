/*
 * Shows each device setting as a row with its name, an icon chosen by setting type, and a tag that
 * appears for the firmware upgrade entry when the component reports newer firmware. It keeps the
 * base class's mDMR and list handling, inflates the row layout only when no convertView is given,
 * and sets the name, tag visibility and icon on every call.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.List;

/**
 * Extension of the DeviceSettingsListAdapter that displays images along with the device settings names.
 *
 */
public class EnhancedDeviceSettingsListAdapter extends DeviceSettingsListAdapter {

	public EnhancedDeviceSettingsListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> dms) {
		super(dmr, context, R.layout.listitem_setting_with_lines, dms);
	}
	
	public EnhancedDeviceSettingsListAdapter(AirDMR dmr, Context context, int resId, List<AirDeviceSetting> dms) {
		super(dmr, context, R.layout.listitem_setting_with_lines, dms);
		mDMR = dmr;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
		
        if (res == null) {
            LayoutInflater li=(LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            res = li.inflate(R.layout.listitem_setting_with_lines, null);
        }

    	// The item is fetched once and used for the name, the tag test and the icon choice.
    	AirDeviceSetting ds = getItem(position);
    	
        TextView tv = (TextView) res.findViewById(R.id.listitem_tv);
        if (tv != null) {
        	String name = ds.getName();
            tv.setText(name);
        }

        // Type 7 is the firmware update setting; tag it when newer firmware is known
        TextView tag = (TextView) res.findViewById(R.id.listitem_tag);
        if (tag != null) {
        	// The tag shows only when all three conditions hold. Visibility is set both ways
        	// because a recycled row may still hold the state of an earlier one, and GONE removes
        	// the tag's space from the layout.
        	boolean showTag = (ds.getType() == AirDeviceSetting.TYPE_FIRMWARE_UPGRADE) && (mDMR != null) && (mDMR.getComponent().isNewerFirmwareKnown());
        	tag.setVisibility(showTag ? View.VISIBLE : View.GONE);
        }
        
        ImageView img = (ImageView) res.findViewById(R.id.imgDeviceSettingIcon);
        if (img != null) {
	        // Type 16 gets the same notification drawable as TYPE_AUDIO_NOTIFICATION.
	        switch (ds.getType()) {
		        case AirDeviceSetting.TYPE_LEGAL:
		        	img.setImageResource(R.drawable.listitem_legal);
		        	break;
		        	
		        case AirDeviceSetting.TYPE_FIRMWARE_UPGRADE:
		        	img.setImageResource(R.drawable.listitem_speaker_update);
		        	break;
		        	
		        case AirDeviceSetting.TYPE_NETWORK_SETTINGS:
		        	img.setImageResource(R.drawable.listitem_network_settings);
		        	break;
		        	
		        case AirDeviceSetting.TYPE_SOUND_SETTINGS:
		        	img.setImageResource(R.drawable.listitem_sound_settings);
		        	break;
		        	
		        case AirDeviceSetting.TYPE_AUDIO_NOTIFICATION:
		        	img.setImageResource(R.drawable.listitem_notification);
		        	break;
		        	
		        case AirDeviceSetting.TYPE_FACTORY_RESET:
		        	img.setImageResource(R.drawable.listitem_factory_reset);
		        	break;
		        	
		        case 16:
		        	img.setImageResource(R.drawable.listitem_notification);
		        	break;
		        	
		        case AirDeviceSetting.TYPE_AUDIO_DELAY:
		        	img.setImageResource(R.drawable.listitem_audio_sync);
		        	break;
	        }
        }
        
		return res;
    }

	@Override
    public void setData(List<AirDeviceSetting> dms) {
    	if (dms != null) {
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
	 * The id is the row index, so ids follow positions and change when setData replaces the
	 * contents.
	 */
	@Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public void notifyDataSetChanged() {
    	// Only delegates to ArrayAdapter, which refreshes every attached list.
    	super.notifyDataSetChanged();
    }

}
