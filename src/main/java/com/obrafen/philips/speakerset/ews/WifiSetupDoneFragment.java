/*
 * Last screen of the setup flow: it shows the network that CustomWifiManager reports as connected
 * and offers a firmware check or a finish. onCreateView only inflates the layout and wires the two
 * buttons to the parent WifiSetupActivity. onActivityCreatedInside runs after the base class has
 * reset the step buttons, overrides that reset, and starts a background thread that puts the SSID
 * into txtDoneText. Button handlers do nothing when the fragment has no parent WifiSetupActivity.
 */
package com.obrafen.philips.speakerset.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.syriren.alf.core.logging.ALog;
import com.syriren.alf.wifi.CustomWifiManager;
import com.syriren.alf.wifi.models.WifiNetwork;
import com.philips.mrslib.AirDMR;
import com.obrafen.philips.speakerset.Analytics;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

/**
 * Fragment showing the network the speaker is connected to.
 */
public class WifiSetupDoneFragment extends WifiSetupFragmentSkeleton {
	
	/**
	 * Set in onCreateView and written later by the UI-thread runnable posted from
	 * onActivityCreatedInside; if the layout lacks this view it stays null and the SSID is never
	 * shown.
	 */
	TextView txtDoneText;
	
	Button checkOnlineButton = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		
		View aView = inflater.inflate(R.layout.fragment_wifisetup_done, container, false);
		
		txtDoneText = (TextView)aView.findViewById(R.id.txtWifiSetupDoneText);
		
		checkOnlineButton = (Button)aView.findViewById(R.id.fragment_wifisetup_fw_check_btn);
		// Each button is optional in the layout; a missing id leaves it unwired rather than
		// failing.
		if(checkOnlineButton != null) {
			checkOnlineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					WifiSetupActivity act = getParentActivity();
					if(act != null) {
						act.showSetupFWCheck();

						Analytics.instance().postUserActionEvent("setup", "checkonline", null);
					}
				}
			});
		}

		Button doneButton = (Button)aView.findViewById(R.id.fragment_wifisetup_done_btn);
		if(doneButton != null) {
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					WifiSetupActivity act = getParentActivity();
					if(act != null) {
						act.finishAndStartMainActivity();

						Analytics.instance().postUserActionEvent("setup", "setupdone", null);
					}
				}
			});
		}
		
		return aView; 
	}
	
	@Override
	public void onActivityCreatedInside() { 
		
		if(getParentActivity() != null) {
			// The base class has just made the step buttons visible, so these calls override that
			// default for this final step: Next is hidden and Back keeps its space but cannot be
			// seen.
			getParentActivity().setStepTitle(SetupStep.STEP_3_2_SETUP_DONE);
			getParentActivity().hideNextButton();
			getParentActivity().setBackButtonVisibility(View.INVISIBLE);
		}
		
		// Look up the connected network off the UI thread, then show its SSID
		final WifiSetupActivity parentActivity = getParentActivity();
		// The activity was captured before the thread started, so the null check inside tests the
		// activity as it was then, not at run time.
		new Thread() {
			@Override
			public void run() {
				if(parentActivity == null) {
					return;
				}
				// When no network is reported, txtDoneText keeps the text from the layout.
				final WifiNetwork networkInfo = CustomWifiManager.getInstance(parentActivity).getConnectedWifiNetwork();
				if(networkInfo != null) {
					// Views may only be changed on the UI thread, hence the post back through
					// runOnUiThread.
					parentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(txtDoneText!=null) {
								txtDoneText.setText(parentActivity.getResources().getString(R.string.speaker_connected_successfully, networkInfo.getSsid()));
							}
						}
					});
				}
			}
		}.start();
	}
	
	@Override
	public void onPause() {
		// Makes the action bar visible again on pause, whatever state the setup steps left it in.
		super.onPause();
		
		WifiSetupActivity activity = getParentActivity();
		if(activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		}
	}
	
	@Override
	public boolean onNextPressed() {
		AirDMR airDMR = MainActivity.instance().getCurrentDMR();
		if(airDMR != null) {
			ALog.d("WIFISetup", "Setup complete for this dmr: " + airDMR.getName());
		}
		
		// Always allows moving on; the DMR lookup only feeds the debug log.
		return true;
	}
	
}
