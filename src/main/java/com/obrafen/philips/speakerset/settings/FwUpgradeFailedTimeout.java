package com.obrafen.philips.speakerset.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrafen.philips.speakerset.R;

/**
 * FwUpgradeFailedTimeout is displayed if the speaker did not come back within the upgrade
 * timeout. It is the failure screen with its own message.
 */
public class FwUpgradeFailedTimeout extends FwUpgradeFailed {

	/**
	 * Constructor
	 */
	public FwUpgradeFailedTimeout() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		TextView tv = (TextView)view.findViewById(R.id.fw_upgrade_failed_tv);
		if (tv != null)
			tv.setText(R.string.fw_upgrade_failed_timeout_text);
		return view;
	}
}
