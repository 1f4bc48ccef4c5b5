/*
 * Failure screen shown when the setup could not connect to the access point, with one button
 * leading on to manual setup. onCreateView finds the button and an error text view.
 * onActivityCreatedInside hides both step buttons, overriding the visible state the base class has
 * just set, and wires the button to the parent activity's manual-setup step plus an analytics
 * event.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syriren.alf.wifi.CustomWifiManager;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.R;

/**
 * Fragment letting the user know SetupFlow failed to connect to the AP and then display button to start the manual setup.
 */
public class WifiSetupFailedToConnectToAPFragment extends WifiSetupFragmentSkeleton {
	private Button mManualSetupButton = null;
	private TextView mErrorTextView;
	private int mErrorMessageResource = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View aView = inflater.inflate(R.layout.fragment_wifisetup_failed_connect_to_ap, container, false);
		
		mManualSetupButton = (Button) aView.findViewById(R.id.fragment_wifisetup_failed_ap_manual_btn);
		mErrorTextView = (TextView)aView.findViewById(R.id.fragment_wifisetup_failed_ap_because_wps_mode);
		
		return aView; 
	}
	
	@Override
	public void onActivityCreatedInside() {
		// Only the manual-setup button leads on from here, so both step buttons are hidden.
		getParentActivity().setStepButtonsVisibility(false);
		CustomWifiManager act = CustomWifiManager.getInstance(getActivity());
		
		if (mManualSetupButton != null) {
			mManualSetupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					WifiSetupActivity act = getParentActivity();
					if(act != null) {
						act.showWifiSetupConfigureSpeakerManualAfterConnectFail();

						Analytics.instance().postUserActionEvent("setup", null, "setupmanualafterfail");
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		@SuppressWarnings("unused")
		WifiSetupActivity act = getParentActivity();
	}
	
	@Override
	public boolean onNextPressed() {
		// Always true; the step buttons are hidden on this screen anyway.
		return true;
	}
}
