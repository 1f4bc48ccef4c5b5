/*
 * Final screen after a successful firmware upgrade: creating its view brings back the action bar
 * and the speakers fragment hidden during the upgrade, and its OK button returns to the home
 * screen.
 */
package com.obrafen.philips.speakerset.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.obrafen.philips.speakerset.MainActivity;
import com.obrafen.philips.speakerset.R;

/**
 * FwUpgradeSuccessful is displayed if the speakers were successfully updated to the latest firmware.
 */
public class FwUpgradeSuccessful extends FwUpgradeBaseFragment {
	private Button btnOk;

	/**
	 * Constructor
	 */
	public FwUpgradeSuccessful() { }

	@Override
	public void onActivityCreatedInside() {
		// event handler for ok button
		if(btnOk != null){
			btnOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
				    MainActivity.instance().pressHomeButton(true);
				}
			});
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 
		View view = inflater.inflate(R.layout.listitem_fw_upgrade_successful, container, false);
		
		btnOk = (Button)view.findViewById(R.id.btnFwUpgradeSuccessfulOk);
		MainActivity.instance().getSupportActionBar().show();
		MainActivity.instance().enableSpeakersFragment();		
	    return view;
	 }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps other fragments' items out before the setup menu is inflated.
		menu.clear();
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
	}  
}
