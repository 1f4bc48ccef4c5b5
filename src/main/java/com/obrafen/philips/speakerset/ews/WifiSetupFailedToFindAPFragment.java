package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.philips.mrslib.Generation2.AirComponentWifiError;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.R;

/**
 * Fragment telling the setup process could not find AP. 
 */
public class WifiSetupFailedToFindAPFragment extends WifiSetupFragmentSkeleton {
	private Button mStartOverButton = null;
	private int mErrorMessageResource = -1;
	private TextView mErrorTextView; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View aView = inflater.inflate(R.layout.fragment_wifisetup_failed_ap, container, false);
		
		mStartOverButton = (Button) aView.findViewById(R.id.fragment_wifisetup_failed_ap_startover_bn);
		mErrorTextView = (TextView)aView.findViewById(R.id.fragment_wifisetup_failed_ap_because_wps_mode);
		
		return aView; 
	}
	
	@Override
	public void onActivityCreatedInside() {
		// Hides the step buttons that the base class had just shown. Start over is the only action
		// left.
		getParentActivity().setStepButtonsVisibility(false);
		
		// Reconnect the phone to the home network
		CustomWifiManager customWifiManager = CustomWifiManager.getInstance(getActivity());
		// The home SSID is kept by the setup device manager. The reconnect starts as soon as this
		// screen appears, before the user taps anything.
		WifiSetupDeviceManager setupDeviceManager = WifiSetupDeviceManager.getInstance(getParentActivity());
		customWifiManager.connectToWifiNetworks(setupDeviceManager.getHomeNetworkSSID());

		// -1 means no message was set, and the layout's default text is kept.
		if (mErrorMessageResource != -1) {
			mErrorTextView.setText(getString(mErrorMessageResource));
		}
		
		if (mStartOverButton != null) {
			mStartOverButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					WifiSetupActivity act = getParentActivity();
					if(act != null) {
						// The back stack is cleared before the flow restarts at step 1.1, so the
						// new run does not sit on top of this failure screen.
						act.clearBackStack();
						act.showStep(SetupStep.STEP_1_1_GET_SPEAKER_READY);
						
						Analytics.instance().postUserActionEvent("setup", null, "setupstartover");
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
		// The id is only stored here. It is shown once onActivityCreatedInside runs.
		mErrorMessageResource = errorMessageId;
	}
	
	@Override
	public boolean onNextPressed() {
		return true;
	}
}
