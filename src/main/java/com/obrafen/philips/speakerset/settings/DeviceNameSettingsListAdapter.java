/*
 * Lists device-name choices as rows with a name, an edit icon and a radio button, and lets the
 * user rename the device. getView binds each row and stores the row position as a tag on its
 * views, and all three views route clicks to processClick. processClick reads that tag to move the
 * radio selection, then opens a dialog. An editable setting gets a text prompt whose OK sends the
 * typed name to the device component and updates the setting and label; a fixed setting gets a
 * confirmation whose OK sends the name already shown. Both actions need mDMR and its component to
 * be non-null.
 */
package com.obrafen.philips.speakerset.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceNameSetting;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceNameSettingsListAdapter extends DeviceSettingsListAdapter {
	/**
	 * The selected item.
	 */
	private int mSelectedPosition = 0;
	
	/**
	 * With this constructor the item list starts empty until setData fills it.
	 */
	public DeviceNameSettingsListAdapter(AirDMR dmr, Context context, AttributeSet attrs) {
		super(dmr, context, new ArrayList<AirDeviceSetting>());
	}
	
	public DeviceNameSettingsListAdapter(AirDMR dmr, Context context, List<AirDeviceSetting> settings) {
		super(dmr, context, R.layout.listitem_setting_devicename, settings);
	}
			
	@Override
	public View getView(int pos, View listItemView, ViewGroup parent) {
		// The cast assumes every item is an AirDeviceNameSetting; any other subclass throws
		// ClassCastException.
		final AirDeviceNameSetting setting = (AirDeviceNameSetting) getItem(pos);
		
		if (listItemView == null) {
			LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItemView = inflater.inflate(R.layout.listitem_content_devicename, null);
		}
		//populate layout
		final TextView nameTV = (TextView)listItemView.findViewById(R.id.listitem_content_tv); 
		if (nameTV != null)
		{
			nameTV.setText(setting.getName());
			// The listener captures this row's setting and label. Recycled views get a fresh
			// listener on each bind, so a click always acts on the row as last bound.
			nameTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processClick(v, nameTV, setting);
				}
			});
		}
		// processClick reads the position back from the clicked view's tag, so each clickable view
		// must carry it.
		nameTV.setTag(pos);
		
		ImageView iv = (ImageView)listItemView.findViewById(R.id.listitem_content_iv);
		if (iv != null)
		{				
			// Hides the edit icon for fixed names; a hidden icon receives no clicks.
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
		
		RadioButton radioButton = (RadioButton) listItemView.findViewById(R.id.listitem_content_rb);
		if (radioButton != null) {
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processClick(v, nameTV, setting);
				}
			});
		}
		// Only the row whose position equals mSelectedPosition is checked. For example, a click on
		// row 2 sets the selection to 2, and the redraw then unchecks row 0.
		radioButton.setChecked(pos == mSelectedPosition);
		radioButton.setTag(pos);
		
		return listItemView;
	}
	
	/**
	 * Process  click event fired from listitem views.
	 * @param v View clicked
	 * @param setting Device setting associated to view clciked
	 */
	private void processClick(View v, final TextView nameTV, final AirDeviceNameSetting setting) {
		// update selected radio button state.
		mSelectedPosition = (Integer) v.getTag();
		// Invalidating makes the list call getView again, so the radio buttons reflect the new
		// selection.
		notifyDataSetInvalidated();
		
		// Editable settings get an input prefilled with the current name; the others get a
		// confirmation of the shown name.
		if (setting.isEditable()) {
			// load edit prompt view
			LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View promptsView = inflater.inflate(R.layout.dialog_edit, null);
			
			// setup alert dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(v.getContext());
			alertDialogBuilder.setView(promptsView);

			final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
			userInput.setText(setting.getName());

			// A non-cancelable dialog can't be closed by back or an outside tap, only by OK or
			// Cancel.
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(
						v.getContext().getResources().getString(R.string.gen_txt_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Without a device or component, OK just closes the dialog and
								// nothing changes, including the label. The typed text is sent as
								// it stands, even when empty.
								if (mDMR != null && mDMR.getComponent() != null)
								{
									mDMR.getComponent().setDeviceName(userInput.getText().toString());
									// Updating the setting object keeps the new name after the
									// list rebinds, since getView reads setting.getName.
									setting.setName(userInput.getText().toString());
									nameTV.setText(userInput.getText());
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

			// show alert
			alertDialogBuilder.create().show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance());
			String desc = v.getContext().getResources().getString(R.string.device_name_warning_description);
			// Replaces every "%s" in the warning text with the label's current name; for example,
			// with a label of "Kitchen", "Use %s?" becomes "Use Kitchen?".
			desc = desc.replace("%s", nameTV.getText().toString());
			builder.setTitle(R.string.device_name_warning_title)
			.setMessage(desc)
			.setNegativeButton(R.string.gen_txt_cancel, new android.content.DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// cancel
				}
			})
			.setPositiveButton(R.string.gen_txt_ok, new android.content.DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mDMR != null && mDMR.getComponent() != null)
					{
						// Sends the name already shown to the device; the setting and label end up
						// with that same text.
						mDMR.getComponent().setDeviceName(nameTV.getText().toString());
						setting.setName(nameTV.getText().toString());
						nameTV.setText(nameTV.getText());
					}
				}
			})
			.setCancelable(true)
			.show();
		}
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
			// Clearing first makes the items mirror the new list exactly. mSelectedPosition is
			// kept, so the same index stays checked even if the new list differs.
			this.clear();
			for (AirDeviceSetting setting : settings){
				this.add(setting);
			}
			this.notifyDataSetChanged();
		}
	}

}
