package com.obrafen.philips.speakerset.ews;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syriren.alf.core.logging.ALog;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.R;

/**
 * Fragment telling the user the speaker is not connected to the home wifi network.
 */
public class WifiSetupFailedNotOnHomeNetworkFragment extends WifiSetupFragmentSkeleton {
	private Button mStartOverButton = null;
	/**
	 * -1 means no message was chosen, and the layout's own text is kept. The value is read only in
	 * onActivityCreatedInside, so setErrorMessage must be called before that to take effect.
	 */
	private int mErrorMessageResource = -1;
	private TextView mErrorTextView; 
	private boolean mWifiSettingsOpened = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View aView = inflater.inflate(R.layout.fragment_wifisetup_failed_not_connected_to_home, container, false);
		
		mStartOverButton = (Button) aView.findViewById(R.id.fragment_wifisetup_failed_ap_startover_bn);
		mErrorTextView = (TextView)aView.findViewById(R.id.fragment_wifisetup_failed_ap_because_wps_mode);
		
		return aView; 
	}
	
	@Override
	public void onActivityCreatedInside() {
		// Hides both step buttons, overriding the visible state set by the base class. Opening the
		// Wi-Fi settings is the only way on from this screen.
		getParentActivity().setStepButtonsVisibility(false);

		if (mErrorMessageResource != -1) {
			mErrorTextView.setText(getString(mErrorMessageResource));
		}
		
		if (mStartOverButton != null) {
			mStartOverButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					WifiSetupActivity act = getParentActivity();
					if(act != null) {
						// The system Wi-Fi settings open for the user to join the home network.
						// This fragment is removed when the user comes back (onResume).
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						mWifiSettingsOpened = true;
					}
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Back from the Wi-Fi settings: the completion screen under this one checks the network again.
		WifiSetupActivity act = getParentActivity();
		if (mWifiSettingsOpened && act != null) {
			act.destroyFragment(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		@SuppressWarnings("unused")
		WifiSetupActivity act = getParentActivity();
	}
	
	/**
	 * Set the error message displayed to the user. Use the methods accepting an integer if you have the string in the resources already.
	 * @param errorMessage
	 */
	public void setErrorMessage(AirComponentWifiError errorMessage){
		ALog.d("Activitie", "setErrorMessage() wifi error: " + errorMessage);
		// errorMessage must not be null. Its resource id replaces any message set earlier.
		setErrorMessage(errorMessage.errorStringResource);
	}
	
	/**
	 * Set the error message displayed to the user by giving the string resource directly.
	 * @param errorMessageId
	 */
	public void setErrorMessage(int errorMessageId){
		// The id is only stored here and applied when the activity is created.
		mErrorMessageResource = errorMessageId;
	}
	
	@Override
	public boolean onNextPressed() {
		return true;
	}
}
