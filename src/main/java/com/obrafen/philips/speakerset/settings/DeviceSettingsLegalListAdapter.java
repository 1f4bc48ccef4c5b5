/*
 * Shows a non-clickable legal row with two HTML texts whose links respond to taps. Both
 * constructors give the base adapter a new empty list, so rows appear only after setData supplies
 * items. setDMR and setData each take the adapter's lock, change state, then refresh the list.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsLegalListAdapter extends DeviceSettingsListAdapter {

	public DeviceSettingsLegalListAdapter(AirDMR dmr, Context context, AttributeSet attrs) {
		super(dmr, context, R.layout.listitem_settings_legal, new ArrayList<AirDeviceSetting>());
	}
	
	public DeviceSettingsLegalListAdapter(AirDMR dmr, Context context, ArrayList<AirDeviceSetting> objects) {
		super(dmr, context, R.layout.listitem_settings_legal, new ArrayList<AirDeviceSetting>());
	}

	@Override
	public boolean isEnabled(int position) {
	    // Every row is disabled, so the list does not select or click them; links inside the texts
	    // still work through their movement method.
	    return false;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View result = convertView;
		if(result == null) {
			LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(R.layout.listitem_settings_legal, null);
		}
		
		TextView txtLegalDescription = (TextView) result.findViewById(R.id.txtLegalDescription);
		if(txtLegalDescription != null) {
			String text = getContext().getString(R.string.legal_description);
			// Html.fromHtml turns the markup into spans, and LinkMovementMethod makes the link
			// spans respond to taps.
			txtLegalDescription.setText(Html.fromHtml(text));
			txtLegalDescription.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		TextView txtLegalThirdPartyDescription = (TextView) result.findViewById(R.id.txtLegalThirdPartyDescription);
		if(txtLegalThirdPartyDescription != null) {
			String text = getContext().getString(R.string.third_party_description);
			txtLegalThirdPartyDescription.setText(Html.fromHtml(text));
			txtLegalThirdPartyDescription.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		return result;
	}
	
	@Override
	public void setDMR(AirDMR value) {
		// Swaps the device object under the lock and rebinds the rows, although this adapter's
		// getView does not read it.
		synchronized (this) {

			mDMR = value;
			
		    this.notifyDataSetChanged();
		}
	}

	@Override
	public void setData(List<AirDeviceSetting> objects) {
		// Replaces the items in order under the lock; this list drives the row count, since every
		// row shows the same legal text.
		synchronized (this) {

			this.clear();
			for (AirDeviceSetting airDeviceSetting : objects) {
				this.add(airDeviceSetting);
			}
		    
		    this.notifyDataSetChanged();
		}
	}
}
