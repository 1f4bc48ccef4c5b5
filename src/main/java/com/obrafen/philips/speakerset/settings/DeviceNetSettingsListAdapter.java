/*
 * Lists network settings as rows of a name, a value and an edit icon, and lets editable ones be
 * changed through dialogs. getView binds each row, picks the value getter by setting type, and
 * routes clicks on the name, value and icon to processClick. For an editable setting, processClick
 * opens a prefilled input. On OK, a non-empty device name goes to the device component; a
 * non-empty SSID instead opens a second prompt through promptForWiFiPassword. Clicks on
 * non-editable settings do nothing.
 */
package com.obrafen.philips.speakerset.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceNetSetting;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceNetSettingsListAdapter extends DeviceSettingsListAdapter {

	public DeviceNetSettingsListAdapter(AirDMR dmr, Context context, AttributeSet attrs) {
		super(dmr, context, new ArrayList<AirDeviceSetting>());
	}
	
	public DeviceNetSettingsListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> settings) {
		super(dmr, context, R.layout.listitem_content_netsetting, settings);
	}
			
	@Override
	public View getView(int pos, View listItemView, ViewGroup parent) {
		// The cast assumes every item is an AirDeviceNetSetting; any other subclass throws
		// ClassCastException.
		final AirDeviceNetSetting setting = (AirDeviceNetSetting) getItem(pos);
		
		if (listItemView == null) {
			LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItemView = inflater.inflate(R.layout.listitem_content_netsetting, null);
		}
		//populate layout
		
		final TextView nameTV = (TextView)listItemView.findViewById(R.id.listitem_content_tv1);
		if (nameTV != null)
		{
			nameTV.setText(setting.getName());
			// The listener captures this row's setting and label. Recycled views are given a fresh
			// listener on each bind.
			nameTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processClick(v, nameTV, setting);
				}
			});
		}
		nameTV.setTag(pos);
		
		TextView valueTV = (TextView)listItemView.findViewById(R.id.listitem_content_tv2);
		if (valueTV != null)
		{
			// IP address and MAC settings are shown through their address getters
			if (setting.getType() == AirDeviceSetting.TYPE_NETWORK_IPADDRESS)
			{
				valueTV.setText(setting.getIPAddress());
			}
			else if (setting.getType() == AirDeviceSetting.TYPE_NETWORK_MACADDRESS)
			{
				valueTV.setText(setting.getMACAddress());
			}
			else
				valueTV.setText(setting.getValue());
			
			// Clicking the value opens the same dialog as clicking the name or the icon.
			valueTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processClick(v, nameTV, setting);
				}
			});
			
		}
		valueTV.setTag(pos);
		
		ImageView iv = (ImageView)listItemView.findViewById(R.id.listitem_content_iv);
		if (iv != null)
		{
			// Hides the edit icon for settings that can't be changed, which also removes its click
			// target.
			if (setting.isEditable())
			{
				iv.setVisibility(View.VISIBLE);
			}
			else
			{
				iv.setVisibility(View.GONE);
			}
			
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processClick(v, nameTV, setting);
				}
			});
		}
		iv.setTag(pos);
		
		return listItemView;
	}
	
	/**
	 * Process  click event fired from listitem views.
	 * @param v View clicked
	 * @param setting Device setting associated to view clciked
	 */
	private void processClick(final View v, final TextView nameTV, final AirDeviceNetSetting setting) {
		// A non-editable setting opens no dialog at all.
		if (setting.isEditable())
		{
			LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptsView = inflater.inflate(R.layout.dialog_edit, null);
			
			//setup alert
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
			alertDialogBuilder.setView(promptsView);

			final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
			// Type 17 prefills the raw value and changes the input type. Type 12 prefills from
			// getIPAddress and type 13 from getMACAddress. Any other type opens an empty field.
			if (setting.getType() == AirDeviceSetting.TYPE_WIFI_SSID)
			{
				userInput.setText(setting.getValue());
				// Replaces the input type with just the no-suggestions flag, so the keyboard
				// offers no word suggestions while the SSID is typed.
				userInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			}
			else if (setting.getType() == AirDeviceSetting.TYPE_NETWORK_IPADDRESS)
			{
				userInput.setText(setting.getIPAddress());
			}
			else if (setting.getType() == AirDeviceSetting.TYPE_NETWORK_MACADDRESS)
			{
				userInput.setText(setting.getMACAddress());
			}

			// set dialog message
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(
						v.getContext().getResources().getString(R.string.gen_txt_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Without a device or component, OK just closes the dialog and
								// nothing is applied.
								if (mDMR != null && mDMR.getComponent() != null)
								{
									// edit name
									String updatedText = userInput.getText().toString();
									// getText().toString() does not return null, so this check
									// really rejects empty input; pressing OK on a blank field
									// changes nothing.
									if (updatedText != null && updatedText.length()>0)
									{
										// Only device-name and SSID types act here. Other types,
										// including IP and MAC, leave the device and the setting
										// unchanged.
										if (setting.getType() == AirDeviceSetting.TYPE_DEVICE_NAME)
										{
											mDMR.getComponent().setDeviceName(updatedText);
											setting.setName(updatedText);
											// The label is updated together with the setting, so
											// the row shows the new name before any rebind.
											nameTV.setText(userInput.getText());
										}
										else if (setting.getType() == AirDeviceSetting.TYPE_WIFI_SSID)
										{
											// The entered SSID is handed to a second prompt;
											// nothing is sent to the device at this step.
											promptForWiFiPassword(v, updatedText);
										}
									}
								}
							}
						})
				.setNegativeButton(
						v.getContext().getResources().getString(R.string.gen_txt_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Opens a second, non-cancelable input dialog built from the same edit layout, with its field
	 * not prefilled. It is shown on top once the SSID dialog has closed.
	 */
	private void promptForWiFiPassword(View v, String ssid)
	{
		// load edit prompt view
		LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View promptsView = inflater.inflate(R.layout.dialog_edit, null);
		
		// setup alert dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
		alertDialogBuilder.setView(promptsView);

		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton(
					v.getContext().getResources().getString(R.string.gen_txt_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (mDMR != null && mDMR.getComponent() != null)
							{
							}
						}
					})
			.setNegativeButton(
					v.getContext().getResources().getString(R.string.gen_txt_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Cancel only dismisses this prompt; the SSID typed earlier is not
							// kept anywhere.
							dialog.cancel();
						}
					});

		// show alert
		alertDialogBuilder.create().show();
			
	}
	
	
	
	@Override
	public void setDMR(AirDMR dmr)
	{
		// Locks on the adapter so that a device swap does not interleave with setData.
		synchronized(this){
			this.mDMR = dmr;
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public void setData(List<AirDeviceSetting> settings)
	{
		synchronized(this){
			// Clearing first makes the items mirror the new list exactly; the notify then rebinds
			// every visible row.
			this.clear();
			for (AirDeviceSetting setting : settings){
				this.add(setting);
			}
			this.notifyDataSetChanged();
		}
	}
}
