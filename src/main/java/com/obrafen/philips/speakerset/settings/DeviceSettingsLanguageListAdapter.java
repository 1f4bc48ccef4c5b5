/*
 * Lists the device's languages. Each row shows the language name and a tick when its key equals
 * the key of the component's current language. Tapping a row sets that language on the component
 * and refreshes the list, so every row rereads the current language and redraws its tick.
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
import com.philips.mrslib.Generation2.AirLanguageSetting;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;

public class DeviceSettingsLanguageListAdapter extends DeviceSettingsListAdapter {
	
	private Context mContext = null;
	/**
	 * The same list passed to the base adapter, so positions in getView match the adapter's items.
	 */
	private ArrayList<AirDeviceSetting> mItems;
	
	public DeviceSettingsLanguageListAdapter(AirDMR dmr, Context context, int textViewResourceId, ArrayList<AirDeviceSetting> objects) {
		super(dmr, context, R.layout.listitem_settings_languages, objects);
		mItems = objects;
		mContext = context;
	}
	
	public DeviceSettingsLanguageListAdapter(AirDMR dmr, Context context, ArrayList<AirDeviceSetting> objects) {
		super(dmr, context, R.layout.listitem_settings_languages, objects);
		mItems = objects;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItemView = null;
		// The cast expects every item to be an AirLanguageSetting; a null item makes getView
		// return null.
		final AirLanguageSetting lang = (AirLanguageSetting)mItems.get(position);
		if(lang != null) {
			listItemView = convertView;
			    if (listItemView == null) {
			    	// Without a context no view can be inflated, so null is returned.
			    	if (mContext == null) {
			    		return listItemView;
			    	}
			        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        listItemView = inflater.inflate(R.layout.listitem_settings_languages, null);
			    }
			    
			    TextView txtName = (TextView)listItemView.findViewById(R.id.txtLanguageName);
			    txtName.setText(lang.getName());
			    
			    ImageView imgCurrentLanguage = (ImageView)listItemView.findViewById(R.id.btnLanguageTick);
			    if(imgCurrentLanguage != null && mDMR != null && mDMR.getComponent() != null) {
				    // Keys are compared with equals on Long, not ==. For example, current key 3
				    // against row key 3 shows the tick, and any other key clears the image.
				    Long currentLanguage = mDMR.getComponent().getCurrentLanguage().getKey();
				    if(currentLanguage.equals(lang.getKey()) == true) {
				    	imgCurrentLanguage.setImageResource(R.drawable.icon_tick);
				    	
				    }
				    else {
				    	// Clearing matters for recycled views, which may still carry the tick from
				    	// another row.
				    	imgCurrentLanguage.setImageDrawable(null);
				    }
			    }
			    
			    listItemView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	if(mDMR != null && mDMR.getComponent() != null) {
		            		mDMR.getComponent().setLanguage(lang);
		            		// Rebinds all rows so the tick moves to the newly chosen language.
		            		notifyDataSetChanged();
		            	}
		            }
		        });
		}
	    return listItemView;
	}
}
