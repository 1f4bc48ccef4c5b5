/*
 * Shows which Wi-Fi network the phone is on and keeps that SSID as the home network for setup. On
 * creation it reads the connected SSID; if there is one, it fills a formatted message with it and
 * stores it in WifiSetupDeviceManager, otherwise it shows a not-connected message. Next posts a
 * "smartdeviceready" event with the creation time and always advances.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syriren.alf.wifi.CustomWifiManager;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.R;

public class WifiSetupStep1_2Fragment extends WifiSetupFragmentSkeleton {
    private String mStartTimestamp = null;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupstep1_2, container, false);
		return view;
	}

	@Override
	public void onActivityCreatedInside() {
		// Tell the user which network this device is connected to
		TextView txtMobileDeviceIsConnectedTo = (TextView) getParentActivity().findViewById(R.id.txtMobileDeviceIsConnectedTo);

		CustomWifiManager cwm = CustomWifiManager.getInstance(getActivity());
		String currentWifiNetworkSSID = cwm.getSsidOfConnectedNetwork();
		if (currentWifiNetworkSSID != null) {

		    if (txtMobileDeviceIsConnectedTo != null) {
				Spanned htmlText;
		    	// The SSID is HTML-escaped before it goes into the HTML-formatted string, so
		    	// characters such as < or & in a network name show as text, not markup.
		    	htmlText = Html.fromHtml(getString(R.string.this_mobile_device_is_connected, TextUtils.htmlEncode(currentWifiNetworkSSID)));
		        
		        SpannableString s = new SpannableString(htmlText);
		        txtMobileDeviceIsConnectedTo.setText(s, TextView.BufferType.SPANNABLE);
		    }
		    
		    //save the network SSID for the setup
	        WifiSetupActivity parent = getParentActivity(); 

	    	if(parent != null) {
	    		if(currentWifiNetworkSSID != null) {
		    		// Stored only when an SSID is present; on the not-connected path any earlier
		    		// stored value is left as is.
		    		WifiSetupDeviceManager.getInstance(parent).setHomeNetworkSSID(currentWifiNetworkSSID);
	    		}
	    	}

		} else {
	    	if (txtMobileDeviceIsConnectedTo != null) {
	    		txtMobileDeviceIsConnectedTo.setText(Html.fromHtml(getString(R.string.this_mobile_device_is_not_connected)));
	    	}
		}

		mStartTimestamp = String.valueOf(System.currentTimeMillis());
	}

	@Override
	public boolean onNextPressed() {
		Analytics.instance().postScreenEvent("setup", "smartdeviceready", mStartTimestamp);

		return true;
	}
}
