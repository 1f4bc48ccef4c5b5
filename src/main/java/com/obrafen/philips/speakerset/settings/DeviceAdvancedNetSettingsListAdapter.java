/*
 * Shows a device's network details as one list row, built from a map of settings keyed by integer
 * codes rather than from the adapter's item list. The item list holds a single placeholder
 * setting, so the ListView asks for exactly one row. getView then walks the map and copies each
 * recognised entry into the matching TextView of that row. setData replaces the map and re-adds
 * the placeholder under the adapter's lock, and setDMR swaps the device; both notify the list so
 * the row is rebuilt.
 */
package com.obrafen.philips.speakerset.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.philips.mrslib.AirDMR;
import com.philips.mrslib.Generation2.AirDeviceNetSetting;
import com.philips.mrslib.Generation2.AirDeviceSetting;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAdvancedNetSettingsListAdapter extends DeviceSettingsListAdapter {

	/**
	 * Map from setting code to setting, read on every getView call, so replacing it and notifying
	 * is enough to refresh the row. Values under the handled codes are cast to
	 * AirDeviceNetSetting, so another subclass there throws ClassCastException.
	 */
	private HashMap<Integer, AirDeviceSetting> mSettings = new HashMap<Integer, AirDeviceSetting>();
	
	
	public DeviceAdvancedNetSettingsListAdapter(AirDMR dmr, Context context, AttributeSet attrs) {
		// This constructor leaves the item list empty and keeps the empty map, so no row is drawn
		// until setData(HashMap) adds the placeholder.
		super(dmr, context, new ArrayList<AirDeviceSetting>());
	}
	
	public DeviceAdvancedNetSettingsListAdapter(AirDMR dmr, Context context, HashMap<Integer, AirDeviceSetting> settings) {
		super(dmr, context, R.layout.listitem_content_advanced_netsetting, new ArrayList<AirDeviceSetting>());
		mSettings = settings;
		// Placeholder item: getView never reads its content; it only makes the count 1 so that one
		// row is drawn.
		add(new AirDeviceSetting(0,"",false));
	}
			
	@Override
	public View getView(int pos, View listItemView, ViewGroup parent) {
		
		// Reuses a recycled row when given one; otherwise it inflates the same layout that was
		// passed to the superclass.
		if (listItemView == null) {
			LayoutInflater inflater = (LayoutInflater)MainActivity.instance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listItemView = inflater.inflate(R.layout.listitem_content_advanced_netsetting, null);
		}
		//populate layout
		TextView txtNetworkInfoWifiStatus = (TextView)listItemView.findViewById(R.id.txtNetworkInfoWifiStatus);
		TextView txtNetworkInfoWifiSSID = (TextView)listItemView.findViewById(R.id.txtNetworkInfoWifiSSID);
		TextView txtNetworkInfoWifiSignal = (TextView)listItemView.findViewById(R.id.txtNetworkInfoWifiSignal);
		TextView txtNetworkInfoWifiMac = (TextView)listItemView.findViewById(R.id.txtNetworkInfoWifiMac);
		TextView txtNetworkInfoIP= (TextView)listItemView.findViewById(R.id.txtNetworkInfoIP);
		TextView txtNetworkInfoSubnetMask = (TextView)listItemView.findViewById(R.id.txtNetworkInfoSubnetMask);
		TextView txtNetworkInfoGateway = (TextView)listItemView.findViewById(R.id.txtNetworkInfoGateway);
		TextView txtNetworkInfoPrimaryDNS = (TextView)listItemView.findViewById(R.id.txtNetworkInfoPrimaryDNS);
		TextView txtNetworkInfoSecondaryDNS = (TextView)listItemView.findViewById(R.id.txtNetworkInfoSecondaryDNS);

		// A null map leaves the row's text views as the layout or a previous binding left them.
		if (mSettings != null) 
		{
			// HashMap iteration order is unspecified, but each code writes a different view, so
			// the order does not change the result.
			for (Map.Entry<Integer, AirDeviceSetting> item : mSettings.entrySet()) 
			{ 
		        // Codes not listed fall to default and are ignored, so extra entries in the map
		        // are harmless. Code 504 reads getMACAddress, 508 to 512 read getIPAddress and 501
		        // to 503 read getValue.
		        switch (item.getKey())
		        {
		        case 501:
		        	// A view missing from the layout or a null value skips the write and keeps the
		        	// previous text.
		        	if (txtNetworkInfoWifiStatus != null && item.getValue() != null)
		        		txtNetworkInfoWifiStatus.setText(((AirDeviceNetSetting)item.getValue()).getValue());
		        	break;
		        case 502:
		        	if (txtNetworkInfoWifiSSID != null && item.getValue() != null)
		        		txtNetworkInfoWifiSSID.setText(((AirDeviceNetSetting)item.getValue()).getValue());
		        	break;
		        case 503:
		        	if (txtNetworkInfoWifiSignal != null && item.getValue() != null)
		        		txtNetworkInfoWifiSignal.setText(((AirDeviceNetSetting)item.getValue()).getValue());
		        	break;
		        case 504:
		        	if (txtNetworkInfoWifiMac != null && item.getValue() != null)
		        		txtNetworkInfoWifiMac.setText(((AirDeviceNetSetting)item.getValue()).getMACAddress());
		        	break;
		        case 508:
		        	if (txtNetworkInfoIP != null && item.getValue() != null)
		        		txtNetworkInfoIP.setText(((AirDeviceNetSetting)item.getValue()).getIPAddress());
		        	break;
		        case 509:
		        	if (txtNetworkInfoSubnetMask != null && item.getValue() != null)
		        		txtNetworkInfoSubnetMask.setText(((AirDeviceNetSetting)item.getValue()).getIPAddress());
		        	break;
		        case 510:
		        	if (txtNetworkInfoGateway != null && item.getValue() != null)
		        		txtNetworkInfoGateway.setText(((AirDeviceNetSetting)item.getValue()).getIPAddress());
		        	break;
		        case 511:
		        	if (txtNetworkInfoPrimaryDNS != null && item.getValue() != null)
		        		txtNetworkInfoPrimaryDNS.setText(((AirDeviceNetSetting)item.getValue()).getIPAddress());
		        	break;
		        case 512:
		        	if (txtNetworkInfoSecondaryDNS != null && item.getValue() != null)
		        		txtNetworkInfoSecondaryDNS.setText(((AirDeviceNetSetting)item.getValue()).getIPAddress());
		        	break;
		        default:
		        	break;
		        }
			}
		}
	
		return listItemView;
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
	@Deprecated
	public void setData(List<AirDeviceSetting> settings)
	{
		// Copies the list into the adapter items, but getView here reads only mSettings, so these
		// items change the row count, not the shown text.
		synchronized(this){
			this.clear();
			for (AirDeviceSetting setting : settings){
				this.add(setting);
			}
			this.notifyDataSetChanged();
		}
	}
	
	public void setData(HashMap<Integer, AirDeviceSetting> settings)
	{
		synchronized(this){
			// Clearing before re-adding the placeholder keeps the count at exactly one; without it
			// each call would add another identical row.
			this.clear();
			mSettings = settings;
			this.add(new AirDeviceSetting(0,"",false));
			this.notifyDataSetChanged();
		}
	}
}
