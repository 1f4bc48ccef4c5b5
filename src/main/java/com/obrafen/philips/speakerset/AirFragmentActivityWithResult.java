package com.obrafen.philips.speakerset;

import android.content.Intent;

import com.syriren.alf.core.logging.ALog;

/**
 * Base of the settings-family activities, which start their sub-screens with
 * startActivityForResult and finish with result 101 when closed by Up or Back.
 */
public class AirFragmentActivityWithResult extends AirFragmentActivity {

	/** Result a sub-screen sets when it is closed by Up or Back. */
	private static final int RESULT_CLOSED_BY_USER = 101;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A sub-screen closed by Up or Back returns here and this screen shows again as it was.
		if (resultCode == RESULT_CLOSED_BY_USER) {
			ALog.d("Activitie", ":::OnActivityResult on " + getClass().getSimpleName() + ": sub-screen closed (request " + requestCode + ")");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
