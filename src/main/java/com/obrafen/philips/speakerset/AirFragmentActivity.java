/*
 * Base activity that logs each lifecycle callback with the concrete subclass name. On create it
 * fixes the orientation from the is_tablet resource (landscape when true, portrait otherwise) and
 * sets the window to resize for the soft keyboard. Subclasses get this behaviour as long as their
 * overrides call super.
 */
package com.obrafen.philips.speakerset;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.syriren.alf.core.logging.ALog;

public class AirFragmentActivity extends SherlockFragmentActivity {
	
	protected void onCreate(Bundle savedInstanceState) {

		// The try keeps a logging failure from skipping super.onCreate.
		try {
			ALog.d("Activitie", ":::OnCreate on " + getClass().getSimpleName());
		} catch (Exception e) {
		}

		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so resources and the window are available.
		setOrientation();
	}
	
	private void setOrientation() {
		// apply predefined orientation: landscape on tablets, portrait otherwise
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		if (isTablet) {
			// Comparing with the current request skips calls that would ask for the orientation
			// already in effect.
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				ALog.d("Activitie", "***Orientation set to Landscape");
			}
		} else {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				ALog.d("Activitie", "***Orientation set to Portrait");
			}
		}

		// resize the window when the soft keyboard is shown
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	protected void onStart() {
		ALog.d("Activitie", ":::OnStart on " + getClass().getSimpleName());
		super.onStart();
	}

	protected void onResume() {
		ALog.d("Activitie", ":::OnResume on " + getClass().getSimpleName());
		super.onResume();
	}

	protected void onPause() {

		// The try keeps a logging failure from skipping super.onPause.
		try {
			ALog.d("Activitie", ":::OnPause on " + getClass().getSimpleName());
		} catch (Exception e) {
		}

		super.onPause();
	}

	protected void onStop() {
		ALog.d("Activitie", ":::OnStop on " + getClass().getSimpleName());
		super.onStop();
	}

	protected void onDestroy() {
		ALog.d("Activitie", ":::OnDestroy on " + getClass().getSimpleName());
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		ALog.d("Activitie", ":::OnBackPressed on " + getClass().getSimpleName());
		super.onBackPressed();
	}

}
